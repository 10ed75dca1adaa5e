/*
 * Watches the system screen brightness setting. On each change it reads and logs the raw value and
 * then notifies a static listener shared by all instances. The value is only logged; the listener
 * must read the brightness itself.
 */
package net.galtevan.bluelight.classes;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

import net.galtevan.bluelight.listeners.BrightnessListener;
import net.galtevan.bluelight.util.Logger;

/**
 * 단말의 화면밝기 변경시에 이벤트를 받기 위해 모니터링 하는 클래스<br>
 *
 */

public class ScreenBrightnessObserver extends ContentObserver {
	Context context = null;

	private static BrightnessListener brightnessListener;

	public ScreenBrightnessObserver(Context con) {
		// With a null Handler, onChange is not posted to any particular thread's looper.
		super(null);
		context = con;
		Logger.log("ObserverScreenBrightness", "ObserverScreenBrightness");
	}

	public static void setBrightnessListener(BrightnessListener listener) {
		brightnessListener = listener;
	}

	public void onChange(boolean selfChange) {
		int percent = 0;
		Logger.log("ObserverScreenBrightness", "onChange");
		try {
			// Reads the raw setting value rather than a computed percentage; if the setting is
			// missing, percent stays 0.
			percent = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();

		}
		Logger.log("ObserverScreenBrightness", "percent : " + percent);
		// Needs setBrightnessListener to have been called first, since the listener is used
		// directly.
		brightnessListener.onBrightnessChanged();
	}
}
