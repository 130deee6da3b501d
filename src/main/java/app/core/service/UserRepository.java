package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/** The user signed in to each forum module, kept so that a later start signs in again. */
public class UserRepository {
    private final Context context;

    public UserRepository(Context context) {
        this.context = context;
    }

    public String getUserName(ForumModule module) {
        return preferences().getString("user_name_" + module.moduleId, null);
    }

    public String getUserId(ForumModule module) {
        return preferences().getString("user_id_" + module.moduleId, null);
    }

    /** Keeps the module's signed-in user. */
    public void saveUser(ForumModule module) {
        preferences().edit()
                .putString("user_name_" + module.moduleId, module.userName)
                .putString("user_id_" + module.moduleId, module.userId)
                .apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("forum_users", Context.MODE_PRIVATE);
    }
}
