/*
 * Callback the refresh container calls each time a refresh starts.
 */
package com.cysator.open.refresh;

/**
 * Called when a pull-to-refresh (or {@link PtrFrameLayout#autoRefresh()}) starts.
 */
public interface PtrHandler {

    void onRefreshBegin(PtrFrameLayout frame);
}
