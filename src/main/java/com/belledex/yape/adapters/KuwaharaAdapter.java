/*
 * Lists seven fixed preview images for a Kuwahara effect and passes the chosen row's value from
 * mEffectData to the KuwaharaTool. Captions, preview drawables and values sit in three parallel
 * arrays indexed by adapter position, and a list of the same length caches each row's decoded
 * preview. prepareForSource stores the photo, drops the cached previews and makes a downscaled
 * copy; onBindViewHolder fills the cache on first bind; release frees all of it.
 */
package com.belledex.yape.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.tools.KuwaharaTool;
import com.belledex.yape.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class KuwaharaAdapter extends RecyclerView.Adapter<KuwaharaAdapter.ImageViewHolder> {

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        private KuwaharaAdapter mAdapter;
        private MainActivity mParent;

        public Mat source = null;

        FrameLayout frame;
        public ImageView preview;
        public TextView filterName;

        public ImageViewHolder(View itemView, KuwaharaAdapter adapter, MainActivity parent) {
            super(itemView);

            mParent = parent;
            mAdapter = adapter;

          frame = itemView.findViewById(R.id.frame);
            preview = itemView.findViewById(R.id.image);
            filterName = itemView.findViewById(R.id.caption);

            // Each caption is set from mEffectNames at bind time, so the search finds the row's
            // own index as long as the names stay distinct.
            preview.setOnClickListener(v -> {

              if(source == null ) return;

              String filter = filterName.getText().toString();

              int filterIndex = -1;
              for(int i=0; i < mAdapter.mEffectNames.length; ++i) {
                if(mAdapter.mEffectNames[i].equals(filter)) {
                  filterIndex= i;
                  break;
                }
              }

              // The tool gets mEffectData at that index (5 for the fifth row, index 4) together
              // with the caption, and it is told before the highlight moves.
              mAdapter.mParentTool.setForeground(mAdapter.mEffectData[filterIndex], mAdapter.mEffectNames[filterIndex]);

              mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
              mAdapter.mSelectedPos = getLayoutPosition();
              mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
            });
        }

        void update(boolean isSelected) {
          if(isSelected) {
            frame.setBackgroundColor(mParent.getResources().getColor(R.color.colorChecked));
          }
          else {
            frame.setBackgroundColor(mParent.getResources().getColor(R.color.material_blue_gray_800));
          }
        }

        public void setFilterName(String filterName) {
            this.filterName.setText(filterName);
        }
    }

    protected KuwaharaTool mParentTool;
    protected MainActivity mContext;

    protected int mSelectedPos = -1;
    /**
     * Parallel to mEffectIds and mEffectData: getItemCount uses this array's length, so the other
     * two need at least as many entries, seven each now.
     */
    String[] mEffectNames;
    /**
     * One cached preview per row, filled with nulls in the constructor so that set(position, ...)
     * stays in range.
     */
    protected List<Mat> mDstThumbnails = new ArrayList<>();

    protected Mat mSource = null;
    protected Mat mDstThumbnail = null;

    protected Bitmap mBitmap = null;
    protected int mLastUsedFilter = -1;


    int[] mEffectIds = {
        R.drawable.kuwahara_0,R.drawable.kuwahara_1,R.drawable.kuwahara_2,R.drawable.kuwahara_3,
        R.drawable.kuwahara_4,R.drawable.kuwahara_5,R.drawable.kuwahara_6,
    };

    /**
     * Value handed to the tool for each row; 0 goes with the untouched-photo row.
     */
    int[] mEffectData = {
        0, 1, 2, 3, 5, 8, 12
    };

    public KuwaharaAdapter(MainActivity context, KuwaharaTool parentTool)
    {
        mParentTool = parentTool;
        mContext = context;

        mEffectNames = new String[] {
            context.getString(R.string.original_image),
            "\u21161","\u21162","\u21163","\u21164","\u21165","\u21166"
        };

        for(String kuwa: mEffectNames) {
            mDstThumbnails.add(null);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View filterView = inflater.inflate(R.layout.photo_filter_preview_item, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(filterView, this, mContext);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {

        holder.preview.setBackgroundColor(ColorUtil.getRandomColor());

        if(mSource == null) return;

        Mat dst = mDstThumbnails.get(position);

        if(dst == null) {
            Mat t = mDstThumbnail.clone();
            // The clone only provides a Mat to write into; decodeForeground's copyTo reallocates
            // it to the drawable's size and type when they differ, and previews here are not
            // padded to squares.
            dst = mDstThumbnail.clone();
            decodeForeground(position, t, dst);
            t.release();
            mDstThumbnails.set(position, dst);
        }

        Bitmap bitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(dst, bitmap);

        holder.setFilterName(mEffectNames[position]);
        holder.preview.setImageBitmap(bitmap);
        holder.source = mSource;
        holder.update(mSelectedPos == position);
    }


    @Override
    public int getItemCount() {
        return mEffectNames.length;
    }

    /**
     * Only the row at pos is rebound here; the earlier highlighted row is repainted the next time
     * it is bound.
     */
    public void setSelectedPos(int pos) {
        mSelectedPos = pos;
        notifyItemChanged(pos);
    }


    public void prepareForSource(Mat original) {

        mSource = original;

        mBitmap = null;

        // replaceAll frees each cached preview but keeps the list's length equal to the row count.
        mDstThumbnails.replaceAll(t -> {
            if(t != null) t.release();
            return null;
        });

        // Same scaling as in FramesAdapter: the shorter side becomes 256, so 768x1024 turns into
        // 256x341.
        double rx = 256.0 / mSource.width();
        double ry = 256.0 / mSource.height();

        double r = Math.max(rx, ry);

        int width = (int)((double)mSource.width() * r);
        int height = (int)((double)mSource.height() * r);

        if(mDstThumbnail != null) mDstThumbnail.release();
        mDstThumbnail = new Mat(height, width, CvType.CV_8UC3);

        Imgproc.resize(mSource, mDstThumbnail,mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);

        notifyDataSetChanged();
    }


    /**
     * Both Mats are dereferenced, so prepareForSource must have run since the last release; cached
     * previews are freed and reset to null.
     */
    public void release()
    {
        mLastUsedFilter = -1;
        mSource.release();
        mSource = null;
        mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;

        for(int i=0; i < mDstThumbnails.size(); ++i) {
            if(mDstThumbnails.get(i) != null) {
                mDstThumbnails.get(i).release();
                mDstThumbnails.set(i, null);
            }
        }
    }

    protected void decodeForeground(int filterIndex, Mat original, Mat dst) {
        mLastUsedFilter = filterIndex;

        // A zero id copies the photo; any other id is decoded from resources, and bitmapToMat
        // produces a four-channel RGBA Mat.
        if(mEffectIds[filterIndex] == 0) {
            original.copyTo(dst);
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mEffectIds[filterIndex]);
            Mat src = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);

            Utils.bitmapToMat(bitmap, src);
            src.copyTo(dst);
            src.release();
        }
    }
}
