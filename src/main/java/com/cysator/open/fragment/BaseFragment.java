/*
 * Base for the app's fragments. onCreateView inflates the layout the subclass names, then fetches
 * the DbUtil and CityManager instances, and only then calls findView, so subclasses can use
 * rootView, mDbUtil and mCityManager in findView and in later lifecycle methods. It also offers
 * toast helpers and an activity launch that is skipped when the target's simple name matches this
 * fragment's.
 */
package com.cysator.open.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cysator.open.util.CityManager;
import com.cysator.open.util.DbUtil;

/**
 * 自定义fragment基类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 根视图
     */
    protected View rootView;

    /**
     * 数据库操作
     */
    public DbUtil mDbUtil;

    /**
     * 城市管理工具类
     */
    public CityManager mCityManager;

    /**
     * 设置布局
     *
     * @return 布局资源id
     */
    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        mDbUtil = DbUtil.getInstance(getActivity().getApplicationContext());
        mCityManager = CityManager.getInstance(getActivity().getApplicationContext());
        // findView runs last, so the injected views and both helpers are ready when a subclass
        // sets up its controls.
        findView();
        return rootView;
    }

    /**
     * 查找控件，设置数据
     */
    public abstract void findView();


    /**
     * 吐出消息
     *
     * @param message 消息内容
     */
    public void toast(String message) {
        // LENGTH_SHORT is 0, so the two-argument version maps it back to a short toast.
        toast(message, Toast.LENGTH_SHORT);
    }

    /**
     * 吐出消息
     *
     * @param message  消息内容
     * @param duration 消息时长,0：短，其他：长
     */
    public void toast(String message, int duration) {
        // 0 is mapped to LENGTH_SHORT, any other value to LENGTH_LONG.
        duration = duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(getActivity(), message, duration).show();
    }

    /**
     * @param clazz 跳转的指定的activity
     */
    public void goToNext(Class<? extends Activity> clazz) {
        // Only simple names are compared, so the launch is skipped whenever an activity's simple
        // name equals this fragment's class name.
        if (!getClass().getSimpleName().equals(clazz.getSimpleName())) {
            startActivity(new Intent(getActivity(), clazz));
        }
    }
}
