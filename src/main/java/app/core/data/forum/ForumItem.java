package app.core.data.forum;

/** A row of a topic list: a board (Forum) or a topic, with the topic's fields. */
public class ForumItem extends ForumTopic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType itemType;
    public String boardTitle;
    public String boardDescription;
    public String boardIconUrl;
}
