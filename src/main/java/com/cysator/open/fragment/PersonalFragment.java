/*
 * Shows the user's profile screen and routes its menu taps. findView sets up the title bar once,
 * while onResume reads the stored user again each time the fragment returns. With no user it shows
 * a login prompt; otherwise it shows the stored fields, then requests a fresh profile with id 1.
 * The callback replaces the stored user with that response and fills in the three fee fields.
 * Every tap opens login when there is no user; otherwise the tap routes to a screen, or the bar's
 * right text asks to log out.
 */
package com.cysator.open.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysator.open.AppManager;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.activity.personal.ChangePasswordActivity;
import com.cysator.open.activity.personal.PersonalCommissionActivity;
import com.cysator.open.activity.personal.PersonalInformActivity;
import com.cysator.open.activity.personal.PersonalMessageActivity;
import com.cysator.open.activity.personal.PersonalRemarkIndexActivity;
import com.cysator.open.activity.personal.PersonalRobCommitActivity;
import com.cysator.open.activity.personal.project.DealRecordBossActivity;
import com.cysator.open.activity.personal.project.DealRecordStoreActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.view.CustomDialog;
import com.cysator.open.view.RoundImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment {
    @ViewInject(R.id.common_bar_back)
    private Button backButton;
    @ViewInject(R.id.common_bar_title)
    private TextView titleView;
    @ViewInject(R.id.common_bar_right_txt)
    private TextView rightTextView;
    @ViewInject(R.id.personal_photo)
    private RoundImageView photoView;
    @ViewInject(R.id.personal_name)
    private TextView nameView;
    @ViewInject(R.id.level_layout)
    private LinearLayout levelLayout;
    @ViewInject(R.id.personal_level)
    private TextView levelView;
    @ViewInject(R.id.personal_phone)
    private TextView phoneView;
    @ViewInject(R.id.closed_account)
    private TextView closedAccountView;
    @ViewInject(R.id.open_account)
    private TextView openAccountView;
    @ViewInject(R.id.total_price)
    private TextView totalPriceView;
    /**
     * Refreshed on every onResume; a null value sends every click to login.
     */
    private CmlUser user;
    /**
     * Holds the most recently built logout confirmation dialog.
     */
    private CustomDialog dialog;
    @ViewInject(R.id.company)
    private TextView companyView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    public void findView() {
        ViewUtils.inject(this, rootView);
        // This screen has no back button.
        backButton.setVisibility(View.GONE);
        titleView.setText("个人中心");
        rightTextView.setVisibility(View.VISIBLE);
        // Hidden until onResume confirms a stored user.
        levelLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading again on each resume picks up a login or logout made on another screen.
        user = mDbUtil.getUser();
        if (user == null) {
            // Tapping this text with no user opens login through onClick.
            rightTextView.setText("新用户");
            levelLayout.setVisibility(View.GONE);
            nameView.setText("点击登录");
        } else {
            rightTextView.setText("注销");
            levelLayout.setVisibility(View.VISIBLE);
            nameView.setText(user.getName());
            Glide.with(getContext()).load(user.getPic()).placeholder(R.mipmap.register_head_portrait).into(photoView);
            levelView.setText(user.getCareer());
            phoneView.setText(user.getTel());
            companyView.setText("( " + user.getCompanyName() + " - " + user.getStoreName() + " )");
            // The profile request carries userId and tel in the query string and uses id 1.
            String url = getResources().getString(R.string.url) + "User/getProfile?userId=" + user.getUserId() + "&tel=" + user.getTel();
            JsonRequest request = new JsonRequest(url, RequestMethod.GET);
            RequestManager.getInstance().execute(getActivity(), request, requestListener, 1, true, false);
        }
    }

    @OnClick({R.id.rob_commit, R.id.remark, R.id.linearLayout2, R.id.personal_information,
            R.id.personal_commission, R.id.information_inform, R.id.change_password, R.id.personal_photo,
            R.id.common_bar_right_txt, R.id.personal_name})
    public void onClick(View view) {
        // Any of the bound views, logout text included, leads to login while no user is stored.
        if (user == null) {
            goToNext(LoginActivity.class);
        } else {
            switch (view.getId()) {
                case R.id.personal_photo:
                    goToNext(PersonalMessageActivity.class);
                    break;
                case R.id.common_bar_right_txt:
                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.setMessage("是否注销该用户的登录")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Logout removes the stored user, finishes MainActivity through
                            // AppManager, then opens login.
                            mDbUtil.deleteUser();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            AppManager.getInstance().finishActivity(MainActivity.class);
                            startActivity(intent);
                        }
                    }).create();
                    dialog = builder.create();
                    dialog.show();
                    break;
                case R.id.personal_name:
                    goToNext(PersonalMessageActivity.class);
                    break;
                case R.id.rob_commit:
                    goToNext(PersonalRobCommitActivity.class);
                    break;
                case R.id.remark:
                    goToNext(PersonalRemarkIndexActivity.class);
                    break;
                case R.id.linearLayout2:
                    // Auth is parsed as an int: "2" opens the boss deal records, "1" the store
                    // deal records, and any other number does nothing; a non-numeric value throws
                    // NumberFormatException.
                    if (Integer.parseInt(user.getAuth()) == 2) {
                        goToNext(DealRecordBossActivity.class);
                    } else if (Integer.parseInt(user.getAuth()) == 1) {
                        goToNext(DealRecordStoreActivity.class);
                    }
                    break;
                case R.id.personal_information:
                    goToNext(PersonalMessageActivity.class);
                    break;
                case R.id.personal_commission:
                    goToNext(PersonalCommissionActivity.class);
                    break;
                case R.id.information_inform:
                    goToNext(PersonalInformActivity.class);
                    break;
                case R.id.change_password:
                    goToNext(ChangePasswordActivity.class);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Parses msg and data from the body; a missing key throws JSONException, which is only
     * printed.
     */
    private ResultCallback<String> requestListener = new ResultCallback<String>() {


        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                switch (what) {
                    case 1:
                        if ("ok".equals(msg)) {
                            CmlUser result = JsonUtils.parseObject(data, CmlUser.class);
                            if (result != null) {
                                // The old record is deleted before the new one is saved, so only
                                // the fresh profile stays stored.
                                mDbUtil.deleteUser();
                                // userId is copied from the response's id before saving.
                                result.setUserId(result.getId());
                                mDbUtil.saveUser(result);
                                // The corner radius is set before the image loads into the view.
                                photoView.setRectAdius(140f);
                                Glide.with(getContext()).load(result.getPic()).placeholder(R.mipmap.register_head_portrait).into(photoView);
                                nameView.setText(result.getName());
                                levelLayout.setVisibility(View.VISIBLE);
                                levelView.setText(result.getCareer());
                                phoneView.setText(result.getTel());
                                // fee1, fee2 and fee3 fill the closed account, open account and
                                // total views, each shown with a ￥ prefix.
                                closedAccountView.setText("￥" + result.getFee1());
                                openAccountView.setText("￥" + result.getFee2());
                                totalPriceView.setText("￥" + result.getFee3());
                                companyView.setText("( " + result.getCompanyName() + " - " + result.getStoreName() + " )");
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            // Any failure of the profile request only shows this toast, leaving the stored values
            // on screen.
            toast("系统繁忙，请稍后重试");
        }
    };

}
