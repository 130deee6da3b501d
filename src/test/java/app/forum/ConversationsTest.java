/*
 * Drives the conversations screen against the local server. Each test seeds conversations, may
 * keep a signed-in user, starts the main screen and waits for its topic list, then opens the
 * conversations activity for module 1 and waits until its list or its empty view shows. The tests
 * cover paging by 20 with a loading footer, time versus date display, refresh, opening a row,
 * sending a new conversation, and the guest and unreachable-server cases.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.thailand.news.english.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.core.data.forum.ForumConversation;
import app.forum.stub.ForumServer.Conversation;

public class ConversationsTest extends ForumTestBase {

    /** The conversations screen of a user whom the app's start signed in; null for a guest. */
    private ForumConversationActivity conversations(String user) throws InterruptedException {
        if (user != null) {
            keepUser(user);
        }
        // Starting the main screen first plays the app's start, which signs the kept user in
        // before the conversations are asked for.
        loadedList(startMain(new Intent()));
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", 1L)).setup().get();
        // Either view may end up visible: the list after a good load, the empty view after a
        // refusal or an error.
        idleUntil(() -> shown(activity, R.id.list) || shown(activity, R.id.empty), "the conversations");
        return activity;
    }

    private static boolean shown(ForumConversationActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static List<String> titles(ForumConversationActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Header and footer positions hold no ForumConversation, so only real rows are
            // counted.
            if (list.getItemAtPosition(i) instanceof ForumConversation) {
                titles.add(((ForumConversation) list.getItemAtPosition(i)).title);
            }
        }
        return titles;
    }

    @Test
    public void listsTheUsersConversationsNewestFirstWithTimeOrDateAndPagesOnScroll() throws Exception {
        // The first conversation gets an old date, so its row shows a date, while the one set to
        // now shows a time.
        server.addConversation("dave", "carol", "Chat 1", "hi").time = new GregorianCalendar(2020, 0, 2).getTime();
        for (int i = 2; i <= 25; i++) {
            server.addConversation("dave", "carol", "Chat " + i, "hi");
        }
        Conversation today = server.addConversation("dave", "carol", "Chat 26", "hi");
        today.time = new Date();
        // A conversation between two other users must not reach the signed-in user's list.
        server.addConversation("dave", "erin", "Not mine", "hi");
        ForumConversationActivity activity = conversations("carol");
        ListView list = activity.findViewById(R.id.list);
        // The user has 26 conversations, and the first page holds 20 of them.
        assertEquals(20, titles(activity).size());
        // Position 1 holds the newest conversation, since position 0 is a header and the list runs
        // newest first.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chat 26", MainActivityTest.text(row, R.id.conversationtitle));
        assertEquals("dave", MainActivityTest.text(row, R.id.conversationauthor));
        assertEquals(DateFormat.getTimeFormat(app).format(today.time), MainActivityTest.text(row, R.id.conversationtime));

        // A tap on the loading footer reaches no click listener.
        assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));

        // Selecting the row above the footer brings the list end into view, which asks for the
        // next page.
        list.setSelection(list.getCount() - 2);
        idleUntil(() -> titles(activity).size() == 26, "the second page");
        // The second page held 6, fewer than a full page, so the footer is removed and no further
        // page is asked for.
        assertEquals(0, list.getFooterViewsCount());
        // Position 26 is the oldest conversation, from an earlier day, so its time column shows a
        // date.
        assertEquals(DateFormat.getDateFormat(app).format(new GregorianCalendar(2020, 0, 2).getTime()),
                MainActivityTest.text(list.getAdapter().getView(26, null, list), R.id.conversationtime));

        server.addConversation("dave", "carol", "Chat 27", "hi");
        // Refresh must restart paging from page one; the later second page then gives 27 titles,
        // with none repeated or skipped.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idleUntil(() -> titles(activity).contains("Chat 27"), "the refreshed first page");
        list.setSelection(list.getCount() - 2);
        idleUntil(() -> titles(activity).size() == 27, "the second page after the refresh");
    }

    @Test
    public void refreshReloadsAndTappingOpensTheConversationsAddress() throws Exception {
        server.addConversation("dave", "carol", "First", "hi");
        ForumConversationActivity activity = conversations("carol");
        Conversation second = server.addConversation("carol", "dave", "Second", "hi");

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idleUntil(() -> titles(activity).size() == 2, "the reloaded list");
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 0);

        // Tapping position 1 picks the newest conversation, which the reload put first, and starts
        // a view of its server address.
        assertEquals("Second", app.selectionState.conversation.title);
        assertEquals(server.url() + "conversation/" + second.id,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSentConversationShowsInTheReloadedList() throws Exception {
        server.addUser("dave");
        ForumConversationActivity activity = conversations("carol");

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent compose = shadowOf(activity).getNextStartedActivity();
        // The compose screen runs as its own activity with the three fields filled in field order.
        FormsTest.send(ForumNewConversationActivity.class, compose,
                new int[] {R.id.recipient, R.id.subject, R.id.message}, "dave", "Lunch?", "At noon");
        // Feeding result code 1 back to the list screen is what makes it reload and show the sent
        // conversation.
        shadowOf(activity).receiveResult(compose, 1, null);

        idleUntil(() -> titles(activity).contains("Lunch?"), "the sent conversation");
    }

    @Test
    public void aGuestIsSentToSignInAndShownTheServersRefusal() throws Exception {
        ForumConversationActivity activity = conversations(null);
        // For a guest the server refuses, and the screen toasts the refusal text.
        assertEquals("Sign in to see your conversations", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.empty));

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in screen is started through the application, not the activity, so its intent
        // is read from the application's shadow.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Started from the application context, which needs a new task.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void anUnreachableServerShowsTheStandardErrorAndTheEmptyView() throws Exception {
        // Stopping the server before the screen starts makes every request fail to connect.
        server.stop();
        ForumConversationActivity activity = conversations(null);

        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.empty));
    }
}
