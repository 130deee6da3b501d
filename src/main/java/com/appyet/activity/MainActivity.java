/*
 * Hosts the forum browser in main_frame, passes Back to a ForumBrowseListener, shows or hides the
 * action bar and search bar together, and opens a chosen topic in an external viewer. On first
 * creation it copies the launch extras into the fragment's arguments, adding ModuleId and ForumId.
 * UiController's barsShown decides whether the bars start hidden.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.thailand.news.english.R;

import app.core.api.ForumRepository;
import app.core.data.forum.ForumItem;
import app.core.listener.ForumBrowseListener;
import app.core.service.ModuleRepository;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;

/**
 * The start: ForumBrowseFragment for the forum module. The module, forum, display mode and user
 * come from the launching intent's ARG_ extras; without any it browses the whole forum.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    private ApplicationContext appContext;
    private ForumBrowseListener fragmentListener;
    private View searchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        searchBar = findViewById(R.id.app_bar_search);
        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // replacing it would lose that fragment's state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // ModuleId falls back to the forum module, and ForumId is put even when the extra is
            // absent, as null.
            args.putLong("ModuleId", intent.getLongExtra("ARG_MODULE_ID", ModuleRepository.FORUM_MODULE_ID));
            args.putString("ForumId", intent.getStringExtra("ARG_FORUM_ID"));
            ForumBrowseFragment fragment = new ForumBrowseFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
        }
        if (!appContext.uiController.barsShown) {
            searchBar.post(() -> hideBars(null)); // once laid out, so the bar knows its place
        }
    }

    /** The listener that Back goes to first. */
    public void setFragmentListener(ForumBrowseListener listener) {
        fragmentListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The listener may take Back to close a board; the activity goes back itself only when no
        // listener is set or the listener declines.
        if (fragmentListener == null || !fragmentListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public boolean areBarsHidden() {
        return !getSupportActionBar().isShowing();
    }

    /** Hides the action bar and slides the search bar away. */
    public void hideBars(Animator.AnimatorListener listener) {
        getSupportActionBar().hide();
        // Moves the search bar up by its own bottom edge; e.g. a bar ending at 56 px shifts by -56
        // and leaves the top of the screen.
        searchBar.animate().translationY(-searchBar.getBottom()).setListener(listener);
    }

    public void showBars(Animator.AnimatorListener listener) {
        getSupportActionBar().show();
        searchBar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openSelectedTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the selected topic's address on the forum site. */
    public static void openSelectedTopic(Activity activity, long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announcement flag come from the topic stored in SelectionState, so it must
        // be set before this runs; topicId and forumId come from the arguments.
        ForumItem topic = appContext.selectionState.selectedTopic;
        String url = ForumRepository.buildTopicUrl(appContext.forumRepository.getModuleData(moduleId),
                topicId, topic.title, forumId, topic.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
