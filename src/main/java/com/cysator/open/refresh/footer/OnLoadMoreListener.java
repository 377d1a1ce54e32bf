/*
 * Callback the refresh container calls when scrolling stops at the list's end.
 */
package com.cysator.open.refresh.footer;

/**
 * Called once when the list reaches its last item; the caller answers with
 * {@code loadMoreComplete(boolean hasMore)}.
 */
public interface OnLoadMoreListener {

    void loadMore();
}
