/*
 * Draws three stacked, slanted quadrilateral buttons on a black background and turns touches on
 * them into callbacks. The first onDraw builds each band's outline, pressed outline, bounds,
 * hit-test region and icon bitmap from the canvas size. onDraw then paints each band's outline,
 * icon, caption and optional multi-line text from per-band config, colour and pressed state.
 * onTouchEvent updates the pressed flags against the regions and calls the matching
 * ButtonClickListener method on ACTION_UP. Configuration must be set before the first draw, and
 * resume() forces the geometry and bitmaps to be rebuilt.
 */
package com.belledex.yape.view;

import android.content.Context;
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

public class TripleButtons extends View {

    /**
     * Receives one call per released band; onTouchEvent calls these on ACTION_UP only.
     */
    public interface ButtonClickListener{
        public void onTopButtonClick();
        public void onMiddleButtonClick();
        public void onBottomButtonClick();

    }

    /**
     * Null until setOnButtonClickListener is called; while null, ACTION_UP calls no callback and
     * posts no pressed-state reset.
     */
    private ButtonClickListener mButtonClickListener;

    /**
     * Shared by all three bands, so each band sets its own colour, alpha and text size before
     * drawing instead of relying on the previous band's settings.
     */
    Paint mPainter = new Paint();

    /**
     * Outline drawn while the band is not pressed; it also defines the hit-test region.
     */
    private Path mTopPath;
    /**
     * Variant of the outline, with each corner shifted by 8 px on both axes, drawn instead while
     * the band is pressed.
     */
    private Path mTopExtPath;
    private RectF mTopRect;
    /**
     * Pixel region matching the outline, used by onTouchEvent for hit testing.
     */
    private Region mTopRegion;
    private boolean mTopPressed;
    private String mTopCaption;
    private String mTopText;
    /**
     * Only stored by the setter; the bitmap is decoded from it in init, so a change takes effect
     * after the next rebuild.
     */
    private int mTopIconId;
    private Bitmap mTopIcon;
    private int mTopButtonColor;


    private Path mMiddlePath;
    private Path mMiddleExtPath;
    private RectF mMiddleRect;
    private Region mMiddleRegion;
    private boolean mMiddlePressed;
    private String mMiddleCaption;
    private String mMiddleText;
    private int mMiddleIconId;
    private Bitmap mMiddleIcon;
    private int mMiddleButtonColor;


    private Path mBottomPath;
    private Path mBottomExtPath;
    private RectF mBottomRect;
    private Region mBottomRegion;
    private boolean mBottomPressed;
    private String mBottomCaption;
    private String mBottomText;
    private int mBottomIconId;
    private Bitmap mBottomIcon;
    private int mBottomButtonColor;

    /**
     * Geometry needs the canvas size, so it is built lazily on the first onDraw; onTouchEvent
     * ignores touches until then.
     */
    private boolean mInitialized = false;

    /**
     * Scratch rectangle reused by every getTextBounds call in onDraw to avoid allocating on each
     * frame.
     */
    private Rect mTextBounds = new Rect();


    public TripleButtons(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mInitialized = false;

        // Default colours; the top and bottom bands share one colour and the middle band uses the
        // other, until a setXColor call replaces them.
        mTopButtonColor = getResources().getColor(R.color.colorPrimary);
        mMiddleButtonColor = getResources().getColor(R.color.colorAccent);
        mBottomButtonColor = getResources().getColor(R.color.colorPrimary);

    }


    /**
     * Clears all pressed flags and the init flag, so the next draw rebuilds paths, regions and
     * bitmaps from the current canvas size and icon ids.
     */
    public void resume(){
        mInitialized = false;

        mBottomPressed = false;
        mMiddlePressed = false;
        mTopPressed = false;

        this.invalidate();
    }

    public void setTopConfig(int iconId, String caption) {
        // Passes an empty text, which onDraw treats the same as null: no extra lines, and the top
        // icon is centred instead of raised.
        this.setTopConfig(iconId, caption, "");
    }

