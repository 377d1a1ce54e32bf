/*
 * Splash screen shown at launch. If another activity already sits below it in the task, it closes
 * at once. Otherwise it asks the server for a launch picture and fades the layout in over three
 * seconds. When the fade ends, it opens login or MainActivity, depending on whether a user was
 * stored at creation. A picture reply that arrives after the fade ends is ignored, because
 * splashImage is cleared at that point.
 */
package com.cysator.open.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.cysator.open.MainActivity;
import com.cysator.open.R;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Guide;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.util.DbUtil;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends Activity {

    /**
     * Read once in onCreate; a user saved later does not change where the splash leads.
     */
    private CmlUser user;
    private ImageView splashImage;
    private DbUtil userHelper;

    /**
     * Handles the reply tagged 1. onFailure does nothing, so the welcome image from the layout
     * stays.
     */
    private ResultCallback<String> guideCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {

            if (what == 1) {
                try {
                    // getString throws JSONException when "msg" or "data" is missing; the catch
                    // below handles it.
                    String msg = new JSONObject(response.get()).getString("msg");
                    String data = new JSONObject(response.get()).getString("data");

                    if ("ok".equals(msg)) {
                        Guide guide = JsonUtils.parseObject(data, Guide.class);

                        // Only a parsed, non-empty guide replaces the splash picture, and only
                        // while the splash shows; R.mipmap.welcome is passed in both image slots.
                        if (!StringUtils.isEmpty(guide) && splashImage != null) {
                            Glide.with(WelcomeActivity.this).load(guide.getPic()).
                                    placeholder(R.mipmap.welcome).error(R.mipmap.welcome).into(splashImage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_welcome, null);
        splashImage = layout.findViewById(R.id.welcome);
        setContentView(layout);

        userHelper = DbUtil.getInstance(this);
        user = userHelper.getUser();

        // When this is not the task root, the splash finishes without sending a request or opening
        // any screen.
        if (!isTaskRoot()) {
            this.finish();
        } else {
            String url = getResources().getString(R.string.url) + "Help/launchImg";
            JsonRequest request = new JsonRequest(url, RequestMethod.GET);
            // Tag 1 is the value guideCallback checks; the two flags go to RequestManager.execute
            // as given.
            RequestManager.getInstance().execute(this, request, guideCallback, 1, true, false);

            // Opacity goes from 0.3 to 1.0 over 3000 ms. The end of this fade drives navigation,
            // so the splash lasts about three seconds.
            AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(3000);
            layout.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Intent intent = user == null ? new Intent(WelcomeActivity.this, LoginActivity.class) :
                            new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Clearing the view makes guideCallback skip a reply that arrives after the
                    // splash has moved on.
                    splashImage = null;
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
}
