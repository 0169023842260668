/*
 * Shows a list of strings in a RecyclerView, one row each, with every string parsed as HTML into a
 * TextView whose links respond to taps. Calling addAll replaces the whole list and redraws every
 * row, and the parent activity passed to the constructor is handed to each new holder.
 */
package com.belledex.yape.adapters;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;

import java.util.ArrayList;
import java.util.List;

public class AboutViewAdapter extends RecyclerView.Adapter<AboutViewAdapter.AboutViewHolder> {

    List<String> mLibs = new ArrayList<>(10);
    AppCompatActivity mParent;

    public static class AboutViewHolder extends RecyclerView.ViewHolder {
        public TextView libName;
        public AboutViewHolder(View v, AppCompatActivity parent) {
            super(v);
            libName = v.findViewById(R.id.lib_name);
            // LinkMovementMethod makes the link spans produced by Html.fromHtml respond to taps;
            // without it links are drawn but do nothing.
            libName.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public AboutViewAdapter(AppCompatActivity parent) {
        mParent = parent;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public AboutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.about_item, parent, false);
        return new AboutViewHolder(v, mParent);
    }

    @Override
    public void onBindViewHolder(AboutViewHolder holder, int position) {
        String lib = mLibs.get(position);
        // Each entry is read as HTML markup, so tags become styled spans rather than literal text.
        holder.libName.setText(Html.fromHtml(lib));
    }

    @Override
    public int getItemCount() {
        return mLibs.size();
    }

    public void addAll(List<String> list) {
        // Clearing first makes each call a replacement, not an append; an empty list leaves no
        // rows.
        mLibs.clear();
        mLibs.addAll(list);
        this.notifyDataSetChanged();
    }
}
