/*
 * Spinner progress dialog with no title that ignores touches outside it and shows a fixed
 * please-wait message during requests.
 */
package com.cysator.open.nohttp;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

/**
 * 网络请求时的对话框
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        setMessage("正在请求，请稍候…");
    }
}
