/*
 * Builds a new Module on each request. Whatever the id, its forumUrl is the saved "forum_url"
 * preference or, when unset, the string resource.
 */
package app.core.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.appyet.data.Module;
import com.thailand.news.english.R;

/** The app's modules: one forum, whose address is the "forum_url" setting. */
public class ModuleRepository {
    /**
     * The id MainActivity uses when the intent names no module.
     */
    public static final long FORUM_MODULE_ID = 1;

    private final Context context;

    public ModuleRepository(Context context) {
        this.context = context;
    }

    public Module getModule(long id) {
        Module module = new Module();
        module.id = id;
        module.forumUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("forum_url", context.getString(R.string.forum_url));
        return module;
    }
}
