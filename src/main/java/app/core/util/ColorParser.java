package app.core.util;

import android.graphics.Color;

public class ColorParser {
    /** A colour given as #RRGGBB or #AARRGGBB. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
