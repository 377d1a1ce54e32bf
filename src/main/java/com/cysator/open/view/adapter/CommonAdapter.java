/*
 * Adapts a caller-owned list to a RecyclerView whose rows all share one layout. onCreateViewHolder
 * inflates that layout into a ViewHolder. onBindViewHolder first restores the views hidden during
 * the row's previous bind, then hands the holder and the item at that position to the subclass's
 * convert, and finally routes row taps to the optional listener. The item count is read from the
 * list each time, so changes to the list show once the caller notifies the adapter.
 */
package com.cysator.open.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter for one row layout. Subclasses fill a row in {@link #convert}.
 * The list passed in is kept as is: callers change it in place and then notify.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Row click listener; position indexes the adapter's data list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context mContext;

    private List<T> mDatas;

    private int mLayoutId;

    private OnItemClickListener mOnItemClickListener;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
    }

    /**
     * Fills one row with its item.
     */
    public abstract void convert(ViewHolder holder, T item);

    public void setOnItemClickLitener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView, which attaches the row itself.
        View itemView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ViewHolder(mContext, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // a recycled row may carry views hidden for its previous item
        holder.showHidden();
        convert(holder, mDatas.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
