/*
 * Shows twenty-six fixed drawables as a scrolling grid in a modal bottom sheet. The order of calls
 * matters. setListener stores a callback, and onCreate then builds a StickersAdapter over the
 * array and passes that callback in. onCreateView then inflates a RecyclerView, gives it a
 * four-column vertical grid and binds the adapter.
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
public class EmojiStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    /**
     * 26 entries at four per row, if each entry is one cell, give 7 rows, and the last row holds
     * only 2.
     */
    protected int[] mStickers = {
        R.drawable.cat_emoji_1,
        R.drawable.cat_emoji_2,
        R.drawable.cat_emoji_3,
        R.drawable.cat_emoji_4,
        R.drawable.cat_emoji_5,
        R.drawable.cat_emoji_6,
        R.drawable.cat_emoji_7,
        R.drawable.cat_emoji_8,
        R.drawable.cat_emoji_9,
        R.drawable.cat_emoji_10,
        R.drawable.cat_emoji_11,
        R.drawable.cat_emoji_12,
        R.drawable.cat_emoji_13,
        R.drawable.cat_emoji_14,
        R.drawable.cat_emoji_15,
        R.drawable.cat_emoji_16,
        R.drawable.cat_emoji_17,
        R.drawable.cat_emoji_18,
        R.drawable.cat_emoji_19,
        R.drawable.cat_emoji_20,
        R.drawable.cat_emoji_21,
        R.drawable.cat_emoji_22,
        R.drawable.cat_emoji_23,
        R.drawable.cat_emoji_24,
        R.drawable.cat_emoji_25,
        R.drawable.cat_emoji_26,
    };

    public static EmojiStickersSheet newInstance() {
        return new EmojiStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        // The second argument is the span count: four cells share each row's width.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        // Vertical orientation makes rows stack downward, so the list scrolls vertically while the
        // column count stays fixed at four.
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        // Adds a divider under each item, which reads as row separators in this grid.
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

}
