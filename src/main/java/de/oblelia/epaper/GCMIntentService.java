package de.oblelia.epaper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Service which receives and handles notifications
 */
public class GCMIntentService extends PushService {

	/** activities with this flag set visible to true */
	private static WeakHashMap<Activity, Boolean> visibleActivities = new WeakHashMap<>();

	@Override
	public Class<?> getMainActivityClass() {
		return MainActivity.class;
	}
	
	@Override
	public String getAppName(Context ctx) {
        
		return ctx.getString(R.string.app_name);
        
    }

	@Override
	public int getNotificationIcon() {
		return R.drawable.ic_stat_name;
	}

	@Override
	public boolean isAppInForeground() {

		// True only when some tracked activity maps to true; keys are weak, so an entry disappears
		// once its activity is garbage-collected.
		if(visibleActivities.size() > 0){
			return visibleActivities.containsValue(true);
		}

		return false;
	}

	@Override
	public void onPushMessage(String msg, Map<String, String> payload) {

		// If App or its data manager is null, the message is ignored and nothing is reloaded.
		if(App.get() != null && App.get().getDataManager() != null) {
			App.get().getDataManager().reload();
		}
	}

	/**
	 * Keeps visibleActivities up to date: an activity is visible from its resume to its pause. The
	 * app calls this once at start, so that a push while the app is in front shows no notification.
	 */
	public static void watchActivities(Application app) {
		visibleActivities.clear();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				visibleActivities.put(activity, true);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				visibleActivities.put(activity, false);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				visibleActivities.remove(activity);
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
		});
	}
}
