/*
 * Image view built on SubsamplingScaleImageView that draws a circular marker at the last touch
 * point. When the shadow is on, it also darkens the whole view except for a white circle or square
 * in its center. Marker size is multiplied by the current image scale in onDraw, so both shapes
 * grow and shrink with zoom. Enabling the shadow forces full opacity, and disabling it restores
 * the base alpha.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/*
* Shows selected image along with a touch marker and an optional shadow overlay.
* */
public class EditableMaskView extends SubsamplingScaleImageView {

    private int mColor = 0;
    private Paint mPainter;
    private float mBaseAlpha;
    private boolean mShadow;
    private String mType = "circle";
    public int mMarkerSize = 5;
    /**
     * Taken as view pixel coordinates, since onDraw passes it to the canvas unchanged; null hides
     * the marker.
     */
    public Point mTouch = null;

    public EditableMaskView(Context context) {
        super(context);
        mColor = Color.argb(255, 255, 255, 0);
        mPainter =  new Paint();
        mBaseAlpha = 0.5f;
        mShadow = false;
        setAlpha(0.5f);
    }

    public EditableMaskView(Context context, AttributeSet attr) {
        super(context, attr);
        mColor = Color.argb(255, 255, 255, 0);
        mPainter =  new Paint();
        mBaseAlpha = 0.5f;
        mShadow = false;
        setAlpha(0.5f);
    }

     void setColor(int color){
         mColor = color;
    }

    void changeAlpha(float value){
        setAlpha(value);
    }

    void setMarkerType(String type){
         mType = type;
    }

    void setMarkerSize(int size){
        mMarkerSize = size;
    }

    void setBaseAlpha(float alpha){
         mBaseAlpha = alpha;
    }

    /**
     * The base alpha is applied only through this call; setBaseAlpha alone does not change the
     * current opacity.
     */
    void enableShadow(boolean shadow){
         mShadow = shadow;

         if(mShadow)
             setAlpha(1f);
         else
             setAlpha(mBaseAlpha);
    }

    int getMarkerSize(){
        return mMarkerSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 0;

        // Draw marker at the touch point
        if(mTouch != null) {
            // Example: a marker size of 5 at scale 2 gives a radius of 10 view pixels.
            radius = mMarkerSize * getScale();
            mPainter.setColor(Color.argb(196, 255, 255, 255));
            canvas.drawCircle(mTouch.x, mTouch.y, radius, mPainter);
        }

        if(mShadow){
            mPainter.setColor(Color.argb(196, 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPainter);

            // Draw a shape of interest in the middle
            radius = mMarkerSize * getScale();
            mPainter.setColor(Color.argb(255, 255, 255, 255));
            // Any type other than "circle" draws a square whose half-side is the radius, for
            // example a 20 by 20 square for a radius of 10.
            if(mType.equals("circle")){
                canvas.drawCircle(getWidth()/2, getHeight()/2,radius, mPainter);
            }
            else {
                float cx= getWidth()/2;
                float cy= getHeight()/2;
                canvas.drawRect(cx - radius, cy - radius, cx + radius,cy + radius, mPainter);
            }
        }
    }
}
