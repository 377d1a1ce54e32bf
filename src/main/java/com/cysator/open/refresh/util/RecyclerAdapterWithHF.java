/*
 * Appends one optional footer row after another adapter's items. Positions below the inner item
 * count go straight to the inner adapter, and the footer sits at exactly that count, so inner
 * positions need no translation. Whether the footer exists depends only on whether mFooterText is
 * null, and setFooterText changes that together with the matching insert, change or remove
 * notification.
 */
package com.cysator.open.refresh.util;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wraps a list adapter and adds one footer row after its items for the load-more state.
 * Item positions are the inner adapter's own positions. notifyDataSetChanged on the inner
 * adapter is forwarded, so callers keep notifying the inner adapter only.
 */
public class RecyclerAdapterWithHF extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private final RecyclerView.Adapter mAdapter;

    /**
     * Text of the footer row, or null when there is no footer row.
     */
    private CharSequence mFooterText;

    public RecyclerAdapterWithHF(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the footer row with this text, or removes it when text is null.
     */
    public void setFooterText(CharSequence text) {
        boolean had = mFooterText != null;
        mFooterText = text;
        // The footer index is the inner count: with 10 items the footer is position 10, so the
        // change, insert or remove is reported there.
        int position = mAdapter.getItemCount();
        if (had && text != null) {
            notifyItemChanged(position);
        } else if (text != null) {
            // Inserting when the footer appears and removing it when it goes keeps RecyclerView's
            // item count in step with getItemCount.
            notifyItemInserted(position);
        } else if (had) {
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount() + (mFooterText != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (mFooterText != null && position == mAdapter.getItemCount()) {
            return TYPE_FOOTER;
        }
        return mAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(0, padding, 0, padding);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(Color.GRAY);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer view is a plain TextView, so binding only sets the current text, and each
        // footer update rebinds this row.
        if (getItemViewType(position) == TYPE_FOOTER) {
            ((TextView) holder.itemView).setText(mFooterText);
        } else {
            mAdapter.onBindViewHolder(holder, position);
        }
    }
}
