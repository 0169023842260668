package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;
import com.belledex.yape.utils.Effect;

import java.util.ArrayList;

/**
 * Same as StickersAdapter, but rows come from Effects and show their thumbnailBitmap. iconId is
 * always reported as 0.
 */
public class StickersAdapter2 extends RecyclerView.Adapter<StickersAdapter2.ViewHolder> {
    protected Listener mCallback = null;
    protected ArrayList<Effect> mItems;
    protected int mSelectedPos = -1;
    protected AppCompatActivity mContext;

    public interface Listener {
        void onStickerSelected(Bitmap preview, int toolId, int iconId);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        int toolId = -1;
        ImageView preview;
        RelativeLayout view;
        private AppCompatActivity mContext;
        private StickersAdapter2 mAdapter;

        ViewHolder(View v, StickersAdapter2 adapter, AppCompatActivity context) {
            super(v);
            mContext = context;
            mAdapter = adapter;
            view = (RelativeLayout) v.findViewById(R.id.view);
            preview = (ImageView) v.findViewById(R.id.image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAdapter.mSelectedPos = getLayoutPosition();
                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                    // Layout update callback
                    if ((mAdapter.mCallback != null) && (toolId >= 0)) {
                        // Passes the Effect's own thumbnailBitmap, not a decoded copy.
                        Bitmap bmp = mAdapter.mItems.get(toolId).thumbnailBitmap;
                        mAdapter.mCallback.onStickerSelected(bmp, toolId, 0);
                    }
                }
            });
        }

        void setToolId(int id) {
            preview.setImageBitmap(mAdapter.mItems.get(id).thumbnailBitmap);
            toolId = id;
        }

        void update(boolean selected) {
        }
    }

    /**
     * The caller's list is held, not copied. Changes to it show after the adapter is notified.
     */
    public StickersAdapter2(AppCompatActivity context, ArrayList<Effect> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public StickersAdapter2.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tool_view_item_icon, viewGroup, false);

        return new StickersAdapter2.ViewHolder(view, this, mContext);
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
        return mItems.size();
    }

    public void setListener(StickersAdapter2.Listener listener) {
        mCallback = listener;
    }

    /**
     * Clears the selection and tells the listener with null, -1, -1 that no sticker is chosen.
     */
    public void resetSelection() {
        mSelectedPos = -1;
        notifyDataSetChanged();

        if (mCallback != null) {
            mCallback.onStickerSelected(null, -1,-1);
        }
    }
}
