/*
 * Shows a bottom sheet with a four-column vertical grid of stickers given as an int array.
 * onCreate first calls prepareStickers, a hook meant to fill mStickers, and then builds the
 * adapter from that array and hands it the listener. onCreateView inflates the grid and attaches
 * that adapter.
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

public class StickersSheet extends BottomSheetDialogFragment {

    /**
     * The adapter receives this only once, in onCreate, so setListener must be called before the
     * sheet is created for clicks to reach it.
     */
    protected StickersAdapter.Listener mCallback;

    protected StickersAdapter mStickersAdapter;

    protected int[] mStickers = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareStickers();

        // Adapter
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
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

    public void setListener(StickersAdapter.Listener mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Does nothing here, so mStickers stays null unless a subclass overrides this to fill it.
     */
    public void prepareStickers() {

    }
}
