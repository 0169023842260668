/*
 * Shows forty fixed drawables as a four-column, vertically scrolling grid inside a modal bottom
 * sheet. newInstance creates a bare instance. setListener records the callback, and onCreate
 * builds a StickersAdapter from the array and hands it that callback. onCreateView inflates the
 * RecyclerView and attaches the adapter. Because the adapter takes the listener only once, a
 * setListener call made after onCreate has no effect on taps.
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
public class LoveStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    /**
     * The resource numbers skip values, and the grid shows them in array order. Forty entries at
     * four columns come to 10 full rows if each entry is one cell.
     */
    protected int[] mStickers = {
        R.drawable.sticker_1,
        R.drawable.sticker_2,
        R.drawable.sticker_4,
        R.drawable.sticker_6,
        R.drawable.sticker_7,
        R.drawable.sticker_9,
        R.drawable.sticker_10,
        R.drawable.sticker_11,
        R.drawable.sticker_16,
        R.drawable.sticker_17,
        R.drawable.sticker_23,
        R.drawable.sticker_30,
        R.drawable.sticker_31,
        R.drawable.sticker_32,
        R.drawable.sticker_42,
        R.drawable.sticker_43,
        R.drawable.sticker_48,
        R.drawable.sticker_52,
        R.drawable.sticker_58,
        R.drawable.sticker_59,
        R.drawable.sticker_79,
        R.drawable.sticker_81,
        R.drawable.sticker_87,
        R.drawable.sticker_88,
        R.drawable.sticker_94,
        R.drawable.sticker_95,
        R.drawable.sticker_96,
        R.drawable.sticker_98,
        R.drawable.sticker_99,
        R.drawable.sticker_109,
        R.drawable.sticker_110,
        R.drawable.sticker_111,
        R.drawable.sticker_112,
        R.drawable.sticker_116,
        R.drawable.sticker_121,
        R.drawable.sticker_123,
        R.drawable.sticker_125,
        R.drawable.sticker_127,
        R.drawable.sticker_128,
        R.drawable.sticker_129,
    };

    public static LoveStickersSheet newInstance() {
        return new LoveStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment attached to an AppCompatActivity; the unchecked cast throws
        // ClassCastException otherwise.
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setHasFixedSize(true);

        // The adapter was built once in onCreate, so re-inflating the view rebinds the same
        // adapter and its listener.
        view.setAdapter(mStickersAdapter);
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        // Only updates the field; the adapter picks it up only if this runs before onCreate.
        mCallback = listener;
    }

}
