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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.tools.StickersTool;
import com.belledex.yape.utils.ColorUtil;
import com.belledex.yape.utils.StickerPack;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lists sticker packs. loadPacks fills the list from subfolders of mSrcPath, each with an
 * icon.png. loadPreviews fills it from packs.xml, using preview/<name>.png and requesting any
 * preview file that is missing.
 */
public class StickerPacksAdapter extends RecyclerView.Adapter<StickerPacksAdapter.ImageViewHolder>
{
    protected Mat mDstThumbnail = null;
    protected Bitmap mBitmap = null;
    protected int mSelectedPos = -1;
    protected int mLastUsedFilter = -1;
    protected String mSrcPath = "";
    ArrayList<StickerPack> mItems = new ArrayList<StickerPack>();

    protected StickersTool mStickerTool;

    protected MainActivity mContext;

    public StickerPacksAdapter(MainActivity context, StickersTool stickerTool, String srcPath) {
        mStickerTool = stickerTool;
        mContext = context;
        mSrcPath = srcPath;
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
                .inflate(R.layout.sticker_view_item, viewGroup, false);

        return new ImageViewHolder(view, this, mContext);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ImageViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.preview.setBackgroundColor(ColorUtil.getRandomColor());

        StickerPack pack = mItems.get(position);

        // Decoded once per pack and kept once read; decodePackPreview replaces this empty Mat with the icon.
        if (pack.thumbnail == null)
        {
            pack.thumbnail = new Mat();

            // Decode the pack preview
            decodePackPreview(position, pack.thumbnail);
        }

        Bitmap bitmap = null;
        if (!pack.thumbnail.empty()) {
            bitmap = Bitmap.createBitmap(pack.thumbnail.width(), pack.thumbnail.height(),Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(pack.thumbnail, bitmap);
        }
        else {
            // Icon not readable yet, decode again on the next bind
            pack.thumbnail = null;
        }

        viewHolder.setTitle(mItems.get(position).name);
        viewHolder.preview.setImageBitmap(bitmap);
        // Replaces the random color set at the top of this method, so every row ends up black
        // behind its icon.
        viewHolder.preview.setBackgroundColor(Color.parseColor("#000000"));
        viewHolder.update(mSelectedPos == position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setSelectedPos(int pos) {
        int pastPos = mSelectedPos;

        mSelectedPos = pos;
        notifyItemChanged(pos);

        if ((pastPos >= 0) && (pastPos != mSelectedPos))
            notifyItemChanged(pastPos);
    }

    /**
     * Clears the list and adds one pack per subfolder, named after the folder. The adapter is
     * notified in every case, so a missing or empty folder shows an empty list.
     */
    public void loadPacks() {
        for (StickerPack pack : mItems) {
            if (pack.thumbnail != null)
                pack.thumbnail.release();
            pack.thumbnail = null;
        }
        mItems.clear();

        Log.d("YAPEDDD", "Files in stickers data directory:");

        File storageDir = new File(mSrcPath + File.separator);
        File [] contents = storageDir.listFiles();

        if ((contents != null) && (contents.length != 0)) {
            for (int i = 0; i < contents.length; i++) {
                String filename = contents[i].getName();

                if (contents[i].isDirectory()) {
                    Log.d("YAPEDDD", " -> " + filename);

                    StickerPack pack = new StickerPack();
                    pack.name = filename;
                    pack.filename = storageDir.getPath() + File.separator + pack.name + File.separator + "icon.png";

                    mItems.add(pack);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the list and reads packs.xml. Packs are added while parsing, so a parse error keeps
     * the packs read before it. The adapter is not notified here.
     */
    public void loadPreviews() {
        for (StickerPack pack : mItems) {
            if (pack.thumbnail != null)
                pack.thumbnail.release();
            pack.thumbnail = null;
        }
        mItems.clear();

        File previews = new File(mSrcPath + File.separator + "preview");
        ArrayList<StickerPack> localStickers = new ArrayList<StickerPack>();

        InputStream openXml = null;
        try {
            String filename = mSrcPath + File.separator + "packs.xml";
            openXml = Files.newInputStream(Paths.get(filename));

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(openXml, null);

            parser.nextTag(); // advance Iterator to next tag inside of document (ie. next tag inside <DOCUMENT>)

            Log.d("YAPEDDD", "parse packs:");

            parser.require(XmlPullParser.START_TAG, null, "resources");

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "pack");
                    StickerPack pack = new StickerPack();

                    pack.name = parser.getAttributeValue(null, "name");
                    // For a pack named cats, this is mSrcPath/preview/cats.png.
                    pack.filename = previews.getPath() + File.separator + pack.name + ".png";

                    File f = new File(pack.filename);

                    if (f.exists()) {
                        Log.d("YAPEDDD", " - pack " + pack.name + " exists");
                    }
                    else {
                        Log.d("YAPEDDD", " - pack " + pack.name + " not exists");

                        // Once a preview download finishes, refresh runs loadPacks, which replaces
                        // this list with the subfolder scan.
                        mStickerTool.loadStickersPreview(pack.name, new StickersTool.DownloadListener() {
                            @Override
                            public void downloaded(String s) {
                                // Pack preview downloaded, reload packs
                                if (mStickerTool.mPacksAdapter != null) {
                                    mStickerTool.mPacksAdapter.refresh();
                                }
                            }

                            @Override
                            public void error(String e) {

                            }
                        });
                    }

                    mItems.add(pack);

                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "pack");
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            IOUtils.closeQuietly(openXml);
        }
    }

    public void release() {
        mLastUsedFilter = -1;
        if (mDstThumbnail != null)
            mDstThumbnail.release();
        mDstThumbnail = null;
        mBitmap = null;
    }

    /**
     * filterType is the list position. dst is replaced by the pack's icon file at the icon's size.
     * dst is left empty when the icon file cannot be decoded.
     */
    protected void decodePackPreview(final int filterType, Mat dst) {
        mLastUsedFilter = filterType;
        StickerPack pack = mItems.get(filterType);

        // Decode pack icon
        Bitmap bmp = BitmapFactory.decodeFile(pack.filename);
        if (bmp == null)
            return;

        Mat tex = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bmp, tex);
        tex.copyTo(dst);
        tex.release();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView preview;
        public TextView title;
        FrameLayout frame;
        private MainActivity mParent;
        private StickerPacksAdapter mAdapter;
        public ImageViewHolder(View view, StickerPacksAdapter adapter, MainActivity context) {
            super(view);
            // Define click listener for the ViewHolder's View
            mParent = context;
            mAdapter = adapter;

            preview = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            // The title stays hidden but still holds the pack name.
            title.setVisibility(View.GONE);

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Finds the pack by name, and the first match wins. The highlighted row still
                    // follows the layout position.
                    String packName = title.getText().toString();
                    int index = -1;

                    // Find item by pack name
                    for (int i = 0; i < mAdapter.mItems.size(); i++) {
                        StickerPack item = mAdapter.mItems.get(i);

                        if (item.name.equals(packName)) {
                            index = i;
                            break;
                        }
                    }

                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos); // remove pack checked
                    mAdapter.mSelectedPos = getLayoutPosition();
                    mAdapter.notifyItemChanged(mAdapter.mSelectedPos); // draw pack checked

                    if (index < 0)
                        return;

                    StickerPack pack = mAdapter.mItems.get(index);

                    mAdapter.mStickerTool.openStickersSheet(pack.name);
                }
            });
        }

        void update(boolean selected) {
        }

        public void setTitle(String title) {
            this.title.setText(title);
        }
    }

    // Reload packs and detect new items
    public void refresh() {
        loadPacks();
    }
}
