/*
 * Shows a bottom sheet grid of stickers read from a pack folder on disk. The folder path comes in
 * through the constructor. onCreate parses the folder's description.xml into Effect objects, each
 * holding the image path, id, decoded bitmap and an OpenCV Mat copy of it. It then builds the
 * adapter from that list and the listener. onCreateView lays the list out in a four-column
 * vertical grid. The listener must be set before onCreate, because it reaches the adapter only
 * there.
 */
package com.belledex.yape.view;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;
import com.belledex.yape.adapters.StickersAdapter2;
import com.belledex.yape.utils.Effect;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xmlpull.v1.XmlPullParser;

public class StickersSheet2 extends BottomSheetDialogFragment {

    protected StickersAdapter2.Listener mCallback;

    protected StickersAdapter2 mStickersAdapter;

    protected ArrayList<Effect> mStickers = null;

    protected String mPackDir;

    /**
     * Used when the system recreates the sheet; it has no pack then, so its list is empty.
     */
    public StickersSheet2() {
    }

    public StickersSheet2(String packDir) {
        mPackDir = packDir;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareStickers(mPackDir);

        // Adapter
        mStickersAdapter = new StickersAdapter2((AppCompatActivity) getContext(), mStickers);
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerView mainView = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);

        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(RecyclerView.VERTICAL);
        mainView.setLayoutManager(manager);
        mainView.setHasFixedSize(true);
        mainView.setAdapter(mStickersAdapter);
        mainView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return mainView;
    }

    public void setListener(StickersAdapter2.Listener mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Any exception, from a missing file, malformed XML or an undecodable image, is logged and
     * ends parsing. mStickers then keeps the stickers read up to that point, which may be none.
     */
    public void prepareStickers(String PackDir) {
        mStickers = new ArrayList<Effect>();
        try {
            // With File.separator as "/", a pack dir "packs/cats" gives
            // "packs/cats//description.xml", because both the separator and the literal's leading
            // slash are appended.
            String pack_filename = PackDir + File.separator
                    + "/description.xml";
            InputStream is = Files.newInputStream(Paths.get(pack_filename));
            int count = 0;

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // Moves to the root element, which must be named stickers or the parser throws.
            parser.nextTag();

            String folder = PackDir + File.separator;

            parser.require(XmlPullParser.START_TAG, null, "stickers");


            // Every start tag after the root must be a sticker element, and any other name throws
            // and stops the loop. End tags, text and the root's own end tag pass through without
            // being read.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "sticker");
                    Effect m_effect = new Effect();
                    m_effect.filename = folder + parser.getAttributeValue(null, "file");
                    m_effect.name = parser.getAttributeValue(null, "id");
                    // decodeFile returns null for a missing or unreadable image, so the next line
                    // throws and parsing stops at this sticker.
                    m_effect.thumbnailBitmap = BitmapFactory.decodeFile(m_effect.filename);
                    m_effect.thumbnail = new Mat(m_effect.thumbnailBitmap.getHeight(), m_effect.thumbnailBitmap.getWidth(), CvType.CV_8UC3);
                    Utils.bitmapToMat(m_effect.thumbnailBitmap, m_effect.thumbnail);
                    count++;
                    Log.d("YAPEDDD", " - sticker " + count + " id = " + parser.getAttributeValue(null, "id") + " file = "  + parser.getAttributeValue(null, "file"));
                    mStickers.add(m_effect);
                    // The sticker's next tag must be its own end tag, so sticker elements cannot
                    // contain child elements.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "sticker");
                }
            }

            is.close();
        } catch (Exception e) {
            Log.e("YAPEDDD", e.toString());
        }
    }
}
