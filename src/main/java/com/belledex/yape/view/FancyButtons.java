/*
 * Draws a column of slanted four-sided buttons that fill the view, each with an optional icon,
 * caption and multi-line text, and reports taps through ButtonClickListener. setButtonsNumber must
 * run first, because it allocates every per-button array that the other setters index into. On the
 * first onDraw, init builds the shapes from the canvas size, creates hit-test regions and decodes
 * icons. resume clears mInitialized so this is redone on the next draw. Touch handling sets
 * mPressed from the regions, and onDraw reads it to pick the shifted outline and brighter colors
 * for pressed buttons.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belledex.yape.R;

public class FancyButtons extends View {

    public interface ButtonClickListener {
        void onButtonClick(int index);
    }

    /**
     * GAP is the pixel margin around and between shapes. mStep is the pixel height of one unit of
     * the multipleX/multipleY weights and is set by init.
     */
    protected  int GAP = 16,mStep = 0;
    protected  int mButtonsNumber = 0;
    protected  int[] mIconIds,mButtonColors;
    protected  String[] mCaptions,mTexts;
    protected  boolean mInitialized = false;
    protected  Path[] mPathes,mExtPathes;
    protected  Bitmap[] mIcons;
    protected  RectF[] mRects;
    protected  Rect mTextBounds = new Rect();
    protected  Region[] mRegions;
    protected  boolean[] mPressed,mEnabled;
    protected  ButtonClickListener mButtonClickListener;
    Paint mPainter = new Paint();

    public FancyButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInitialized = false;
    }

    /**
     * Only resets flags; the next onDraw, scheduled by invalidate, rebuilds geometry and icons.
     */
    public void resume() {
        mInitialized = false;
        for(int i = 0;i < mButtonsNumber;i++)
            mPressed[i] = false;
        invalidate();
    }

    public int buttonsNumber() { return mButtonsNumber; }

    /**
     * Replaces every per-button array, discarding earlier settings. Colors alternate between
     * primary (even indexes) and accent (odd), and every button starts enabled with no icon or
     * text. GAP is 20 for two buttons, 16 for three and 12 otherwise.
     */
    public void setButtonsNumber(int buttonsNumber) {
        mButtonsNumber = buttonsNumber;
        mPathes = new Path[buttonsNumber];
        mExtPathes = new Path[buttonsNumber];
        mRegions = new Region[buttonsNumber];
        mRects = new RectF[buttonsNumber];
        mIcons = new Bitmap[buttonsNumber];
        mCaptions = new String[buttonsNumber];
        mTexts = new String[buttonsNumber];
        mIconIds = new int[buttonsNumber];
        mButtonColors = new int[buttonsNumber];
        mPressed = new boolean[buttonsNumber];
        mEnabled = new boolean[buttonsNumber];
        for(int i = 0;i < buttonsNumber;i++) {
            if(i%2==0)
                mButtonColors[i] = getResources().getColor(R.color.colorPrimary);
            else
                mButtonColors[i] = getResources().getColor(R.color.colorAccent);
            mIconIds[i] = 0;
            mTexts[i] = null;
            mCaptions[i] = null;
            mEnabled[i] = true;
            mIcons[i] = null;
        }
        if(buttonsNumber==2)
            GAP = 20;
        else if(buttonsNumber==3)
            GAP = 16;
        else
            GAP = 12;
    }

    /**
     * No redraw is requested. The next touch event reads the flag, and a disabled button never
     * becomes pressed or clicked.
     */
    public void setButtonEnabled(int index,boolean enabled) { mEnabled[index] = enabled; }

    public void setButtonConfig(int index,int iconId,String caption) {
        setButtonConfig(index,iconId,caption,"");
    }

    /**
     * Icons are decoded only inside init, so an icon set after the first draw appears only after
     * resume. An iconId of 0 or less means no icon.
     */
    public void setButtonConfig(int index,int iconId,String caption,String text) {
        mIconIds[index] = iconId;
        mCaptions[index] = caption;
        mTexts[index] = text;
    }

    public void setButtonColor(int index,int color) {
        mButtonColors[index] = color;
        invalidate();
    }

    public void setOnButtonClickListener(ButtonClickListener listener) {
        mButtonClickListener = listener;
    }

    // Buttons are stacked slanted quadrilaterals: the heights of their right (X) and
    // left (Y) edges alternate, measured in units of mStep.
    protected void init(Canvas canvas) {
        mInitialized = true;
        int[] multipleX = new int[mButtonsNumber];
        int[] multipleY = new int[mButtonsNumber];
        // Requires at least two buttons, because index 0 and index mButtonsNumber-2 are read.
        multipleX[0] = 3;multipleY[0] = 4;
        if(mButtonsNumber!=2) {
            for(int i = 1;i < mButtonsNumber-1;i++) {
                if(multipleX[i-1]==3) {
                    multipleX[i] = 5;multipleY[i] = 3;
                }
                else if(multipleX[i-1]==5) {
                    multipleX[i] = 3;multipleY[i] = 5;
                }
            }
            // Example with four buttons: the loop gives X 3,5,3 and Y 4,3,5, then the last button
            // gets X 4 and Y 3. Both columns sum to 15, so the left and right edges end at the
            // same height.
            if(multipleX[mButtonsNumber-2]==5) {
                multipleX[mButtonsNumber-1] = 3;multipleY[mButtonsNumber-1] = 4;
            }
            else {
                multipleX[mButtonsNumber-1] = 4;multipleY[mButtonsNumber-1] = 3;
            }
        }
        else {
            multipleX[1] = 4;multipleY[1] = 3;
        }
        int summaryY = 0;
        for(int i = 0;i < mButtonsNumber;i++)
            summaryY += multipleY[i];
        // Integer division leaves leftover pixels unused at the bottom. For example, a 1500-pixel
        // canvas with four buttons gives 1500/15 = 100.
        mStep = canvas.getHeight()/summaryY;
        int leftOffset = 0;
        int rightOffset = 0;
        // The offsets add up the weights already used, so each shape starts where the previous one
        // ended and the separators slant. Bottoms are raised by GAP/2, leaving 1.5*GAP between
        // neighbours, and the last bottom is raised by a full GAP. With mStep 100 and GAP 12,
        // button 0 spans 12..394 on the left and 12..294 on the right, and button 1 starts at 412
        // and 312.
        for(int i = 0;i < mButtonsNumber;i++) {
            Point point_1 = new Point(
                    GAP,
                    GAP+leftOffset*mStep
            );
            Point point_2 = new Point(
                    canvas.getWidth()-GAP,
                    GAP+rightOffset*mStep
            );
            Point point_3 = new Point(
                    canvas.getWidth()-GAP,
                    multipleX[i]*mStep+rightOffset*mStep-(i==mButtonsNumber-1?GAP:GAP/2)
            );
            Point point_4 = new Point(
                    GAP,
                    multipleY[i]*mStep-(i==mButtonsNumber-1?GAP:GAP/2)+leftOffset*mStep
            );
            mPathes[i] = new Path();
            mPathes[i].setFillType(Path.FillType.EVEN_ODD);
            mPathes[i].moveTo(point_1.x, point_1.y);
            mPathes[i].lineTo(point_2.x, point_2.y);
            mPathes[i].lineTo(point_3.x, point_3.y);
            mPathes[i].lineTo(point_4.x, point_4.y);
            mPathes[i].close();

            // Pressed outline: each corner moves GAP/3*2 pixels, with the division done first (8
            // for GAP 12). The left corners move up and the right corners move down, which gives a
            // tilted copy of the shape.
            mExtPathes[i] = new Path();
            mExtPathes[i].setFillType(Path.FillType.EVEN_ODD);
            mExtPathes[i].moveTo(point_1.x+GAP/3*2,point_1.y-GAP/3*2);
            mExtPathes[i].lineTo(point_2.x+GAP/3*2,point_2.y+GAP/3*2);
            mExtPathes[i].lineTo(point_3.x-GAP/3*2,point_3.y+GAP/3*2);
            mExtPathes[i].lineTo(point_4.x-GAP/3*2,point_4.y-GAP/3*2);
            mExtPathes[i].close();

            mRects[i] = new RectF();
            // The bounds clip the path into a Region for hit testing and later center the icon and
            // text. Hit tests always use the unpressed shape.
            mPathes[i].computeBounds(mRects[i], true);
            mRegions[i] = new Region();
            mRegions[i].setPath(mPathes[i], new Region((int)mRects[i].left, (int)mRects[i].top, (int)mRects[i].right, (int)mRects[i].bottom));
            if(mIconIds[i]>0) {
                Resources res = getContext().getResources();
                mIcons[i] = BitmapFactory.decodeResource(res, mIconIds[i]);
            }
            leftOffset += multipleY[i];rightOffset += multipleX[i];
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!mInitialized)
            init(canvas);
        canvas.drawColor(0xFF000000);
        mPainter.setColor(0xFF000000);
        canvas.drawPaint(mPainter);
        mPainter.setStrokeWidth(0);
        mPainter.setAntiAlias(true);
        mPainter.setTextAlign(Paint.Align.CENTER);
        mPainter.setStyle(Paint.Style.FILL_AND_STROKE);
        for(int i = 0;i < mButtonsNumber;i++) {
            mPainter.setColor(mButtonColors[i]);
            // The size is reset for each button because the text branch switches the painter to a
            // larger size.
            mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.caption_font_size));
            boolean useCaption = mCaptions[i]!=null && !mCaptions[i].isEmpty();
            boolean useText = mTexts[i]!=null && !mTexts[i].isEmpty();
            int offset = 0;
            // When text is present, the icon and caption move up to make room: half a step on the
            // first button, a third on middle buttons, none on the last.
            if(useText) {
                if(i == 0)
                    offset = -mStep/2;
                else if(i!=mButtonsNumber-1)
                    offset = -mStep/3;
            }
            canvas.drawPath(mPressed[i]?mExtPathes[i]:mPathes[i],mPainter);
            if(mIcons[i]!=null) {
                // The icon's bottom sits at the shape's center plus offset. Alpha 112 dims it
                // unless pressed, and the next setColor replaces that alpha.
                mPainter.setAlpha(mPressed[i]?255:112);
                canvas.drawBitmap(mIcons[i],mRects[i].centerX()-mIcons[i].getWidth()/2,
                        mRects[i].centerY()-mIcons[i].getHeight()+offset,mPainter);
            }
            float textYOffset = mRects[i].centerY()+offset;
            if(useCaption) {
                mPainter.setColor(mPressed[i]?0xFFFFFFFF:0xBEFFFFFF);
                mPainter.getTextBounds(mCaptions[i], 0, mCaptions[i].length(), mTextBounds);
                // The caption baseline sits its own height plus 8 pixels below the center.
                textYOffset = mRects[i].centerY()+mTextBounds.height()+8+offset;
                canvas.drawText(mCaptions[i],mRects[i].centerX(),textYOffset,mPainter);
            }
            if(useText) {
                mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.start_screen_font_size));
                mPainter.getTextBounds(mTexts[i], 0, mTexts[i].length(), mTextBounds);
                // The first text line goes one text height plus 8 below the caption baseline, or
                // below the center when there is no caption. Each following line steps down by
                // ascent plus descent.
                float margin = textYOffset + (mTextBounds.height()+8);
                for(String line: mTexts[i].split("\n")) {
                    canvas.drawText(line, mRects[i].centerX(), margin, mPainter);
                    margin += -mPainter.ascent() + mPainter.descent();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mInitialized) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A button is highlighted only while it is enabled and the point, truncated to
                    // whole pixels, is inside its region. Returning true keeps the gesture coming
                    // to this view.
                    for(int i = 0;i < mButtonsNumber;i++)
                        mPressed[i] = mEnabled[i] && mRegions[i].contains((int)event.getX(),(int)event.getY());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    for(int i = 0;i < mButtonsNumber;i++) {
                        // Only the first enabled button under the lift point fires, and only if a
                        // listener is set. Its highlight is cleared 500 ms later through a Handler
                        // on the current thread.
                        if (mEnabled[i] && mRegions[i].contains((int) event.getX(), (int) event.getY())) {
                            if (mButtonClickListener != null) {
                                mButtonClickListener.onButtonClick(i);
                                final int idx = i;
                                final boolean[] pressed = mPressed;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pressed[idx] = false;
                                        invalidate();
                                    }
                                },500);
                                break;
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    for(int i = 0;i < mButtonsNumber;i++)
                        mPressed[i] = false;
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

}
