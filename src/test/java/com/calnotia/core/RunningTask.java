/*
 * Robolectric shadow of ActivityManager whose getRunningTasks reports one task with the most
 * recently resumed activity on top, built from the lifecycle callbacks that follow registers. With
 * nothing resumed, or a maxNum of 0 or less, the list is empty.
 */
package com.calnotia.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device: the app's task is the running one on top while one of its activities is resumed, as
 * on a phone (Robolectric's has none, and SyncThread polls only while the app is in front).
 * Replacement.start() has it follow the application's activities.
 */
@Implements(ActivityManager.class)
public class RunningTask extends ShadowActivityManager {
	/** The resumed activities, the last resumed on top. */
	private static final List<ComponentName> RESUMED = new CopyOnWriteArrayList<ComponentName>();

	@Implementation
	protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// The copy-on-write list lets callbacks on the main thread change it while another thread
		// reads; toArray takes one snapshot, so the length and the top element agree.
		Object[] resumed = RESUMED.toArray();
		if (resumed.length > 0 && maxNum > 0) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = (ComponentName) resumed[resumed.length - 1];
			tasks.add(task);
		}
		return tasks;
	}

	/** From now on the task follows the application's activities (none resumed yet). */
	static void follow(Application app) {
		RESUMED.clear();
		// Each call registers another set of callbacks on the application it is given.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				RESUMED.add(activity.getComponentName());
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// remove drops the first equal name, so when two activities of the same class are
				// resumed, both have to pause before that class leaves the list.
				RESUMED.remove(activity.getComponentName());
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
