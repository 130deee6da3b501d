/*
 * Checks the main screen's default topic list: the grouping and order of announcements, pinned and
 * ordinary topics, each row's text fields, icons and marks, and the toast and empty view when the
 * server cannot be reached.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.thailand.news.english.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.forum.stub.ForumServer.Topic;
import app.forum.topic.ForumTopicFragment;

public class MainActivityTest extends ForumTestBase {

    @Test
    public void startListsAnnouncementsThenPinnedThenTopicsWithTheirFields() throws Exception {
        server.addBoard("1", "", "General");
        Topic welcome = server.addTopic("1", "Welcome", "alice");
        welcome.content = "Hello all";
        welcome.viewCount = 12;
        welcome.likeCount = 3;
        server.addTopic("1", "Rules", "mod").sticky = true;
        server.addTopic("1", "FAQ", "mod").sticky = true;
        server.addTopic("1", "Maintenance", "admin").announcement = true;
        server.addTopic("1", "New board", "admin").announcement = true;
        server.addTopic("1", "Closed one", "bob").closed = true;
        server.reply(welcome.id, "bob");
        // The user is kept before the start, so the list loads as that user and sees the user's
        // subscription.
        keepUser("alice");
        server.subscribeTopic("alice", welcome.id);

        ForumTopicFragment list = loadedList(startMain(new Intent()));

        // Announcements lead, then pinned, then other topics, each group newest first: New board
        // was added after Maintenance, so it comes first. Welcome leads Closed one although it was
        // created earlier, because its reply is the later activity.
        assertEquals(Arrays.asList("New board", "Maintenance", "FAQ", "Rules", "Welcome", "Closed one"),
                titles(list));
        // Position 4 is Welcome, after two announcements and two pinned topics.
        View row = list.adapter.getView(4, null, list.listView);
        assertEquals("Welcome", text(row, R.id.topictitle));
        assertEquals("alice", text(row, R.id.topicauthor));
        // One reply gives a reply count of 1.
        assertEquals("1", text(row, R.id.reply_num));
        assertEquals("12", text(row, R.id.view_num));
        assertEquals("3", text(row, R.id.like_num));
        assertEquals("Hello all", text(row, R.id.shortcontent));
        // Only non-empty is checked, because the time text depends on the clock and the locale.
        assertTrue(text(row, R.id.topictime).length() > 0);
        assertNotNull(((ImageView) row.findViewById(R.id.usericon)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, list.adapter.getView(0, null, list.listView)
                .findViewById(R.id.topic_ann).getVisibility());
        // Position 2 is FAQ, the newer pinned topic.
        assertEquals(View.VISIBLE, list.adapter.getView(2, null, list.listView)
                .findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, list.adapter.getView(5, null, list.listView)
                .findViewById(R.id.close).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheStandardErrorAndTheEmptyView() throws Exception {
        // Stopping the server before the start makes the first load fail.
        server.stop();

        ForumTopicFragment list = loadedList(startMain(new Intent()));

        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.listView.getVisibility());
    }

    /**
     * Reads a text view's text from a row; ConversationsTest uses it too.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
