/*
 * Lets a logged-in user record whether a credit check passed for the record passed in the
 * "register" extra. Init sends the user to login when there is none; otherwise it shows the record
 * number and loads the available credit options into a shared list. Tapping the credit style field
 * opens a dialog listing those options, and picking one stores its id and title. Submitting posts
 * the token, user id, record id and chosen option id, and the screen closes on success. One
 * callback handles both requests, branching on the what code: 1 for the options load and 2 for the
 * submit.
 */
package com.cysator.open.activity.personal.rob;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.CreditOption;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditInvestigationActivity extends BaseActivity {


    @ViewInject(R.id.custom_system_num)
    private TextView customSystemNumView;

    @ViewInject(R.id.credit_style)
    private TextView creditStyleView;

    private Register register;
    private CmlUser user;
    private AlertDialog dialog;
    private List<CreditOption> options = new ArrayList<>();
    /**
     * Stays -1 until an option is picked; submit is refused while it is negative, so only an id of
     * 0 or more counts as a choice.
     */
    private int selectedOptionId = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_credit_investigation;
    }

    @Override
    public void init(Bundle savedInstanceState) {

        ViewUtils.inject(this);

        initTitleBar();
        getTitleBar().setTitle("查询征信");

        user = userManager.getUser();
        // With no user, login is started and the record and option load are skipped, so user and
        // register stay null.
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
        } else {
            // The record from the intent supplies both the displayed number and the bookId sent on
            // submit.
            register = (Register) getIntent().getSerializableExtra("register");
            customSystemNumView.setText(register.getNumber());

            String url = getResources().getString(R.string.url) + "Book/getCreditOption";
            JsonRequest request = new JsonRequest(url);
            // what 1 marks this as the options load in requestCallback.
            RequestManager.getInstance().execute(this, request, requestCallback, 1, true, true);
        }
    }

    @OnClick({R.id.credit_style, R.id.sure_commit})
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.sure_commit:

                if (selectedOptionId < 0) {
                    showToast("请选择征信是否通过");
                } else {
                    String url = getResources().getString(R.string.url) + "Book/creditBook";
                    JsonRequest request = new JsonRequest(url, RequestMethod.POST);
                    request.add("token", user.getToken());
                    request.add("userId", user.getUserId());
                    request.add("bookId", register.getId());
                    // The chosen option's id is sent directly as the isCreditPass value.
                    request.add("isCreditPass", selectedOptionId);
                    // what 2 routes the response to the submit branch of requestCallback.
                    RequestManager.getInstance().execute(this, request, requestCallback, 2, true, true);
                }
                break;

            case R.id.credit_style:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog and its adapter are rebuilt on every click over the shared options
                // list, so if the options load has not returned yet the list shown may be empty.
                View typeView = getLayoutInflater().inflate(R.layout.house_style_dialog, null);
                builder.setView(typeView);
                RecyclerView dialogRecyclerView = typeView.findViewById(R.id.broker_gather);
                TextView nameView = typeView.findViewById(R.id.title);
                nameView.setText("请选择是否通过");

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                dialogRecyclerView.setLayoutManager(layoutManager);
                final CommonAdapter<CreditOption> adapter = new CommonAdapter<CreditOption>(this, options, R.layout.item_demand_option) {

                    @Override
                    public void convert(ViewHolder holder, CreditOption parentData) {

                        holder.setText(R.id.demand_option, parentData.getTitle());
                    }
                };
                dialogRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                adapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        CreditOption option = options.get(position);
                        creditStyleView.setText(option.getTitle());
                        selectedOptionId = option.getId();
                        // The dialog field is assigned before show, so by the time a row can be
                        // tapped it refers to the dialog currently open.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog = builder.create();
                dialog.show();
                break;
        }
    }

    /**
     * 征信选项加载与提交回调
     */
    private ResultCallback<String> requestCallback = new ResultCallback<String>() {

        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                JSONObject resultObj = new JSONObject(response.get());
                String msg = resultObj.getString("msg");
                String data = resultObj.getString("data");
                // One callback serves both requests; the what code passed to execute decides which
                // branch handles the response.
                if (what == 1) {
                    if ("ok".equals(msg)) {
                        List<CreditOption> loadedOptions = JsonUtils.parseList(data, CreditOption.class);
                        // Loaded options are appended to the list; the load runs once per init, so
                        // the list is not filled twice.
                        if (loadedOptions != null) {
                            options.addAll(loadedOptions);
                        }
                    } else {
                        showToast(data);
                    }
                } else if (what == 2) {
                    if ("ok".equals(msg)) {
                        showToast("上传成功");
                        // After a successful submit the screen closes through AppManager; on
                        // failure the data field is shown and the screen stays open for another
                        // try.
                        AppManager.getInstance().finishCurrentActivity();
                    } else {
                        showToast(data);
                    }
                }
            } catch (JSONException e) {
                // A malformed response or a missing msg or data key is only logged, so the user
                // sees no message and the options list is left unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };
}
