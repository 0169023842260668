/*
 * Supplies a RecyclerView strip of mirror-effect previews, one per caption in mEffectNames, backed
 * by OpenCV Mats. prepareForSource stores the source Mat and scales it into a shared thumbnail.
 * onBindViewHolder then fills a per-position cache: an entry whose resource id is 0 gets a copy of
 * the thumbnail, any other entry gets its drawable decoded, and the result is shown as a Bitmap.
 * Tapping a preview maps its caption back to an index, passes that index to
 * MirrorTool.setMirrorCode and moves the highlight. release frees the source, the thumbnail and
 * the cached previews; until prepareForSource runs again, binding shows only a random background
 * colour.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.tools.MirrorTool;
import com.belledex.yape.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MirrorAdapter extends RecyclerView.Adapter<MirrorAdapter.ImageViewHolder> {

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind from the adapter's source Mat; while it is still null, taps on the
         * preview are ignored.
         */
        public Mat source = null;
        FrameLayout frame;
        public ImageView preview;
        public TextView filterName;
        private MainActivity mParent;
        private MirrorAdapter mAdapter;

        public ImageViewHolder(View v, MirrorAdapter a, MainActivity parent) {
            super(v);
            mParent = parent;
            mAdapter = a;
            frame = v.findViewById(R.id.frame);
            preview = v.findViewById(R.id.image);
            filterName = v.findViewById(R.id.caption);

            // The index is found by comparing the caption text with mEffectNames, so captions must
            // stay unique and match the array exactly. If nothing matches, -1 is sent to the tool.
            // With duplicate captions, the first match wins.
            preview.setOnClickListener(v1 -> {
                if(source == null) return;
                String filter_name = filterName.getText().toString();
                int code = -1;
                for(int i = 0; i < mAdapter.mEffectNames.length; i++)
                    if(mAdapter.mEffectNames[i].equals(filter_name)) {
                        code = i;
                        break;
                    }
                mAdapter.mParentTool.setMirrorCode(code);
                // The previous item is redrawn before mSelectedPos moves, so its frame loses the
                // highlight colour; the new position is then redrawn highlighted.
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                mAdapter.mSelectedPos = getLayoutPosition();
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
            });
        }

        void update(boolean selected) {

            if(selected) {
                frame.setBackgroundColor(mParent.getResources().getColor(R.color.colorChecked));
            } else {
                frame.setBackgroundColor(mParent.getResources().getColor(R.color.material_blue_gray_800));
            }

        }

        /**
         * Only the original-image entry keeps a visible caption. The text is set for every entry
         * anyway, because the click handler reads it to find the effect index.
         */
        public void setFilterName(String name) {
            filterName.setVisibility(
                    name.equals(mParent.getString(R.string.original_image)) ? View.VISIBLE : View.GONE);
            filterName.setText(name);
        }

    }

    protected MirrorTool mParentTool;
    protected MainActivity mContext;
    /**
     * -1 means nothing is selected; notifyItemChanged(-1) is then called on the first selection.
     */
    protected int mSelectedPos = -1;
    /**
     * Holds one slot per effect name, filled lazily in onBindViewHolder; a null slot means that
     * preview still has to be built.
     */
    protected List<Mat> mDstThumbnails = new ArrayList<>();
    protected Mat mSource = null;
    /**
     * Source scaled so that its shorter side is 256 pixels; every preview is cloned from it.
     */
    protected Mat mDstThumbnail = null;
    protected Bitmap mBitmap = null;
    protected int mLastUsedFilter = -1;

    String[] mEffectNames;
    /**
     * Index 0 is the original-image entry and uses 0 instead of a drawable, which makes
     * decodeForeground copy the thumbnail. The other indexes are the mirror previews, in caption
     * order, so this array must stay the same length as mEffectNames.
     */
    int[] mEffectIds = {0, R.drawable.mirror_1, R.drawable.mirror_2, R.drawable.mirror_9,
            R.drawable.mirror_3, R.drawable.mirror_4, R.drawable.mirror_10, R.drawable.mirror_5,
            R.drawable.mirror_6, R.drawable.mirror_7, R.drawable.mirror_8};

    public MirrorAdapter(MainActivity context, MirrorTool parentTool) {
        mParentTool = parentTool;
        mContext = context;
        mEffectNames = new String[]{context.getString(R.string.original_image),
                    "\u21161", "\u21162", "\u21163", "\u21164", "\u21165",
                    "\u21166", "\u21167", "\u21168", "\u21169", "\u211610"};
        // Fills the cache with one null slot per name, so that get and set by position in
        // onBindViewHolder stay in range.
        for(String ignored : mEffectNames)
            mDstThumbnails.add(null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView v) {
        super.onAttachedToRecyclerView(v);
    }

    // create a new view
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_filter_preview_item, parent, false);
        return new ImageViewHolder(v, this, mContext);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder vh, int position) {
        vh.preview.setBackgroundColor(ColorUtil.getRandomColor());
        // Before prepareForSource, or after release, there is nothing to draw, so only the random
        // placeholder colour is shown.
        if(mSource == null) return;

        Mat dst = mDstThumbnails.get(position);
        if (dst == null) {

            // The preview is built once per position and kept in mDstThumbnails; later binds reuse
            // it until prepareForSource or release clears the cache.
            Mat foreground = mDstThumbnail.clone();
            dst = mDstThumbnail.clone();
            decodeForeground(position, foreground, dst);
            foreground.release();
            mDstThumbnails.set(position, dst);

        }

        // The Bitmap is sized from dst, which may have taken a drawable's size rather than the
        // thumbnail's, so that matToBitmap gets matching dimensions.
        Bitmap bmp = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bmp);
        vh.setFilterName(mEffectNames[position]);
        vh.preview.setImageBitmap(bmp);
        // Handing the holder the source enables its click handler.
        vh.source = mSource;
        vh.update(mSelectedPos == position);
    }

    @Override
    public int getItemCount() {
        return mEffectIds.length;
    }

    /**
     * Redraws the old item, then the new one, so that only one frame stays highlighted.
     */
    public void setSelectedPos(int pos) {
        notifyItemChanged(mSelectedPos);
        mSelectedPos = pos;
        notifyItemChanged(mSelectedPos);
    }

    /**
     * Takes the Mat and keeps it; release() later releases it. Cached previews are released and
     * reset to null first, so they are rebuilt from the new thumbnail.
     */
    public void prepareForSource(Mat p) {

        mSource = p;
        mBitmap = null;
        mDstThumbnails.replaceAll(t -> {
            if(t != null) t.release();
            return null;
        });
        // The larger of the two ratios scales the shorter side to 256. For example, 2048x1024
        // gives ratios 0.125 and 0.25, so the factor is 0.25 and the thumbnail is 512x256.
        double factor = Math.max(256.f / (double) mSource.width(),256.f / (double) mSource.height());
        int new_width = (int)(mSource.width() * factor);
        int new_height = (int)(mSource.height() * factor);

        if(mDstThumbnail != null) mDstThumbnail.release();
        mDstThumbnail = new Mat(new_height, new_width, CvType.CV_8UC3);
        Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);
        // Rebinds every item so that each preview is rebuilt from the new thumbnail.
        notifyDataSetChanged();

    }

    /**
     * Must only run after prepareForSource, because it calls release on mSource and mDstThumbnail
     * directly.
     */
    public void release() {

        mLastUsedFilter = -1;
        mSource.release();
        mSource = null;
        mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;

        for(int i = 0; i < mDstThumbnails.size(); i++)
            if(mDstThumbnails.get(i) != null) {
                mDstThumbnails.get(i).release();
                mDstThumbnails.set(i, null);
            }
    }

    /**
     * Writes the preview for position into dstMat and records position in mLastUsedFilter.
     */
    protected void decodeForeground(int position, Mat originalMat, Mat dstMat) {
        mLastUsedFilter = position;
        if(mEffectIds[position] == 0) {
            originalMat.copyTo(dstMat);
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mEffectIds[position]);
            Mat src = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
            // Utils.bitmapToMat reallocates src as a four-channel Mat the size of the drawable,
            // and copyTo reshapes dstMat to match, so the preview takes the drawable's size rather
            // than the thumbnail's.
            Utils.bitmapToMat(bmp, src);
            src.copyTo(dstMat);
            src.release();
        }
    }

}
