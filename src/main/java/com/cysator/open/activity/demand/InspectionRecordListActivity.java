/*
 * Screen that only inflates activity_inspection_record; init is empty, so nothing is loaded or
 * bound.
 */
package com.cysator.open.activity.demand;

import android.os.Bundle;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;

/**
 * 带看记录列表
 */
public class InspectionRecordListActivity extends BaseActivity {
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_inspection_record;
	}

	@Override
	public void init(Bundle savedInstanceState) {
	}
}
