/*
 * Talks to a forum module's XML-RPC server and turns its answers into app objects. Each server
 * method passes through call, which puts the module's session first and posts "forum." plus the
 * method name to forumUrl followed by "xmlrpc". The returned structs go through topics, board or
 * fill. getModuleData creates one ForumModule per id on first use and caches it; loadForums,
 * signIn and syncForums write that module's boards, session and user. Every lookup also records
 * the module as current, which isSignedIn and signIn then use.
 */
package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.service.ModuleRepository;

/**
 * The client of each forum module's server, which answers XML-RPC under the module's forum
 * address. getModuleData, getBoard, refreshSubscriptions and buildTopicUrl are local; every other
 * call talks to the server, so it runs in a task. isSignedIn and signIn talk for the module last
 * asked for.
 */
public class ForumRepository {
    /**
     * fill sets success from the answer's "result" flag and message from its "result_text".
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /** A page of topics (topics) or of other data (data). */
    public static class TopicPage<T> extends ActionResult {
        /**
         * getConversations fills data and leaves topics null; userTopics fills topics and leaves
         * data null.
         */
        public T data;
        public List<ForumTopic> topics;
    }

    private final ModuleRepository moduleRepository;
    /**
     * Holds one ForumModule per module id for the repository's whole life; the concurrent map lets
     * worker tasks and the main thread look modules up together.
     */
    private final Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
    /**
     * Per module, the boards getSubscribedBoards fetched; an entry stays until
     * refreshSubscriptions removes it.
     */
    private final Map<Long, List<ForumBoard>> subscribedBoards = new ConcurrentHashMap<>();
    /**
     * The module that getModuleData returned last; volatile, so a worker thread sees the main
     * thread's latest lookup.
     */
    private volatile ForumModule current;

    public ForumRepository(ModuleRepository moduleRepository) {
        this.moduleRepository = moduleRepository;
    }

    /** The topic's address on the module's forum site. */
    public static String buildTopicUrl(ForumModule module, String topicId, String title,
                                       String forumId, boolean isAnnouncement) {
        // The path is appended straight to forumUrl, so that address needs its trailing slash;
        // title goes unused. For example, forumUrl F with board 3 and topic 7 gives F +
        // "forum/3/topic/7", and the same topic as an announcement gives F + "announcement/7".
        if (isAnnouncement) {
            return module.forumUrl + "announcement/" + topicId;
        }
        return module.forumUrl + "forum/" + forumId + "/topic/" + topicId;
    }

    public ForumModule getModuleData(long moduleId) {
        // computeIfAbsent builds the module once per id and reads forumUrl from ModuleRepository
        // only then, so a cached module keeps the address it was created with.
        ForumModule module = modules.computeIfAbsent(moduleId, id -> {
            ForumModule created = new ForumModule();
            created.moduleId = id;
            created.forumUrl = moduleRepository.getModule(id).forumUrl;
            return created;
        });
        // Every lookup, including those inside getBoard and each server call, makes this module
        // the one that isSignedIn and signIn use.
        current = module;
        return module;
    }

    /** A board that loadForums loaded, or null. */
    public ForumBoard getBoard(long moduleId, String forumId) {
        // Searches every board, not only the top-level ones; before loadForums has run for the
        // module, forums is null and the result is null.
        List<ForumBoard> forums = getModuleData(moduleId).forums;
        if (forums != null) {
            for (ForumBoard board : forums) {
                if (board.forumId.equals(forumId)) {
                    return board;
                }
            }
        }
        return null;
    }

    /** Drops the subscribed boards kept for the module, so the next load fetches them anew. */
    public void refreshSubscriptions(long moduleId) {
        subscribedBoards.remove(moduleId);
    }

    /**
     * Fetches the board list once and publishes two complete lists: forums holds every board and
     * boards only those whose parent_id is the empty string. Readers see either the old list or
     * the full new one, never a half-built one.
     */
    public void loadForums(long moduleId) throws Exception {
        ForumModule module = getModuleData(moduleId);
        List<ForumBoard> forums = new ArrayList<>();
        List<ForumBoard> boards = new ArrayList<>();
        for (Object row : (Object[]) call(module, "getBoards")) {
            ForumBoard board = board(row);
            forums.add(board);
            // The constant comes first, so a row without parent_id counts as a child rather than
            // throwing.
            if ("".equals(((Map<?, ?>) row).get("parent_id"))) {
                boards.add(board);
            }
        }
        module.boards = boards;
        module.forums = forums;
    }

    public boolean isSignedIn() throws Exception {
        // Asks about the current module's session; the answer is cast straight to Boolean.
        return (Boolean) call(current, "isSignedIn");
    }

