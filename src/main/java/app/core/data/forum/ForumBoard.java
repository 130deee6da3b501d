package app.core.data.forum;

/** A board of the forum; a leaf board has no boards below it. */
public class ForumBoard {
    public String forumId;
    public String title;
    public String description;
    public String iconUrl;
    public boolean isRead;
    public boolean isLeaf;
}
