/*
 * Overlays user-editable text on a copy of an image and returns the composite as both a Bitmap and
 * an OpenCV Mat. initWith must run first: it keeps a clean copy of the image in mImage, centers
 * the text and installs the touch handling. Every edit redraws from that clean copy through
 * drawTextToBitmap. The triggers are tool-panel callbacks, dragging, pinch scaling, rotation and
 * double-tap text entry. Each redraw also refreshes mBounds, the text box relative to the (mX, mY)
 * offset, which the touch hit tests then read. getResult bakes the text into mImage and converts
 * it.
 */
package com.belledex.yape.tools;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.OpeningTool;
import com.belledex.yape.utils.Result;
import com.belledex.yape.utils.RotationGestureDetector;
import com.belledex.yape.view.ImageViewWithEditableMask;
import com.belledex.yape.view.TextToolsView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The type Text tool.
 */
public class TextTool implements RotationGestureDetector.OnRotationGestureListener {
    /**
     * The Context.
     */
    private MainActivity mContext;
    /**
     * The Text tools view.
     */
    TextToolsView mToolsView;
    /**
     * The Image View.
     */
    private ImageViewWithEditableMask mImageView;
    /**
     * The Image.
     */
    private Bitmap mImage = null;
    /**
     * The Source mat.
     */
    private Mat mSourceMat = null;
    /**
     * The Text.
     */
    private String mText;
    /**
     * The In channels.
     */
    private int mInChannels;
    /**
     * The Bounds.
     */
    private Rect mBounds = new Rect();
    /**
     * The Scale gesture detector.
     */
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * The Scale.
     */
    private float mScale = 3f;
    /**
     * The Rotation gesture detector.
     */
    private RotationGestureDetector mRotationGestureDetector;
    /**
     * The Angle.
     */
    private float mAngle = 0;
    /**
     * The Current angle.
     */
    private float mCurrentAngle = 0;

    /**
     * The Last x.
     */
    private float lastX = 0, /**
     * The Last y.
     */
    lastY = 0;
    /**
     * The Dx.
     */
    private float mDx = 0, /**
     * The Dy.
     */
    mDy = 0;
    /**
     * The X.
     */
    private int mX = 0, /**
     * The Y.
     */
    mY = 0;
    /**
     * The Action idx.
     */
    private int mActionIdx = -1;
    /**
     * The Text size.
     */
    private int mTextSize = 25;
    /**
     * The Move.
     */
    private boolean mMove = false;
    /**
     * The Text align.
     */
    private Paint.Align mTextAlign = Paint.Align.LEFT;

    /**
     * The Font name.
     */
    private String mFontName = "Arial";
    /**
     * The Text color.
     */
    private String mTextColor = "#FFFFFF";
    /**
     * The Background color.
     */
    private String mBackgroundColor = "#00000000";
    /**
     * The Border color.
     */
    private String mBorderColor = "#00000000";
    /**
     * The Font.
     */
    private Typeface mFont = Typeface.create("Arial", Typeface.NORMAL);
    /**
     * The Line spacing.
     */
    private float mLineSpacing = 1f;
    /**
     * The Frame width.
     */
    private float mFrameWidth = 1f;
    /**
     * The Resolution class.
     */
    OpeningTool.Resolution mResolutionClass;

