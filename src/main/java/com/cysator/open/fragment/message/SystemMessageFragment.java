/*
 * Fragment that supplies the system message layout to its base class and leaves findView empty.
 */
package com.cysator.open.fragment.message;

import com.cysator.open.R;
import com.cysator.open.fragment.BaseFragment;

public class SystemMessageFragment extends BaseFragment {



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_system_message;
    }

    @Override
    public void findView() {

    }
}