    /** Signs in; the server's session then stands for the user, whom syncForums takes on. */
    public ActionResult signIn(String userName, String userId) throws Exception {
        // current is read once into a local, so the new session is stored on the same module the
        // request went to, even if another lookup changes current meanwhile.
        ForumModule module = current;
        Map<?, ?> answer = (Map<?, ?>) call(module, "signIn", text(userName), text(userId));
        ActionResult result = fill(new ActionResult(), answer);
        // Only a successful sign-in replaces the session; a refusal leaves the old one in place.
        if (result.success) {
            module.session = (String) answer.get("session");
        }
        return result;
    }

    /** Takes on the server's session, its user and what the forum offers. */
    public void syncForums(long moduleId) throws Exception {
        ForumModule module = getModuleData(moduleId);
        Map<?, ?> config = (Map<?, ?>) call(module, "getConfig");
        module.searchEnabled = (Boolean) config.get("search");
        module.readStatus = (Boolean) config.get("read_status");
        // orNull turns an empty name or id into null, so ForumModule.isSignedIn becomes false when
        // the server reports no user.
        module.userName = orNull((String) config.get("user_name"));
        module.userId = orNull((String) config.get("user_id"));
        // The session is stored as given, without the empty-to-null step that the user fields get.
        module.session = (String) config.get("session");
    }

