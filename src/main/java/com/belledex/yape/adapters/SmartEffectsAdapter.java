/*
 * Feeds a RecyclerView with effect previews: built-in drawable effects plus effects described by
 * description.xml files in effect subfolders. prepareForSource must run before previews appear; it
 * stores the source Mat, loads the effect list on first use, and builds a shared thumbnail whose
 * shorter side is 256 pixels. onBindViewHolder renders each effect's preview once through
 * decodeForeground and caches it as a Mat on the Effect until the next source or reload. Tapping a
 * row selects it and hands the effect's data id, file and name to the SmartEffectsTool.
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
import com.belledex.yape.tools.SmartEffectsTool;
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
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;

public class SmartEffectsAdapter extends RecyclerView.Adapter<SmartEffectsAdapter.ImageViewHolder>
{
    /**
     * Source image from prepareForSource; null until then and after release, and while it is null
     * onBindViewHolder gives rows no preview.
     */
    protected Mat mSource = null;
    /**
     * Downscaled copy of mSource shared by all rows; each preview starts as a clone of it.
     */
    protected Mat mDstThumbnail = null;
    protected Bitmap mBitmap = null;
    /**
     * Index into mEffects of the highlighted row, -1 for none; row clicks also write it directly.
     */
    protected int mSelectedPos = -1;
    protected int mLastUsedFilter = -1;
    /**
     * Effects directory kept so prepareAfterRemove can rebuild the list without a new source.
     */
    protected String mEffectsPath = "";
    /**
     * Built-in effects come first, then file-based ones in listFiles order; indexes here are the
     * adapter positions.
     */
    ArrayList<Effect> mEffects = new ArrayList<Effect>();

    protected MainActivity mContext;
    protected SmartEffectsTool mEffectTool;

    public SmartEffectsAdapter(MainActivity context, SmartEffectsTool effectTool) {
        mEffectTool = effectTool;
        mContext = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.effect_preview, viewGroup, false);

        return new ImageViewHolder(view, this, mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.preview.setBackgroundColor(ColorUtil.getRandomColor());

        // Without a source there is no thumbnail to derive from, so the row keeps only its random
        // background.
        if (mSource == null)
            return;

        Effect effect = mEffects.get(position);

        // Previews are computed once per source and reused on rebinding; prepareForSource and
        // prepareAfterRemove drop the cache.
        if (effect.thumbnail == null)
        {
            // Both start as copies of the shared thumbnail so decodeForeground never writes into
            // mDstThumbnail; if decoding stops early, tmpDst still holds the plain thumbnail.
            Mat tmpSrc = mDstThumbnail.clone();
            Mat tmpDst = mDstThumbnail.clone();

            // Decode the effect preview
            decodeForeground(position, tmpSrc, tmpDst);
            tmpSrc.release();

            // The Effect now owns tmpDst; it is released when the cache is cleared.
            effect.thumbnail = tmpDst;
        }

        // The bitmap takes the cached preview's size, which for asset and file effects is the
        // effect image's own size rather than the thumbnail's.
        Bitmap bitmap = Bitmap.createBitmap(effect.thumbnail.width(), effect.thumbnail.height(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(effect.thumbnail, bitmap);

        viewHolder.setFilterName(mEffects.get(position).name);
        viewHolder.preview.setImageBitmap(bitmap);
        // The holder's click listener ignores taps while this is null.
        viewHolder.source = mSource;
        viewHolder.update(mSelectedPos == position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mEffects.size();
    }

    /**
     * Moves the highlight and redraws both rows; from 2 to 5 notifies 5 then 2, selecting 5 again
     * notifies 5 once, and a past value of -1 adds no second notify.
     */
    public void setSelectedPos(int pos) {
        int pastPos = mSelectedPos;

        mSelectedPos = pos;
        notifyItemChanged(pos);

        if ((pastPos >= 0) && (pastPos != mSelectedPos))
            notifyItemChanged(pastPos);
    }

    /**
     * src must be non-null, since the thumbnail is sized from its width and height.
     */
    public void prepareForSource(Mat src, String path) {
        mEffectsPath = path;
        mSource = src;
        mBitmap = null;

        // The list is loaded only once; later sources keep it and only discard previews made from
        // the previous image.
        if (mEffects.isEmpty())
        {
            loadEffects(mEffectsPath);
        }
        else {
            // Clear thumbnails if effects cached
            for (Effect effect : mEffects) {
                if (effect.thumbnail != null)
                    effect.thumbnail.release();

                effect.thumbnail = null;
            }
        }

        // Create the thumbnail
        double scaleFactor = 256.0 / (double)(mSource.width());
        double scaleFactor2 = 256.0 / (double)(mSource.height());

        // Taking the larger factor makes the shorter side exactly 256 while keeping the aspect
        // ratio: a 1024x512 source gives factors 0.25 and 0.5, so it scales by 0.5 to 512x256.
        // Smaller sources are enlarged the same way.
        scaleFactor = Math.max(scaleFactor, scaleFactor2);

        int width = (int)((double)mSource.width() * scaleFactor);
        int height = (int)((double)mSource.height() * scaleFactor);

        // Rows hold clones, not this Mat, so the old thumbnail can be freed before it is replaced.
        if (mDstThumbnail != null)
            mDstThumbnail.release();
        mDstThumbnail = new Mat(height,width, CvType.CV_8UC3);
        Imgproc.resize(mSource, mDstThumbnail, mDstThumbnail.size(), 0.0, 0.0, Imgproc.INTER_CUBIC);

        // Rebinds every row so previews are regenerated from the new thumbnail.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the effect list from scratch using the path stored by the last prepareForSource;
     * mSelectedPos is left as it was.
     */
    public void prepareAfterRemove() {
        // Clear effects cached
        for (Effect effect : mEffects) {
            if (effect.thumbnail != null)
                effect.thumbnail.release();
        }
        mEffects.clear();
        loadEffects(mEffectsPath);

        notifyDataSetChanged();
    }

    /**
     * Built-in entries always come first; the effectsPath listing only decides which folder names
     * are read, while loadBaseEffects builds each folder's path from the app data directory.
     */
    public void loadEffects(String effectsPath) {
        // Create default
        loadDefaultEffects();

        // Load base effects
        File storageDir = new File(effectsPath);
        // null when the path is not a readable directory, leaving only the built-in effects; plain
        // files in it are skipped.
        File [] contents = storageDir.listFiles();

        if ((contents != null) && (contents.length > 0)) {
            Log.d("YAPEDDD", "Load smart effects: " + effectsPath);

            for (File f : contents) {
                String filename = f.getName();

                if (f.isDirectory()) {
                    Log.d("YAPEDDD", " - " + filename);
                    loadBaseEffects(filename);
                }
            }
        }
    }

    /**
     * Appends the built-in entries; the first has zero ids, which sends it down the thumbId == 0
     * branch of decodeForeground.
     */
    public void loadDefaultEffects() {
        Effect defaultEffect = new Effect(0,0, mContext.getString(R.string.original_image));
        mEffects.add(defaultEffect);
        mEffects.add(new Effect(R.drawable.effect_4, R.drawable.effect_04, mContext.getString(R.string.effect_fcircle)));
        mEffects.add(new Effect(R.drawable.effect_9, R.drawable.effect_09, mContext.getString(R.string.effect_heart)));
        mEffects.add(new Effect(R.drawable.effect_6, R.drawable.effect_06, mContext.getString(R.string.effect_tlight)));
        mEffects.add(new Effect(R.drawable.effect_20, R.drawable.effect_020, mContext.getString(R.string.effect_glass)));
        mEffects.add(new Effect(R.drawable.effect_15, R.drawable.effect_015, mContext.getString(R.string.effect_lens)));
        mEffects.add(new Effect(R.drawable.effect_7, R.drawable.effect_07, mContext.getString(R.string.effect_wspray)));
        mEffects.add(new Effect(R.drawable.effect_10, R.drawable.effect_010, mContext.getString(R.string.effect_magic)));
    }

    /**
     * Reads <data dir>/se/<folderName>/description.xml, which must have a <resources> root whose
     * child elements are empty <effect> entries; the file attribute is resolved inside the folder
     * and id becomes the shown name.
     */
    public void loadBaseEffects(String folderName) {
        mContext.getPackageName();
        FileUtil fu = new FileUtil(mContext);

        String effectFile = fu.getDataDir() + File.separator + "se";
        String folderFullPath = effectFile + File.separator + folderName;

        InputStream openXml = null;
        try {
            String filename = folderFullPath + "/description.xml";
            int ln = 0;
            openXml = Files.newInputStream(Paths.get(filename));

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(openXml, null);

            parser.nextTag(); // advance Iterator to next tag inside of document (ie. next tag inside <DOCUMENT>)

            String folder = folderFullPath + File.separator;
            // Entries are collected here and added in one step only after the whole file parsed,
            // so a missing file or an unexpected tag adds nothing for this folder.
            ArrayList<Effect> localeffects = new ArrayList<Effect>();

            // On an empty list the original-image entry is added first, keeping position 0 the
            // unmodified image.
            if (mEffects.isEmpty()) {
                Effect defaultEffect = new Effect(0, 0, mContext.getString(R.string.original_image));
                localeffects.add(defaultEffect);
            }

            parser.require(XmlPullParser.START_TAG, null, "resources");

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Every start tag below the root must be <effect>; anything else throws and
                    // drops the folder.
                    parser.require(XmlPullParser.START_TAG, null, "effect");
                    Effect effect = new Effect();

                    effect.filename = folder + parser.getAttributeValue(null, "file");
                    effect.name = parser.getAttributeValue(null, "id");

                    ln++;
                    Log.d("YAPEDDD", "effect " + ln + " id = " + parser.getAttributeValue(null, "id") + " file = " + parser.getAttributeValue(null, "file"));
                    localeffects.add(effect);

                    // An <effect> must close right after opening; child elements or text inside it
                    // throw.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "effect");
                }
            }
            mEffects.addAll(localeffects);

            openXml.close();
        }
        catch (Exception e) {
            IOUtils.closeQuietly(openXml);
        }
    }

    /**
     * Both Mats are released unconditionally, so this needs a prior prepareForSource; cached
     * previews in mEffects are not freed here.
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
     * filterType is the position in mEffects. dst receives a copy of src for the original entry,
     * otherwise the decoded effect image, because copyTo reallocates dst to tex's size and type.
     */
    protected void decodeForeground(final int filterType, Mat src, Mat dst) {
        mLastUsedFilter = filterType;
        Effect effect = mEffects.get(filterType);

        // thumbId 0 covers both the original entry and file-based effects, told apart by an empty
        // or set filename.
        if (effect.thumbId == 0) {
            // Skip original
            if (effect.filename.isEmpty()) {
                src.copyTo(dst);
            }
            else {
                // Decode user effect
                Bitmap bmp = BitmapFactory.decodeFile(effect.filename);
                // Unreadable file: dst is left unchanged, which in onBindViewHolder means the
                // plain thumbnail is shown.
                if (bmp == null)
                    return;

                Mat tex = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
                // bitmapToMat reallocates tex as a four-channel RGBA Mat at the bitmap's size.
                Utils.bitmapToMat(bmp, tex);
                tex.copyTo(dst);
                tex.release();
            }
        }
        else
        {
            // Decode asset effect
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), effect.thumbId);

            Mat tex = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bmp, tex);
            tex.copyTo(dst);
            tex.release();
        }
    }

    /**
     * One row; source copies the adapter's source at bind time and gates clicks.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public Mat source = null;
        public ImageView preview;
        public TextView filterName;
        FrameLayout frame;
        private MainActivity mParent;
        private SmartEffectsAdapter mAdapter;
        public ImageViewHolder(View view, SmartEffectsAdapter adapter, MainActivity context) {
            super(view);
            // Define click listener for the ViewHolder's View
            mParent = context;
            mAdapter = adapter;
            frame = (FrameLayout) view.findViewById(R.id.frame);
            preview = (ImageView) view.findViewById(R.id.image);
            filterName = (TextView) view.findViewById(R.id.caption);

            // getLayoutPosition is read at tap time, so the selection follows the row's current
            // place in the list.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (source == null)
                        return;

                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos); // remove the effect checked
                    mAdapter.mSelectedPos = getLayoutPosition();
                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos); // draw the new effect checked

                    Effect effect = mAdapter.mEffects.get(mAdapter.mSelectedPos);
                    // The tool gets the effect's dataId, file path and name, not the preview Mat.
                    mAdapter.mEffectTool.setForeground(effect.dataId, effect.filename, effect.name);
                }
            });
        }

        /**
         * Frame colour shows selection: colorChecked when selected, the blue-grey otherwise.
         */
        void update(boolean selected) {
            if (selected) {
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
}