    /**
     * Only stores values and does not invalidate. The caption must be non-null, because onDraw
     * measures it unconditionally.
     */
    public void setTopConfig(int iconId, String caption, String text){
        mTopIconId = iconId;
        mTopCaption = caption;
        mTopText = text;
    }

    public void setMiddleConfig(int iconId, String caption, String text){
        mMiddleIconId = iconId;
        mMiddleText = text;
        mMiddleCaption = caption;
    }

    public void setBottomConfig(int iconId, String caption, String text){
        mBottomIconId = iconId;
        mBottomText = text;
        mBottomCaption = caption;
    }

    /**
     * Read on every draw, so it shows on the next redraw without a rebuild.
     */
    public void setTopColor(int color){
        mTopButtonColor = color;
    }

    public void setMiddleColor(int color){
        mMiddleButtonColor = color;
    }

    public void setBottomColor(int color){
        mBottomButtonColor = color;
    }

    /**
     * Derives all three bands from integer elevenths of the height. For example, with h=1100 and
     * w=500, h/11 is 100, giving a top band of (16,16),(484,16),(484,292),(16,392). The middle
     * band is (16,408),(484,308),(484,792),(16,692) and the bottom band is
     * (16,1084),(16,708),(484,808),(484,1084). This leaves 16 px gaps along the slanted edges.
     */
    private void init(Canvas canvas){
        mInitialized = true;
        // Top button
        Point p1 = new Point(16, 16);
        Point p2 = new Point(canvas.getWidth() - 16, 16);
        // Integer division runs before the multiply, so with h=1000 this gives 90*3-8=262 rather
        // than 264.
        Point p3 = new Point(canvas.getWidth() - 16, (canvas.getHeight() / 11 * 3) - 8);
        Point p4 = new Point(16, canvas.getHeight() / 11 * 4 - 8);

        mTopPath = new Path();
        mTopPath.setFillType(Path.FillType.EVEN_ODD);
        mTopPath.moveTo(p1.x, p1.y);
        mTopPath.lineTo(p2.x, p2.y);
        mTopPath.lineTo(p3.x, p3.y);
        mTopPath.lineTo(p4.x, p4.y);
        mTopPath.close();
        mTopExtPath = new Path();
        mTopExtPath.setFillType(Path.FillType.EVEN_ODD);
        // Each pressed-outline corner moves 8 px in x and 8 px in y from the matching outline
        // corner.
        mTopExtPath.moveTo(p1.x + 8, p1.y - 8);
        mTopExtPath.lineTo(p2.x + 8, p2.y + 8);
        mTopExtPath.lineTo(p3.x - 8, p3.y + 8);
        mTopExtPath.lineTo(p4.x - 8, p4.y - 8);
        mTopExtPath.close();

        // Visible bounding rectangle
        mTopRect = new RectF();
        // The bounds are used both as the clip for the region and as the centre for placing the
        // icon and text.
        mTopPath.computeBounds(mTopRect, true);

        // Touchable region rectangle
        mTopRegion = new Region();
        // Region.setPath needs a clip region; clipping to the path's own bounds keeps the hit area
        // exactly the filled quadrilateral.
        mTopRegion.setPath(mTopPath, new Region((int)(mTopRect.left), (int)(mTopRect.top), (int)(mTopRect.right), (int)(mTopRect.bottom)));

        // Decoded once per init, so changing the icon id later has no visible effect until
        // resume() clears mInitialized.
        mTopIcon = BitmapFactory.decodeResource(getContext().getResources(), mTopIconId);

        // Middle button
        p1 = new Point(16, canvas.getHeight() / 11 * 4 + 8);
        p2 = new Point(canvas.getWidth() - 16, (canvas.getHeight() / 11 * 3) + 8);
        p3 = new Point(canvas.getWidth() - 16, (canvas.getHeight() / 11 * 8) - 8);
        p4 = new Point(16, canvas.getHeight() / 11 * 7 - 8);

        mMiddlePath = new Path();
        mMiddlePath.setFillType(Path.FillType.EVEN_ODD);
        mMiddlePath.moveTo(p1.x, p1.y);
        mMiddlePath.lineTo(p2.x, p2.y);
        mMiddlePath.lineTo(p3.x, p3.y);
        mMiddlePath.lineTo(p4.x, p4.y);
        mMiddlePath.close();
        mMiddleExtPath = new Path();
        mMiddleExtPath.setFillType(Path.FillType.EVEN_ODD);
        mMiddleExtPath.moveTo(p1.x + 8, p1.y - 8);
        mMiddleExtPath.lineTo(p2.x + 8, p2.y + 8);
        mMiddleExtPath.lineTo(p3.x - 8, p3.y + 8);
        mMiddleExtPath.lineTo(p4.x - 8, p4.y - 8);
        mMiddleExtPath.close();

        // Visible bounding rectangle
        mMiddleRect = new RectF();
        mMiddlePath.computeBounds(mMiddleRect, true);

        // Touchable region rectangle
        mMiddleRegion = new Region();
        mMiddleRegion.setPath(mMiddlePath, new Region((int)(mMiddleRect.left), (int)(mMiddleRect.top), (int)(mMiddleRect.right), (int)(mMiddleRect.bottom)));

        mMiddleIcon = BitmapFactory.decodeResource(getContext().getResources(), mMiddleIconId);

        // Bottom button
        p1 = new Point(16, canvas.getHeight() - 16);
        p2 = new Point(16, (canvas.getHeight() / 11 * 7) + 8);
        p3 = new Point(canvas.getWidth() - 16, (canvas.getHeight() / 11 * 8) + 8);
        p4 = new Point(canvas.getWidth() - 16, canvas.getHeight() - 16);

        mBottomPath = new Path();
        mBottomPath.setFillType(Path.FillType.EVEN_ODD);
        mBottomPath.moveTo(p1.x, p1.y);
        mBottomPath.lineTo(p2.x, p2.y);
        mBottomPath.lineTo(p3.x, p3.y);
        mBottomPath.lineTo(p4.x, p4.y);
        mBottomPath.close();
        mBottomExtPath = new Path();
        mBottomExtPath.setFillType(Path.FillType.EVEN_ODD);
        mBottomExtPath.moveTo(p1.x - 8, p1.y - 8);
        mBottomExtPath.lineTo(p2.x + 8, p2.y - 8);
        mBottomExtPath.lineTo(p3.x + 8, p3.y + 8);
        mBottomExtPath.lineTo(p4.x - 8, p4.y + 8);
        mBottomExtPath.close();

        // Visible bounding rectangle
        mBottomRect = new RectF();
        mBottomPath.computeBounds(mBottomRect, true);

        // Touchable region rectangle
        mBottomRegion = new Region();
        mBottomRegion.setPath(mBottomPath, new Region((int)(mBottomRect.left), (int)(mBottomRect.top), (int)(mBottomRect.right), (int)(mBottomRect.bottom)));

        mBottomIcon = BitmapFactory.decodeResource(getContext().getResources(), mBottomIconId);
    }