    /** mode: "TOP" pinned topics, "ANN" announcements, "" the rest; a null forumId is the whole forum. */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int size,
                                      String mode) throws Exception {
        // text turns a null forumId into the empty string before it is sent, ahead of page, size
        // and mode.
        return topics(call(getModuleData(moduleId), "getTopics", text(forumId), page, size, mode));
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int size) throws Exception {
        return topics(call(getModuleData(moduleId), "getSubscribedTopics", page, size));
    }

    public void markSubscriptionsSeen(long moduleId) throws Exception {
        call(getModuleData(moduleId), "markSubscriptionsSeen");
    }

    public List<ForumBoard> getSubscribedBoards(long moduleId) throws Exception {
        // Answers from the cache when it can. Otherwise it fetches the list, converts each row
        // with board and caches it.
        List<ForumBoard> boards = subscribedBoards.get(moduleId);
        if (boards == null) {
            boards = new ArrayList<>();
            for (Object row : (Object[]) call(getModuleData(moduleId), "getSubscribedBoards")) {
                boards.add(board(row));
            }
            subscribedBoards.put(moduleId, boards);
        }
        return boards;
    }

    /** The given user's topics, or the signed-in user's when none is given. */
    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int size,
                                                  String userName, String userId) throws Exception {
        return topics(call(getModuleData(moduleId), "getParticipatedTopics", page, size,
                text(userName), text(userId)));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int size) throws Exception {
        return topics(call(getModuleData(moduleId), "getUnreadTopics", page, size));
    }

    public List<ForumTopic> getTimelineTopics(long moduleId, int page, int size) throws Exception {
        return topics(call(getModuleData(moduleId), "getTimelineTopics", page, size));
    }

    public TopicPage<Void> getStartedByUser(long moduleId, String userName, String userId)
            throws Exception {
        return userTopics(moduleId, "getStartedBy", userName, userId);
    }

    public TopicPage<Void> getRepliedByUser(long moduleId, String userName, String userId)
            throws Exception {
        return userTopics(moduleId, "getRepliedBy", userName, userId);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int size, String query)
            throws Exception {
        return topics(call(getModuleData(moduleId), "searchTopics", text(query), page, size));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "subscribeTopic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "unsubscribeTopic", topicId);
    }

    /** Posts a topic in the board, by the signed-in user. */
    public ActionResult newTopic(long moduleId, String forumId, String subject, String message)
            throws Exception {
        return action(moduleId, "newTopic", text(forumId), subject, message);
    }

    /** Starts a conversation of the signed-in user with the recipient. */
    public ActionResult newConversation(long moduleId, String recipient, String subject,
                                        String message) throws Exception {
        return action(moduleId, "newConversation", recipient, subject, message);
    }

    /** The signed-in user's conversations, newest first. */
    @SuppressWarnings("unchecked")
    public TopicPage<ConversationList> getConversations(long moduleId, int page, int size)
            throws Exception {
        // Each struct in the answer's "list" array becomes a ForumConversation from conv_id,
        // title, last_time, author_id and participants. The unchecked cast of participants to
        // HashMap is what the annotation above silences.
        Map<?, ?> answer = (Map<?, ?>) call(getModuleData(moduleId), "getConversations", page, size);
        TopicPage<ConversationList> result = fill(new TopicPage<ConversationList>(), answer);
        result.data = new ConversationList();
        result.data.conversations = new ArrayList<>();
        for (Object row : (Object[]) answer.get("list")) {
            Map<?, ?> struct = (Map<?, ?>) row;
            ForumConversation conversation = new ForumConversation();
            conversation.id = (String) struct.get("conv_id");
            conversation.title = (String) struct.get("title");
            conversation.date = (Date) struct.get("last_time");
            conversation.authorKey = (String) struct.get("author_id");
            conversation.attributes = (HashMap<String, Object>) struct.get("participants");
            result.data.conversations.add(conversation);
        }
        return result;
    }

    /**
     * Shared by getStartedByUser and getRepliedByUser: the answer is a struct holding the result
     * flag and text plus a "topics" array, which topics converts.
     */
    private TopicPage<Void> userTopics(long moduleId, String method, String userName, String userId)
            throws Exception {
        Map<?, ?> answer = (Map<?, ?>) call(getModuleData(moduleId), method, text(userName),
                text(userId));
        TopicPage<Void> result = fill(new TopicPage<Void>(), answer);
        result.topics = topics(answer.get("topics"));
        return result;
    }

    /**
     * For server methods whose whole answer is the result flag and result_text struct.
     */
    private ActionResult action(long moduleId, String method, Object... params) throws Exception {
        return fill(new ActionResult(), (Map<?, ?>) call(getModuleData(moduleId), method, params));
    }

    /** Calls forum.method on the module's server, with the module's session before params. */
    private static Object call(ForumModule module, String method, Object... params)
            throws Exception {
        // The session always goes first, as the empty string before any sign-in or sync, and the
        // caller's params follow in order; e.g. signIn("ann", null) with no session sends ["",
        // "ann", ""].
        Object[] request = new Object[params.length + 1];
        request[0] = text(module.session);
        System.arraycopy(params, 0, request, 1, params.length);
        // Every call builds its own config and client from the module's current forumUrl.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(module.forumUrl + "xmlrpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute("forum." + method, request);
    }

    /**
     * Works for any ActionResult subclass and returns the same object, so callers can pass a new
     * instance and use the result directly.
     */
    private static <R extends ActionResult> R fill(R result, Map<?, ?> answer) {
        result.success = (Boolean) answer.get("result");
        result.message = (String) answer.get("result_text");
        return result;
    }

    /**
     * Each struct key is cast to its field's type, and counts and flags are unboxed into primitive
     * fields. Fields not read here, such as authorDisplayName or the can flags, keep their
     * defaults.
     */
    private static List<ForumTopic> topics(Object answer) {
        List<ForumTopic> topics = new ArrayList<>();
        for (Object row : (Object[]) answer) {
            Map<?, ?> struct = (Map<?, ?>) row;
            ForumTopic topic = new ForumTopic();
            topic.topicId = (String) struct.get("topic_id");
            topic.forumId = (String) struct.get("forum_id");
            topic.title = (String) struct.get("title");
            topic.authorName = (String) struct.get("author");
            topic.shortContent = (String) struct.get("short_content");
            topic.avatarUrl = (String) struct.get("icon_url");
            topic.replyCount = (Integer) struct.get("reply_count");
            topic.viewCount = (Integer) struct.get("view_count");
            topic.likeCount = (Integer) struct.get("like_count");
            topic.postTime = (Date) struct.get("post_time");
            topic.lastReplyTime = (Date) struct.get("last_reply_time");
            topic.isPinned = (Boolean) struct.get("is_sticky");
            topic.isAnnouncement = (Boolean) struct.get("is_announcement");
            topic.isClosed = (Boolean) struct.get("is_closed");
            topic.isRead = (Boolean) struct.get("is_read");
            topic.isSubscribed = (Boolean) struct.get("is_subscribed");
            topics.add(topic);
        }
        return topics;
    }

    /**
     * parent_id is not kept on the board, which is why loadForums reads it from the raw row.
     */
    private static ForumBoard board(Object row) {
        Map<?, ?> struct = (Map<?, ?>) row;
        ForumBoard board = new ForumBoard();
        board.forumId = (String) struct.get("forum_id");
        board.title = (String) struct.get("title");
        board.description = (String) struct.get("description");
        board.iconUrl = (String) struct.get("icon_url");
        board.isRead = (Boolean) struct.get("is_read");
        board.isLeaf = (Boolean) struct.get("is_leaf");
        return board;
    }

    private static String text(String value) {
        // Null becomes the empty string because XML-RPC has no standard null value.
        return value == null ? "" : value;
    }

    private static String orNull(String value) {
        // The reverse of text for answers: null and empty both become null; e.g. user_id "" leaves
        // the module signed out.
        return value == null || value.isEmpty() ? null : value;
    }
}
