/*
 * Holds one row's views for CommonAdapter and offers shortcuts to fill them. getView finds a view
 * by id once and caches it, so later binds of the recycled row skip the tree search. setText and
 * setImageUrl go through getView, and setImageUrl has Glide load the URL into the image view. hide
 * records each view it sets GONE, so the adapter can show it again with showHidden before the next
 * item is bound.
 */
package com.cysator.open.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Row holder of {@link CommonAdapter}; looks views up once and caches them by id.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    private final Context mContext;

    private final SparseArray<View> mViews = new SparseArray<>();

    /**
     * Views hidden by {@link #hide(int)} since the last bind.
     */
    private final List<View> mHiddenViews = new ArrayList<>();

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            // An id with no view is stored as null, which SparseArray.get cannot tell from a
            // missing entry, so that id is searched again on the next call.
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public void setText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    public void setImageUrl(int viewId, String url) {
        ImageView imageView = getView(viewId);
        Glide.with(mContext).load(url).into(imageView);
    }

    public void setImageUrl(int viewId, String url, int placeholderResId) {
        ImageView imageView = getView(viewId);
        Glide.with(mContext).load(url).placeholder(placeholderResId).into(imageView);
    }

    /**
     * Sets the view GONE for this bind; the adapter shows it again before the next bind.
     */
    public void hide(int viewId) {
        View view = getView(viewId);
        view.setVisibility(View.GONE);
        mHiddenViews.add(view);
    }

    void showHidden() {
        for (View view : mHiddenViews) {
            view.setVisibility(View.VISIBLE);
        }
        mHiddenViews.clear();
    }
}
