/*
 * Seeds the local forum server with two boards, topics carrying each flag and two replies. It then
 * opens the main screen, prints every adapter row as one text line and renders the window to a
 * PNG. The helpers read a row only through its visible views, so hidden marks and fields print as
 * blank or 0.
 */
package app.forum;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.thailand.news.english.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.forum.stub.ForumServer.Topic;
import app.forum.topic.ForumTopicFragment;

/**
 * The start example: the forum server stand-in on 127.0.0.1 with a few boards and topics, and the
 * app's MainActivity under Robolectric (the Android host here) with the forum_url setting pointed at
 * it. Prints one line per row of the list and saves the screen to target/forum-start.png.
 * Run: mvn -B test -Dtest=ForumStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumStart extends ForumTestBase {

    @Test
    public void start() throws Exception {
        server.addBoard("1", "", "Travel");
        server.addBoard("2", "", "Food");
        Topic visa = server.addTopic("1", "Visa runs in 2026", "somchai");
        visa.content = "What changed at the land borders this year?";
        visa.viewCount = 240;
        visa.likeCount = 5;
        Topic noodles = server.addTopic("2", "Best boat noodles near Victory Monument", "nok");
        noodles.content = "Looking for a place that is open late.";
        noodles.viewCount = 98;
        // A closed topic with no content, so its row shows the closed mark with a blank excerpt.
        server.addTopic("1", "Closed: old ferry timetable", "admin").closed = true;
        Topic rules = server.addTopic("1", "Forum rules", "admin");
        rules.sticky = true;
        rules.content = "Be kind, stay on topic.";
        server.addTopic("2", "Food board opens", "admin").announcement = true;
        // Two replies give the first topic a reply count of 2.
        server.reply(visa.id, "nok");
        server.reply(visa.id, "dave");

        MainActivity activity = startMain(new Intent());
        ForumTopicFragment list = loadedList(activity);
        // The load can finish before any row is laid out, so wait for children before drawing the
        // window.
        idleUntil(() -> list.listView.getChildCount() > 0, "rows on screen");

        for (int i = 0; i < list.adapter.getCount(); i++) {
            // getView with no recycled view builds a fresh row for every position, including rows
            // off screen.
            System.out.println(describe(list.adapter.getView(i, null, list.listView)));
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/forum-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // compress returns false when encoding fails, which fails the run instead of leaving a
            // broken file unnoticed.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    /** A topic row as one line: its marks, title, author, counts, time and short content. */
    private static String describe(View row) {
        // Marks are bracketed names in a fixed order; a pinned, subscribed row gives
        // [pinned][subscribed].
        StringBuilder marks = new StringBuilder();
        mark(marks, row, R.id.topic_ann, "announcement");
        mark(marks, row, R.id.topic_sticky, "pinned");
        mark(marks, row, R.id.close, "closed");
        mark(marks, row, R.id.subscribe_icon, "subscribed");
        // The 14-wide column holds exactly one [announcement] mark; longer mark strings push the
        // rest of the line right.
        return String.format("%-14s %s | by %s | %s replies, %s views, %s likes | %s | %s", marks,
                shown(row, R.id.topictitle), shown(row, R.id.topicauthor), count(row, R.id.reply_num),
                count(row, R.id.view_num), count(row, R.id.like_num), shown(row, R.id.topictime),
                shown(row, R.id.shortcontent));
    }

    private static void mark(StringBuilder marks, View row, int id, String name) {
        // The id must exist in the row layout, or findViewById returns null and this throws.
        if (row.findViewById(id).getVisibility() == View.VISIBLE) {
            marks.append('[').append(name).append(']');
        }
    }

    private static String shown(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden text view reads as empty, so text left in a gone view never prints.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String count(View row, int id) {
        String count = shown(row, id);
        // A hidden or empty count prints as 0, so every count column holds a number.
        return count.isEmpty() ? "0" : count;
    }
}
