/*
 * A RecyclerView adapter that lists overlay effects, each with a thumbnail preview.
 * prepareForSource stores the source image and builds a downscaled base image. On the first call
 * it also fills the effect list, from built-in drawables plus one entry per folder described by a
 * description.xml. onBindViewHolder builds each effect's thumbnail through decodeForeground the
 * first time the effect is shown, and keeps it on the Effect until the source changes. A click
 * selects the row and passes the effect's dataId, filename and name to EffectsTool.setForeground.
 * release frees the Mats, and prepareForSource must run again before the next use.
 */
package com.belledex.yape.adapters;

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

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.tools.EffectsTool;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.Effect;
import com.belledex.yape.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;

public class EffectsAdapter extends RecyclerView.Adapter<EffectsAdapter.ImageViewHolder> {
    protected MainActivity mContext;
    protected EffectsTool mEffectTool;
    protected int mSelectedPos = -1;
    protected Mat mSource = null;
    protected Mat mDstThumbnail = null;
    protected Bitmap mBitmap = null;
    /**
     * The folder passed to the last prepareForSource call; prepareAfterRemove reloads the list
     * from it.
     */
    protected String mEffectsPath = "";
    protected int mLastUsedFilter = -1;
    /**
     * Built-in effects come first, followed by effects from folders; a position in this list is
     * both the adapter position and the decodeForeground index.
     */
    ArrayList<Effect> mEffects = new ArrayList<>();

