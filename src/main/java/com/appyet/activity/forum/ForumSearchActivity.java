/*
 * Shows a topic list fragment in search mode, titled with the query, and hands any selected topic
 * to the main activity's opener.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;

import app.core.config.Constants.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/** The topics of ARG_MODULE_ID's forum that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the fragment manager puts the fragment back itself, so adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // The intent's extras are reused as the fragment's arguments, with the Search display
            // mode added.
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openSelectedTopic(this, moduleId, forumId, topicId);
    }
}
