/*
 * Shows a row of aspect-ratio choices inflated from a layout and keeps at most one of them
 * selected. Each choice is either a TextView or a LinearLayout whose children are recolored
 * together, and each maps to a fixed integer code that ToolSelectionCallback receives on every
 * change. A click on the selected choice clears it and reports -1, as resetSelection also does.
 * prepare shows the view and starts it on Free, while release only hides it.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledex.yape.R;

import java.util.HashMap;
import java.util.Map;

/*
 * Displays a list of selectable aspect ratios.
 * */
public class AspectRatioView extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the code of the chosen ratio, from 0 to 7, or -1 when nothing is selected.
     */
    public interface ToolSelectionCallback {
        void onToolSelected(int id);
    }

    /**
     * Currently highlighted choice, or null; onClick compares against it to decide between
     * toggling off and switching.
     */
    private View mSelectedItem = null;
    private TextView mFree;
    private View mSquare;
    private View mVertPost;

    private TextView mAspect_4_3;
    private TextView mAspect_3_4;
    private TextView mAspect_16_9;
    private TextView mAspect_9_16;
    private TextView mAspect_7_5;
    /**
     * Codes sent to the callback, filled once in init, so changing a code here changes what every
     * listener receives.
     */
    private Map<View, Integer> mItemsMap = new HashMap<>();

    protected ToolSelectionCallback mCallback = null;

    public AspectRatioView(Context context) {
        this(context, null);
    }

    public AspectRatioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Clears the last session's choice first, so that the click on Free selects it and reports 0
     * even when Free was selected before.
     */
    public void prepare() {
        setVisibility(VISIBLE);
        resetSelection();
        onClick(mFree);
    }

    private void init() {
        inflate(getContext(), R.layout.aspect_ratio_view, this);
        mFree = findViewById(R.id.aspect_free);
        mSquare = findViewById(R.id.square_post);
        mVertPost = findViewById(R.id.vert_post);
        mAspect_4_3 = findViewById(R.id.aspect_4_3);
        mAspect_3_4 = findViewById(R.id.aspect_3_4);
        mAspect_16_9 = findViewById(R.id.aspect_16_9);
        mAspect_9_16 = findViewById(R.id.aspect_9_16);
        mAspect_7_5 = findViewById(R.id.aspect_7_5);

        // Codes follow this order, not the field order: vertical post is 1 and square is 2.
        mItemsMap.put(mFree, 0);
        mItemsMap.put(mVertPost, 1);
        mItemsMap.put(mSquare, 2);
        mItemsMap.put(mAspect_4_3, 3);
        mItemsMap.put(mAspect_3_4, 4);
        mItemsMap.put(mAspect_16_9, 5);
        mItemsMap.put(mAspect_9_16, 6);
        mItemsMap.put(mAspect_7_5, 7);

        mFree.setOnClickListener(this);
        mSquare.setOnClickListener(this);
        mVertPost.setOnClickListener(this);
        mAspect_4_3.setOnClickListener(this);
        mAspect_3_4.setOnClickListener(this);
        mAspect_16_9.setOnClickListener(this);
        mAspect_9_16.setOnClickListener(this);
        mAspect_7_5.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Disabled choices ignore clicks entirely, so neither the highlight nor the callback
        // changes.
        if (view.isEnabled()) {
            if (mSelectedItem == view) {
                setSelectedState(view, false);
                mSelectedItem = null;
                if (mCallback != null) mCallback.onToolSelected(-1);
            } else {
                // setSelectedState accepts null, so switching from an empty selection needs no
                // special case. Example: with 4:3 selected, clicking 16:9 clears 4:3, highlights
                // 16:9 and reports 5.
                setSelectedState(mSelectedItem, false);
                setSelectedState(view, true);
                mSelectedItem = view;
                if (mCallback != null) mCallback.onToolSelected(mItemsMap.get(mSelectedItem));
            }
        }
    }

    /**
     * Colors one leaf view: the checked color when selected, white when not, and dark gray when
     * disabled whatever the state; views that are neither TextView nor ImageView are left as they
     * are.
     */
    private void updateSelectedState(View v, boolean state) {

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.isEnabled()) {
                if (state) {
                    tv.setTextColor(getResources().getColor(R.color.colorChecked));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                tv.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        } else if (v instanceof ImageView) {
            ImageView imView = (ImageView) v;
            if (imView.isEnabled()) {
                if (state) {
                    // SRC_IN replaces the icon's colors while keeping its shape, so the tint
                    // follows the drawable's alpha.
                    imView.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                } else {
                    imView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            } else {
                imView.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Make sure any child view of the input one will change its state as well
    private void setSelectedState(View v, boolean state) {

        // Null is ignored, and LinearLayout items are recolored only one level deep; any other
        // container type is not changed.
        if (v != null) {
            if (v instanceof TextView) {
                updateSelectedState(v, state);
            } else if (v instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) v;

                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    updateSelectedState(linearLayout.getChildAt(i), state);
                }
            }
        }
    }

    /**
     * Goes through onClick, so calling it while the square is already selected clears it and
     * reports -1 instead.
     */
    public void setSquareSelected() {

        onClick(mSquare);
    }

    public void setmVertPostSelected() {

        onClick(mVertPost);
    }

    /**
     * Only hides Free; its code and click listener remain in place.
     */
    public void setFreeItemVisible(boolean bVisible) {
        mFree.setVisibility(bVisible ? VISIBLE : GONE);
    }

    public void setCallback(ToolSelectionCallback callback) {

        mCallback = callback;
    }

    /**
     * Clears the highlight on all eight choices without checking which one was selected, then
     * reports -1 even if nothing was selected before.
     */
    public void resetSelection() {
        mSelectedItem = null;

        setSelectedState(mFree, false);
        setSelectedState(mSquare, false);
        setSelectedState(mVertPost, false);
        setSelectedState(mAspect_4_3, false);
        setSelectedState(mAspect_3_4, false);
        setSelectedState(mAspect_16_9, false);
        setSelectedState(mAspect_9_16, false);
        setSelectedState(mAspect_7_5, false);

        if (mCallback != null) mCallback.onToolSelected(-1);
    }

    public void release() {
        setVisibility(GONE);
    }
}
