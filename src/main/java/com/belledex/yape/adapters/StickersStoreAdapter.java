/*
 * Shows sticker packs listed in a packs.xml index under a source directory as RecyclerView rows,
 * each with a square-padded preview, a localized title, a size label and download or remove
 * controls. loadPreviews parses the index, asks StickersTool to fetch any missing preview PNG, and
 * orders packs so downloaded ones come first; refresh reloads and redraws everything.
 * onBindViewHolder builds each pack's thumbnail Mat once through decodePreview and caches it on
 * the StickerPack. The row's click handlers find the pack by name and pass it to StickersTool, and
 * a pack counts as downloaded when its folder exists under packs.
 */
package com.belledex.yape.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.tools.StickersTool;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.Constants;
import com.belledex.yape.utils.StickerPack;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.xmlpull.v1.XmlPullParser;

public class StickersStoreAdapter extends RecyclerView.Adapter<StickersStoreAdapter.ImageViewHolder> {

    /**
     * Each row keeps its pack name in packName, so the click handlers look the pack up by name in
     * mItems instead of trusting the bind position.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView size;
        public TextView downloaded;
        public String packName;
        public ImageView preview;
        public ImageView clapperboard;
        public TextView remove;
        public LinearLayout download;
        private StickersStoreAdapter mAdapter;
        private MainActivity mParent;
        FrameLayout frame;

        public ImageViewHolder(View v, StickersStoreAdapter adapter, MainActivity parent) {
            super(v);
            mParent = parent;
            mAdapter = adapter;
            frame = v.findViewById(R.id.frame);
            preview = v.findViewById(R.id.image);
            name = v.findViewById(R.id.caption);
            size = v.findViewById(R.id.size);
            clapperboard = v.findViewById(R.id.clapperboard);
            downloaded = v.findViewById(R.id.downloaded);
            download = v.findViewById(R.id.download);
            remove = v.findViewById(R.id.remove);

            // Searches mItems linearly for the row's pack, redraws the old and the new selected
            // rows, then passes the pack name and a size label with the R.string.mb text after a
            // space to the tool's download.
            download.setOnClickListener(view -> {
                int n = 0;
                for(n = 0; n<mAdapter.mItems.size(); ++n)
                    if(mAdapter.mItems.get(n).name.equals(packName))
                        break;
                if(n>=mAdapter.mItems.size())
                    n= -1;
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                mAdapter.mSelectedPos = getLayoutPosition();
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                StickerPack stick = mAdapter.mItems.get(n);
                mAdapter.mStickerTool.downloadStickerPack(stick.name, stick.size + " " + mParent.getResources().getString(R.string.mb));
            });
            // Uses the same name lookup as the download handler, then asks the tool to remove that
            // pack.
            remove.setOnClickListener(view -> {
                int n = 0;
                for(n = 0; n<mAdapter.mItems.size(); ++n)
                    if(mAdapter.mItems.get(n).name.equals(packName))
                        break;
                if(n>=mAdapter.mItems.size())
                    n= -1;
                StickerPack stick = mAdapter.mItems.get(n);
                mAdapter.mStickerTool.removePack(stick.name);
            });
        }

        /**
         * The download button shows only for packs not yet downloaded; premium users get a remove
         * button for downloaded packs, and other users see a downloaded label there instead.
         */
        void setDownloadState(boolean downloaded) {
            download.setVisibility(downloaded ? View.GONE : View.VISIBLE);
            if(Constants.hasPremium(mParent)) {
                remove.setVisibility(downloaded ? View.VISIBLE : View.GONE);
                this.downloaded.setVisibility(View.GONE);
            } else {
                remove.setVisibility(View.GONE);
                this.downloaded.setVisibility(downloaded ? View.VISIBLE : View.GONE);
            }
        }

