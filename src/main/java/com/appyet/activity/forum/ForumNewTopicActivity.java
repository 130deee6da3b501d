/*
 * A subject-and-message form whose send step posts a new topic through the forum repository,
 * taking the board from the ARG_FORUM_ID extra and the entered values in field order.
 */
package com.appyet.activity.forum;

import com.thailand.news.english.R;

import app.core.api.ForumRepository.ActionResult;

/** Posts a topic in ARG_FORUM_ID's board of ARG_MODULE_ID's forum. */
public class ForumNewTopicActivity extends ForumFormActivity {
    public ForumNewTopicActivity() {
        super(R.layout.forum_new_topic, R.id.subject, R.id.message);
    }

    @Override
    protected ActionResult send(String... values) throws Exception {
        return appContext.forumRepository.newTopic(moduleId,
                getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
