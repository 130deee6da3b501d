/*
 * Base for the Robolectric forum tests: it starts a fresh local forum server before each test and
 * stops it after. Static helpers wait on the main looper until a condition holds, store a user as
 * if already signed in, start the main screen, find the visible topic list once its load has
 * finished, and read its row titles.
 */
package app.forum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.helper.AsyncTaskBase;
import app.forum.stub.ForumServer;
import app.forum.topic.ForumTopicFragment;

/** Each test gets its own forum server stand-in, which the forum_url setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer().start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The address is written with commit before any activity starts, so the app reads this
        // test's server.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("forum_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, to which the tasks post their results, and its clock, which draws the
     * frames, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // A 10-second wall-clock limit turns a condition that never holds into a failure that
        // names what was awaited.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Each pass moves the looper's clock 20 ms ahead, running the posted work and frames
            // due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short real sleep gives the background threads that make network calls time to
            // finish and post.
            Thread.sleep(5);
        }
    }

    /** Keeps the user as a sign-in in an earlier start would have. */
    protected void keepUser(String name) {
        ForumModule module = new ForumModule();
        // Module 1 is the id the tests pass as ARG_MODULE_ID.
        module.moduleId = 1;
        module.userName = name;
        // The server registers the user and returns its id, which is kept with the name.
        module.userId = server.addUser(name);
        app.userRepository.saveUser(module);
    }

    protected MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The topic list on screen once its load has finished. */
    public static ForumTopicFragment loadedList(FragmentActivity activity) throws InterruptedException {
        // A one-element array lets the lambda hand the found list back to the caller.
        ForumTopicFragment[] list = new ForumTopicFragment[1];
        // Each check searches the fragment tree again, so a list swapped in by navigation is
        // picked up.
        idleUntil(() -> (list[0] = shownList(activity.getSupportFragmentManager())) != null
                && list[0].loadTask != null
                && list[0].loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED, "the topic list");
        return list[0];
    }

    private static ForumTopicFragment shownList(FragmentManager manager) {
        ForumTopicFragment found = null;
        for (Fragment fragment : manager.getFragments()) {
            // Later and nested visible lists overwrite earlier ones, so the deepest, last-added
            // visible list is returned.
            if (fragment instanceof ForumTopicFragment && fragment.isVisible()) {
                found = (ForumTopicFragment) fragment;
            }
            // Only an added fragment has a usable child fragment manager.
            ForumTopicFragment child = fragment.isAdded() ? shownList(fragment.getChildFragmentManager()) : null;
            if (child != null) {
                found = child;
            }
        }
        return found;
    }

    /** The rows' titles, board rows by their board's title. */
    public static List<String> titles(ForumTopicFragment list) {
        List<String> titles = new ArrayList<>();
        // A null adapter yields an empty list, so waits can poll before the first load.
        for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) {
            ForumItem item = list.adapter.getItem(i);
            // Board rows carry their name in boardTitle, not title.
            titles.add(item.itemType == ForumItem.ItemType.Forum ? item.boardTitle : item.title);
        }
        return titles;
    }
}
