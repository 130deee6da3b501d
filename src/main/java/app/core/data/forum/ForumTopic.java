/*
 * A plain holder that ForumRepository.topics fills from a server struct. Fields that mapping does
 * not read, such as authorDisplayName, authorLoginName, isIgnored and the permission flags, stay
 * at their defaults unless other code sets them.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum server lists it. */
public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public String shortContent;
    /**
     * Filled from the struct's icon_url key.
     */
    public String avatarUrl;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public boolean isPinned;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isIgnored;
    public boolean isRead;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean isDeleted;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean isApproved;
    public boolean canRename;
}
