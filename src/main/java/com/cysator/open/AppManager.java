/*
 * Keeps one process-wide list of activities in the order they registered, so screens can be closed
 * as the newest one, by exact class, or as everything except one class. Each public operation
 * calls prune first, so it only ever picks from activities that are still alive. Entries leave the
 * list before finish() is called on them. The loops that finish by class walk a copy of the list,
 * so they can remove entries as they go.
 */
package com.cysator.open;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理. Every base screen registers itself in onCreate; nothing removes an entry when
 * an activity is destroyed, so finishing and destroyed entries are pruned before an entry is
 * picked or added.
 */
public class AppManager {

    /**
     * Created on the first getInstance call. The synchronized getter makes two racing first calls
     * still share one instance.
     */
    private static AppManager instance;

    /**
     * The oldest entry is at index 0 and the newest at the end, which is why finishCurrentActivity
     * removes the last element.
     */
    private final List<Activity> activityStack = new ArrayList<>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加 Activity 到栈
     */
    public void addActivity(Activity activity) {
        prune();
        // Registering the same activity twice is ignored, so one instance never appears twice.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 结束当前 Activity (the newest tracked one that is still alive)
     */
    public void finishCurrentActivity() {
        prune();
        if (!activityStack.isEmpty()) {
            // After pruning, the last entry is the newest live one. For example, [Main,
            // Edit(finishing)] prunes to [Main], so Main is finished.
            Activity activity = activityStack.remove(activityStack.size() - 1);
            activity.finish();
        }
    }

    /**
     * 结束指定类名的所有 Activity
     */
    public void finishActivity(Class<?> cls) {
        prune();
        // Iterates over a copy, because removing from activityStack inside a for-each over that
        // same list would throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activityStack)) {
            // Uses an exact class comparison, so subclasses of cls are left running.
            if (activity.getClass() == cls) {
                activityStack.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * 结束所有 Activity, leaving the main tabs (MainActivity) open; the login guards close
     * MainActivity on their own.
     */
    public void finishAllActivities() {
        finishAllExcept(MainActivity.class);
    }

    /**
     * 结束除指定类以外的所有 Activity
     */
    public void finishAllExcept(Class<?> keep) {
        prune();
        for (Activity activity : new ArrayList<>(activityStack)) {
            // Also an exact comparison: a subclass of keep is finished, and every instance of keep
            // itself stays.
            if (activity.getClass() != keep) {
                activityStack.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * Drops entries that are finishing or already destroyed.
     */
    private void prune() {
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (activity.isFinishing() || isDestroyed(activity)) {
                activityStack.remove(i);
            }
        }
    }

    private static boolean isDestroyed(Activity activity) {
        // Activity.isDestroyed exists only from API 17. On older devices the short-circuit skips
        // it, and only isFinishing decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }
}
