/*
 * Keeps a process-wide singleton list of open activities. addActivity records one, and
 * finishActivity forgets it once it is destroyed. exit finishes every recorded activity that is
 * not already finishing and empties the list.
 */
package com.df.cloud.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开着的界面；exit 关闭全部界面（切换帐号时用）。
 */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activityStack = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 界面已销毁（BaseActivity.onDestroy）：不再记录
     */
    public void finishActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public void exit() {
        // Works on a copy and clears the list first, so finishActivity calls made while the
        // activities close cannot change the list being looped over.
        List<Activity> activities = new ArrayList<>(activityStack);
        activityStack.clear();
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
