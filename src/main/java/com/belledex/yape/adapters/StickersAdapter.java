/*
 * Shows a fixed array of drawable resource IDs as icon rows, where each row's adapter position
 * indexes mToolIcons. A tap stores the position as the selection, decodes that icon resource into
 * a new Bitmap and reports bitmap, position and resource ID through the Listener; resetSelection
 * clears the selection and reports null, -1, -1. The row's update does nothing, so selection lives
 * only in mSelectedPos.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.ViewHolder> {
    protected Listener mCallback = null;
    protected int [] mToolIcons;
    protected int mSelectedPos = -1;
    protected AppCompatActivity mContext;

    /**
     * Receives the tapped icon's decoded bitmap, its position and resource ID, or null, -1, -1
     * after resetSelection.
     */
    public interface Listener {
        void onStickerSelected(Bitmap preview, int toolId, int iconId);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * -1 until setToolId runs in onBindViewHolder; a tap on a row not yet bound skips the
         * callback.
         */
        int toolId = -1;
        ImageView preview;
        RelativeLayout view;
        private AppCompatActivity mContext;
        private StickersAdapter mAdapter;

        ViewHolder(View v, StickersAdapter adapter, AppCompatActivity context) {
            super(v);
            mContext = context;
            mAdapter = adapter;
            view = (RelativeLayout) v.findViewById(R.id.view);
            preview = (ImageView) v.findViewById(R.id.image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the tapped row is redrawn; the previously selected row is not notified.
                    mAdapter.mSelectedPos = getLayoutPosition();
                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                    // Layout update callback
                    if ((mAdapter.mCallback != null) && (toolId >= 0)) {
                        int icon = mAdapter.mToolIcons[toolId];

                        // A fresh Bitmap is decoded on every tap, so each callback gets its own
                        // instance.
                        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), icon);
                        mAdapter.mCallback.onStickerSelected(bmp, toolId, icon);
                    }
                }
            });
        }

        void setToolId(int id) {
            // id is the adapter position, so it must stay below mToolIcons.length.
            preview.setImageResource(mAdapter.mToolIcons[id]);
            toolId = id;
        }

        void update(boolean selected) {
        }
    }

    public StickersAdapter(AppCompatActivity context, int[] toolIcons) {
        mContext = context;
        mToolIcons = toolIcons;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public StickersAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tool_view_item_icon, viewGroup, false);

        return new StickersAdapter.ViewHolder(view, this, mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.setToolId(position);
        viewHolder.update(mSelectedPos == position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One row per icon; the array is held by reference, so edits to it show only after a
        // notify.
        return mToolIcons.length;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

    /**
     * Clears the selection, redraws every row and tells the listener nothing is selected.
     */
    public void resetSelection() {
        mSelectedPos = -1;
        notifyDataSetChanged();

        if (mCallback != null) {
            mCallback.onStickerSelected(null, -1,-1);
        }
    }
}
