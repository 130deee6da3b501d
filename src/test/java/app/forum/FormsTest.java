/*
 * Tests the form screens through a shared helper that fills the fields, presses send and waits for
 * the form to finish or for a toast. One test checks that a guest's add button leads to sign-in,
 * that signing in stores the user on the module, and that a posted topic then leads the reloaded
 * board. The other checks that a blank subject keeps the form open and shows the refusal.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.thailand.news.english.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.forum.topic.ForumTopicFragment;

public class FormsTest extends ForumTestBase {

    /** Fills the form's fields in order, presses its button and waits for the server's answer. */
    static <A extends Activity> A send(Class<A> screen, Intent intent, int[] fieldIds, String... values)
            throws InterruptedException {
        // The form is built and set up directly from the intent the calling screen would have
        // started.
        A form = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < fieldIds.length; i++) {
            ((TextView) form.findViewById(fieldIds[i])).setText(values[i]);
        }
        // The toast record is cleared first, so a toast from an earlier screen cannot end the wait
        // early.
        ShadowToast.reset();
        form.findViewById(R.id.send).performClick();
        // The form finishing marks success; a toast marks a refusal or an error.
        idleUntil(() -> form.isFinishing() || ShadowToast.getLatestToast() != null, "the server's answer");
        return form;
    }

    private static ForumTopicFragment boardList(MainActivity main) throws InterruptedException {
        ForumTopicFragment list = loadedList(main);
        // The add button is only clicked once it shows, after the board has loaded.
        idleUntil(() -> !list.fab.isHidden(), "the FAB");
        return list;
    }

    @Test
    public void signingInThenPostingATopicListsItFirst() throws Exception {
        server.addBoard("1", "", "General");
        server.addTopic("1", "Older", "alice");
        MainActivity main = startMain(new Intent().putExtra("ARG_FORUM_ID", "1"));
        ForumTopicFragment list = boardList(main);

        list.fab.performClick();
        // A guest's tap goes to sign-in, started through the application context.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(send(ForumSignInActivity.class, signIn, new int[] {R.id.user_name}, "carol").isFinishing());
        // A successful sign-in updates the module data that the open list already holds.
        assertTrue(list.moduleData.isSignedIn());
        assertEquals("carol", app.userRepository.getUserName(list.moduleData));

        list.fab.performClick();
        Intent newTopic = shadowOf(main).getNextStartedActivity();
        Activity post = send(ForumNewTopicActivity.class, newTopic, new int[] {R.id.subject, R.id.message},
                "My first topic", "Hello");
        assertTrue(post.isFinishing());
        assertEquals(1, shadowOf(post).getResultCode());
        // Result code 1 fed back to the main screen triggers the reload that puts the new topic
        // first.
        shadowOf(main).receiveResult(newTopic, 1, null);
        idleUntil(() -> titles(list).equals(Arrays.asList("My first topic", "Older")), "the reloaded list");
    }

    @Test
    public void anEmptySubjectIsRefusedWithTheServersMessage() throws Exception {
        server.addBoard("1", "", "General");
        keepUser("carol");
        MainActivity main = startMain(new Intent().putExtra("ARG_FORUM_ID", "1"));
        boardList(main);
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);
        Intent newTopic = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumNewTopicActivity.class.getName(), newTopic.getComponent().getClassName());

        Activity post = send(ForumNewTopicActivity.class, newTopic,
                new int[] {R.id.subject, R.id.message}, " ", "Hello");

        assertEquals("Enter a subject", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }
}
