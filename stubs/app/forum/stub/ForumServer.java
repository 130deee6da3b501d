/*
 * Stands in for the forum server that the app's ForumRepository talks to over XML-RPC.
 * It keeps boards, users, topics, subscriptions, read state and conversations in memory.
 * It starts empty; the tests and the start example give it their data. Its users have no
 * avatars, so rows show the app's placeholder.
 */
package app.forum.stub;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.webserver.WebServer;

/** An in-memory forum that answers XML-RPC calls under the handler name "forum". */
public class ForumServer {

    /** A topic; tests may change its fields directly. */
    public static class Topic {
        public String id, forumId, title, authorName, content = "";
        public boolean sticky, announcement, closed;
        public int replyCount, viewCount, likeCount;
        public Date postTime, lastReplyTime;
    }

    /** A private conversation between users. */
    public static class Conversation {
        public String id, title, message, authorId;
        public List<String> participantIds = new ArrayList<>();
        public Date time;
    }

    private record Board(String id, String parentId, String title) {
    }

    /** Whether getConfig tells the client that search is available. */
    public boolean searchEnabled;
    /** Whether getConfig tells the client that read status is kept. */
    public boolean readStatus;

    private final long base = System.currentTimeMillis() - 3_600_000L;
    private int tick;
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, String> userNames = new LinkedHashMap<>(); // user id -> name
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // session -> user id, "" = guest
    // user id -> board ids / topic ids
    private final Map<String, Set<String>> boardSubs = new HashMap<>();
    private final Map<String, Set<String>> topicSubs = new HashMap<>();
    private final Map<String, Set<String>> read = new HashMap<>();
    private final Map<String, Set<String>> replied = new HashMap<>();
    private WebServer webServer;
    private int port;

