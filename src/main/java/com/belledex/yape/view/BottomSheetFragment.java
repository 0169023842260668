/*
 * Bottom-sheet dialog that lists the available tools in a four-column grid backed by
 * ChooseToolAdapter. The listener and the 4k flag may be set before the view exists, so they are
 * kept in fields, handed to the adapter when onCreateView builds it, and forwarded directly once
 * the adapter exists.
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
import com.belledex.yape.adapters.ChooseToolAdapter;
import com.belledex.yape.adapters.ClickableItemsAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/*
* Implement bottom sheet dialog to show all available tools
* */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Kept so that a listener set before onCreateView reaches the adapter created later.
     */
    private ClickableItemsAdapter.Listener mCallback = null;
    /**
     * Null until onCreateView runs; each setter checks it before forwarding.
     */
    private ChooseToolAdapter mToolsViewAdapter = null;
    private boolean m4kSrc = false;

    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.bottom_sheet, container, false);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The cast assumes the hosting context is an AppCompatActivity; any other host would throw
        // ClassCastException here.
        mToolsViewAdapter = new ChooseToolAdapter((AppCompatActivity) getContext());
        mToolsViewAdapter.setListener(mCallback);
        mToolsViewAdapter.set4k(m4kSrc);
        recyclerView.setAdapter(mToolsViewAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // View type 0 spans the whole row
                return mToolsViewAdapter.getItemViewType(position) == 0 ? 4 : 1;
            }
        };
        // Caching span positions stays valid only while each position's view type, and so its span
        // of 4 or 1, stays the same between layouts.
        spanSizeLookup.setSpanGroupIndexCacheEnabled(true);
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        return recyclerView;
    }

    public void set4k(boolean bSet) {

        m4kSrc = bSet;
        if (mToolsViewAdapter != null) mToolsViewAdapter.set4k(bSet);
    }

    /**
     * Does nothing before the view is created, since there is no adapter to reset yet.
     */
    public void resetSelection() {
        if (mToolsViewAdapter != null) mToolsViewAdapter.resetSelection();
    }

    public void setListener(ClickableItemsAdapter.Listener listener) {

        mCallback = listener;
        if (mToolsViewAdapter != null) mToolsViewAdapter.setListener(listener);
    }
}
