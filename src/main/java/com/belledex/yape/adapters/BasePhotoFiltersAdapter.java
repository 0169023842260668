/*
 * Lists named image filters as thumbnails of an OpenCV source Mat and blends the chosen filter's
 * result into the displayed bitmap according to a seek bar. Subclasses supply the names in
 * initFilters and the filtering in applyFilter. prepareForSource sets up the full-size source,
 * filtered and blend buffers plus a downscaled thumbnail; until it runs, rows bind without images.
 * Tapping a row filters mSource into mFiltered, then updateView mixes the two into mProc and the
 * shared bitmap. release frees the Mats and detaches the seek bar, and getFilteredImage hands off
 * mProc.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.Result;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class BasePhotoFiltersAdapter extends RecyclerView.Adapter<BasePhotoFiltersAdapter.ImageViewHolder> {

    /**
     * Progress is read as the percentage of the filtered image in the blend; values at or above
     * 100 show it fully.
     */
    protected SeekBar mFiltersStrength;
    /**
     * -1 means nothing chosen; updateConfirmVisibility also treats position 0 as not confirmable.
     */
    protected int mSelectedPos = -1;

    /**
     * One cached thumbnail per filter position, null until first bound; sized to mFilterNames in
     * the constructor.
     */
    protected List<Mat> mDstThumbnails = new ArrayList<>();
    /**
     * Downscaled copy of the source that every thumbnail filter starts from.
     */
    protected Mat mDstThumbnail = null;
    protected Mat mSource = null;
    protected Mat mFiltered = null;
    /**
     * Blend of mSource and mFiltered that is shown; getFilteredImage gives it away and nulls this
     * field.
     */
    protected Mat mProc = null;
    /**
     * Created lazily in updateView and reset to null by prepareForSource and release.
     */
    protected Bitmap mBitmap = null;
    protected MainActivity mContext;
    /**
     * updateView does nothing unless true; set by prepareForSource, cleared by release.
     */
    protected boolean mActive = false;

    /**
     * Empty means no filter has been applied since the last release, so canRetry returns false.
     */
    protected String mLastUsedFilterName = "";

    protected Mat mLut = null;

    /**
     * Must be non-null once initFilters returns, as the constructor iterates it.
     */
    String[] mFilterNames = null;

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView preview;
        public TextView filterName;
        /**
         * Both point at the adapter's Mats once bound after prepareForSource; while source is null
         * a tap is ignored.
         */
        public Mat source = null;
        public Mat filtered = null;
        private BasePhotoFiltersAdapter mAdapter;
        private MainActivity mParent;
        FrameLayout frame;

        public ImageViewHolder(View v, BasePhotoFiltersAdapter adapter, MainActivity context) {
            super(v);
            mParent = context;
            mAdapter = adapter;
            frame = v.findViewById(R.id.frame);
            preview = v.findViewById(R.id.image);
            filterName = v.findViewById(R.id.caption);
            preview.setOnClickListener( v1 -> {
                if(source == null) return;
                long addrSource = source.getNativeObjAddr();
                long addrFiltered = filtered.getNativeObjAddr();
                // Read on every tap, so a changed preference takes effect on the next tap.
                final boolean highFilterQuality = PreferenceManager
                        .getDefaultSharedPreferences(mParent.getApplicationContext())
                        .getBoolean("HighFiltersQuality", false);
                Runnable show_filtered = () -> {
                    mAdapter.updateView(mAdapter.mFiltersStrength.getProgress());
                    if(highFilterQuality) mParent.mProgress.hideNow();
                };
                // High quality runs the filter on a worker thread behind the progress indicator.
                // Otherwise it runs here on the UI thread, and the preview updates right after.
                // The worker filters its own copies, so release() frees nothing it uses; the result
                // is taken only while filtered is still the adapter's.
                if(highFilterQuality) {
                    mParent.mProgress.show(0);
                    mParent.mProgress.invalidate();
                    // Cloning gives the worker its own buffers; target remembers which adapter Mat
                    // should receive the result.
                    final Mat src = source.clone(), dst = filtered.clone(), target = filtered;
                    new Thread(() -> {
                        mAdapter.applyFilter(
                                filterName.getText().toString(),
                                src.getNativeObjAddr(), dst.getNativeObjAddr(), highFilterQuality
                        );
                        src.release();
                        mParent.runOnUiThread(() -> {
                            if(mAdapter.mFiltered == target) dst.copyTo(target);
                            dst.release();
                            show_filtered.run();
                        });
                    }).start();
                } else {
                    // Runs synchronously and writes straight into the adapter's mFiltered through
                    // its native address.
                    mAdapter.applyFilter(
                            filterName.getText().toString(),
                            addrSource, addrFiltered, highFilterQuality
                    );
                    mParent.runOnUiThread(show_filtered);
                }
                // The old selection is redrawn first to drop its highlight, then the new one to
                // gain it; swapping the order would redraw the same row twice.
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                mAdapter.mSelectedPos = getLayoutPosition();
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                mAdapter.updateConfirmVisibility();
            } );
        }

        void update(boolean selected) {
            if(selected) frame.setBackgroundColor(mParent.getResources().getColor(R.color.colorChecked));
            else frame.setBackgroundColor(mParent.getResources().getColor(R.color.material_blue_gray_800));
        }

        public void setFilterName(String filtername) {
            filterName.setText(filtername);
        }
    }

    /**
     * initFilters runs inside the base constructor, before a subclass's own field initialisers, so
     * overrides must not rely on them.
     */
    public BasePhotoFiltersAdapter(MainActivity context) {
        mContext = context;
        initFilters();
        for(String mFilterName : mFilterNames) {
            mDstThumbnails.add(null);
        }
    }

    public void initFilters() {
        //Overridden in derived classes
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_filter_preview_item, parent, false);
        return new ImageViewHolder(v, this, mContext);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // A random colour fills the tile until a thumbnail is drawn over it.
        holder.preview.setBackgroundColor(ColorUtil.getRandomColor());
        if(mSource == null) return; //not yet initialised

        Bitmap bmp;
        Mat dst = mDstThumbnails.get(position);
        // The thumbnail is filtered only on first bind for a position and cached; later binds
        // reuse it until prepareForSource clears the cache.
        if(dst == null) {
            Mat source = mDstThumbnail.clone();
            dst = mDstThumbnail.clone();

            //apply filter; a thumbnail is not the filter retry should reapply
            String lastUsed = mLastUsedFilterName;
            // Low quality is passed, so thumbnail filtering runs synchronously on the binding
            // thread.
            applyFilter(mFilterNames[position], source.getNativeObjAddr(), dst.getNativeObjAddr(), false);
            source.release();
            mLastUsedFilterName = lastUsed;
            mDstThumbnails.set(position, dst);
        }
        bmp = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, bmp);
        holder.setFilterName(mFilterNames[position]);
        holder.preview.setImageBitmap(bmp);
        holder.source = mSource;
        holder.filtered = mFiltered;
        holder.update(mSelectedPos == position);
    }

    @Override
    public int getItemCount() {
        return mFilterNames.length;
    }

    /**
     * Nulling mProc keeps release from freeing the Mat the Result now holds; a second call before
     * prepareForSource passes null.
     */
    public Result getFilteredImage() {
        Result ret = new Result(mProc, mBitmap);
        mProc = null;
        return ret;
    }

    public void prepareForSource(Mat source, SeekBar filtersStrength) {
        mActive = true;
        mSource = source;
        mBitmap = null;
        mFiltersStrength = filtersStrength;
        // Converts in place, so the caller's Mat becomes 3-channel too, matching the CV_8UC3
        // thumbnail.
        if(mSource.channels() == 4) Imgproc.cvtColor(mSource, mSource, Imgproc.COLOR_RGBA2RGB, 3);
        mFiltered = mSource.clone();
        mProc = mSource.clone();

        // Drops cached thumbnails so each is rebuilt from the new source on its next bind.
        for(int i = 0; i < mDstThumbnails.size(); i++) {
            mDstThumbnails.set(i, null);
        }

        final int kPreviewSize = 256;
        int width = mSource.width();
        int height = mSource.height();
        // scale so that the smaller side matches the preview size
        double downscale = Math.max(kPreviewSize / (double) width, kPreviewSize / (double) height);
        int frWidth = (int) (width * downscale);
        int frHeight = (int) (height * downscale);
        mDstThumbnail = new Mat(frHeight, frWidth, CvType.CV_8UC3);
        Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);

        mFiltersStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateView(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Rebinds every row so thumbnails are produced from the new source.
        notifyDataSetChanged();
    }

    public void updateConfirmVisibility() {
        // Visible only with a nonzero strength and a selection past position 0, so both -1 and 0
        // hide it.
        mContext.mConfirm.setVisibility(
                 (mFiltersStrength.getProgress() > 0 && mSelectedPos > 0) ?
                        View.VISIBLE : View.GONE
        );
    }

    /**
     * The listener is removed and mActive cleared first, so late seek bar events do not reach
     * freed Mats. mSource and mDstThumbnail are used without null checks, so prepareForSource must
     * have run since the last release.
     */
    public void release() {
        mFiltersStrength.setOnSeekBarChangeListener(null);
        mLastUsedFilterName = "";
        mActive = false;
        if(mFiltered != null) mFiltered.release();
        if(mProc != null) mProc.release();
        // mFiltered and mProc are checked above because getFilteredImage may have nulled mProc.
        mSource.release();
        mFiltered = null;
        mProc = null;
        mSource = null;
        mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;

        for(int i = 0; i < mDstThumbnails.size(); i++) {
            if(mDstThumbnails.get(i) != null) {
                mDstThumbnails.get(i).release();
                mDstThumbnails.set(i, null);
            }
        }
    }

    public boolean canRetry() {
        return !mLastUsedFilterName.isEmpty();
    }

    /**
     * Reapplies the last filter from mSource into mFiltered. A worker thread filters copies, and
     * its result is taken only if mFiltered is still the Mat it started from.
     */
    public void retry(boolean highQuality) {
        final long source = mSource.getNativeObjAddr();
        final long dest = mFiltered.getNativeObjAddr();
        Runnable updateView = () -> {
          updateView(mFiltersStrength.getProgress());
        };
        if(highQuality) {
            final Mat src = mSource.clone(), dst = mFiltered.clone(), target = mFiltered;
            new Thread(() -> {
                applyFilter(mLastUsedFilterName, src.getNativeObjAddr(), dst.getNativeObjAddr(), highQuality);
                src.release();
                mContext.runOnUiThread(() -> {
                    if(mFiltered == target) dst.copyTo(target);
                    dst.release();
                    updateView.run();
                });
            }).start();
        } else {
            // Low quality filters straight into mFiltered on the calling thread.
            applyFilter(mLastUsedFilterName,source, dest, highQuality);
            mContext.runOnUiThread(updateView);
        }
    }

    /**
     * Only the new position is redrawn here.
     */
    public void setSelectedPos(int pos) {
        mSelectedPos = pos;
        notifyItemChanged(mSelectedPos);
    }

    /**
     * Does nothing before updateView first creates the bitmap; showProcImage restores the blend
     * since mProc is left untouched.
     */
    public void showSrcImage() {
        if(mBitmap != null) {
            Utils.matToBitmap(mSource, mBitmap);
            mContext.mImageView.invalidate();
        }
    }

    public void showProcImage() {
        if(mBitmap != null) {
            Utils.matToBitmap(mProc, mBitmap);
            mContext.mImageView.invalidate();
        }
    }

    /**
     * Blends by percentage: progress 30 gives 0.7 of mSource plus 0.3 of mFiltered; 0 copies the
     * source exactly and 100 or more copies the filtered image.
     */
    protected void updateView(int progress) {
        if(!mActive) return;
        if(mBitmap == null) {
            // Sized from mProc and handed to the activity once; later calls redraw into it and
            // only invalidate the view.
            mBitmap = Bitmap.createBitmap(mProc.width(), mProc.height(), Bitmap.Config.ARGB_8888);
            mContext.setImage(mBitmap);
        }
        if(progress == 0) mSource.copyTo(mProc);
        else if(progress >= 100) mFiltered.copyTo(mProc);
        else Core.addWeighted(mSource, 1.0 - progress * 0.01, mFiltered, progress * 0.01, 0, mProc);
        Utils.matToBitmap(mProc, mBitmap);
        mContext.mImageView.invalidate();
        updateConfirmVisibility();
    }

    /**
     * The addresses are native Mat pointers from getNativeObjAddr. The base only records the
     * caption, which canRetry and retry read; in high quality it runs on a worker thread.
     */
    protected void applyFilter(String caption, final long addrSource, final long addrFiltered, boolean highQuality) {
        mLastUsedFilterName = caption;
    }
}
