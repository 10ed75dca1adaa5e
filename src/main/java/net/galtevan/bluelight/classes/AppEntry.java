/*
 * Holds one list row's data: icon, label and package name. It supplies the filter and the label
 * ordering used when the quick-app list is built. The filter's reset is called before each pass
 * over the installed apps, and the comparator sorts the finished list by label.
 */
package net.galtevan.bluelight.classes;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppEntry {

    public Drawable icon = null;                        // 어플아이콘 Drawable
    public String label = null;                         // 어플이름
    public String packageName = null;                   // 패키지명

    public interface AppFilter {
        public void reset();

        public boolean accepts(final ApplicationInfo info);
    }

    /**
     * Accepts user-installed apps and updated system apps.
     */
    public static final AppFilter userAppFilter = new AppFilter() {

        public void reset() {
        }

        public boolean accepts(final ApplicationInfo info) {

            // A preinstalled app that has been updated passes, and so does any app without
            // FLAG_SYSTEM. A preinstalled app that was never updated fails.
            return ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ||
                    (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        }
    };

    public static final Comparator<AppEntry> labelComparator = new Comparator<AppEntry>() {
        // Uses the default locale at class load to compare labels alphabetically for that
        // language.
        private final Collator collator = Collator.getInstance();

        public int compareEntries(final AppEntry ae1, final AppEntry ae2) {

            return collator.compare(ae1.label, ae2.label);
        }

        @Override
        public int compare(AppEntry o1, AppEntry o2) {
            return compareEntries(o1, o2);
        }
    };
}