    public void setOnButtonClickListener(ButtonClickListener listener){
        mButtonClickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs before any field that init assigns is read; without it the paths, rects and icons
        // below would still be null.
        if (!mInitialized)
            init(canvas);

        // Fills the whole canvas opaque black before the bands are painted over it.
        canvas.drawColor(0xFF000000);

        mPainter.setColor(0xFF000000);
        canvas.drawPaint(mPainter);

        mPainter.setStrokeWidth(0);

        // Painter setup
        mPainter.setAntiAlias(true);
        mPainter.setTextAlign(Paint.Align.CENTER);
        mPainter.setStyle(Paint.Style.FILL_AND_STROKE);
        mPainter.setAntiAlias(true);
        // Only the top band uses this flag to choose its layout; the other two bands test their
        // text inline and keep a fixed layout.
        boolean textIsPresent = (mTopText!=null && !mTopText.isEmpty());



        // --------------------------------------
        // Top button
        // --------------------------------------
        mPainter.setAlpha(255);
        mPainter.setColor(mTopButtonColor);
        mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.caption_font_size));

        // Border
        canvas.drawPath(mTopPressed ? mTopExtPath : mTopPath, mPainter);
        // Icon
        float imgX1 = mTopRect.centerX() - mTopIcon.getWidth() / 2;
        float imgY1 = mTopRect.centerY() - (textIsPresent ? mTopIcon.getHeight()+8 : mTopIcon.getHeight()/2);
        // Unpressed icons draw at half alpha and pressed ones fully opaque.
        mPainter.setAlpha(mTopPressed ? 255 : 128);
        canvas.drawBitmap(mTopIcon, imgX1, imgY1, mPainter);
        // setColor also replaces the alpha, so captions and text get full white when pressed and
        // partly transparent white otherwise.
        mPainter.setColor(mTopPressed ? 0xFFFFFFFF : 0xBEFFFFFF);
        // Caption
        mPainter.getTextBounds(mTopCaption, 0, mTopCaption.length(), mTextBounds);
        float imgY2 = mTopRect.centerY() + mTextBounds.height();
        if (textIsPresent) {
            imgY2+= 8;
            canvas.drawText(mTopCaption, mTopRect.centerX(), imgY2, mPainter);
        } else {
            // Without text, the caption baseline is placed one text height above the icon's top,
            // so the caption sits above the icon.
            canvas.drawText(mTopCaption, mTopRect.centerX(), imgY1 - mTextBounds.height(), mPainter);
        }
        // Text
        if (textIsPresent) {
            mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.start_screen_font_size));
            mPainter.getTextBounds(mTopText, 0, mTopText.length(), mTextBounds);
            // The first text baseline sits below the caption by the measured height of the whole
            // text plus 8 px. Because the text may contain newlines, it is split and drawn line by
            // line.
            float imgY3 = imgY2 + mTextBounds.height() + 8;
            String[] lines = mTopText.split("\n");

            for(String s : lines){
                canvas.drawText(s, mTopRect.centerX(), imgY3, mPainter);
                // Advances the baseline by one line height, ascent plus descent at the current
                // text size.
                imgY3+= -mPainter.ascent() + mPainter.descent();
            }
        }

        // --------------------------------------
        // Middle button
        // --------------------------------------
        mPainter.setAlpha(255);
        mPainter.setColor(mMiddleButtonColor);
        mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.caption_font_size));

        // Border
        canvas.drawPath(mMiddlePressed ? mMiddleExtPath : mMiddlePath, mPainter);
        // Icon
        imgX1 = mMiddleRect.centerX() - mMiddleIcon.getWidth() / 2;
        // The middle icon always ends at the band centre, whether or not text is present.
        imgY1 = mMiddleRect.centerY() - (mMiddleIcon.getHeight());
        mPainter.setAlpha(mMiddlePressed ? 255 : 128);
        canvas.drawBitmap(mMiddleIcon, imgX1, imgY1, mPainter);
        mPainter.setColor(mMiddlePressed ? 0xFFFFFFFF : 0xBEFFFFFF);
        // Caption
        mPainter.getTextBounds(mMiddleCaption, 0, mMiddleCaption.length(), mTextBounds);
        // The caption baseline sits one caption height below the centre, directly under the icon.
        imgY2 = mMiddleRect.centerY() + mTextBounds.height();
        canvas.drawText(mMiddleCaption, mMiddleRect.centerX(), imgY2, mPainter);
         // Text
        if (mMiddleText!=null && !mMiddleText.isEmpty()) {
            mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.start_screen_font_size));
            mPainter.getTextBounds(mMiddleText, 0, mMiddleText.length(), mTextBounds);
            float imgY3 = imgY2 + mTextBounds.height() + 8;
            String[] lines = mMiddleText.split("\n");

            for (String s : lines) {
                canvas.drawText(s, mMiddleRect.centerX(), imgY3, mPainter);
                imgY3 += -mPainter.ascent() + mPainter.descent();
            }
        }

        // --------------------------------------
        // Bottom button
        // --------------------------------------
        mPainter.setAlpha(255);
        mPainter.setColor(mBottomButtonColor);
        mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.caption_font_size));

        // Border
        canvas.drawPath(mBottomPressed ? mBottomExtPath : mBottomPath, mPainter);
        // Icon
        imgX1 = mBottomRect.centerX() - mBottomIcon.getWidth() / 2;
        // Raises the icon by two thirds of its height using integer maths; for example, a 100 px
        // icon gives 33*2=66 px, not 67.
        imgY1 = mBottomRect.centerY() - (mBottomIcon.getHeight()/3*2);
        mPainter.setAlpha(mBottomPressed ? 255 : 128);
        canvas.drawBitmap(mBottomIcon, imgX1, imgY1, mPainter);
        mPainter.setColor(mBottomPressed ? 0xFFFFFFFF : 0xBEFFFFFF);
        // Caption
        mPainter.getTextBounds(mBottomCaption, 0, mBottomCaption.length(), mTextBounds);
        // The bottom caption is positioned from the icon's bottom edge rather than the band
        // centre, 8 px plus its own height below it.
        imgY2 = imgY1 + mBottomIcon.getHeight() + mTextBounds.height() + 8;
        canvas.drawText(mBottomCaption, mBottomRect.centerX(), imgY2, mPainter);
        // Text
        if (mBottomText!=null && !mBottomText.isEmpty()) {
            mPainter.setTextSize(getResources().getDimensionPixelSize(R.dimen.start_screen_font_size));
            mPainter.getTextBounds(mBottomText, 0, mBottomText.length(), mTextBounds);
            float imgY3 = imgY2 + mTextBounds.height() + 8;
            String[] lines = mBottomText.split("\n");

            for (String s : lines) {
                canvas.drawText(s, mBottomRect.centerX(), imgY3, mPainter);
                imgY3 += -mPainter.ascent() + mPainter.descent();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Regions do not exist before the first draw, so touches are not consumed until then.
        if(!mInitialized) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            // Re-evaluates all three regions on every move, so dragging off a band clears its
            // pressed look and dragging onto another band highlights that band.
            case MotionEvent.ACTION_MOVE: {
                mTopPressed = mTopRegion.contains((int) event.getX(), (int) event.getY());
                mMiddlePressed = mMiddleRegion.contains((int) event.getX(), (int) event.getY());
                mBottomPressed = mBottomRegion.contains((int) event.getX(), (int) event.getY());

                invalidate();
                return true;
            }

            // The pressed flags are left set here; the delayed runnables clear them so the
            // highlight stays visible for 500 ms after the click.
            case MotionEvent.ACTION_UP: {
                if (mTopRegion.contains((int) event.getX(), (int) event.getY())){
                    if (mButtonClickListener!=null) {
                        mButtonClickListener.onTopButtonClick();
                        // Handler() binds to the calling thread's looper, here the UI thread
                        // delivering touch events, so the reset runs on that thread after 500 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTopPressed = false;
                                invalidate();
                            }
                        }, 500);
                    }
                }
                // The top check stands alone, while the middle and bottom checks are chained, so
                // between those two only the middle callback runs when both regions contain the
                // point.
                if (mMiddleRegion.contains((int) event.getX(), (int) event.getY())){
                    if (mButtonClickListener!=null) {
                        mButtonClickListener.onMiddleButtonClick();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMiddlePressed = false;
                                invalidate();
                            }
                        }, 500);
                    }
                } else if (mBottomRegion.contains((int) event.getX(), (int) event.getY())){
                    if (mButtonClickListener!=null) {
                        mButtonClickListener.onBottomButtonClick();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBottomPressed = false;
                                invalidate();
                            }
                        }, 500);
                    }
                }
                return true;
            }

            // Clears every highlight immediately, without callbacks, when the gesture is
            // cancelled.
            case MotionEvent.ACTION_CANCEL: {
                mTopPressed = false;
                mMiddlePressed = false;
                mBottomPressed = false;
                invalidate();
                return true;
            }
        }
        // Other actions, such as further pointers, are not handled and are reported as not
        // consumed.
        return false;
    }

}