        public void setData(String packName, String name, String size) {
            // The size arrives as plain text from packs.xml, so the unit resource is appended
            // here.
            this.size.setText(size + " " + mParent.getResources().getString(R.string.mb));
            this.name.setText(name);
            this.packName = packName;
        }
    }

    protected MainActivity mContext;
    protected StickersTool mStickerTool;
    /**
     * A value of -1 means no row is selected.
     */
    protected int mSelectedPos = -1;
    /**
     * Root directory that holds packs.xml, the preview folder of PNGs and the packs folder of
     * downloaded packs.
     */
    protected String mSrcPath = "";
    /**
     * Read by onBindViewHolder to decide whether a non-downloaded row shows the clapperboard.
     */
    protected boolean mAdLoaded = false;
    /**
     * Ordered with downloaded packs first, then the others in index order; rebuilt by
     * loadPreviews.
     */
    ArrayList<StickerPack> mItems = new ArrayList<StickerPack>();

    public StickersStoreAdapter(MainActivity context, StickersTool tool, String srcPath) {
        mStickerTool = tool;
        mContext = context;
        mSrcPath = srcPath;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View baseContent = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.store_item_stickers_pack, viewGroup, false);
        return new ImageViewHolder(baseContent, this, mContext);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int pos) {
        // A random color fills the preview as a placeholder until the bitmap is set further down.
        holder.preview.setBackgroundColor(ColorUtil.getRandomColor());
        StickerPack stickerPack = mItems.get(pos);
        // The thumbnail is cached on the StickerPack, so decoding and padding run once per pack
        // until loadPreviews releases it.
        if(stickerPack.thumbnail == null) {
            Mat preview = decodePreview(pos);
            // The preview is centered on a black square whose side is the longer edge; for 200
            // rows by 100 cols, maxSize is 200 and the image lands at x = (200 - 100) / 2 = 50, y
            // = 0.
            int maxSize = Math.max(preview.rows(), preview.cols());
            stickerPack.thumbnail = Mat.zeros(maxSize, maxSize, preview.type());
            if (preview.rows() > preview.cols()) {
                preview.copyTo(new Mat(stickerPack.thumbnail, new Rect((maxSize - preview.width()) / 2, 0, preview.width(), preview.height())));
            } else {
                preview.copyTo(new Mat(stickerPack.thumbnail, new Rect(0, (maxSize - preview.height()) / 2, preview.width(), preview.height())));
            }
            // copyTo writes into the thumbnail's own region, so the decoded preview is no longer
            // needed.
            preview.release();
        }
        // A fresh bitmap is made from the cached thumbnail on every bind.
        Bitmap bmp = Bitmap.createBitmap(stickerPack.thumbnail.width(), stickerPack.thumbnail.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(stickerPack.thumbnail, bmp);
        // Title order: a string resource named sticker_pack_<name>, then name_ru for a Russian
        // locale, then name_en, and last the pack id with its first letter capitalized, so
        // "animals" becomes "Animals".
        String name = getStringResourceByName("sticker_pack_" + mItems.get(pos).name);
        if(name.isEmpty()) {
            if(mContext.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru")) {
                if(mItems.get(pos).name_ru != null && !mItems.get(pos).name_ru.isEmpty())
                    name = mItems.get(pos).name_ru;
                else if(mItems.get(pos).name_en != null && !mItems.get(pos).name_en.isEmpty())
                    name = mItems.get(pos).name_en;
                else {
                    name = mItems.get(pos).name;
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                }
            } else {
                if(mItems.get(pos).name_en != null && !mItems.get(pos).name_en.isEmpty())
                    name = mItems.get(pos).name_en;
                else {
                    name = mItems.get(pos).name;
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                }
            }
        }
        boolean isDownloaded = isPackDownloaded(mItems.get(pos).name);
        holder.setData(mItems.get(pos).name, name, mItems.get(pos).size);
        holder.setDownloadState(isDownloaded);
        holder.preview.setImageBitmap(bmp);
        // With the image in place, the random placeholder color is replaced by black.
        holder.preview.setBackgroundColor(Color.parseColor("#000000"));
        // The clapperboard is shown only when the tool wants an ad for extra packs and an ad has
        // loaded. Downloaded rows always hide it.
        if(!isDownloaded)
            holder.clapperboard.setVisibility(mStickerTool.shouldShowAdForExtraPacks() ? (mAdLoaded ? View.VISIBLE : View.GONE) : View.GONE);
        else
            holder.clapperboard.setVisibility(View.GONE);
    }

    /**
     * Resources.getIdentifier returns 0 when no string has that name, and this method then returns
     * an empty string, which the caller treats as "no translated title".
     */
    private String getStringResourceByName(String aString) {
        String packageName = mContext.getPackageName();
        int resId = mContext.getResources()
                .getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            return "";
        } else {
            return mContext.getString(resId);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Redraws the newly selected row; the previous row is redrawn only when its position is above
     * zero and differs from the new one.
     */
    public void setSelectedPos(int pos) {
        int prevPos = mSelectedPos;
        mSelectedPos = pos;
        notifyItemChanged(mSelectedPos);
        if(prevPos > 0 && prevPos != mSelectedPos)
            notifyItemChanged(prevPos);
    }

    /**
     * Thumbnails are released before the list is cleared so their native Mat memory is freed, not
     * just dropped.
     */
    public void loadPreviews() {
        for(StickerPack stickerPack : mItems) {
            if(stickerPack.thumbnail != null)
                stickerPack.thumbnail.release();
            stickerPack.thumbnail = null;
        }
        mItems.clear();
        File baseDirectory = new File(mSrcPath+File.separator+"preview");
        ArrayList<String> baseDirectories = new ArrayList<String>();
        // The index must be a resources root holding pack elements with name, size, name_ru and
        // name_en attributes; any read or parse exception ends loading, keeping only the packs
        // already added to mItems.
        try (InputStream is = Files.newInputStream(Paths.get(mSrcPath+File.separator+"packs.xml"))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            ArrayList<StickerPack> queuedItems = new ArrayList<StickerPack>();
            Log.d("YAPEDDD", "parse packs:");

            parser.require(XmlPullParser.START_TAG, null, "resources");
            // Every start tag after the root must be pack, and the nextTag and require pair below
            // means a pack element may hold no child elements.
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "pack");
                    StickerPack stickerPack = new StickerPack();
                    stickerPack.name = parser.getAttributeValue(null, "name");
                    stickerPack.size = parser.getAttributeValue(null, "size");
                    // Preview images are expected at preview/<name>.png under the source
                    // directory.
                    stickerPack.filename = baseDirectory.getPath() + File.separator + stickerPack.name + ".png";
                    stickerPack.name_ru = parser.getAttributeValue(null, "name_ru");
                    stickerPack.name_en = parser.getAttributeValue(null, "name_en");
                    File fPreview = new File(stickerPack.filename);
                    if(fPreview.exists()) {
                        Log.d("YAPEDDD", " - preview " + stickerPack.name + " exists");
                    } else {
                        Log.d("YAPEDDD", " - preview " + stickerPack.name + " not exists");
                        // A missing preview is requested from the tool, and on success the tool's
                        // packs adapter is refreshed; until then decodePreview falls back to the
                        // built-in drawable.
                        mStickerTool.loadStickersPreview(stickerPack.name, new StickersTool.DownloadListener() {
                            @Override
                            public void downloaded(String path) {
                                if(mStickerTool.mPacksAdapter != null)
                                    mStickerTool.mPacksAdapter.refresh();
                            }
                            @Override
                            public void error(String error) {

                            }
                        });
                    }
                    // Downloaded packs go first, the rest are appended after them
                    if(isPackDownloaded(stickerPack.name))
                        mItems.add(stickerPack);
                    else
                        queuedItems.add(stickerPack);

                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "pack");
                }
            }
            // Packs that are not downloaded go after all downloaded ones.
            mItems.addAll(queuedItems);
            is.close();
        } catch (Exception e) {

        }
    }

    public void refresh() {
        loadPreviews();
        notifyDataSetChanged();
    }

    /**
     * Every row is redrawn because each row's clapperboard visibility depends on this flag.
     */
    public void setAdLoaded(boolean isLoaded) {
        mAdLoaded = isLoaded;
        notifyDataSetChanged();
    }

    public void release() {

    }

    /**
     * Decodes the pack's preview PNG; when decoding returns null, as for a missing file, the
     * R.drawable.ar_sticker resource is used instead, so callers always get a Mat.
     */
    protected Mat decodePreview(int pos) {
        Mat dst;
        Bitmap bmp = BitmapFactory.decodeFile(mItems.get(pos).filename);
        if(bmp != null) {
            dst = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bmp, dst);
        } else {
            Bitmap resource = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ar_sticker);
            dst = new Mat(resource.getHeight(), resource.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(resource, dst);
        }

        return dst;
    }

    /**
     * Only the existence of packs/<name> under the source directory is checked, not its contents.
     */
    protected boolean isPackDownloaded(String pack) {
        File packSubfolder = new File(mSrcPath + File.separator + "packs" + File.separator + pack);
        return packSubfolder.exists();
    }
}
