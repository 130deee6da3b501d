package app.core.config;

import android.content.Context;

import com.thailand.news.english.R;

public class ForumSettings {
    private final Context context;

    public ForumSettings(Context context) {
        this.context = context;
    }

    /** 0: search in the menu when signed in or enabled; 1: the same; 2: also the app bar's search field. */
    public int getSearchMode() {
        return context.getResources().getInteger(R.integer.forum_search_mode);
    }
}
