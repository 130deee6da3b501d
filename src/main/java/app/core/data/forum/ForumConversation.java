package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation; attributes holds each participant's struct under the user's key. */
public class ForumConversation {
    public String id;
    public String title;
    public Date date;
    public String authorKey;
    public HashMap<String, Object> attributes;
}
