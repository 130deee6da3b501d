package app.core.helper;

import android.content.Context;
import android.view.MenuItem;

public class MenuIconTinter {
    /** Tints the item's icon with a colour resource. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        item.getIcon().mutate().setTint(context.getColor(colorRes));
    }
}
