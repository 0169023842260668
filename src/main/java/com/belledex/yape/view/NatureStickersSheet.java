/*
 * Shows forty-three fixed drawables in a grid inside a modal bottom sheet. Setup runs in two
 * stages. onCreate wraps the array in a StickersAdapter and hands it the listener stored by
 * setListener. onCreateView inflates a RecyclerView and gives it a four-column vertical
 * GridLayoutManager, fixed-size mode, that adapter and a row divider. The listener therefore has
 * to be set before the fragment reaches onCreate.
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
public class NatureStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    /**
     * 43 entries at four columns, with one cell per entry, fill 10 full rows plus an 11th row with
     * 3 cells. The names run in sequence, but not every number is present.
     */
    protected int[] mStickers = {
        R.drawable.animal_sticker_1,
        R.drawable.animal_sticker_2,
        R.drawable.animal_sticker_3,
        R.drawable.animal_sticker_4,
        R.drawable.animal_sticker_5,
        R.drawable.animal_sticker_6,
        R.drawable.animal_sticker_7,
        R.drawable.animal_sticker_8,
        R.drawable.animal_sticker_9,
        R.drawable.animal_sticker_10,
        R.drawable.animal_sticker_11,
        R.drawable.animal_sticker_12,
        R.drawable.animal_sticker_13,
        R.drawable.animal_sticker_14,
        R.drawable.animal_sticker_15,
        R.drawable.animal_sticker_16,
        R.drawable.animal_sticker_17,
        R.drawable.animal_sticker_18,
        R.drawable.animal_sticker_19,
        R.drawable.animal_sticker_20,
        R.drawable.animal_sticker_21,
        R.drawable.animal_sticker_22,
        R.drawable.animal_sticker_23,
        R.drawable.animal_sticker_24,
        R.drawable.animal_sticker_25,
        R.drawable.animal_sticker_26,
        R.drawable.animal_sticker_27,
        R.drawable.animal_sticker_28,
        R.drawable.animal_sticker_29,
        R.drawable.animal_sticker_30,
        R.drawable.animal_sticker_31,
        R.drawable.animal_sticker_32,
        R.drawable.animal_sticker_33,
        R.drawable.animal_sticker_34,
        R.drawable.animal_sticker_35,
        R.drawable.animal_sticker_36,
        R.drawable.animal_sticker_37,
        R.drawable.animal_sticker_38,
        R.drawable.animal_sticker_39,
        R.drawable.animal_sticker_40,
        R.drawable.animal_sticker_41,
        R.drawable.animal_sticker_43,
        R.drawable.animal_sticker_44,
    };

    public static NatureStickersSheet newInstance() {
        return new NatureStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, not in onCreateView, so it lives for the whole fragment instance and
        // outlasts any re-creation of the view.
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        // Copies whatever mCallback holds right now, which is null if setListener was not called
        // first.
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        // A span count of 4 gives each row four equal-width cells.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        // Lets the RecyclerView skip re-measuring itself when adapter contents change, because its
        // size is set by the sheet and not by its items.
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The RecyclerView itself is the sheet's content view; no wrapper layout surrounds it.
        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

}
