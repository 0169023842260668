/*
 * Shows sixteen fixed drawables as a four-column, vertically scrolling grid inside a modal bottom
 * sheet. A caller gets an instance from newInstance and should call setListener before the sheet
 * is shown. onCreate builds the StickersAdapter from the drawable array and hands it whatever
 * listener is stored at that moment. onCreateView inflates the layout and attaches that same
 * adapter to it.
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
public class AstroStickersSheet extends BottomSheetDialogFragment {

    private StickersAdapter mStickersAdapter;
    private StickersAdapter.Listener mCallback;
    protected int[] mStickers = {
        R.drawable.astro_1,
        R.drawable.astro_2,
        R.drawable.astro_3,
        R.drawable.astro_4,
        R.drawable.astro_5,
        R.drawable.astro_6,
        R.drawable.astro_7,
        R.drawable.astro_8,
        R.drawable.astro_9,
        R.drawable.astro_10,
        R.drawable.astro_11,
        R.drawable.astro_12,
        R.drawable.astro_13,
        R.drawable.astro_14,
        R.drawable.astro_15,
        R.drawable.astro_16,
    };

    public static AstroStickersSheet newInstance() {
        return new AstroStickersSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host context is cast to AppCompatActivity, so the sheet must be attached to such an
        // activity, or this line throws ClassCastException.
        mStickersAdapter = new StickersAdapter((AppCompatActivity) getContext(), mStickers);
        mStickersAdapter.setListener(mCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of the stickers_sheet layout must itself be a RecyclerView, because the
        // inflated view is cast directly and returned as the sheet's whole content.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.stickers_sheet, container, false);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setHasFixedSize(true);

        view.setAdapter(mStickersAdapter);
        view.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return view;
    }

    public void setListener(StickersAdapter.Listener listener) {
        mCallback = listener;
    }

}
