/*
 * Covers the topic list across its display modes against the local forum server. The tests cover
 * paging by 20 with a loading footer, menu and pull-to-refresh reloads, and the subscribed,
 * unread, participated, timeline, started-by and replied-by modes. They also cover board
 * navigation with back, long-press subscribe and share, opening a topic, search, hiding the bars
 * on scroll, and the dark theme. Each test seeds the server, starts the main screen, adding an
 * ARG_DISPLAY_MODE extra where needed, and waits through the base class helpers.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.thailand.news.english.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import app.core.config.Constants.DisplayMode;
import app.forum.stub.ForumServer.Topic;
import app.forum.topic.ForumTopicFragment;

public class TopicListTest extends ForumTestBase {

    /** Board 1, General, with topics "Topic 1" to "Topic count", the last the newest. */
    private void board(int count) {
        server.addBoard("1", "", "General");
        for (int i = 1; i <= count; i++) {
            // Topics are added in order, so the last one is the newest and leads the list.
            server.addTopic("1", "Topic " + i, "alice");
        }
    }

    private static Intent mode(DisplayMode mode) {
        return new Intent().putExtra("ARG_DISPLAY_MODE", mode);
    }

    @Test
    public void scrollingToTheLastRowLoadsTheNextPageUntilAShortOne() throws Exception {
        // 25 topics make one full page of 20 and a short second page of 5.
        board(25);
        ForumTopicFragment list = loadedList(startMain(new Intent()));
        assertEquals(20, list.adapter.getCount());
        // The footer stays while more pages may follow.
        assertEquals(1, list.listView.getFooterViewsCount());
        // A tap on the loading footer reaches no click listener.
        assertFalse(list.listView.getAdapter().isEnabled(list.listView.getCount() - 1));

        // Selecting the row above the footer reaches the list end and asks for the next page.
        list.listView.setSelection(list.listView.getCount() - 2);
        idleUntil(() -> list.adapter.getCount() == 25, "the second page");

        // The oldest topic closes the second page, at adapter position 24.
        assertEquals("Topic 1", list.adapter.getItem(24).title);
        // A page of 5, under 20, ends paging, so the footer is removed.
        assertEquals(0, list.listView.getFooterViewsCount());

        server.addTopic("1", "Topic 26", "alice");
        shadowOf(list.getActivity()).clickMenuItem(R.id.menu_refresh);
        idleUntil(() -> titles(list).contains("Topic 26"), "the refreshed first page");
        list.listView.setSelection(list.listView.getCount() - 2);
        // After a refresh the list is back to 20 rows, and paging must work again for the 26th
        // topic to load.
        idleUntil(() -> list.adapter.getCount() == 26, "the second page after the refresh");
    }

    @Test
    public void menuAndPullRefreshReloadFromTheFirstPage() throws Exception {
        board(2);
        MainActivity activity = startMain(new Intent());
        ForumTopicFragment list = loadedList(activity);
        server.addTopic("1", "Fresh", "bob");

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The reload starts from page one, newest first, so the new topic leads.
        idleUntil(() -> titles(list).equals(Arrays.asList("Fresh", "Topic 2", "Topic 1")), "menu refresh");

        server.addTopic("1", "Fresher", "bob");
        pull(list.swipeLayout);
        // Four titles with the newest first show that the pull replaced the list from page one
        // rather than appending.
        idleUntil(() -> titles(list).size() == 4 && titles(list).get(0).equals("Fresher"), "pull refresh");
    }

    /**
     * Pulls the list down from its top. Robolectric does not end the spinner's view animation, on
     * which the layout calls its refresh listener, so the test calls that listener.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share one timestamp; only the positions change.
        long now = SystemClock.uptimeMillis();
        // The touch starts at y 300 and moves down in steps of 50 to 1500, well past the pull
        // distance.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int y = 350; y <= 1500; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 1500, 0));
        // The layout must have accepted the pull before its listener is called by hand.
        assertTrue(layout.isRefreshing());
        // The private listener field is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void subscribedListsBoardsThenTopicsMarksThemSeenAndRefetchesOnRefresh() throws Exception {
        board(3);
        server.addBoard("2", "", "Travel");
        keepUser("bob");
        server.subscribeBoard("bob", "1");
        // Topic id 2 is Topic 2, because ids follow creation order.
        server.subscribeTopic("bob", "2");
        MainActivity activity = startMain(mode(DisplayMode.Subscribed));
        ForumTopicFragment list = loadedList(activity);
        // Subscribed boards come first, then subscribed topics.
        assertEquals(Arrays.asList("General", "Topic 2"), titles(list));

        server.subscribeBoard("bob", "2");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The refresh refetches the boards too, so the board subscribed after the first load
        // appears.
        idleUntil(() -> titles(list).equals(Arrays.asList("General", "Travel", "Topic 2")), "refetched boards");

        // A new screen in Unread mode leaves out topic 2, so showing it in the subscribed list
        // marked it as seen.
        assertEquals(Arrays.asList("Topic 3", "Topic 1"), titles(loadedList(startMain(mode(DisplayMode.Unread)))));
    }

    @Test
    public void userModesListWhatTheServerComputesForTheUser() throws Exception {
        server.addBoard("1", "", "General");
        server.addBoard("2", "", "Travel");
        Topic mine = server.addTopic("1", "Mine", "bob");
        Topic replied = server.addTopic("1", "Replied", "alice");
        server.addTopic("2", "In my board", "alice");
        server.addTopic("1", "Other", "alice");
        server.reply(replied.id, "bob");
        keepUser("bob");
        server.subscribeBoard("bob", "2");
        // Topic 4 is Other, which is marked read for the user, so Unread leaves it out.
        server.markRead("bob", "4");

        assertEquals(Arrays.asList("Replied", "Mine"), titles(loadedList(startMain(mode(DisplayMode.Participated)))));
        assertEquals(Arrays.asList("Replied", "In my board"), titles(loadedList(startMain(mode(DisplayMode.Unread)))));
        assertEquals(Collections.singletonList("In my board"), titles(loadedList(startMain(mode(DisplayMode.Timeline)))));
        Intent startedBy = mode(DisplayMode.StartedBy).putExtra("ARG_USER_NAME", "alice");
        assertEquals(Arrays.asList("Replied", "Other", "In my board"), titles(loadedList(startMain(startedBy))));
        Intent repliedBy = mode(DisplayMode.RepliedBy).putExtra("ARG_USER_NAME", "bob");
        ForumTopicFragment list = loadedList(startMain(repliedBy));
        assertEquals(Collections.singletonList("Replied"), titles(list));
        // A one-row result is shorter than a page, so no footer remains.
        assertEquals(0, list.listView.getFooterViewsCount());
    }

    @Test
    public void anUnknownUserShowsTheServersMessageAndTheEmptyView() throws Exception {
        // An unknown name makes the server refuse, and its message is toasted.
        ForumTopicFragment list = loadedList(startMain(mode(DisplayMode.StartedBy).putExtra("ARG_USER_NAME", "nobody")));

        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void aBoardRowOpensItsTopicsAndBackReturnsBeforeTheActivityCloses() throws Exception {
        server.addBoard("1", "", "General");
        server.addBoard("2", "", "Travel");
        server.addTopic("2", "Beaches", "alice");
        server.addTopic("1", "Hello", "alice");
        keepUser("bob");
        server.subscribeBoard("bob", "2");
        MainActivity activity = startMain(mode(DisplayMode.Subscribed));
        ForumTopicFragment subscribed = loadedList(activity);

        // Position 1 is the one subscribed board row, Travel; tapping it opens that board's
        // topics.
        subscribed.listView.performItemClick(null, 1, 0);
        // Idling lets the fragment transaction commit before the visible list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ForumTopicFragment board = loadedList(activity);
        assertEquals(Collections.singletonList("Beaches"), titles(board));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Travel"), titles(loadedList(activity)));
        // The first back pops the board and returns to the subscribed list without closing the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With nothing left to pop, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressSubscribesTheRowItWasOnAndSharesIt() throws Exception {
        board(3);
        keepUser("bob");
        ForumTopicFragment list = loadedList(startMain(new Intent()));
        // Child 2 is Topic 2: child 0 is a header and child 1 the newest topic.
        View row = list.listView.getChildAt(2);

        row.performLongClick();
        assertEquals("Topic 2", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dialog item 0 subscribes; the row's icon shows once the server has recorded it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> server.isSubscribed("bob", "2"), "the subscription");
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());

        row.performLongClick();
        // Item 1 shares through a chooser that wraps the send intent; its text is the title, a
        // blank line and the topic's address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(list.getActivity()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Topic 2\n\n" + server.url() + "forum/1/topic/2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefusedSubscriptionShowsTheServersMessage() throws Exception {
        board(1);
        keepUser("bob");
        ForumTopicFragment list = loadedList(startMain(new Intent()));
        // A session value the server does not accept makes the subscribe request fail.
        app.forumRepository.getModuleData(1).session = "expired";

        View row = list.listView.getChildAt(1);
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> "Sign in first".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
        // After the refusal the icon shown during the request is hidden again and the item's flag
        // is reset.
        idleUntil(() -> row.findViewById(R.id.subscribe_icon).getVisibility() == View.GONE, "the icon put back");
        assertFalse(list.adapter.getItem(0).isSubscribed);
    }

    @Test
    public void openingATopicKeepsItSelectedAndOpensItsAddress() throws Exception {
        server.addBoard("1", "", "General");
        server.addTopic("1", "News", "admin").announcement = true;
        MainActivity activity = startMain(new Intent());
        ForumTopicFragment list = loadedList(activity);

        // Position 1 is the single announcement row; opening it keeps the selection and starts a
        // view of its announcement address.
        list.listView.performItemClick(null, 1, 0);

        assertEquals("News", app.selectionState.selectedTopic.title);
        assertEquals(server.url() + "announcement/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchShowsWhenSignedInAndASubmittedQueryListsTheMatches() throws Exception {
        server.addBoard("1", "", "General");
        server.addTopic("1", "Visa runs", "alice");
        server.addTopic("1", "Noodles", "alice").content = "a visa question";
        server.addTopic("1", "Beaches", "alice");
        keepUser("bob");
        MainActivity activity = startMain(new Intent());
        ForumTopicFragment list = loadedList(activity);
        // The search item's visibility is settled after the load, so the test waits for it.
        idleUntil(() -> list.searchMenuItem.isVisible(), "the search item");

        View searchBar = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        searchBar.performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
        // The upper-case query still matches, both by title and by content.
        list.searchView.setQuery("VISA", true);

        // The search screen is started through the application, and the test builds it from that
        // intent.
        Intent search = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The newer match, Noodles, comes first.
        assertEquals(Arrays.asList("Noodles", "Visa runs"), titles(loadedList(results)));
    }

    @Test
    public void searchStaysHiddenForAGuestWhenTheServerHasItOff() throws Exception {
        ForumTopicFragment list = loadedList(startMain(new Intent()));
        // The test waits until the options menu is built, then checks that the item stays hidden
        // for a guest.
        idleUntil(() -> list.searchMenuItem != null, "the menu");

        assertFalse(list.searchMenuItem.isVisible());
    }

    @Test
    public void scrollingDownHidesTheFabAndBarsAndScrollingUpShowsThem() throws Exception {
        board(1);
        MainActivity activity = startMain(new Intent());
        ForumTopicFragment list = loadedList(activity);
        idleUntil(() -> !list.fab.isHidden(), "the FAB");

        // Scrolling down (ScrollState.UP) hides the add button and both bars and records that in
        // the shared UI controller.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        idleUntil(() -> list.fab.isHidden() && activity.areBarsHidden(), "hidden bars");
        assertFalse(app.uiController.barsShown);

        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        idleUntil(() -> !list.fab.isHidden() && !activity.areBarsHidden(), "shown bars");
        assertTrue(app.uiController.barsShown);
    }

    @Test
    public void darkThemeUsesTheDarkRowsAndColours() throws Exception {
        // The theme preference is set before the screen starts, so the adapter picks the dark card
        // layout.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        board(1);
        ForumTopicFragment list = loadedList(startMain(new Intent()));

        assertEquals(R.layout.forum_topic_item_card_dark, list.adapter.layoutId);
        TextView title = list.adapter.getView(0, null, list.listView).findViewById(R.id.topictitle);
        assertEquals(app.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
    }
}
