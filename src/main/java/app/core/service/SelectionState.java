package app.core.service;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;

/** What the user last opened, for the screen that shows it. */
public class SelectionState {
    public ForumItem selectedTopic;
    public ForumConversation conversation;
}
