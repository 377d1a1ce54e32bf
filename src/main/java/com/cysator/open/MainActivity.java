/*
 * Switches the bottom tabs by showing one fragment and hiding the others in a single transaction,
 * then recolours the tab labels to mark the chosen one. A fragment is created the first time its
 * tab is chosen. The fragments array is the shared state: a null slot means that tab has not been
 * created yet. switchTab fills the slot and adds the fragment under its tag. init wires the
 * clicks, recovers any restored fragments by tag, and only then switches tabs.
 */
package com.cysator.open;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.cysator.open.activity.BaseActivity;
import com.cysator.open.fragment.DemandFragment;
import com.cysator.open.fragment.HomepageFragment;
import com.cysator.open.fragment.PersonalFragment;

/**
 * 主界面: hosts the three tabs 首页 (0), 需求 (1) and 我的 (2). Each fragment is added once with a
 * tag and then only shown or hidden, so its view (and the rows it has loaded) is kept. The tab to
 * open comes from the int extra "index" (default 0).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The array index is the tab index. These tags are how init finds fragments again after a
     * restore, so they must stay unique and keep the same order as tabs and createFragment.
     */
    private static final String[] TAGS = {"tab_homepage", "tab_demand", "tab_personal"};

    /**
     * A slot stays null until its tab is first opened or restored.
     */
    private final Fragment[] fragments = new Fragment[TAGS.length];
    private final TextView[] tabs = new TextView[TAGS.length];

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        tabs[0] = findViewById(R.id.main_tab_home);
        tabs[1] = findViewById(R.id.main_tab_demand);
        tabs[2] = findViewById(R.id.main_tab_personal);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        // After a restore the fragment manager has re-added the fragments; pick them up by tag.
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < TAGS.length; i++) {
            // Gives null for a tab that had not been added before the restore. switchTab then
            // creates that fragment.
            fragments[i] = manager.findFragmentByTag(TAGS[i]);
        }

        // The home tab saves the default city that the demand tab reads, so it is always made first.
        switchTab(0);
        // If the extra is 0, this second call only re-applies the same show/hide state. An
        // out-of-range value is ignored, so tab 0 stays shown.
        switchTab(getIntExtra("index"));
    }

    /**
     * 切换到指定的标签页; values outside 0-2 are ignored.
     */
    public void switchTab(int index) {
        if (index < 0 || index >= TAGS.length) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the first visit adds a fragment. Later visits reuse it, which keeps its view and
        // loaded data.
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            transaction.add(R.id.main_container, fragments[index], TAGS[index]);
        }
        for (int i = 0; i < fragments.length; i++) {
            // A tab that was never opened has no fragment to hide.
            if (fragments[i] == null) {
                continue;
            }
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        // Allows the switch even after the activity's state has been saved, at the cost that this
        // transaction can be lost on a restore.
        transaction.commitAllowingStateLoss();

        for (int i = 0; i < tabs.length; i++) {
            // For example, index 1 gives tab 1 subject_color, while tabs 0 and 2 get
            // zyt_black_333.
            int color = i == index ? R.color.subject_color : R.color.zyt_black_333;
            tabs[i].setTextColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * Index 0 and any other value fall through to the home fragment. switchTab has already
     * rejected values outside 0-2 before calling this.
     */
    private Fragment createFragment(int index) {
        switch (index) {
            case 1:
                return new DemandFragment();
            case 2:
                return new PersonalFragment();
            default:
                return new HomepageFragment();
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each tab view id to its tab index. Any other id does nothing.
        switch (v.getId()) {
            case R.id.main_tab_home:
                switchTab(0);
                break;
            case R.id.main_tab_demand:
                switchTab(1);
                break;
            case R.id.main_tab_personal:
                switchTab(2);
                break;
            default:
                break;
        }
    }
}
