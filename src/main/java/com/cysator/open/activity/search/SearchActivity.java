/*
 * Keeps a comma-separated search history through HistoryStore and shows it as a tappable list. It
 * opens SearchOverActivity with the chosen word under the "kw" extra. Setup runs only for a
 * logged-in user; otherwise the login screen is started and both this activity and MainActivity
 * are finished. A search click first records the typed word with addHistory, then reads and clears
 * the input, so the history step must come before the text is reset. Once loadHistory has built
 * the adapter, historyItems is the one list that the adapter and the item-click handler both read,
 * so later changes mutate it in place and then notify the adapter.
 */
package com.cysator.open.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.HistoryStore;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    private CmlUser currentUser;

    private CommonAdapter<String> historyAdapter;

    private String keyword;

    @ViewInject(R.id.homepage_search)
    private EditText searchInput;

    @ViewInject(R.id.search)
    private RecyclerView searchList;

    private HistoryStore historyStore;

    /**
     * Starts empty and stays so when no history is stored; loadHistory may replace it only before
     * the adapter is created.
     */
    private List<String> historyItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this); //注入view和事件

        initTitleBar();
        getTitleBar().setTitle("搜索");

        currentUser = userManager.getUser();

        if (currentUser == null) {
            //该页面需要认证权限
            startActivityIfNotSame(LoginActivity.class);
            AppManager.getInstance().finishCurrentActivity();
            AppManager.getInstance().finishActivity(MainActivity.class);
        } else {
            // historyStore is created only here, and loadHistory, addHistory and clearHistory all
            // use it.
            historyStore = new HistoryStore();

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (s.length() == 0) {

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            //加载历史记录
            loadHistory();
        }
    }

    @OnClick({R.id.search_text, R.id.cancel})
    public void onClick(View v) {
        // The keyboard is hidden for both buttons before the click is handled.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }

        switch (v.getId()) {
            case R.id.search_text:
                //添加搜索历史
                addHistory();
                // addHistory above reads the same trimmed text itself and skips blank input, so a
                // blank search shows the toast without touching the history.
                keyword = searchInput.getText().toString().trim();
                if (StringUtils.isBlank(keyword)) {
                    showToast("请输入搜索内容");
                } else {
                    //跳转至搜索结果列表页
                    Intent intent = new Intent(this, SearchOverActivity.class);
                    intent.putExtra("kw", keyword);
                    startActivity(intent);
                    // Cleared only after the intent has copied the keyword.
                    searchInput.setText("");
                }
                break;
            case R.id.cancel:
                //清除搜索历史
                clearHistory();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化历史记录
     */
    public void loadHistory() {
        String history = historyStore.getHistory(this);
        if (!TextUtils.isEmpty(history)) {
            // String.split drops trailing empty pieces, so a stored value of "c,b,a" yields [c, b,
            // a] and one ending in a comma gives no empty entry.
            String[] strings = history.split(",");
            List<String> stringArrayList = new ArrayList<>();
            for (String s : strings) {
                stringArrayList.add(s);
            }
            // Replaced before the adapter below is built, so the adapter and the click handler
            // hold this same list.
            historyItems = stringArrayList;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        searchList.setLayoutManager(layoutManager);
        historyAdapter = new CommonAdapter<String>(this, historyItems, R.layout.item_search) {
            @Override
            public void convert(ViewHolder holder, String searchKey) {
                holder.setText(R.id.search_text, searchKey);
            }
        };
        searchList.setAdapter(historyAdapter);

        historyAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //跳转至搜索结果列表页

                Intent intent = new Intent(SearchActivity.this, SearchOverActivity.class);
                // The position indexes historyItems directly, which holds because the adapter
                // shows that list unchanged.
                intent.putExtra("kw", historyItems.get(position));
                startActivity(intent);
            }
        });

        historyAdapter.notifyDataSetChanged();
    }

    /**
     * 添加搜索历史
     */
    public void addHistory() {
        String newKey = searchInput.getText().toString().trim();
        String oldKey = historyStore.getHistory(this);
        // A word with a comma is not kept: the stored history is split at commas.
        if (!TextUtils.isEmpty(newKey) && !newKey.contains(",")) {
            // The duplicate check runs against the listed words, so a part of one is a new word.
            if (!historyItems.contains(newKey)) {
                // With nine words already listed, size is 9 > 8, so the toast shows and the method
                // returns before saving or notifying; eight words still allow a ninth.
                if (historyItems.size() > 8) {
                    showToast("最多保存9条历史");
                    return;
                }
                // The new word is prepended to both the stored string and the list. For example,
                // stored "b,a" and typed "c" give "c,b,a" and [c, b, a], keeping the newest first
                // in both.
                historyStore.saveHistory(newKey + "," + oldKey, this);
                historyItems.add(0, newKey);
            }
        }

        historyAdapter.notifyDataSetChanged();
    }

    /**
     * 清除搜索历史
     */
    public void clearHistory() {
        // The store and the list are emptied together, and clear() keeps the list object the
        // adapter holds.
        historyStore.clearHistory(this);
        historyItems.clear();
        historyAdapter.notifyDataSetChanged();

        showToast("清除搜索历史记录成功");
    }
}
