/*
 * Resolves colors and drawables the same way across API levels, then maps a numeric color mode to
 * its color and its icon. getColorCompat and getDrawableCompat hold the version split, and
 * getModeColor and getModeIcon both rely on them. Modes 0 to 7 and 255 are recognised.
 */
package net.galtevan.bluelight.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import net.galtevan.bluelight.R;

public class ThemeResources {

    /**
     * Read once when the class loads; the value cannot change while the process runs.
     */
    static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * From Android M (API 23) the lookup goes through ContextCompat; below that it calls
     * Resources.getColor(int) on the context's resources. getDrawableCompat splits the same way.
     */
    public static int getColorCompat(Context context, int id) {
        return (sdkVersion >= Build.VERSION_CODES.M) ?
                ContextCompat.getColor(context, id) : context.getResources().getColor(id);
    }

    /**
     * Takes the same API 23 split as getColorCompat; below it, Resources.getDrawable(int) is used
     * without a theme.
     */
    public static Drawable getDrawableCompat(Context context, int id) {
        return (sdkVersion >= Build.VERSION_CODES.M) ?
                ContextCompat.getDrawable(context, id) : context.getResources().getDrawable(id);
    }

    /**
     * Mode 255 has its own entry apart from the run 0 to 7. Any other value, such as 8 or -1,
     * leaves modeColor at 0 and returns it without error.
     */
    public static int getModeColor(Context context, int colorMode) {

        int modeColor = 0;
        switch (colorMode) {
            case 0:
                // The modes match getModeIcon case for case; for example, mode 3 gives
                // color_mode_angry here and icon_color_mode_4 there.
                modeColor = getColorCompat(context, R.color.color_mode_base);
                break;
            case 1:
                modeColor = getColorCompat(context, R.color.color_mode_work);
                break;
            case 2:
                modeColor = getColorCompat(context, R.color.color_mode_cure);
                break;
            case 3:
                modeColor = getColorCompat(context, R.color.color_mode_angry);
                break;
            case 4:
                modeColor = getColorCompat(context, R.color.color_mode_sleep);
                break;
            case 5:
                modeColor = getColorCompat(context, R.color.color_mode_eat);
                break;
            case 6:
                modeColor = getColorCompat(context, R.color.color_mode_toilet);
                break;
            case 7:
                modeColor = getColorCompat(context, R.color.color_mode_sunshine);
                break;
            case 255:
                modeColor = getColorCompat(context, R.color.color_mode_brightness);
                break;
            default:
                break;
        }
        return modeColor;
    }

    /**
     * Returns null for any mode outside 0 to 7 and 255, so callers must handle a null Drawable.
     */
    public static Drawable getModeIcon(Context context, int colorMode) {

        Drawable modeIcon = null;
        switch (colorMode) {
            case 0:
                // Icon names are one higher than the mode number: mode 0 uses icon_color_mode_1,
                // and mode 7 uses icon_color_mode_8.
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_1);
                break;
            case 1:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_2);
                break;
            case 2:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_3);
                break;
            case 3:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_4);
                break;
            case 4:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_5);
                break;
            case 5:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_6);
                break;
            case 6:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_7);
                break;
            case 7:
                modeIcon = getDrawableCompat(context, R.drawable.icon_color_mode_8);
                break;
            case 255:
                // Mode 255 uses icon_add_schedule rather than a numbered mode icon.
                modeIcon = getDrawableCompat(context, R.drawable.icon_add_schedule);
                break;
            default:
                break;
        }
        return modeIcon;
    }

}
