/*
 * Tracks whether the app is in the foreground and which activity is in front by registering itself
 * for activity lifecycle callbacks, and holds a PTTService reference. All of this state sits in
 * static fields, so it is shared by every access to the application object; only the pause and
 * resume callbacks change the tracking state.
 */
package com.elvirix.awesome.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class PTTApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final AtomicBoolean applicationForeground = new AtomicBoolean(true);
    private static WeakReference<Activity> currentActivityReference = null;
    private static Activity lastActivity = null;
    private static PTTService pttService = null;

    private final String TAG = this.getClass().getSimpleName();
    private final boolean DEBUG = false;


    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {
		// A pause clears the current activity and the foreground flag and the next resume sets
		// them again, so while switching activities the app briefly reads as in the background.
		currentActivityReference = null;
		applicationForeground.set(false);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		applicationForeground.set(true);
		currentActivityReference = new WeakReference<Activity>(activity);
		// lastActivity becomes the outermost parent, found by walking getParent until it is null,
		// or the activity itself when it has none.
		if (activity.getParent() != null) {
			Activity parent = activity.getParent();
			while (parent != null) {
				lastActivity = parent;
				parent = parent.getParent();
			}
		} else {
			lastActivity = activity;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	/**
	 * Returns the live AtomicBoolean, so callers see later changes without asking again.
	 */
	public AtomicBoolean determineForegroundStatus() {
		return applicationForeground;
	}

	public WeakReference<Activity> getCurrentActivityReference() {
		return currentActivityReference;
	}

	public Activity getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Activity mainActivity) {
		lastActivity = mainActivity;
	}

	public void setPTTService(PTTService pttService) {
		this.pttService = pttService;
	}

	public PTTService getPTTService() {
		return pttService;
	}

}
