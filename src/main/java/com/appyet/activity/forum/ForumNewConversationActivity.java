/*
 * A form screen with recipient, subject and message fields whose send step asks the forum
 * repository to open a private conversation, passing the three entered values in field order.
 */
package com.appyet.activity.forum;

import com.thailand.news.english.R;

import app.core.api.ForumRepository.ActionResult;

/** Starts a private conversation in ARG_MODULE_ID's forum. */
public class ForumNewConversationActivity extends ForumFormActivity {
    public ForumNewConversationActivity() {
        super(R.layout.forum_new_conversation, R.id.recipient, R.id.subject, R.id.message);
    }

    @Override
    protected ActionResult send(String... values) throws Exception {
        return appContext.forumRepository.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
