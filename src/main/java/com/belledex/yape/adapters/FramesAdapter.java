/*
 * Shows a selectable strip of frame overlays for a photo. prepareForSource stores the photo, fills
 * mFrames with the built-in drawables plus any frame folders described by description.xml files,
 * and makes one downscaled copy of the photo. onBindViewHolder then decodes each entry's overlay
 * on first bind into a square padded thumbnail that is cached on the Effect. Tapping a preview
 * finds the entry by its caption, moves the highlighted position and hands the entry's data id,
 * file and name to the FramesTool. mFrames, mSource and mDstThumbnail are shared by all holders,
 * so prepareForSource must run before rows can show images.
 */
package com.belledex.yape.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;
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
import com.belledex.yape.tools.FramesTool;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.Effect;
import com.belledex.yape.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;

public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.ImageViewHolder> {

    /**
     * Row view for one frame; it keeps a back reference to the adapter so its click handler can
     * read mFrames and move the shared selection.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        private FramesAdapter mAdapter;
        private MainActivity mParent;

        /**
         * Set by onBindViewHolder to the adapter's source Mat; while it is null the row was bound
         * before any photo was prepared, so clicks do nothing.
         */
        public Mat source = null;

        FrameLayout frame;
        public ImageView preview;
        public TextView filterName;

        public ImageViewHolder(View itemView, FramesAdapter adapter, MainActivity parent) {
            super(itemView);

            mParent = parent;
            mAdapter = adapter;

            frame = itemView.findViewById(R.id.frame);
            preview = itemView.findViewById(R.id.image);
            filterName = itemView.findViewById(R.id.caption);

            preview.setOnClickListener(v -> {

              if(source == null ) return;

              String filter = filterName.getText().toString();

              // The caption text is the only link from the row back to its Effect, so entries need
              // distinct names for a tap to reach the right frame; an entry with a null name
              // matches an empty caption.
              int filterIndex = -1;
              for(int i=0; i < mAdapter.mFrames.size(); ++i) {
                Effect ef = mAdapter.mFrames.get(i);
                if(filter.equals(ef.name == null ? "" : ef.name)) {
                  filterIndex= i;
                  break;
                }
              }

              // The old row is notified before mSelectedPos changes and the new row after, so both
              // rebind and update() turns one highlight off and the other on.
              mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
              mAdapter.mSelectedPos = getLayoutPosition();
              mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

              Effect ef = mAdapter.mFrames.get(filterIndex);

              mAdapter.mFramesTool.setForeground(ef.dataId, ef.filename, ef.name);
            });
        }

        /**
         * Called at the end of each bind, so the background follows mSelectedPos whenever a row is
         * rebound.
         */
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

    protected FramesTool mFramesTool;
    protected MainActivity mContext;

    /**
     * Adapter position of the highlighted row, -1 before any choice.
     */
    protected int mSelectedPos = -1;

    protected Mat mSource = null;
    protected Mat mDstThumbnail = null;

    protected Bitmap mBitmap = null;
    protected int mLastUsedFilter = -1;
    protected String mFramesPath = "";

    public FramesAdapter(MainActivity context, FramesTool tool)
    {
        mFramesTool = tool;
        mContext = context;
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

        View filterView = inflater.inflate(R.layout.effect_preview, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(filterView, this, mContext);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {

        // The random color fills the preview until a bitmap is set, and it stays visible when no
        // source has been prepared yet.
        holder.preview.setBackgroundColor(ColorUtil.getRandomColor());

        if(mSource == null) return;

        Effect ef = mFrames.get(position);

        // A thumbnail is built once per entry and kept on the Effect until prepareForSource or
        // prepareAfterRemove releases it.
        if(ef.thumbnail == null ) {
            Mat t = mDstThumbnail.clone();
            Mat dst = Mat.zeros(mDstThumbnail.rows(), mDstThumbnail.cols(), mDstThumbnail.type());

            decodeForeground(position, t, dst );

            // Pads to a square whose side is max(rows, cols): a 341-wide, 256-high overlay gets a
            // 341x341 square with the image at y offset (341-256)/2 = 42, so every cell in the
            // strip has the same shape.
            int w = Math.max(dst.rows(), dst.cols());
            int h = Math.max(dst.rows(), dst.cols());

            // center the frame inside a square thumbnail
            ef.thumbnail = Mat.zeros(w, h, dst.type());
            // The shorter side decides the offset axis: wide images are centered vertically and
            // tall ones horizontally. The Rect always fits because its long side equals the
            // square's side.
            if(dst.rows() <= dst.cols() ) {
                Mat dstRo = new Mat(ef.thumbnail,
                        new Rect(0,  (w - dst.height())/2, dst.width(), dst.height()));
                dst.copyTo(dstRo);
            }
            else {
                Mat dstRo = new Mat(ef.thumbnail,
                        new Rect((w - dst.width())/2, 0, dst.width(), dst.height()));
                dst.copyTo(dstRo);
            }
            t.release();
            dst.release();
        }

        // The bitmap matches the thumbnail's size, and matToBitmap fills it from the Mat.
        Bitmap bitmap = Bitmap.createBitmap(ef.thumbnail.width(), ef.thumbnail.height(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(ef.thumbnail, bitmap);

        holder.setFilterName(mFrames.get(position).name);
        holder.preview.setImageBitmap(bitmap);
        holder.source = mSource;
        holder.update(mSelectedPos == position);
    }


    @Override
    public int getItemCount() {
        return mFrames.size();
    }

    /**
     * Rebinds the new row and also the old one when it was set and differs, so the highlight
     * moves.
     */
    public void setSelectedPos(int pos) {
        int prev = mSelectedPos;
        mSelectedPos = pos;
        notifyItemChanged(pos);
        if(prev >= 0 && prev != mSelectedPos ) {
            notifyItemChanged(prev);
        }
    }


    /**
     * Called for each new photo: it records the custom-frames folder, loads the list only when it
     * is still empty and otherwise just drops the cached thumbnails, then rebinds every row.
     */
    public void prepareForSource(Mat original, String framesDir) {

        mFramesPath = framesDir;
        mSource = original;

        mBitmap = null;

        if( mFrames.isEmpty() ) {
          loadFrames(mFramesPath);
        }
        else {
          for(Effect ef: mFrames) {
            if( ef.thumbnail != null )  ef.thumbnail.release();
            ef.thumbnail = null;
          }
        }

        // Scales so the shorter side becomes 256 pixels: for 1024x768, rx = 0.25, ry = 0.333 and r
        // = 0.333, which gives 341x256. Because the larger ratio wins, photos smaller than 256 are
        // enlarged.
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
     * Rebuilds the whole list after a custom frame folder is removed, reusing the folder from the
     * last prepareForSource call.
     */
    public void prepareAfterRemove() {
      for(Effect ef: mFrames) {
        if( ef.thumbnail != null )  ef.thumbnail.release();
        ef.thumbnail = null;
      }
      mFrames.clear();
      loadFrames(mFramesPath);
      notifyDataSetChanged();
    }

  ArrayList<Effect> mFrames = new ArrayList<>();


  /**
   * Appends the built-in entries first and then one group for each subdirectory of path; plain
   * files are skipped, and a missing or empty folder leaves only the built-ins. loadBaseEffects
   * gets just the subdirectory name and resolves it under FileUtil's data dir and "f", not under
   * path.
   */
  public void loadFrames(String path) {

    loadDefaultFrames();

    File f = new File(path);

    File list[] = f.listFiles();

    if(list == null || list.length <= 0) return;

    Log.d("YAPEDDD", "Load frames: " + path);

    for (File entry : list)
    {
      String baseName = entry.getName();
      if (entry.isDirectory())
      {
        Log.d("YAPEDDD", " - " + baseName);
        loadBaseEffects(baseName);
      }
    }
  }

  /**
   * Eight fixed entries, the first being the untouched photo; each frame pairs two drawable ids
   * with a localized caption.
   */
  public void loadDefaultFrames() {
    mFrames.add(new Effect(0, 0, mContext.getString(R.string.original_image)));
    mFrames.add(new Effect(R.drawable.frame_1, R.drawable.frame_01, mContext.getString(R.string.frame_spring)));
    mFrames.add(new Effect(R.drawable.frame_2, R.drawable.frame_02, mContext.getString(R.string.frame_wedding)));
    mFrames.add(new Effect(R.drawable.frame_3, R.drawable.frame_03, mContext.getString(R.string.frame_fire)));
    mFrames.add(new Effect(R.drawable.frame_4, R.drawable.frame_04, mContext.getString(R.string.frame_old)));
    mFrames.add(new Effect(R.drawable.frame_5, R.drawable.frame_05, mContext.getString(R.string.frame_geometry)));
    mFrames.add(new Effect(R.drawable.frame_6, R.drawable.frame_06, mContext.getString(R.string.frame_leafs)));
    mFrames.add(new Effect(R.drawable.frame_7, R.drawable.frame_07, mContext.getString(R.string.frame_christmas)));
  }

  /**
   * Reads description.xml in the named folder. The root must be resources, and every child a frame
   * element with a file attribute (relative to the folder) and an id attribute (used as the
   * caption). Entries collect in newEffects and are appended only after the whole file parses, so
   * any exception, including a missing file, adds nothing and is swallowed.
   */
  public void loadBaseEffects(String filename) {

    final String ldir = "f";

    FileUtil fm = new FileUtil(mContext);

    String path = fm.getDataDir() + File.separator + ldir + File.separator + filename;

    InputStream is = null;
    try {

      String xmlFilePath = path + "/description.xml";

      is = Files.newInputStream(Paths.get(xmlFilePath));;

      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(is, null);

      parser.nextTag();

      String baseDir = path + File.separator;

      ArrayList<Effect> newEffects = new ArrayList<Effect>();

      // The untouched-photo entry is added here only when mFrames is empty at call time; after
      // loadDefaultFrames the list already holds one.
      if(mFrames.isEmpty())  newEffects.add(new Effect(0, 0, mContext.getString(R.string.original_image)));

      parser.require(XmlPullParser.START_TAG, null, "resources");

      int i = 0;

      while (parser.next() != XmlPullParser.END_DOCUMENT) {

        int type = parser.getEventType();

        if( type == XmlPullParser.START_TAG ) {
          parser.require(XmlPullParser.START_TAG, null, "frame");

          Effect e = new Effect();

          e.filename = baseDir + parser.getAttributeValue(null, "file");
          e.name = parser.getAttributeValue(null, "id");
          i++;
          Log.d("YAPEDDD", "frame " + i + " id = " + parser.getAttributeValue(null, "id")
              + " file = " + parser.getAttributeValue(null, "file"));

          newEffects.add(e);

          // nextTag must reach the closing frame tag, so a frame element with nested tags or text
          // makes require throw and drops the whole folder.
          parser.nextTag();
          parser.require(XmlPullParser.END_TAG, null, "frame");
        }
      }// while

      mFrames.addAll(newEffects);
      is.close();
    }catch (Exception e) {}
    finally {
      IOUtils.closeQuietly(is);
    }
  }

    /**
     * Frees the source and scaled Mats. Both are dereferenced, so prepareForSource must have run
     * since the last release. Cached Effect thumbnails are not freed here.
     */
    public void release()
    {
        mLastUsedFilter = -1;
        mSource.release();
        mSource = null;
        mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;
    }

    /**
     * original is used only for an entry with no drawable id and no file. In every other case that
     * decodes, dst becomes the decoded image, which bitmapToMat makes four-channel RGBA.
     */
    protected void decodeForeground(int filterIndex, Mat original, Mat dst) {
        mLastUsedFilter = filterIndex;

        Effect ef = mFrames.get(filterIndex);

        // A zero thumbId selects either the untouched photo or a custom file; a nonzero one is a
        // bundled drawable.
        if(ef.thumbId == 0) {

          if(ef.filename.isEmpty()) {
            original.copyTo(dst);
          }
          else {

            Bitmap bitmap = BitmapFactory.decodeFile(ef.filename);
            // When the file cannot be decoded, dst is left as passed in, which from
            // onBindViewHolder is an all-zero image, so the thumbnail comes out black.
            if(bitmap == null) return;
            Mat src = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);

            Utils.bitmapToMat(bitmap, src);
            src.copyTo(dst);
            src.release();
          }
        }
        else {
          Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), ef.thumbId);
          Mat src = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);

          Utils.bitmapToMat(bitmap, src);
          src.copyTo(dst);
          src.release();
        }
    }
}