    /** Starts serving on a free port of 127.0.0.1. */
    public ForumServer start() throws Exception {
        Handler handler = new Handler();
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(c -> r -> handler);
        mapping.addHandler("forum", Handler.class);
        webServer = new WebServer(0, InetAddress.getByName("127.0.0.1"));
        webServer.getXmlRpcServer().setHandlerMapping(mapping);
        webServer.getXmlRpcServer().setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable error) {
                if (error == null || error.getClass() != XmlRpcException.class) {
                    super.log(message, error); // the faults the handler sends on purpose stay quiet
                }
            }
        });
        webServer.start();
        port = webServer.getPort();
        return this;
    }

    /** Stops serving. */
    public void stop() {
        if (webServer != null) {
            webServer.shutdown();
            webServer = null;
        }
    }

    /** The forum site address; the client posts XML-RPC to url() + "xmlrpc". */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Adds a board; parentId "" puts it at the top level. */
    public synchronized void addBoard(String id, String parentId, String title) {
        boards.put(id, new Board(id, parentId == null ? "" : parentId, title));
    }

    /** Adds a user unless one has the name; returns the user's id. */
    public synchronized String addUser(String name) {
        String id = idOf(name);
        if (id == null) {
            id = nextUserId();
            userNames.put(id, name);
        }
        return id;
    }

    /** Adds a topic to the board, newer than every topic added before. */
    public synchronized Topic addTopic(String forumId, String title, String authorName) {
        addUser(authorName);
        Topic topic = new Topic();
        topic.id = String.valueOf(topics.size() + 1);
        topic.forumId = forumId;
        topic.title = title;
        topic.authorName = authorName;
        topic.postTime = nextTime();
        topics.put(topic.id, topic);
        return topic;
    }

    /** Records a reply by the user, which makes the topic the most recently active one. */
    public synchronized void reply(String topicId, String userName) {
        Topic topic = topic(topicId);
        String userId = addUser(userName);
        topic.replyCount++;
        topic.lastReplyTime = nextTime();
        set(replied, userId).add(topicId);
    }

    /** Subscribes the user to the board. */
    public synchronized void subscribeBoard(String userName, String boardId) {
        if (!boards.containsKey(boardId)) {
            throw new IllegalArgumentException("No such board: " + boardId);
        }
        set(boardSubs, addUser(userName)).add(boardId);
    }

    /** Subscribes the user to the topic. */
    public synchronized void subscribeTopic(String userName, String topicId) {
        set(topicSubs, addUser(userName)).add(topic(topicId).id);
    }

    /** Marks the topic as read by the user. */
    public synchronized void markRead(String userName, String topicId) {
        set(read, addUser(userName)).add(topic(topicId).id);
    }

    /** Adds a conversation from the author to the recipient, newer than everything before. */
    public synchronized Conversation addConversation(String authorName, String recipientName,
                                                     String title, String message) {
        Conversation conversation = new Conversation();
        conversation.id = String.valueOf(conversations.size() + 1);
        conversation.title = title;
        conversation.message = message;
        conversation.authorId = addUser(authorName);
        conversation.participantIds.add(conversation.authorId);
        String recipientId = addUser(recipientName);
        if (!recipientId.equals(conversation.authorId)) {
            conversation.participantIds.add(recipientId);
        }
        conversation.time = nextTime();
        conversations.add(conversation);
        return conversation;
    }

    /** Whether the user subscribes to the topic. */
    public synchronized boolean isSubscribed(String userName, String topicId) {
        String id = idOf(userName);
        return id != null && has(topicSubs, id, topicId);
    }

    /** The XML-RPC methods; each takes the session first ("" or unknown is a guest). */
    public class Handler {

        /** All boards. */
        public Object[] getBoards(String session) {
            synchronized (ForumServer.this) {
                String uid = uid(session);
                return boards.values().stream().map(b -> boardStruct(b, uid)).toArray();
            }
        }

        /** Signs the user in (creating the user if new) and opens a session for them. */
        public Map<String, Object> signIn(String session, String userName, String userId) {
            synchronized (ForumServer.this) {
                if (userName.isBlank()) {
                    return struct("result", false, "result_text", "Enter a user name", "session", "");
                }
                String id = idOf(userName);
                if (id == null) {
                    id = userId.isEmpty() || userNames.containsKey(userId) ? nextUserId() : userId;
                    userNames.put(id, userName);
                }
                return struct("result", true, "result_text", "", "session", openSession(id));
            }
        }

        /** Whether the session belongs to a user. */
        public boolean isSignedIn(String session) {
            synchronized (ForumServer.this) {
                return !uid(session).isEmpty();
            }
        }

        /** The session (a new guest one if unknown), its user and what the forum offers. */
        public Map<String, Object> getConfig(String session) {
            synchronized (ForumServer.this) {
                String s = sessions.containsKey(session) ? session : openSession("");
                String uid = sessions.get(s);
                return struct("session", s, "user_name", userNames.getOrDefault(uid, ""),
                        "user_id", uid, "search", searchEnabled, "read_status", readStatus);
            }
        }

        /** A page of a board's topics ("" = all boards); mode "TOP", "ANN" or "" for the rest. */
        public Object[] getTopics(String session, String forumId, int page, int size, String mode) {
            synchronized (ForumServer.this) {
                Predicate<Topic> kind = switch (mode) {
                    case "TOP" -> t -> t.sticky;
                    case "ANN" -> t -> t.announcement;
                    default -> t -> !t.sticky && !t.announcement;
                };
                return rows(newestFirst(t -> (forumId.isEmpty() || forumId.equals(t.forumId))
                        && kind.test(t)), page, size, uid(session));
            }
        }

        /** A page of the topics the user subscribes to. */
        public Object[] getSubscribedTopics(String session, int page, int size) throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = requireUser(session, "Sign in to see your subscriptions");
                return rows(newestFirst(t -> has(topicSubs, uid, t.id)), page, size, uid);
            }
        }

        /** The boards the user subscribes to. */
        public Object[] getSubscribedBoards(String session) throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = requireUser(session, "Sign in to see your subscriptions");
                return boards.values().stream().filter(b -> has(boardSubs, uid, b.id()))
                        .map(b -> boardStruct(b, uid)).toArray();
            }
        }

        /** Marks every topic the user subscribes to as read. */
        public boolean markSubscriptionsSeen(String session) throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = requireUser(session, "Sign in to see your subscriptions");
                set(read, uid).addAll(set(topicSubs, uid));
                return true;
            }
        }

        /** A page of the topics the given user (else the session user) started or replied to. */
        public Object[] getParticipatedTopics(String session, int page, int size, String userName,
                                              String userId) throws XmlRpcException {
            synchronized (ForumServer.this) {
                if (userName.isEmpty() && userId.isEmpty()) {
                    requireUser(session, "Sign in first");
                }
                String who = findUser(session, userName, userId);
                if (who == null) {
                    throw new XmlRpcException("No such user");
                }
                return rows(newestFirst(t -> startedBy(t, who) || has(replied, who, t.id)),
                        page, size, uid(session));
            }
        }

        /** A page of the topics the user has not read. */
        public Object[] getUnreadTopics(String session, int page, int size) throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = requireUser(session, "Sign in first");
                return rows(newestFirst(t -> !isRead(uid, t)), page, size, uid);
            }
        }

        /** A page of the topics in the user's boards and of the user's topics. */
        public Object[] getTimelineTopics(String session, int page, int size) throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = requireUser(session, "Sign in first");
                return rows(newestFirst(t -> has(boardSubs, uid, t.forumId) || has(topicSubs, uid, t.id)),
                        page, size, uid);
            }
        }

        /** The topics the given user (else the session user) started. */
        public Map<String, Object> getStartedBy(String session, String userName, String userId) {
            synchronized (ForumServer.this) {
                String who = findUser(session, userName, userId);
                return userTopics(session, who, t -> startedBy(t, who));
            }
        }

        /** The topics the given user (else the session user) replied to. */
        public Map<String, Object> getRepliedBy(String session, String userName, String userId) {
            synchronized (ForumServer.this) {
                String who = findUser(session, userName, userId);
                return userTopics(session, who, t -> has(replied, who, t.id));
            }
        }

        /** A page of the topics whose title or content contains the query, ignoring case. */
        public Object[] searchTopics(String session, String query, int page, int size)
                throws XmlRpcException {
            synchronized (ForumServer.this) {
                String uid = uid(session);
                if (!searchEnabled && uid.isEmpty()) {
                    throw new XmlRpcException("Search is off");
                }
                String q = query.trim().toLowerCase(Locale.ROOT);
                if (q.isEmpty()) {
                    return new Object[0];
                }
                return rows(newestFirst(t -> contains(t.title, q) || contains(t.content, q)),
                        page, size, uid);
            }
        }

        /** Subscribes the user to the topic. */
        public Map<String, Object> subscribeTopic(String session, String topicId) {
            return changeSubscription(session, topicId, true);
        }

        /** Unsubscribes the user from the topic. */
        public Map<String, Object> unsubscribeTopic(String session, String topicId) {
            return changeSubscription(session, topicId, false);
        }

        /** Posts a topic by the user in the board. */
        public Map<String, Object> newTopic(String session, String forumId, String subject,
                                            String message) {
            synchronized (ForumServer.this) {
                String uid = uid(session);
                String error = uid.isEmpty() ? "Sign in first"
                        : !boards.containsKey(forumId) ? "Choose a board"
                        : subject.isBlank() ? "Enter a subject" : null;
                if (error != null) {
                    return struct("result", false, "result_text", error, "topic_id", "");
                }
                Topic topic = addTopic(forumId, subject, userNames.get(uid));
                topic.content = message;
                set(read, uid).add(topic.id);
                return struct("result", true, "result_text", "", "topic_id", topic.id);
            }
        }

        /** A page of the user's conversations, newest first. */
        public Map<String, Object> getConversations(String session, int page, int size) {
            synchronized (ForumServer.this) {
                String uid = uid(session);
                if (uid.isEmpty()) {
                    return struct("result", false, "result_text", "Sign in to see your conversations",
                            "list", new Object[0]);
                }
                List<Conversation> mine = new ArrayList<>(conversations);
                Collections.reverse(mine);
                mine.removeIf(c -> !c.participantIds.contains(uid));
                mine.sort(Comparator.comparingLong((Conversation c) -> time(c.time)).reversed());
                Object[] list = slice(mine, page, size).stream().map(ForumServer.this::conversationStruct)
                        .toArray();
                return struct("result", true, "result_text", "", "list", list);
            }
        }

        /** Starts a conversation of the user with the recipient. */
        public Map<String, Object> newConversation(String session, String recipient, String subject,
                                                   String message) {
            synchronized (ForumServer.this) {
                String uid = uid(session);
                String error = uid.isEmpty() ? "Sign in first"
                        : idOf(recipient) == null ? "No such user"
                        : subject.isBlank() ? "Enter a subject" : null;
                if (error != null) {
                    return struct("result", false, "result_text", error, "conv_id", "");
                }
                Conversation conversation = addConversation(userNames.get(uid), recipient, subject, message);
                return struct("result", true, "result_text", "", "conv_id", conversation.id);
            }
        }
    }

    private synchronized Map<String, Object> changeSubscription(String session, String topicId, boolean on) {
        String uid = uid(session);
        if (uid.isEmpty()) {
            return struct("result", false, "result_text", "Sign in first");
        }
        if (!topics.containsKey(topicId)) {
            return struct("result", false, "result_text", "No such topic");
        }
        if (on) {
            set(topicSubs, uid).add(topicId);
        } else {
            set(topicSubs, uid).remove(topicId);
        }
        return struct("result", true, "result_text", "");
    }

    private Map<String, Object> userTopics(String session, String who, Predicate<Topic> filter) {
        if (who == null) {
            return struct("result", false, "result_text", "No such user", "topics", new Object[0]);
        }
        List<Topic> list = newestFirst(filter);
        return struct("result", true, "result_text", "", "topics", rows(list, 0, list.size(), uid(session)));
    }

    /** The given user id, else the user named, else the session user; null when there is none. */
    private String findUser(String session, String userName, String userId) {
        if (!userId.isEmpty()) {
            return userNames.containsKey(userId) ? userId : null;
        }
        if (!userName.isEmpty()) {
            return idOf(userName);
        }
        String uid = uid(session);
        return uid.isEmpty() ? null : uid;
    }

    private String requireUser(String session, String message) throws XmlRpcException {
        String uid = uid(session);
        if (uid.isEmpty()) {
            throw new XmlRpcException(message);
        }
        return uid;
    }

    private String uid(String session) {
        return sessions.getOrDefault(session, "");
    }

    private String openSession(String userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return session;
    }

    private String idOf(String name) {
        for (Map.Entry<String, String> user : userNames.entrySet()) {
            if (user.getValue().equals(name)) {
                return user.getKey();
            }
        }
        return null;
    }

    private String nextUserId() {
        int n = userNames.size() + 1;
        while (userNames.containsKey(String.valueOf(n))) {
            n++;
        }
        return String.valueOf(n);
    }

    private Topic topic(String topicId) {
        Topic topic = topics.get(topicId);
        if (topic == null) {
            throw new IllegalArgumentException("No such topic: " + topicId);
        }
        return topic;
    }

    private Date nextTime() {
        return new Date(base + ++tick * 1000L);
    }

    private boolean startedBy(Topic topic, String userId) {
        return Objects.equals(topic.authorName, userNames.get(userId));
    }

    private boolean isRead(String userId, Topic topic) {
        return userId.isEmpty() || has(read, userId, topic.id) || startedBy(topic, userId);
    }

    /** The matching topics, most recent activity first (the later added first on ties). */
    private List<Topic> newestFirst(Predicate<Topic> filter) {
        List<Topic> list = new ArrayList<>(topics.values());
        Collections.reverse(list);
        list.removeIf(filter.negate());
        list.sort(Comparator.comparingLong((Topic t) ->
                time(t.lastReplyTime != null ? t.lastReplyTime : t.postTime)).reversed());
        return list;
    }

    private Object[] rows(List<Topic> list, int page, int size, String userId) {
        return slice(list, page, size).stream().map(t -> topicStruct(t, userId)).toArray();
    }

    private static <T> List<T> slice(List<T> rows, int page, int size) {
        int from = (int) Math.min(rows.size(), Math.max(0L, (long) page * size));
        int to = (int) Math.min(rows.size(), from + (long) Math.max(0, size));
        return rows.subList(from, to);
    }

    private Map<String, Object> topicStruct(Topic t, String userId) {
        String content = t.content == null ? "" : t.content;
        return struct("topic_id", t.id, "forum_id", t.forumId, "title", t.title, "author", t.authorName,
                "short_content", content.length() > 100 ? content.substring(0, 100) : content,
                "icon_url", "", "reply_count", t.replyCount,
                "view_count", t.viewCount, "like_count", t.likeCount, "post_time", t.postTime,
                "last_reply_time", t.lastReplyTime, "is_sticky", t.sticky,
                "is_announcement", t.announcement, "is_closed", t.closed,
                "is_read", isRead(userId, t), "is_subscribed", has(topicSubs, userId, t.id));
    }

    private Map<String, Object> boardStruct(Board b, String userId) {
        boolean leaf = boards.values().stream().noneMatch(o -> o.parentId().equals(b.id()));
        boolean allRead = topics.values().stream().filter(t -> b.id().equals(t.forumId))
                .allMatch(t -> isRead(userId, t));
        return struct("forum_id", b.id(), "parent_id", b.parentId(), "title", b.title(),
                "description", "", "icon_url", "", "is_leaf", leaf, "is_read", allRead);
    }

    private Map<String, Object> conversationStruct(Conversation c) {
        Map<String, Object> participants = new HashMap<>();
        for (String id : c.participantIds) {
            byte[] name = userNames.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
            participants.put(id, struct("username", name, "icon_url", "")); // users have no avatars here
        }
        return struct("conv_id", c.id, "title", c.title, "last_time", c.time, "author_id", c.authorId,
                "participants", participants);
    }

    /** A struct of key, value pairs; null values are left out, as XML-RPC has no null. */
    private static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static Set<String> set(Map<String, Set<String>> map, String userId) {
        return map.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private static boolean has(Map<String, Set<String>> map, String userId, String id) {
        return map.getOrDefault(userId, Set.of()).contains(id);
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }
}
