/*
 * Supplies a RecyclerView strip of oil-painting previews, one per entry in mEffectNames, each
 * drawn from its own drawable. prepareForSource stores the source Mat and scales it into a shared
 * thumbnail. onBindViewHolder fills a per-position cache of preview Mats through decodeForeground
 * and shows each one as a Bitmap. Tapping a preview finds its index from the caption and passes
 * the matching mEffectData value and name to OilPaintingTool.setForeground. release frees the
 * source, the thumbnail and the cached previews.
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
import com.belledex.yape.tools.OilPaintingTool;
import com.belledex.yape.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class OilPaintingAdapter extends RecyclerView.Adapter<OilPaintingAdapter.ImageViewHolder> {

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Assigned from the adapter's source Mat on bind; a null value makes taps on this preview
         * do nothing.
         */
        public Mat source = null;
        FrameLayout frame;
        public ImageView preview;
        public TextView filterName;
        private MainActivity mParent;
        private OilPaintingAdapter mAdapter;

        public ImageViewHolder(View v, OilPaintingAdapter a, MainActivity parent) {
            super(v);
            mParent = parent;
            mAdapter = a;
            frame = v.findViewById(R.id.frame);
            preview = v.findViewById(R.id.image);
            filterName = v.findViewById(R.id.caption);

            // The index is found by matching the caption text against mEffectNames, and the same
            // index selects the value in mEffectData. For example, tapping the entry at index 3
            // sends 4 together with the caption at index 3.
            preview.setOnClickListener(v1 -> {
                if(source == null) return;
                String filter_name = filterName.getText().toString();
                int pos = -1;
                for(int i = 0; i < mAdapter.mEffectNames.length; i++)
                    if(mAdapter.mEffectNames[i].equals(filter_name)) {
                        pos = i;
                        break;
                    }

                mAdapter.mParentTool.setForeground(mAdapter.mEffectData[pos], mAdapter.mEffectNames[pos]);
                // The old selection is redrawn first so its frame goes back to the normal colour,
                // then the tapped position is stored and redrawn highlighted.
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
         * Unlike the mirror strip, every caption stays visible; the click handler reads this text
         * back.
         */
        public void setFilterName(String name) {
            filterName.setText(name);
        }

    }

    protected OilPaintingTool mParentTool;
    protected MainActivity mContext;
    /**
     * -1 stands for no selection.
     */
    protected int mSelectedPos = -1;
    /**
     * Holds one slot per effect name, left null until onBindViewHolder builds that preview.
     */
    protected List<Mat> mDstThumbnails = new ArrayList<>();
    protected Mat mSource = null;
    /**
     * Source scaled so that its shorter side is 256 pixels; previews are cloned from it.
     */
    protected Mat mDstThumbnail = null;
    protected Bitmap mBitmap = null;
    protected int mLastUsedFilter = -1;

    String[] mEffectNames;

    /**
     * Parallel to mEffectNames: entry i is the value passed to setForeground when preview i is
     * tapped, with 0 for the original-image entry.
     */
    int[] mEffectData = {0, 1, 2, 4, 6, 8, 10};

    /**
     * Preview drawables, in the same order as mEffectNames; decodeForeground copies the thumbnail
     * instead only for an id of 0.
     */
    int[] mEffectIds = {
            R.drawable.oil_0, R.drawable.oil_1, R.drawable.oil_2, R.drawable.oil_3, R.drawable.oil_4,
            R.drawable.oil_5, R.drawable.oil_6
    };

    public OilPaintingAdapter(MainActivity context, OilPaintingTool parentTool) {

        mParentTool = parentTool;
        mContext = context;
        mEffectNames = new String[] {
                context.getString(R.string.original_image),
                "\u21161", "\u21162", "\u21163", "\u21164", "\u21165", "\u21166"
        };

        // One null slot per name keeps the cache the same length as the list, so positional get
        // and set cannot go out of range.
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
        // Without a source, only the random placeholder colour is shown.
        if(mSource == null) return;

        Mat dst = mDstThumbnails.get(position);
        // Each position is built once and cached; prepareForSource and release empty the cache.
        if (dst == null) {

            Mat foreground = mDstThumbnail.clone();
            dst = mDstThumbnail.clone();
            decodeForeground(position, foreground, dst);
            foreground.release();
            mDstThumbnails.set(position, dst);

        }

        // Sized from dst, which takes the drawable's dimensions when a resource was decoded into
        // it.
        Bitmap bmp = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bmp);
        vh.setFilterName(mEffectNames[position]);
        vh.preview.setImageBitmap(bmp);
        vh.source = mSource;
        vh.update(mSelectedPos == position);
    }

    @Override
    public int getItemCount() {
        // The strip has one item per name, so mEffectData and mEffectIds must be at least this
        // long.
        return mEffectNames.length;
    }

    /**
     * Stores pos and redraws only that position.
     */
    public void setSelectedPos(int pos) {
        mSelectedPos = pos;
        notifyItemChanged(mSelectedPos);
    }

    /**
     * Keeps p as the source, which release() will later release; the old previews are released and
     * reset to null so they are rebuilt.
     */
    public void prepareForSource(Mat p) {

        mSource = p;
        mBitmap = null;
        mDstThumbnails.replaceAll(t -> {
            if(t != null) t.release();
            return null;
        });
        // Scales the shorter side to 256. For a 2048x1024 source the factor is max(0.125, 0.25) =
        // 0.25, giving a 512x256 thumbnail.
        double factor = Math.max(256.f / (double) mSource.width(),256.f / (double) mSource.height());
        int new_width = (int)(mSource.width() * factor);
        int new_height = (int)(mSource.height() * factor);

        if(mDstThumbnail != null) mDstThumbnail.release();
        mDstThumbnail = new Mat(new_height, new_width, CvType.CV_8UC3);
        Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);
        notifyDataSetChanged();

    }

    /**
     * Needs an earlier prepareForSource, since mSource and mDstThumbnail are released without null
     * checks.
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
     * originalMat is only read when the id is 0; otherwise dstMat becomes a four-channel copy of
     * the decoded drawable.
     */
    protected void decodeForeground(int position, Mat originalMat, Mat dstMat) {
        mLastUsedFilter = position;
        if(mEffectIds[position] == 0) {
            originalMat.copyTo(dstMat);
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mEffectIds[position]);
            Mat src = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bmp, src);
            src.copyTo(dstMat);
            src.release();
        }
    }

}
