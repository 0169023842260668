package com.belledex.yape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row of buttons of which at most one is checked, like a RadioGroup that can be emptied:
 * tapping the checked child again clears the choice. The checked child is shown selected,
 * activated and, if it is Checkable, checked.
 */
public class SingleSelectGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SingleSelectGroup group, int checkedId);

        void onCheckedCancelled(SingleSelectGroup group);
    }

    private OnCheckedChangeListener mListener;
    private int mCheckedId = View.NO_ID;

    public SingleSelectGroup(Context context) {
        super(context);
    }

    public SingleSelectGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSelectGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Unchecks every child without telling the listener.
     */
    public void clearCheck() {
        mCheckedId = View.NO_ID;
        for (int i = 0; i < getChildCount(); i++) {
            setChildState(getChildAt(i), false);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        setChildState(child, child.getId() != View.NO_ID && child.getId() == mCheckedId);
        child.setOnClickListener(this::onChildClicked);
    }

    private void onChildClicked(View child) {
        int id = child.getId();
        if (id != View.NO_ID && id == mCheckedId) {
            clearCheck();
            if (mListener != null)
                mListener.onCheckedCancelled(this);
        } else {
            mCheckedId = id;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                setChildState(v, v == child);
            }
            if (mListener != null)
                mListener.onCheckedChanged(this, id);
        }
    }

    private void setChildState(View child, boolean checked) {
        child.setSelected(checked);
        child.setActivated(checked);
        // A CompoundButton has already toggled itself on the click; this puts it right.
        if (child instanceof Checkable)
            ((Checkable) child).setChecked(checked);
    }
}
