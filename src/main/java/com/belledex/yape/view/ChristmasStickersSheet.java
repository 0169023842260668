/*
 * Shows a fixed list of fifty-six drawables as a four-column grid in a modal bottom sheet. Data
 * flows one way: the array goes into a StickersAdapter built in onCreate, and that adapter is
 * attached to the RecyclerView inflated in onCreateView. The click listener goes in through
 * setListener and is copied to the adapter only inside onCreate. It therefore has to be set before
 * the fragment is created.
 */
package com.belledex.yape.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;
import com.belledex.yape.adapters.StickersAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A fragment that shows a grid of stickers as a modal bottom sheet.
 */
public class ChristmasStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    /**
     * Grid cells follow this array's order, not the numbers in the resource names. With 56 entries
     * and four columns, one cell per entry fills 14 full rows.
     */
    protected int[] mStickers = {
        R.drawable.sticker_154,
        R.drawable.sticker_147,
        R.drawable.sticker_133,
        R.drawable.sticker_134,
        R.drawable.sticker_149,
        R.drawable.sticker_150,
        R.drawable.sticker_163,
        R.drawable.sticker_142,
        R.drawable.sticker_168,
        R.drawable.sticker_151,
        R.drawable.sticker_148,
        R.drawable.sticker_152,

        R.drawable.sticker_135,
        R.drawable.sticker_140,
        R.drawable.sticker_141,
        R.drawable.sticker_146,
        R.drawable.sticker_180,
        R.drawable.sticker_181,
        R.drawable.sticker_136,
        R.drawable.sticker_184,
        R.drawable.sticker_185,

        R.drawable.sticker_137,
        R.drawable.sticker_138,
        R.drawable.sticker_139,
        R.drawable.sticker_155,
        R.drawable.sticker_156,
        R.drawable.sticker_157,
        R.drawable.sticker_158,
        R.drawable.sticker_160,
        R.drawable.sticker_162,
        R.drawable.sticker_163,
        R.drawable.sticker_164,
        R.drawable.sticker_165,
        R.drawable.sticker_167,
        R.drawable.sticker_169,
        R.drawable.sticker_170,
        R.drawable.sticker_143,
        R.drawable.sticker_144,
        R.drawable.sticker_145,
        R.drawable.sticker_166,
        R.drawable.sticker_159,
        R.drawable.sticker_171,
        R.drawable.sticker_172,
        R.drawable.sticker_173,
        R.drawable.sticker_174,
        R.drawable.sticker_175,
        R.drawable.sticker_176,
        R.drawable.sticker_177,
        R.drawable.sticker_178,
        R.drawable.sticker_179,
        R.drawable.sticker_182,
        R.drawable.sticker_183,
        R.drawable.sticker_186,
        R.drawable.sticker_187,
        R.drawable.sticker_188,
        R.drawable.sticker_189,
    };

    /**
     * Puts nothing in the arguments bundle. The listener lives only in a field, so any new
     * instance, including one rebuilt by the system, needs setListener again.
     */
    public static ChristmasStickersSheet newInstance() {
        return new ChristmasStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting context to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root is cast to RecyclerView, so the layout file has to keep a RecyclerView
        // as its top element.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        // In a vertical grid this decoration draws a horizontal line below each item.
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

}
