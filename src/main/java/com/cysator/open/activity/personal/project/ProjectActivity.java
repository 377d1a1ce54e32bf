/*
 * Shows a searchable list of villages fetched from the Book/getVillageOption endpoint and returns
 * the one the user taps to the calling screen as "name" and "id" extras. The row whose name equals
 * the incoming "name" extra is marked with a checkmark and a highlight colour. loadVillages sends
 * a GET request, adding a kw parameter when a search keyword is set, and villageCallback fills the
 * shared villages list and refreshes the adapter. A search action on the keyboard stores the
 * keyword, empties the list and runs loadVillages again.
 */
package com.cysator.open.activity.personal.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.entity.Village;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectActivity extends BaseActivity {

    @ViewInject(R.id.recycle_view)
    private RecyclerView recyclerView;

    @ViewInject(R.id.edit)
    private EditText searchEdit;

    /**
     * Backing list shared by the adapter, the click listener, the callback and the search handler;
     * it is filled and cleared in place rather than replaced.
     */
    private List<Village> villages = new ArrayList<Village>();
    private CommonAdapter<Village> adapter;
    /**
     * Name of the current selection, read from the "name" extra and compared with equals against
     * each village name during binding.
     */
    private String currentName;
    /**
     * Text from the last search action; null before any search, and blank values are not sent to
     * the server.
     */
    private String keyword;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_project;
    }

    @Override
    public void init(Bundle savedInstanceState) {

        ViewUtils.inject(this);

        initTitleBar();
        getTitleBar().setTitle("项目选择");

        currentName = getStringExtra("name");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CommonAdapter<Village>(this, villages, R.layout.item_project) {

            @Override
            public void convert(ViewHolder holder, Village village) {

                ImageView sureView = holder.getView(R.id.sure);
                TextView nameView = holder.getView(R.id.name);
                nameView.setText(village.getName());
                // Recycled holders keep their previous visibility and colour, so both branches set
                // the checkmark and text colour explicitly.
                if (village.getName().equals(currentName)) {
                    sureView.setVisibility(View.VISIBLE);
                    nameView.setTextColor(ContextCompat.getColor(ProjectActivity.this, R.color.login_commit));
                } else {
                    sureView.setVisibility(View.GONE);
                    nameView.setTextColor(ContextCompat.getColor(ProjectActivity.this, R.color.zyt_black_333));
                }
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes villages directly, so after a successful load index 0 is
                // the synthetic entry with id -1 that the callback puts first.
                Village village = villages.get(position);
                Intent intent = new Intent();
                intent.putExtra("name", village.getName());
                intent.putExtra("id", village.getId());
                // The result code is RESULT_CANCELED, so the caller tells a pick apart by the name
                // and id extras, not by RESULT_OK.
                setResult(RESULT_CANCELED, intent);

                // Closes this screen through AppManager once the result extras are set.
                AppManager.getInstance().finishCurrentActivity();
            }
        });

        // First load runs with keyword still null, so no kw filter is sent.
        loadVillages();

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean isEnter = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ProjectActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    keyword = searchEdit.getText().toString();
                    // The old results are cleared before reloading so the new response does not
                    // append to them; notifying right away empties the list while the request is
                    // in flight.
                    villages.clear();
                    adapter.notifyDataSetChanged();
                    loadVillages();
                    // Returning true consumes only the search action; any other action returns
                    // false and keeps its default handling.
                    isEnter = true;
                }

                return isEnter;
            }
        });
    }

    private ResultCallback<String> villageCallback = new ResultCallback<String>() {

        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                JSONObject resultObj = new JSONObject(response.get());
                String msg = resultObj.getString("msg");
                String data = resultObj.getString("data");
                // what 1 is the id passed by loadVillages.
                if (what == 1) {
                    if ("ok".equals(msg)) {
                        List<Village> loaded = JsonUtils.parseList(data, Village.class);
                        // When the check on the parsed list passes, a synthetic entry with id -1
                        // is added ahead of the loaded items.
                        if (!StringUtils.isEmpty(loaded)) {
                            villages.add(new Village(-1, "全部项目", 1));
                            villages.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // On a msg other than "ok" the data field is shown as the message text.
                        showToast(data);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing msg or data key ends here and is only logged,
                // leaving the list as it was.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };

    /**
     * 加载项目
     */
    private void loadVillages() {

        String url = getResources().getString(R.string.url) + "Book/getVillageOption";
        JsonRequest request = new JsonRequest(url, RequestMethod.GET);
        // Without a non-blank keyword the request has no kw parameter, so the server receives an
        // unfiltered query.
        if (StringUtils.isNotBlank(keyword)) {
            request.add("kw", keyword);
        }
        RequestManager.getInstance().execute(this, request, villageCallback, 1, true, false);
    }
}
