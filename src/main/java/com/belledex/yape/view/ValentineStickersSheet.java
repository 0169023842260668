/*
 * Shows twenty-nine fixed drawables as a four-column, vertically scrolling grid inside a modal
 * bottom sheet. Control runs from newInstance through setListener, which stores a callback.
 * onCreate then builds a StickersAdapter over the array and passes that callback. onCreateView
 * inflates the RecyclerView and attaches the adapter.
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
public class ValentineStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    /**
     * Mixes three groups of resource names, shown in exactly the order listed. With 29 entries at
     * four per row and one cell each, the grid has 8 rows, and the last holds 1 cell.
     */
    protected int[] mStickers = {
        R.drawable.sticker_love_1,
        R.drawable.sticker_love_2,
        R.drawable.sticker_love_3,
        R.drawable.sticker_love_4,
        R.drawable.sticker_love_6,
        R.drawable.sticker_love_7,
        R.drawable.sticker_love_9,
        R.drawable.sticker_love_10,
        R.drawable.sticker_love_11,
        R.drawable.sticker_love_12,
        R.drawable.sticker_love_13,
        R.drawable.sticker_love_14,
        R.drawable.sticker_love_15,
        R.drawable.sticker_love_16,
        R.drawable.sticker_love_17,
        R.drawable.sticker_love_18,
        R.drawable.sticker_3,
        R.drawable.sticker_vday_1,
        R.drawable.sticker_vday_2,
        R.drawable.sticker_vday_3,
        R.drawable.sticker_vday_4,
        R.drawable.sticker_vday_6,
        R.drawable.sticker_vday_7,
        R.drawable.sticker_vday_9,
        R.drawable.sticker_vday_10,
        R.drawable.sticker_vday_11,
        R.drawable.sticker_vday_16,
        R.drawable.sticker_vday_17,
        R.drawable.sticker_vday_18,
    };

    public static ValentineStickersSheet newInstance() {
        return new ValentineStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        // Reads mCallback once; a listener set later never reaches this adapter.
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        // The grid uses four columns.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        // The callback must be stored before onCreate runs, because that is the only point where
        // it is passed to the adapter.
        mCallback = listener;
    }

}
