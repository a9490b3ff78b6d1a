/*
 * Checks off the UI thread whether a process named after this app's package is at foreground
 * importance, and returns true if one is; the caller passes any Context as the first argument.
 */
package opg360.de.kickquiz.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Context... params) {
		final Context context = params[0].getApplicationContext();
		return isAppOnForeground(context);
	}

	private boolean isAppOnForeground(Context context) {
		boolean isForeground = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// getRunningAppProcesses can return null, and then the result is false; once a match is
		// found, the result stays true even if later entries don't match.
		if (appProcesses != null) {
			String packageName = context.getPackageName();

			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					isForeground = true;
				}
			}
		}
		return isForeground;
	}

}
