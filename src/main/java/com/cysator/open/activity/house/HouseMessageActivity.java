/*
 * Shows the activity_house_message layout and binds any xUtils-annotated views through
 * ViewUtils.inject; it has no other behaviour.
 */
package com.cysator.open.activity.house;

import android.os.Bundle;

import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.lidroid.xutils.ViewUtils;

public class HouseMessageActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_house_message;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
    }
}
