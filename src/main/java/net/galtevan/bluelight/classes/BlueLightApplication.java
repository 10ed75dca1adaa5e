/*
 * Installs MultiDex before anything else runs and stores the application context in a static
 * field.
 */
package net.galtevan.bluelight.classes;

import android.content.Context;
import android.widget.Toast;

public class BlueLightApplication extends android.support.multidex.MultiDexApplication {

	public static Context appContext;
	public static Toast toast;

	public static Context getAppContext() {
		// Returns null until onCreate has run.
		return BlueLightApplication.appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BlueLightApplication.appContext = getApplicationContext();
	}
}
