package com.appyet.activity.forum;

import com.thailand.news.english.R;

import app.core.api.ForumRepository.ActionResult;
import app.core.data.forum.ForumModule;

/**
 * Signs a user in to ARG_MODULE_ID's forum and keeps the user for later starts. The forum's
 * sign-in is a plain stand-in: the server takes any non-empty name and gives its id.
 */
public class ForumSignInActivity extends ForumFormActivity {
    public ForumSignInActivity() {
        super(R.layout.forum_sign_in, R.id.user_name);
    }

    @Override
    protected ActionResult send(String... values) throws Exception {
        ForumModule module = appContext.forumRepository.getModuleData(moduleId);
        ActionResult result = appContext.forumRepository.signIn(values[0], null);
        if (result.success) {
            appContext.forumRepository.syncForums(moduleId);
            appContext.userRepository.saveUser(module);
        }
        return result;
    }
}
