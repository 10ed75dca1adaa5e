/*
 * Preference key names for five numbered slots of each kind. Callers index these arrays, so a slot
 * number must be 0 to 4. The quick-app screen picks its slot from the QUICK_APP_INDEX intent extra
 * and writes a package name under quickAppKeys at that index.
 */
package net.galtevan.bluelight.prefs;

public class PrefKeys {
    public static final String[] quickAppKeys = {"quickApp0", "quickApp1", "quickApp2", "quickApp3", "quickApp4"};
    public static final String[] scheduleModeKeys = {"scheduleMode0", "scheduleMode1", "scheduleMode2", "scheduleMode3", "scheduleMode4"};
    public static final String[] scheduleStartTimeKeys = {"scheduleStartTime0", "scheduleStartTime1", "scheduleStartTime2", "scheduleStartTime3", "scheduleStartTime4"};
    public static final String[] scheduleEndTimeKeys = {"scheduleEndTime0", "scheduleEndTime1", "scheduleEndTime2", "scheduleEndTime3", "scheduleEndTime4"};
    public static final String[] scheduleOverTimeFlagKeys = {"scheduleOverTimeFlag0", "scheduleOverTimeFlag1", "scheduleOverTimeFlag2", "scheduleOverTimeFlag3", "scheduleOverTimeFlag4"};
}
