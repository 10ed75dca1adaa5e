/*
 * Watches the system setting for automatic brightness mode. On each change it reads and logs the
 * current mode, then tells a single listener shared by all instances. The mode value is not passed
 * on; the listener only learns that the setting changed.
 */
package net.galtevan.bluelight.classes;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

import net.galtevan.bluelight.listeners.BrightnessModeListener;
import net.galtevan.bluelight.util.Logger;

/**
 * 단말의 화면밝기 자동모드 여부 변경시에 이벤트를 받기 위해 모니터링 하는 클래스<br>
 *
 */

public class ScreenBrightnessModeObserver extends ContentObserver {
	Context context = null;

	private static BrightnessModeListener brightnessModeListener;

	public ScreenBrightnessModeObserver(Context con) {
		// No Handler is given, so onChange is not posted to any particular thread's looper.
		super(null);
		context = con;
		Logger.log("ObserverScreenBrightnessMode", "ObserverScreenBrightnessMode");
	}

	/**
	 * Static, so this listener receives changes from every instance, and setting it replaces the
	 * previous one.
	 */
	public static void setBrightnessModeListener(BrightnessModeListener listener) {
		brightnessModeListener = listener;
	}

	public void onChange(boolean selfChange) {
		int auto_mode = 0;
		Logger.log("ObserverScreenBrightnessMode", "onChange");
		try {
			// If the setting is missing, auto_mode stays 0 and only the stack trace is printed.
			auto_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		Logger.log("ObserverScreenBrightnessMode", "auto_mode : " + auto_mode);
		// Called with no null check, so a listener must be set before any change arrives.
		brightnessModeListener.onBrightnessModeChanged();
	}
}
