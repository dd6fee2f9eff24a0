/*
 * Builds intents for activities: exposes pending-intent creation and launching through the
 * inherited IntentBuilder helpers, and adds a flag preset for starting in a fresh task.
 */
package bratania.android.intents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityIntentBuilder extends IntentBuilder {

	private static final String CLASS_NAME = ActivityIntentBuilder.class.getName();

	/**
	 * Each key is this class's qualified name plus a suffix, e.g.
	 * bratania.android.intents.ActivityIntentBuilder.TITLE.
	 */
	public static final String EXTRA_TITLE = CLASS_NAME + ".TITLE";
	public static final String EXTRA_THEME = CLASS_NAME + ".THEME";
	public static final String EXTRA_STYLES = CLASS_NAME + ".STYLES";
	public static final String EXTRA_ATTR_STYLES = CLASS_NAME + ".ATTR_STYLES";

	public ActivityIntentBuilder(Context context, Intent intent) {
		super(context, intent);
	}

	public PendingIntent getActivityPendingIntent(int requestCode, int flags,
												  Bundle options) {
		return buildActivityPendingIntent(requestCode, flags, options);
	}
	
	/**
	 * Same as the three-argument form with null options.
	 */
	public PendingIntent getActivityPendingIntent(int requestCode, int flags) {
		return getActivityPendingIntent(requestCode, flags, null);
	}

	public void launch() {
		startActivity();
	}

	/**
	 * Combines clear-task, clear-top and new-task so the activity starts as a new task with the
	 * existing stack cleared.
	 */
	public <T extends ActivityIntentBuilder> T withNewTaskFlags() {
		return addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
