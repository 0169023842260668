/*
 * Shows a row of sketch-effect previews for an OpenCV image and applies the tapped effect through
 * SketchbookTool. prepareForSource stores the source and scales it into a thumbnail.
 * onBindViewHolder then builds each position's preview once and caches it in mDstThumbnails.
 * Tapping a preview looks up the effect by its caption, passes the matching mEffectData value to
 * the tool, and moves the highlighted selection. release frees the native Mat memory held by the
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
import com.belledex.yape.tools.SketchbookTool;
import com.belledex.yape.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SketchbookAdapter
        extends RecyclerView.Adapter<SketchbookAdapter.ImageViewHolder> {

  public static class ImageViewHolder extends RecyclerView.ViewHolder {
    private MainActivity mParent;
    public Mat source = null;
    public ImageView preview;
    public TextView filterName;
    FrameLayout frame;
    private SketchbookAdapter mAdapter;

    public ImageViewHolder(View itemView, SketchbookAdapter adapter, MainActivity context) {
      super(itemView);
      mParent    = context;
      mAdapter   = adapter;
      frame    = (FrameLayout) itemView.findViewById(R.id.frame);
      preview = (ImageView) itemView.findViewById(R.id.image);
      filterName = (TextView) itemView.findViewById(R.id.caption);

      preview.setOnClickListener(view -> {
        // source is only set by a bind made after prepareForSource, so taps before that do
        // nothing.
        if (source == null) return;
        String filter = filterName.getText().toString();
        // The effect is found by matching the caption text against mEffectNames, which share their
        // order with mEffectData.
        int idx = -1;
        for (int i = 0; i < mAdapter.mEffectNames.length; i++) {
          if (mAdapter.mEffectNames[i].equals(filter)) {
            idx = i; break;
          }
        }
        mAdapter.mParentTool.setFilter(mAdapter.mEffectData[idx], mAdapter.mEffectNames[idx]);
        // Both the old and the new selected rows are refreshed so that update() redraws their
        // frame colours.
        mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
        mAdapter.mSelectedPos = getLayoutPosition();
        mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
      });
    }

    public void setFilterName(String name) {
      filterName.setText(name);
    }

    void update(boolean selected) {
      if (selected) {
        frame.setBackgroundColor(mParent.getResources().getColor(R.color.colorChecked));
      } else {
        frame.setBackgroundColor(mParent.getResources().getColor(R.color.material_blue_gray_800));
      }
    }
  }

  /**
   * -1 means no preview is selected.
   */
  protected int mSelectedPos = -1;
  /**
   * Holds one cached preview Mat per position, each null until its first bind after
   * prepareForSource.
   */
  protected List<Mat> mDstThumbnails = new ArrayList<Mat>();
  protected Mat mSource = null;
  protected Mat mDstThumbnail = null;
  protected Bitmap mBitmap = null;
  protected SketchbookTool mParentTool;
  protected MainActivity mContext;
  String[] mEffectNames;
  protected int mLastUsedFilter = -1;
  /**
   * Drawable per position, decoded by decodeForeground. The order must match mEffectNames and
   * mEffectData.
   */
  int[] mEffectIds = {
      R.drawable.art_0,
      R.drawable.art_1,
      R.drawable.art_2,
      R.drawable.art_3,
      R.drawable.art_3
  };

  int[] mEffectData = {
      0,
      1,
      2,
      3,
      4
  };

  public SketchbookAdapter(MainActivity mainActivity, SketchbookTool tool) {
    mParentTool = tool;
    mContext = mainActivity;
    mEffectNames = new String[] {
        mainActivity.getString(R.string.original_image),
        mainActivity.getString(R.string.pencil),
        mainActivity.getString(R.string.watercolor),
        mainActivity.getString(R.string.ink),
        mainActivity.getString(R.string.ink2),
    };
    // Filling the list with one null per effect lets onBindViewHolder use get and set by position.
    for (String mEffectName : mEffectNames) mDstThumbnails.add(null);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public SketchbookAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.photo_filter_preview_item, parent, false);
    return new SketchbookAdapter.ImageViewHolder(v, this, mContext);
  }

  @Override
  public void onBindViewHolder(ImageViewHolder holder, int position) {
    holder.preview.setBackgroundColor(ColorUtil.getRandomColor());

    // Until a source is prepared, rows show only the random placeholder colour.
    if (mSource == null) return;
    Mat dst = mDstThumbnails.get(position);

    // A missing preview is built from clones of the shared thumbnail, and the input clone is
    // released once the preview is made.
    if (dst == null) {
      Mat src = mDstThumbnail.clone();
      dst = mDstThumbnail.clone();
      decodeForeground(position, src, dst);
      src.release();
      mDstThumbnails.set(position, dst);
    }

    // The Bitmap is rebuilt from the cached Mat on every bind. Only the Mat is cached.
    Bitmap map = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(dst, map);

    holder.setFilterName(mEffectNames[position]);
    holder.preview.setImageBitmap(map);
    holder.source = mSource;

    holder.update(mSelectedPos == position);
  }

  @Override
  public int getItemCount() {
    return mEffectNames.length;
  }

  public void setSelectedPos(int idx) {
    notifyItemChanged(mSelectedPos);
    mSelectedPos = idx;
    notifyItemChanged(mSelectedPos);
  }

  /**
   * Frees and clears all cached previews, so each one is rebuilt from the new source on its next
   * bind.
   */
  public void prepareForSource(Mat src) {
    mSource = src;
    mBitmap = null;
    mDstThumbnails.replaceAll(t -> {
      if(t != null) t.release();
      return null;
    });

    // Scales so that the shorter side becomes 256. For example, a 1024×512 source gives factors
    // 0.25 and 0.5; max picks 0.5, giving a 512×256 thumbnail.
    double scale_width  = 256.0 / mSource.width();
    double scale_height = 256.0 / mSource.height();
    double scale_factor = Math.max(scale_width, scale_height);
    int dstWidth  = (int)(mSource.width() * scale_factor);
    int dstHeight = (int)(mSource.height() * scale_factor);
    if(mDstThumbnail != null) mDstThumbnail.release();
    mDstThumbnail = new Mat(dstHeight, dstWidth, CvType.CV_8UC3);

    Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);
    notifyDataSetChanged();
  }

  /**
   * Must only follow prepareForSource, because mSource and mDstThumbnail are released here without
   * a null check.
   */
  public void release() {
    mLastUsedFilter = -1;
    mSource.release();
    mSource = null;
    mDstThumbnail.release();
    mDstThumbnail = null;
    mBitmap = null;

    for (int i = 0; i < mDstThumbnails.size(); i++) {
      if (mDstThumbnails.get(i) == null) continue;
      mDstThumbnails.get(i).release();
      mDstThumbnails.set(i, null);
    }
  }

  /**
   * Records idx as the last used filter. out is overwritten either with a copy of in or with the
   * position's drawable converted to a Mat.
   */
  protected void decodeForeground(int idx, Mat in, Mat out) {
    mLastUsedFilter = idx;
    if (mEffectIds[idx] == 0) {
      in.copyTo(out);
    } else {
      Bitmap srcBitmap = BitmapFactory.decodeResource(mContext.getResources(), mEffectIds[idx]);
      Mat src = new Mat(srcBitmap.getHeight(), srcBitmap.getWidth(), CvType.CV_8UC3);
      Utils.bitmapToMat(srcBitmap, src);
      src.copyTo(out);
      src.release();
    }
  }
}
