/*
 * Hosts ForumConversationFragment in the content view, with the intent's extras as its arguments.
 * It also listens for selections: a chosen conversation opens in an external viewer at the
 * module's forumUrl followed by "conversation/" and its id.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.forum.topic.ForumConversationFragment;

/** The private conversations of ARG_MODULE_ID's forum; a chosen one opens on the forum site. */
public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the restored one is
        // reused.
        if (savedInstanceState == null) {
            ForumConversationFragment fragment = new ForumConversationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // getModuleData also makes this module the repository's current one.
        String forumUrl = appContext.forumRepository.getModuleData(moduleId).forumUrl;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forumUrl + "conversation/" + conversationId)));
    }
}
