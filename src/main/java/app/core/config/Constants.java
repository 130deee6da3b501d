package app.core.config;

public class Constants {
    /** What a topic list shows. */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /** The screens that analytics tracks. */
    public enum ScreenType {
        FeedArticleView
    }
}
