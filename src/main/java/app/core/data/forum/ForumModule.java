package app.core.data.forum;

import java.util.List;

/** What the app keeps of one forum module: its boards, its session and the signed-in user. */
public class ForumModule {
    public long moduleId;
    /** The forum site's address; the server answers XML-RPC under it. */
    public String forumUrl;
    /** Every board of the forum; null until loaded. */
    public List<ForumBoard> forums;
    /** The top-level boards. */
    public List<ForumBoard> boards;
    /** The server's session; null until synced. */
    public String session;
    public String userName;
    public String userId;
    public boolean searchEnabled;
    public boolean readStatus;

    public boolean isSignedIn() {
        return userId != null;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean supportsReadStatus() {
        return readStatus;
    }
}
