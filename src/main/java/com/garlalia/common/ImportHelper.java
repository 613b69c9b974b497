package com.garlalia.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps an activity from being recreated by a rotation while long work runs for it.
 */
public class ImportHelper {

	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Called before the start-up database run, so that the run happens once, in one activity.
	 */
	public static void prepareImport(Activity activity) {
		lockOrientation(activity);
	}

	public static void finishImport(Activity activity) {
		unlockOrientation(activity);
	}
}