    public EffectsAdapter(MainActivity context, EffectsTool effectsTool) {
        super();

        mEffectTool = effectsTool;
        mContext = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.effect_preview, parent, false);
        return new ImageViewHolder(view, this, mContext);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, int pos) {
        // Each row gets a random placeholder color. Until prepareForSource supplies an image, that
        // color is all it shows.
        viewHolder.preview.setBackgroundColor(ColorUtil.getRandomColor());

        if (mSource == null) {
            return;
        }

        Effect effect = mEffects.get(pos);
        // Thumbnails are computed once per effect and cached on the Effect. prepareForSource and
        // prepareAfterRemove release them and set them back to null.
        if (effect.thumbnail == null) {
            // processedImg is only a scratch source for decodeForeground and is released straight
            // after; dstThumbnail becomes the cached result.
            Mat processedImg = mDstThumbnail.clone();

            Mat dstThumbnail = mDstThumbnail.clone();
            decodeForeground(pos, processedImg, dstThumbnail);
            processedImg.release();
            effect.thumbnail = dstThumbnail;
        }

        Bitmap bitmap = Bitmap.createBitmap(effect.thumbnail.width(), effect.thumbnail.height(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(effect.thumbnail, bitmap);

        viewHolder.setFilterName(mEffects.get(pos).name);
        viewHolder.preview.setImageBitmap(bitmap);
        // Giving the holder the source is what makes its click handler respond.
        viewHolder.source = mSource;

        viewHolder.update(mSelectedPos == pos);
    }

    @Override
    public int getItemCount() {
        return mEffects.size();
    }

    public void setSelectedPos(int pos) {
        int oldPos = mSelectedPos;
        mSelectedPos = pos;
        notifyItemChanged(mSelectedPos);

        // Both the old and the new rows are redrawn so only one shows the highlight; the old row
        // is skipped when it is -1 or unchanged.
        if (oldPos >= 0 && oldPos != mSelectedPos) {
            notifyItemChanged(oldPos);
        }
    }

    public void prepareForSource(Mat src, String effectsPath) {
        mEffectsPath = effectsPath;
        mSource = src;
        mBitmap = null;

        // The effect list is built only once. Later calls keep the list and drop only the
        // thumbnails, because those were rendered from the previous source.
        if (mEffects.isEmpty()) {
            loadEffects(mEffectsPath);
        } else {
            for (Effect effect : mEffects) {
                if (effect.thumbnail != null) {
                    effect.thumbnail.release();
                }
                effect.thumbnail = null;
            }
        }

        // The scale makes the shorter side exactly 256 and may enlarge small images. For 1024x768
        // the scale is max(0.25, 0.333) = 0.333, which gives 341x256.
        double downscaleBy = Math.max(256.0 / mSource.width(), 256.0 / mSource.height());
        int dw = (int) ((double) mSource.width() * downscaleBy);
        int dh = (int) ((double) mSource.height() * downscaleBy);
        if (mDstThumbnail != null) {
            mDstThumbnail.release();
        }
        mDstThumbnail = new Mat(dh, dw, CvType.CV_8UC3);

        Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0, 0, Imgproc.INTER_CUBIC);

        notifyDataSetChanged();
    }

    /**
     * Frees every cached thumbnail and rebuilds the whole list from mEffectsPath, so folders that
     * are gone drop out and positions may shift.
     */
    public void prepareAfterRemove() {
        for (Effect effect : mEffects) {
            if (effect.thumbnail != null) {
                effect.thumbnail.release();
            }
            effect.thumbnail = null;
        }
        mEffects.clear();

        loadEffects(mEffectsPath);

        notifyDataSetChanged();
    }

    /**
     * Adds the built-in effects and then each subfolder of path. Only the folder names are taken
     * from path: loadBaseEffects builds its own base path from the app data directory plus "e".
     */
    public void loadEffects(String path) {
        loadDefaultEffects();

        File folder = new File(path);
        File[] listOfEffects = folder.listFiles();

        if (listOfEffects != null && listOfEffects.length > 0) {
            Log.d("YAPEDDD", "Load effects: " + path);
            for (File file : listOfEffects) {
                String name = file.getName();
                if (file.isDirectory()) {
                    Log.d("YAPEDDD", " - " + name);
                    loadBaseEffects(name);
                }
            }
        }
    }

    public void loadDefaultEffects() {
        // The first entry has both resource ids 0, so decodeForeground handles it on the
        // file-based branch rather than decoding a drawable.
        mEffects.add(new Effect(0, 0, mContext.getString(R.string.original_image)));

        mEffects.add(new Effect(R.drawable.effect_1, R.drawable.effect_01, mContext.getString(R.string.effect_snow)));
        mEffects.add(new Effect(R.drawable.effect_8, R.drawable.effect_08, mContext.getString(R.string.effect_drops)));
        mEffects.add(new Effect(R.drawable.effect_2, R.drawable.effect_02, mContext.getString(R.string.effect_flame)));
        mEffects.add(new Effect(R.drawable.effect_11, R.drawable.effect_011, mContext.getString(R.string.effect_dirt)));
        mEffects.add(new Effect(R.drawable.effect_19, R.drawable.effect_019, mContext.getString(R.string.effect_glass)));
        mEffects.add(new Effect(R.drawable.effect_21, R.drawable.effect_021, mContext.getString(R.string.effect_paper)));
        mEffects.add(new Effect(R.drawable.effect_5, R.drawable.effect_05, mContext.getString(R.string.effect_sky)));
        mEffects.add(new Effect(R.drawable.effect_30, R.drawable.effect_030, mContext.getString(R.string.effect_stars)));
    }

    /**
     * Reads basePath/description.xml, whose root must be <resources> and whose children must be
     * empty <effect file=... id=...> elements. Entries are collected in a local list and added
     * only after the whole file parses. Any exception therefore skips the folder completely, with
     * no partial entries.
     */
    public void loadBaseEffects(String baseName) {
        String basePath = new FileUtil(mContext).getDataDir() + File.separator + "e" + File.separator + baseName;
        InputStream descriptionStream = null;
        try {
            String descPath = basePath + "/description.xml";
            Path descriptionPath = Paths.get(descPath);

            descriptionStream = Files.newInputStream(descriptionPath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(descriptionStream, null);
            parser.nextTag();

            String basePath1 = basePath + File.separator;
            ArrayList<Effect> effects = new ArrayList<>();
            // An "original image" entry is added only when the list is still empty. When called
            // through loadEffects the defaults are already present, so it is not added there.
            if (mEffects.isEmpty()) {
                effects.add(new Effect(0, 0, mContext.getString(R.string.original_image)));
            }

            // loop over resources
            int count = 0;
            parser.require(XmlPullParser.START_TAG, null, "resources");
            // Every start tag after the root must be an effect element, or require throws and the
            // folder is skipped.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                parser.require(XmlPullParser.START_TAG, null, "effect");
                Effect effect = new Effect();
                effect.filename = basePath1 + parser.getAttributeValue(null, "file");
                effect.name = parser.getAttributeValue(null, "id");
                count++;
                Log.d("YAPEDDD", "effect " + count +
                        " id = " + parser.getAttributeValue(null, "id") +
                        " file = " + parser.getAttributeValue(null, "file"));
                effects.add(effect);
                // The element must close right after its start tag; child elements or text inside
                // <effect> make require throw.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "effect");
            }

            mEffects.addAll(effects);
            descriptionStream.close();
        } catch (Exception e) {

        } finally {
            // Closes the stream again in case an exception skipped the close in the try block.
            IOUtils.closeQuietly(descriptionStream);
        }
    }

    /**
     * Requires a prior prepareForSource call, because both Mats are dereferenced without a check.
     */
    public void release() {
        mLastUsedFilter = -1;
        mSource.release();
        mSource = null;
        mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;
    }

    /**
     * Writes the effect's image into dst and ignores src except as a fallback. An effect with
     * thumbId 0 uses its file, and a missing filename or an undecodable file yields a plain copy
     * of src. Otherwise the effect's thumbnail drawable is decoded and copied over dst.
     */
    protected void decodeForeground(int filter_idx, Mat src, Mat dst) {
        mLastUsedFilter = filter_idx;
        Effect effect = mEffects.get(filter_idx);

        if (effect.thumbId == 0) {
            if (effect.filename.isEmpty()) {
                src.copyTo(dst);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(effect.filename);
                if (bitmap == null) {
                    src.copyTo(dst);
                    return;
                }
                Mat bm = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, bm);
                bm.copyTo(dst);
                bm.release();
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), effect.thumbId);
            Mat bm = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, bm);
            bm.copyTo(dst);
            bm.release();
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public Mat source = null;
        public ImageView preview;
        public TextView filterName;
        FrameLayout frame;
        private MainActivity mParent;
        private EffectsAdapter mAdapter;

        public ImageViewHolder(View itemView, EffectsAdapter adapter, MainActivity context) {
            super(itemView);

            mParent = context;
            mAdapter = adapter;

            frame = itemView.findViewById(R.id.frame);
            preview = itemView.findViewById(R.id.image);
            filterName = itemView.findViewById(R.id.caption);
            // The effect is found by matching the caption text against the effect names, with a
            // null name matched as "". With duplicate names the first match wins, while the
            // highlight follows the clicked row's layout position.
            preview.setOnClickListener(v -> {
                if (source == null) {
                    return;
                }

                String name = filterName.getText().toString();
                int filterIdx = -1;
                for (int i = 0; i < mAdapter.mEffects.size(); ++i) {
                    String effectName = mAdapter.mEffects.get(i).name;
                    if (name.equals(effectName == null ? "" : effectName)) {
                        filterIdx = i;
                        break;
                    }
                }

                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                mAdapter.mSelectedPos = getLayoutPosition();
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                Effect effect = mAdapter.mEffects.get(filterIdx);
                mAdapter.mEffectTool.setForeground(effect.dataId, effect.filename, effect.name);
            });
        }

        /**
         * The selected row's frame uses colorChecked, and every other row uses blue-gray.
         */
        void update(boolean isSelected) {
            if (isSelected) {
                frame.setBackgroundColor(mParent.getResources().getColor(R.color.colorChecked));
            } else {
                frame.setBackgroundColor(mParent.getResources().getColor(R.color.material_blue_gray_800));
            }
        }

        public void setFilterName(String filterName) {
            this.filterName.setText(filterName);
        }
    }
}
