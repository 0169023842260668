/*
 * Shows thirty-one fixed drawables in a four-column, vertically scrolling grid inside a modal
 * bottom sheet. onCreate turns the drawable array into a StickersAdapter and passes it the
 * listener held in mCallback. onCreateView inflates a RecyclerView and binds it to that adapter.
 * Because of this, setListener has to run before onCreate.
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
public class ChatStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    /**
     * Read only once, in onCreate; a listener set after that point is stored here but never
     * reaches the adapter.
     */
    private StickersAdapter.Listener mCallback;
    /**
     * Holds 31 entries, so at four columns with one cell per entry the grid has 8 rows, and the
     * last row holds 3 cells.
     */
    protected int[] mStickers = {
        R.drawable.chat_sticker_1,
        R.drawable.chat_sticker_2,
        R.drawable.chat_sticker_3,
        R.drawable.chat_sticker_4,
        R.drawable.chat_sticker_5,
        R.drawable.chat_sticker_6,
        R.drawable.chat_sticker_7,
        R.drawable.chat_sticker_8,
        R.drawable.chat_sticker_9,
        R.drawable.chat_sticker_10,
        R.drawable.chat_sticker_11,
        R.drawable.chat_sticker_12,
        R.drawable.chat_sticker_13,
        R.drawable.chat_sticker_14,
        R.drawable.chat_sticker_15,
        R.drawable.chat_sticker_16,
        R.drawable.chat_sticker_17,
        R.drawable.chat_sticker_18,
        R.drawable.chat_sticker_19,
        R.drawable.chat_sticker_20,
        R.drawable.chat_sticker_21,
        R.drawable.chat_sticker_22,
        R.drawable.chat_sticker_23,
        R.drawable.chat_sticker_24,
        R.drawable.chat_sticker_25,
        R.drawable.chat_sticker_26,
        R.drawable.chat_sticker_27,
        R.drawable.chat_sticker_28,
        R.drawable.chat_sticker_29,
        R.drawable.chat_sticker_30,
        R.drawable.chat_sticker_31,
    };

    public static ChatStickersSheet newInstance() {
        return new ChatStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so the same adapter is reused if the
        // fragment's view is destroyed and inflated again.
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
        // Tells the RecyclerView that adapter changes will not change its own size, so it can skip
        // a full layout pass on item updates.
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

}
