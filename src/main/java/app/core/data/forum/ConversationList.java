package app.core.data.forum;

import java.util.List;

/** One page of private conversations. */
public class ConversationList {
    public List<ForumConversation> conversations;
}