    /**
     * Instantiates a new Text tool.
     *
     * @param context   the context
     * @param imageView the image view
     * @param toolsView the tools view
     */
    public TextTool(MainActivity context, ImageViewWithEditableMask imageView, TextToolsView toolsView)
    {
        mContext = context;
        mToolsView = toolsView;
        mImageView = imageView;
        // The text starts as a localized placeholder, which the user replaces through the
        // double-tap dialog.
        mText = context.getString(R.string.enter_your_text);

        mToolsView.prepare();
        // Each callback changes one style field and then renders again from mImage, the untouched
        // base, so repeated edits never stack text on text.
        mToolsView.setListener(new TextToolsView.EventListener() {
            @Override
            public void incTextSize()
            {
                // There is no upper limit here; the drawn size is mTextSize times mScale.
                mTextSize++;
                mContext.setImage(drawTextToBitmap(mImage, true));
            }

            @Override
            public void decTextSize()
            {
                // The size never drops below 10, so 11 is the last value that can still be
                // decremented.
                if (mTextSize > 10) {
                    mTextSize--;
                    mContext.setImage(drawTextToBitmap(mImage, true));
                }
            }

            @Override
            public void changeColor()
            {
                ColorPickerDialog cp = new ColorPickerDialog(
                        mContext,
                        Color.parseColor(mTextColor),
                        color -> {
                            // Masking with 0xFFFFFF drops the alpha byte, so text color is always
                            // opaque: 0x80112233 becomes "#112233".
                            mTextColor = String.format("#%06X", 0xFFFFFF & color);
                            mContext.setImage(drawTextToBitmap(mImage, true));
                            toolsView.setColor(color);
                        });
                cp.setTitle(mContext.getString(R.string.text_color));
                cp.show();
            }

            @Override
            public void changeBackgroundColor()
            {
                ColorPickerDialogT cp = new ColorPickerDialogT(mContext,
                        mBackgroundColor,
                        color -> {
                            // Unlike text color, the alpha byte is kept: 0x80FF0000 becomes
                            // "#80FF0000".
                            mBackgroundColor = String.format("#%08X", color);
                            mContext.setImage(drawTextToBitmap(mImage, true));
                            toolsView.setBackgroundColor(color);
                        });
                // The neutral button sets the background fully transparent without using the
                // picker.
                cp.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getString(R.string.transparent), (dialog, which) -> {
                    // Color.parseColor("#00000000") is 0, which formats back to exactly
                    // "#00000000", the string drawTextToBitmap checks to skip the fill.
                    int color = Color.parseColor("#00000000");
                    mBackgroundColor = String.format("#%08X", color);
                    mContext.setImage(drawTextToBitmap(mImage, true));
                    toolsView.setBackgroundColor(color);
                });
                cp.setTitle(mContext.getString(R.string.background_color));
                cp.show();
            }

            @Override
            public void changeBorderColor()
            {
                ColorPickerDialogT cp = new ColorPickerDialogT(mContext,
                        mBorderColor,
                        color -> {
                            mBorderColor = String.format("#%08X", color);
                            mContext.setImage(drawTextToBitmap(mImage, true));
                            toolsView.setBackgroundColor(color);
                        });
                cp.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getString(R.string.transparent), (dialog, which) -> {
                    int color = Color.parseColor("#00000000");
                    mBorderColor = String.format("#%08X", color);
                    mContext.setImage(drawTextToBitmap(mImage, true));
                    toolsView.setBackgroundColor(color);
                });
                cp.setTitle(mContext.getString(R.string.border_color));
                cp.show();
            }

            @Override
            public void setAlignment(Paint.Align align)
            {
                mTextAlign = align;
                mContext.setImage(drawTextToBitmap(mImage, true));
            }

            @Override
            public void setFontFamily(String name, Typeface font)
            {
                mFont = font;
                mFontName = name;

                mContext.setImage(drawTextToBitmap(mImage, true));
            }

            @Override
            public void setLineSpacing(float value)
            {
                mLineSpacing = value;
                mContext.setImage(drawTextToBitmap(mImage, true));
            }

            @Override
            public void setFrameWidth(float value)
            {
                mFrameWidth = value;
                mContext.setImage(drawTextToBitmap(mImage, true));
            }
        });

        // Both detectors are only fed events by mTouchListener, so they are inactive until
        // initWith installs that listener on the image view.
        mScaleGestureDetector = new ScaleGestureDetector(mContext, new SimpleOnScaleGestureListener());
        mRotationGestureDetector = new RotationGestureDetector(this, mImageView);
    }

    /**
     * Init with.
     *
     * @param sourceMat       the source mat
     * @param image           the image
     * @param resolutionClass the resolution class
     */
    public void initWith(Mat sourceMat, Bitmap image, OpeningTool.Resolution resolutionClass)
    {
        // The tool panel is shown here and hidden again in release.
        mContext.mTextToolsView.setVisibility(View.VISIBLE);
        mResolutionClass = resolutionClass;
        // The source channel count is kept so that getResult can return a Mat with the same number
        // of channels.
        mInChannels = sourceMat.channels();
        mTextColor = "#FFFFFF";
        mBackgroundColor = "#00000000";
        // Unlike the field default, the border starts opaque white, so the frame also stays in the
        // final result unless the user makes it transparent; mScale, mAngle and mText are not
        // reset here and carry over from earlier use of this instance.
        mBorderColor = "#FFFFFFFF";

        // A mutable copy is stored as the clean base that every redraw copies again.
        mImage = image.copy(image.getConfig(), true);

        mGestureListener = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // The tap is mapped from view pixels to image pixels, the coordinate space of mX,
                // mY and mBounds.
                PointF point = mImageView.viewToSourceCoord(new PointF(e.getX(), e.getY()));
                // The hit test subtracts the text offset and checks the unrotated text box, so a
                // rotated box is still hit where it would lie at angle zero.
                if (mBounds.contains((int) (point.x - mX), (int) (point.y - mY))) {
                    EditText editText = new EditText(mContext);
                    editText.setBackgroundResource(R.drawable.empty_frame);
                    editText.setPadding(12, 8, 12, 12);
                    editText.setText(mText);
                    // The panel is hidden while the dialog is open; both dialog buttons make it
                    // visible again.
                    mToolsView.setVisibility(View.GONE);
                    requestNewText(
                            editText,
                            (dialog, which) -> {
                                mText = editText.getText().toString();
                                // String.split drops trailing empty strings, so "a\n" counts as
                                // one line, while an empty text gives one empty line.
                                String[] data = mText.split("\n");
                                // Line spacing only matters between lines, so its control is shown
                                // only for multi-line text.
                                mToolsView.mLineSpacingV.setVisibility(data.length > 1 ? View.VISIBLE : View.GONE);
                                if (data.length > 1 && mContext.shouldShowIntro("FirstUseMultilineText")) {
                                    mContext.runTextTutorial(true);
                                }
                                mToolsView.setVisibility(View.VISIBLE);
                                mToolsView.hideTipAboutTextEdit();
                                mContext.setImage(drawTextToBitmap(mImage, true));
                            },
                            (dialog, which) -> mToolsView.setVisibility(View.VISIBLE));
                }

                return true;
            }
        });
        mContext.setImage(mImage);
        // The image view's own pan and zoom are turned off, so touches reach the custom listener,
        // which handles them in image coordinates.
        mImageView.setGesturesEnabled(false);
        mImageView.setMode(ImageViewWithEditableMask.Mode.None);
        mImageView.setCustomTouchListener(mTouchListener);
        mY = 0;
        mX = 0;
        mTextSize = 25;
        mBounds = new Rect();
        // This draw is made only to measure the text into mBounds; the bitmap it returns is thrown
        // away.
        drawTextToBitmap(mImage, true);
        mLineSpacing = 1f;
        // This centers the box: a 1000-pixel-wide image with a 300-pixel-wide text box gives mX =
        // 500 - 150 = 350.
        mX = mImage.getWidth() / 2 - mBounds.width() / 2;
        mY = mImage.getHeight() / 2 - mBounds.height() / 2;
        // This draw uses the centered position and shows the result.
        mContext.setImage(drawTextToBitmap(mImage, true));

        mContext.mMenu.setVisibility(View.VISIBLE);
        mContext.mConfirm.setVisibility(View.VISIBLE);

        if (mContext.shouldShowIntro("FirstUseText")) {
            mContext.runTextTutorial(false);
        }
    }

    @Override
    public void onRotationBegin(RotationGestureDetector detector)
    {
        // The in-progress angle starts from zero, so each gesture adds its own rotation on top of
        // mAngle.
        mCurrentAngle = 0;
    }

    @Override
    public void onRotation(RotationGestureDetector detector)
    {
        // While the gesture runs, its angle is drawn as a preview on top of the committed mAngle
        // without being committed.
        mCurrentAngle = detector.getAngle();
        mContext.setImage(drawTextToBitmap(mImage, true));
    }

    @Override
    public void onRotationEnd(RotationGestureDetector detector)
    {
        // The gesture's angle is committed only when it ends, and cleared so that it counts once.
        mAngle += mCurrentAngle;
        mCurrentAngle = 0;
    }

    /**
     * Request new text.
     *
     * @param editText              the edit text
     * @param onPositiveBtnListener the on positive btn listener
     * @param onNegativeBtnListener the on negative btn listener
     */
    public void requestNewText(EditText editText, DialogInterface.OnClickListener onPositiveBtnListener, DialogInterface.OnClickListener onNegativeBtnListener)
    {

        // The edit field is wrapped in a container so that the 32-pixel side margins take effect
        // inside the dialog.
        FrameLayout container = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 32;
        params.rightMargin = 32;
        editText.setLayoutParams(params);
        // Multi-line input is allowed because newlines split the text into drawn lines.
        editText.setSingleLine(false);
        container.addView(editText);

        // new pop up box
        new AlertDialog.Builder(mContext)
                .setView(container)
                .setMessage(R.string.enter_text)
                .setPositiveButton(R.string.accept, onPositiveBtnListener)
                .setNegativeButton(R.string.cancel, onNegativeBtnListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The Gesture listener.
     */
    private GestureDetector mGestureListener;
    /**
     * The Touch listener.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // A drag starts only with a down event inside the text box; after that, mMove stays
            // true until an up or cancel event.
            if (!mMove) {//only start move if starting from touchable
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PointF point = mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                    if (mBounds.contains((int) (point.x - mX), (int) (point.y - mY))) {
                        // The pointer id is stored so that later move events from other fingers do
                        // not drag the text.
                        mActionIdx = event.getPointerId(event.getActionIndex());
                        // Where the finger went down becomes the reference point; each move
                        // measures its offset from here.
                        lastX = point.x;
                        lastY = point.y;
                        mDx = 0;
                        mDy = 0;
                        mMove = true;
                    }
                }
            } else {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // only the pointer that started the move drags the text
                        if (event.getPointerId(event.getActionIndex()) == mActionIdx) {
                            // This reads pointer index 0, matching the id check above, since move
                            // events report action index 0.
                            PointF point = mImageView.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                            float x = point.x;
                            float y = point.y;
                            // offsets are measured from the touch-down point, so undo the previous one
                            float dx = x - lastX;
                            float dy = y - lastY;

                            // Example: with mX = 50 and touch-down at x = 100, a move to 110 gives
                            // dx = 10 and mX = 60; a later move to 115 gives mX = 60 - 10 + 15 =
                            // 65.
                            mX = mX - (int) mDx + (int) dx;
                            mY = mY - (int) mDy + (int) dy;

                            mDx = dx;
                            mDy = dy;

                            mContext.setImage(drawTextToBitmap(mImage, true));
                        }
                        break;

                    // single pointer has stopped touching window
                    case MotionEvent.ACTION_UP:
                    // triggered when the current move has been cancelled
                    case MotionEvent.ACTION_CANCEL:
                        // Clearing the pointer id and mMove lets the next down event start a new
                        // hit test.
                        mActionIdx = -1;
                        mMove = false;
                        break;
                }
            }

            // Every event also goes to the scale, rotation and double-tap detectors, whether or
            // not a drag is under way.
            mScaleGestureDetector.onTouchEvent(event);
            mRotationGestureDetector.onTouchEvent(event);
            mGestureListener.onTouchEvent(event);

            // Returning true claims the whole gesture, so the view keeps getting the following
            // move and up events.
            return true;
        }
    };

    /**
     * Draw text to bitmap bitmap.
     *
     * @param bitmap the bitmap
     * @param scale  whether the frame is always drawn
     * @return the bitmap
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap, boolean scale)
    {
        // Any exception inside the block, such as a color string Color.parseColor cannot parse,
        // leads to the unmodified input being returned below.
        try {
            // Drawing happens on a mutable copy, so the bitmap passed in, usually mImage, stays
            // clean.
            Bitmap newImage = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(newImage);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // With the defaults the paint size is (int)(25 × 3) = 75; pinch scaling changes only
            // mScale.
            paint.setTextSize((int) (mTextSize * mScale));
            paint.setTextAlign(mTextAlign);
            paint.setTypeface(mFont);
            // The bounds are rebuilt on every draw, so hit tests and centering always use the
            // latest text, size and font.
            mBounds.set(0, 0, 0, 0);

            Rect newRect = new Rect();
            paint.getTextBounds("t", 0, 1,
                    newRect);

            // The gap unit comes from the height of a "t", with integer division and a floor of 2:
            // a height of 50 gives 5, and a height of 15 gives 1, which is raised to 2.
            float baseSpacing = Math.max(2, newRect.height() / 10);
            float spacing = baseSpacing * mLineSpacing;

            int textHeight = 0;
            String[] data = mText.split("\n");
            if (data.length > 0) {
                String maxString = data[0];

                // Text bounds are measured from the baseline at the origin, so top is usually
                // negative; the first line sets the starting box.
                paint.getTextBounds(maxString, 0, maxString.length(), mBounds);
                textHeight = mBounds.height();
                for (int i = 1; i < data.length; i++) {
                    String line = data[i];
                    paint.getTextBounds(line, 0, line.length(), newRect);

                    // The box widens to the widest line.
                    mBounds.left = Math.min(newRect.left, mBounds.left);
                    mBounds.right = Math.max(newRect.right, mBounds.right);
                    // The box grows downward by each further line's height plus the line gap, so
                    // mBounds describes the whole block as if the first baseline were at y = 0.
                    mBounds.bottom += newRect.height() + spacing;
                    textHeight += newRect.height() + spacing;
                }
            }

            // The rotation turns around the box center in image coordinates, so the text,
            // background and frame all turn together.
            canvas.rotate(mAngle + mCurrentAngle, mX + mBounds.centerX(), mY + mBounds.centerY());

            // Paint aligns text around the x passed in, so RIGHT needs the box's right edge and
            // CENTER its middle.
            int horizontalPos = mX;
            if (mTextAlign == Paint.Align.RIGHT) {
                horizontalPos = mX + mBounds.width();
            } else if (mTextAlign == Paint.Align.CENTER) {
                horizontalPos = mX + mBounds.width() / 2;
            }

            // Background and frame are padded past the text box by the gap unit times the
            // frame-width setting.
            float spacingF = baseSpacing * mFrameWidth;
            // Only the exact string "#00000000" skips the fill.
            if (!mBackgroundColor.equals("#00000000")) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor(mBackgroundColor));
                canvas.drawRect(mX + mBounds.left - spacingF, mY + mBounds.top - spacingF, mX + mBounds.right + spacingF, mY + mBounds.bottom + spacingF, paint);
            }

            paint.setColor(Color.parseColor(mTextColor));
            // The last line's bottom starts at mY + mBounds.bottom; when the two accumulated
            // heights agree, the abs term is zero.
            int verticalPos = mY + mBounds.bottom - Math.abs(mBounds.height() - textHeight);
            // Lines are drawn from last to first: subtracting each line's bottom from verticalPos
            // puts the glyph bottoms at verticalPos.
            for (int i = data.length - 1; i >= 0; i--) {
                String line = data[i];
                paint.getTextBounds(line, 0, line.length(), newRect);
                canvas.drawText(line,
                        horizontalPos,
                        verticalPos - newRect.bottom,
                        paint);

                // Moving up one line height plus the gap leaves verticalPos at the bottom of the
                // line above.
                verticalPos -= newRect.height() + spacing;
            }

            // While editing (scale true) the frame is always drawn, so the box stays visible; in
            // the result it is drawn only when the border color is not the transparent string.
            if (scale || !mBorderColor.equals("#00000000")) {
                // The stroke scales with image size: min(3000, 2000) = 2000 gives ceil(2.0) = 2,
                // so 4 pixels, and an 800×600 image gives ceil(0.6) = 1, so 2 pixels.
                paint.setStrokeWidth(Math.max(1f, (float) Math.ceil(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 1000.0)) * 2f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.parseColor(mBorderColor));
                canvas.drawRect(mX + mBounds.left - spacingF, mY + mBounds.top - spacingF, mX + mBounds.right + spacingF, mY + mBounds.bottom + spacingF, paint);
            }

            return newImage;
        } catch (Exception ignore) {
        }

        // Reached only after an exception: the caller gets the input bitmap with no text on it.
        return bitmap;
    }

    /**
     * Gets result.
     *
     * @return the result
     */
    public Result getResult()
    {
        // Any in-progress rotation is dropped so that only committed angles are baked in.
        mCurrentAngle = 0;
        // Passing false leaves out the editing frame unless a non-transparent border color is set,
        // and mImage now holds the text for good.
        mImage = drawTextToBitmap(mImage, false);

        Mat mat = new Mat();
        // Utils.bitmapToMat produces a four-channel Mat from the bitmap.
        Utils.bitmapToMat(mImage, mat);
        // Removing the alpha channel gives the result the same channel count as a three-channel
        // source.
        if (mat.channels() == 4 && mInChannels == 3) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
        }

        return new Result(mat, mImage);
    }

    /**
     * Gets font name.
     *
     * @return the font name
     */
    public String getFontName()
    {
        return mFontName;
    }

    /**
     * Release.
     */
    public void release()
    {
        // This detaches the touch and seek-bar listeners so the image view and panel stop driving
        // this tool.
        mContext.mTextToolsView.setVisibility(View.GONE);
        mImageView.setCustomTouchListener(null);
        mImageView.setOnChangeMaskCallback(null);
        mToolsView.mLineSpacing.setOnSeekBarChangeListener(null);
        mToolsView.mFrameWidth.setOnSeekBarChangeListener(null);
    }

    /**
     * The type Simple on scale gesture listener.
     */
    public class SimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Scale factors multiply up across gestures: 3 × 1.1 gives 3.3, and a text size of 25
            // then draws at (int)82.5 = 82.
            mScale *= detector.getScaleFactor();
            mContext.setImage(drawTextToBitmap(mImage, true));

            return true;
        }
    }

}
