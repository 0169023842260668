/*
 * A RecyclerView adapter for a row of tools. Each tool has a name and an icon, stored in parallel
 * arrays that a subclass fills in initItemsList, plus an enabled flag. The adapter keeps one
 * selected position, where -1 means nothing is selected, and every view holder reads and writes
 * it. A click on an enabled item moves the selection, or clears it when deselection is allowed,
 * then reports the tool name to the Listener. The Listener gets "" whenever the selection ends up
 * empty, including from setToolEnable and resetSelection.
 */
package com.belledex.yape.adapters;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;

public class ClickableItemsAdapter extends RecyclerView.Adapter<ClickableItemsAdapter.ViewHolder> {
    protected AppCompatActivity mContext = null;
    protected Listener mCallback = null;
    /**
     * Index into the tool arrays, or -1 for no selection; changed by the setters here and directly
     * by ViewHolder click handlers.
     */
    protected int mSelectedPos = -1;
    protected boolean mAllowDeselect = false;
    protected int[] mToolIcons = null;
    protected String[] mToolNames = null;
    protected int mViewHolderLayout = R.layout.tool_view_item_both;
    protected boolean[] mConvertableFlags = null;
    protected boolean[] mToolEnable = null;
    /**
     * Titles longer than this are cut to two characters fewer plus a dot, so with 7, "Brightness"
     * shows as "Brigh.".
     */
    protected int mMaxTitleLength = 7;

    public ClickableItemsAdapter(AppCompatActivity context) {
        super();

        mContext = context;

        initItemsList();
    }

    /**
     * Hook for subclasses to fill mToolNames, mToolIcons and mToolEnable; it runs inside the
     * constructor, before any subclass constructor body.
     */
    protected void initItemsList() {
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mViewHolderLayout, parent, false);
        return new ViewHolder(view, this, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {
        // The id must be set before update, because update indexes mToolEnable with it.
        viewHolder.setToolId(pos);
        viewHolder.update(mSelectedPos == pos);
    }

    @Override
    public int getItemCount() {
        // The count comes from mToolNames alone, so mToolIcons and mToolEnable must be at least as
        // long.
        return mToolNames.length;
    }

    public void allowDeselect(boolean allow) {
        mAllowDeselect = allow;
    }

    /**
     * pos must be a valid index, since it is used directly in mToolEnable. Selecting an item also
     * enables it, and setToolEnable already redraws every row.
     */
    public void setSelectedPos(int pos) {
        mSelectedPos = pos;
        setToolEnable(mSelectedPos, true);
        notifyItemChanged(mSelectedPos);
    }

    public void setToolEnable(int pos, boolean is_enabled) {
        mToolEnable[pos] = is_enabled;
        // Disabling the selected tool clears the selection and tells the listener "", so a greyed
        // item is never left as the active one.
        if (!is_enabled && (mSelectedPos == pos)) {
            mSelectedPos = -1;
            if (mCallback != null) {
                mCallback.onToolSelected("");
            }
        }

        notifyDataSetChanged();
    }

    public void setListener(final Listener callback) {
        mCallback = callback;
    }

    public void resetSelection() {
        mSelectedPos = -1;
        notifyDataSetChanged();

        if (mCallback != null) {
            mCallback.onToolSelected("");
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        int id = -1;
        LinearLayout view;
        TextView title;
        ImageView preview;
        private AppCompatActivity mContext = null;
        private ClickableItemsAdapter mAdapter;

        ViewHolder(View v, ClickableItemsAdapter adapter, AppCompatActivity context) {
            super(v);

            mContext = context;
            mAdapter = adapter;
            view = v.findViewById(R.id.view);
            title = v.findViewById(R.id.title);
            preview = v.findViewById(R.id.image);
            view.setOnClickListener(v1 -> {
                // Clicks on disabled tools are ignored entirely: no redraw and no callback.
                if (!mAdapter.mToolEnable[id]) {
                    return;
                }

                // Redraw the old selection first so its highlight is removed, then the new one
                // after the position changes.
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                // In case we allow to deselect already selected item
                if ((mAdapter.mAllowDeselect) && (mAdapter.mSelectedPos == getLayoutPosition())) {
                    mAdapter.mSelectedPos = -1;
                } else {
                    mAdapter.mSelectedPos = getLayoutPosition();
                }

                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                // A row that was never bound still has id -1, so no name is reported for it.
                if (mAdapter.mCallback != null && id >= 0) {
                    mAdapter.mCallback.onToolSelected(mAdapter.mSelectedPos != -1 ?
                            mAdapter.mToolNames[id] : "");
                }
            });
        }

        void setToolId(final int id) {
            this.id = id;
            if (title != null && id >= 0) {
                String string_name = mAdapter.mToolNames[this.id];
                if (string_name.length() <= mAdapter.mMaxTitleLength) {
                    title.setText(string_name);
                } else {
                    // Keeps the first mMaxTitleLength - 2 characters; with the default 7, that is
                    // 5 characters plus ".".
                    title.setText(string_name.substring(0, mAdapter.mMaxTitleLength - 2) + ".");
                }
            }
            if (preview != null) {
                preview.setImageResource(mAdapter.mToolIcons[this.id]);
            }
        }

        /**
         * A disabled tool is drawn dark gray whatever its selection state. Otherwise the selected
         * tool uses colorChecked and the others white; SRC_IN tints the icon's opaque pixels with
         * that color.
         */
        void update(boolean isSelected) {
            if (title != null) {
                if (mAdapter.mToolEnable[id]) {
                    if (isSelected) {
                        title.setTextColor(mContext.getResources().getColor(R.color.colorChecked));
                    } else {
                        title.setTextColor(mContext.getResources().getColor(R.color.white));
                    }
                } else {
                    title.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
                }
            }
            if (preview != null) {
                if (mAdapter.mToolEnable[id]) {
                    if (isSelected) {
                        preview.setColorFilter(mContext.getResources().getColor(R.color.colorChecked),
                                PorterDuff.Mode.SRC_IN);
                    } else {
                        preview.setColorFilter(mContext.getResources().getColor(R.color.white),
                                PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    preview.setColorFilter(mContext.getResources().getColor(R.color.dark_gray),
                            PorterDuff.Mode.SRC_IN);
                }
            }
        }

        /**
         * Switches a row between showing its title and showing its icon. Showing text doubles the
         * row width and going back halves it, so a 48-wide row becomes 96 and then 48 again. The
         * visibility checks make a repeated call a no-op, so the width is never doubled twice.
         * This assumes preview exists whenever title does.
         */
        void convertToText(boolean toText) {
            if (title == null)
                return;

            if (toText && title.getVisibility() == View.INVISIBLE) {
                title.setVisibility(View.VISIBLE);
                preview.setVisibility(View.INVISIBLE);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width *= 2;
                view.setLayoutParams(layoutParams);
            } else if (!toText && title.getVisibility() == View.VISIBLE) {
                title.setVisibility(View.INVISIBLE);
                preview.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width /= 2;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Receives the selected tool's name, or "" when nothing is selected.
     */
    public interface Listener {
        void onToolSelected(String title);
    }
}
