/*
 * Tool panel for object removal with three selectable tool layouts and an optional run button. It
 * reports changes to one EventsListener as integer indices. mItemsMap and setToolEnable share the
 * numbering 0 to 3, and -1 means no tool is selected. At most one tool is highlighted through
 * mSelectedItem, and clicks, resetSelection and setToolEnable keep that field and the tints in
 * step through setSelectedState. setPrepareState shows the tools with a start label, and
 * setStoppingState hides them behind a break label.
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

public class ObjectRemovalToolsView extends RelativeLayout
{
    public interface EventsListener
    {
        void onToolSelected(int idx);
    }

    protected LinearLayout mTargetBrush;
    protected LinearLayout mSourceBrush;
    protected LinearLayout mEraser;

    protected TextView mRunRepaint;

    /**
     * The selected tool layout, or null when none is chosen. The run button has its own listener,
     * so a click never makes it the selection.
     */
    protected View mSelectedItem = null;
    /**
     * Maps each control to the index reported for it. mRunRepaint is added only when the layout
     * contains it.
     */
    protected Map<View, Integer> mItemsMap = new HashMap<>();

    protected EventsListener mCallback = null;

    /**
     * The layout resource that init inflates. initLayoutName sets it again during construction.
     */
    protected int mLayoutName = R.layout.erase_tools_view;

    public ObjectRemovalToolsView(Context context) {
        this(context, null);
    }

    public ObjectRemovalToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObjectRemovalToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initLayoutName runs before init so a subclass override can pick the layout to inflate.
        // Because it runs inside this constructor, an override cannot rely on the subclass's own
        // field initializers, which have not run yet.
        initLayoutName();
        init();
    }

    protected void initLayoutName() {
        mLayoutName = R.layout.erase_tools_view;
    }

    private void init() {
        inflate(getContext(), mLayoutName, this);

        mTargetBrush = (LinearLayout) findViewById(R.id.target_brush);
        mSourceBrush = (LinearLayout) findViewById(R.id.source_brush);
        mEraser = (LinearLayout) findViewById(R.id.eraser);

        mRunRepaint = (TextView) findViewById(R.id.run_repaint);

        mItemsMap.put(mTargetBrush, 0);
        mItemsMap.put(mSourceBrush, 1);
        mItemsMap.put(mEraser, 2);
        // The layout may have no run_repaint view, which is why this check and the later ones
        // exist.
        if (mRunRepaint != null)
            mItemsMap.put(mRunRepaint, 3);

        View.OnClickListener click = (clicked) ->
        {
            // A disabled tool ignores clicks.
            if (clicked.isEnabled()) {
                // Clicking the selected tool again turns it off and reports -1.
                if (mSelectedItem == clicked) {

                    setSelectedState(clicked, false);
                    mSelectedItem = null;

                    if (mCallback != null)
                        mCallback.onToolSelected(-1);
                } else {
                    setSelectedState(mSelectedItem, false);
                    setSelectedState(clicked, true);
                    mSelectedItem = clicked;

                    if (mCallback != null)
                        mCallback.onToolSelected(mItemsMap.get(clicked));
                }
            }
        };

        mTargetBrush.setOnClickListener(click);
        mSourceBrush.setOnClickListener(click);
        mEraser.setOnClickListener(click);

        if (mRunRepaint != null) {
            // The run button acts once per click: it reports 3 and leaves the current selection
            // and its tint alone.
            mRunRepaint.setOnClickListener(view ->
            {
                if (view.isEnabled()) {
                    if (mCallback != null)
                        mCallback.onToolSelected(3);
                }
            });
        }
    }

    private void setSelectedState(View view, boolean chk) {
        if (view == null)
            return;

        // The run button is styled by its text color and background drawable, a layout by tinting
        // its child icons, and any other view is cast to an ImageView.
        if (view == mRunRepaint) {
            if (mRunRepaint.isEnabled()) {
                if (chk) {
                    mRunRepaint.setTextColor(getResources().getColor(R.color.colorChecked));
                    mRunRepaint.setBackgroundResource(R.drawable.tools_suite_background_s);
                }
                else {
                    mRunRepaint.setTextColor(getResources().getColor(R.color.white));
                    mRunRepaint.setBackgroundResource(R.drawable.tools_suite_background);
                }
            }
            else {
                mRunRepaint.setTextColor(getResources().getColor(R.color.dark_gray));
                mRunRepaint.setBackgroundResource(R.drawable.tools_suite_background_d);
            }
        }
        else if (view instanceof LinearLayout) {
            LinearLayout li = (LinearLayout)view;

            for (int idx = 0; idx < li.getChildCount(); idx++) {
                View child = li.getChildAt(idx);

                if (child instanceof ImageView) {
                    ImageView btn = (ImageView)child;

                    // The enabled state is read from the parent layout, not the child. Text labels
                    // stay white whether or not the tool is selected, and only the icons show the
                    // checked tint.
                    if (view.isEnabled()) {

                        if (chk)
                            btn.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else
                            btn.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    } else {
                        btn.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                    }
                }
                else if (child instanceof TextView) {
                    TextView txt = (TextView)child;

                    if (view.isEnabled())
                        txt.setTextColor(getResources().getColor(R.color.white));
                    else
                        txt.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }
        else {
            ImageView btn = (ImageView)view;

            if (view.isEnabled()) {
                if (chk)
                    btn.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                else
                    btn.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            }
            else
                btn.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setListener(EventsListener listener) {
        mCallback = listener;
    }

    /**
     * Passes an index to the listener without changing the selection or the tints.
     */
    public void onToolSelected(int idx) {
        if (mCallback != null)
            mCallback.onToolSelected(idx);
    }

    /**
     * Clears the selection and untints every tool, then reports -1 even if nothing was selected.
     */
    public void resetSelection() {
        mSelectedItem = null;

        setSelectedState(mTargetBrush, false);
        setSelectedState(mSourceBrush, false);
        setSelectedState(mEraser, false);
        if (mRunRepaint != null)
            setSelectedState(mRunRepaint, false);

        if (mCallback != null)
            mCallback.onToolSelected(-1);
    }

    /**
     * An index outside 0 to 3 is ignored. If the target is the current selection, it is deselected
     * and -1 is reported, whether it is being enabled or disabled. Otherwise it is only repainted:
     * gray when disabled, white when enabled.
     */
    public void setToolEnable(int idx, boolean enable) {

        View target = null;

        if (idx == 0) {
            target = mTargetBrush;
        }
        else if (idx == 1) {
            target = mSourceBrush;
        }
        else if (idx == 2) {
            target = mEraser;
        }
        else if (idx == 3) {
            target = mRunRepaint;
        }

        if (target != null) {
            target.setEnabled(enable);

            if (mSelectedItem == target) {
                setSelectedState(mSelectedItem, false);
                mSelectedItem = null;
                if (mCallback != null)
                    mCallback.onToolSelected(-1);
            }
            else {
                setSelectedState(target, false);
            }
        }
    }

    /**
     * Shows the three tools and turns the run button into a disabled start button.
     */
    public void setPrepareState() {
        mTargetBrush.setVisibility(View.VISIBLE);
        mSourceBrush.setVisibility(View.VISIBLE);
        mEraser.setVisibility(View.VISIBLE);

        mRunRepaint.setText(R.string.eraser_start);

        setToolEnable(3, false);
    }

    /**
     * Hides the tools and relabels the run button as a break button, leaving its enabled state
     * unchanged.
     */
    public void setStoppingState() {
        mTargetBrush.setVisibility(View.GONE);
        mSourceBrush.setVisibility(View.GONE);
        mEraser.setVisibility(View.GONE);

        mRunRepaint.setText(R.string.erase_tool_break);
    }
}
