/*
 * Shows the down payment filing screen: init injects the views, sets up the title bar and sets its
 * title, and loads no data.
 */
package com.cysator.open.activity.personal;

import android.os.Bundle;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.lidroid.xutils.ViewUtils;

public class DownPaymentRecordActivity extends BaseActivity {
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_dowm_payment_record;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("首付款备案");
	}
}
