/*
 * Reads display settings: isDarkTheme prefers the user's "dark_theme" preference and falls back to
 * the bool resource, and getTheme turns two colour resources into hex strings.
 */
package app.core.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.thailand.news.english.R;

/** The display settings: the dark theme (a preference, its default a resource) and theme colours. */
public class Settings {
    /** The theme's colours, as #AARRGGBB. */
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("dark_theme", context.getResources().getBoolean(R.bool.dark_theme));
    }

    public Theme getTheme() {
        Theme theme = new Theme();
        theme.ActionBarBgColor = colorOf(R.color.action_bar_background);
        theme.FloatActionButtonBgColor = colorOf(R.color.fab_background);
        return theme;
    }

    private String colorOf(int colorRes) {
        // Writes the colour int as eight upper-case hex digits, alpha first; e.g. opaque red
        // 0xFFFF0000 gives "#FFFF0000".
        return String.format("#%08X", context.getColor(colorRes));
    }
}
