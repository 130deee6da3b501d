/*
 * Shows a paged list of forum conversations for the module whose id arrives under "ARG_MODULE_ID",
 * fetching further pages in the background as the user scrolls to the end. LoadConversationsTask
 * asks the forum repository for page number page + 1; on success it advances page, appends the
 * rows to ConversationAdapter and drops the loading footer once a page comes back short. The
 * fields page, hasMore, loadTask and adapter are shared by the scroll listener, the refresh menu
 * item, the new-conversation result handler and the task, and resetting page to -1 before starting
 * a task restarts from the first page. Tapping a row stores the conversation in the application's
 * selection state and passes its id to the hosting activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.thailand.news.english.R;

import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.helper.AsyncTaskBase;
import app.core.helper.MenuIconTinter;
import app.core.api.ForumRepository.TopicPage;
import app.core.util.ColorParser;
import app.core.util.DateFormatter;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The lifecycle order matters: onAttach sets the listener, onCreate sets appContext, and
 * onActivityCreated then reads the arguments and uses appContext for the repository and settings.
 */
public class ForumConversationFragment extends Fragment {
    private ApplicationContext appContext;
    /**
     * Set in onAttach from the host activity; openConversation reports each tapped row through it.
     */
    private OnConversationSelectedListener listener;
    /**
     * Null until the first successful load; it is kept in the fragment, so a new view can show it
     * again without refetching.
     */
    private ConversationAdapter adapter;

    private ListView listView;
    private ForumModule forumModule;
    private TextView emptyView;
    private View footerView;
    /**
     * The current or most recent load; null means none has started yet, which onActivityCreated
     * uses to decide whether to start the first load.
     */
    private LoadConversationsTask loadTask;
    /**
     * Index of the last page loaded successfully, -1 when none; the next request asks for page +
     * 1, so after a reset the first request is page 0.
     */
    private int page = -1;
    /**
     * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
     */
    private int pageSize = 20;
    /**
     * True while more pages may exist; it decides whether the footer is attached and whether
     * reaching the end of the list loads more.
     */
    private boolean hasMore = true;
    private long moduleId;
    /**
     * Must be false for the scroll listener to start a page; a successful page sets it false.
     */
    boolean loading = false;

    /**
     * Implemented by the host activity; onAttach throws if it is not.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view returned by onCreateView; every lookup below depends on it.
        View view = getView();
        try {
            // Configure the action bar
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);

            // Get arguments
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // Kept for the signed-in check made when a new conversation is requested.
            forumModule = appContext.forumRepository.getModuleData(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.settings.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // A blank clickable header, the action bar height plus 2 dp tall, pads the first row
            // below the bar; because it takes list position 0, each adapter index is the list
            // position minus one.
            View emptyHeaderView = new View(getActivity());
            emptyHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 2.0f)));
            emptyHeaderView.setMinimumHeight(getActionBarHeight());
            emptyHeaderView.setClickable(true);
            listView.addHeaderView(emptyHeaderView);

            // When user click on an item, open the conversation
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position still counts the header row; openConversation subtracts it.
                    openConversation(position);
                }
            });

            // when user scroll down, load next page
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Loads the next page only when the last row, footer included, is on screen, more
                // pages may exist and the previous task has finished. Example: 22 rows in total
                // (header, 20 conversations, footer) with rows 12 to 21 visible gives 12 + 10 ==
                // 22, which triggers. The null check keeps it from starting anything before the
                // first load exists.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // Make sure that we are not loading the same page and we still
                    // have more entries
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 &&
                            firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading && loadTask != null &&
                            loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {

                        // Load next page
                        loadTask = new LoadConversationsTask();
                        loadTask.execute();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });

            // Add Footer loading
            if (hasMore) {
                // The footer is kept in a field so it can be removed when the last page arrives
                // and added again by onPreExecute on a reload; it is attached as non-selectable.
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the fragment's fields outlive its view, a finished earlier load is shown again
            // from the kept adapter instead of refetching; if the task is still running, its
            // onPostExecute fills the list. Only a fragment with no task at all starts the first
            // load here.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task with no adapter means the first load failed, so only the
                        // empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            // Any failure during setup is logged and leaves the screen as far as it got.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 is the one passed when starting the new-conversation screen; only a
        // result code of 1 clears the list and reloads from the first page.
        if (requestCode == 8 && resultCode == 1) {

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Resetting page makes the next request page 0 and lets onPreExecute put the footer
            // back if it was removed.
            page = -1;

            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with a message naming the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        // Set here, before onActivityCreated and the menu code read settings and the repository
        // through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        //set icon tint
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem penItem = menu.findItem(R.id.menu_new_conversation);
            // Both branches set the same drawables and differ only in tint: an action-bar
            // background that parses to exactly Color.WHITE gets the white color resource, any
            // other gets grey600. A parse or lookup failure is logged and leaves the icons as
            // inflated.
            if (ColorParser.parseColor(appContext.settings.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                penItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, penItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                penItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, penItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_new_conversation: {
                // Check if user is signed in or not
                if (!forumModule.isSignedIn()) {
                    // Go to sign-in activity
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    // Go to new activity
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Started for a result with code 8, which onActivityResult handles.
                    startActivityForResult(intent, 8);
                }

                break;
            }

            case R.id.menu_refresh: {
                // Refresh is ignored while a load is running, so this path never starts a second
                // task; otherwise it empties the list and restarts from page 0.
                if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;

                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            }

        }
        // Both handled cases still return the base class result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu refresh
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Refresh stays enabled during a load; onOptionsItemSelected does the guarding.
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels through the activity, returning -1 if
     * it has no dimension; it needs the fragment to be attached.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = {com.just.agentweb.R.attr.actionBarSize};
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * Open conversation at the given list position
     */
    private void openConversation(int position) {
        // Updating selection holder
        ForumConversation conversation = adapter.getItem(position - 1);
        // The adapter index is the list position minus the header: tapping list position 3 opens
        // adapter item 2, the third conversation. The conversation is stored in the shared
        // selection state first, then only the module id and conversation id go to the listener.
        appContext.selectionState.conversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Each caller creates a fresh instance before execute. A null result means the fetch threw.
     */
    public class LoadConversationsTask extends AsyncTaskBase<Void, Void, TopicPage<ConversationList>> {
        @Override
        public void onPreExecute() {
            // Hidden empty view
            emptyView.setVisibility(View.GONE);

            // A reload from the first page turns paging back on after an earlier last page.
            if (page == -1 && !hasMore) {
                // hasMore is restored before the fetch, so a first page that comes back short sets
                // it false again and removes the footer once more.
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            // Shown for every load; onPostExecute fades it out on success and on failure.
            showLoadingIndicator();
        }

        @Override
        public TopicPage<ConversationList> doInBackground(Void... params) {
            // Requests page + 1: with page -1 this is page 0, and after two successful pages page
            // is 1, so the next request is page 2.
            try {
                // Get conversations
                return appContext.forumRepository.getConversations(
                        moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                // The exception is logged and turned into null, which onPostExecute handles like
                // an unsuccessful result.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(final TopicPage<ConversationList> result) {
            // Make sure class is still active
            if (!ForumConversationFragment.this.isAdded()) {
                // The fragment may have been detached while the fetch ran; views and getString
                // would then not be usable.
                return;
            }

            // Success needs a result flagged successful with non-null data and list; any other
            // result takes the failure branch, page is not advanced, and the next load asks for
            // the same page again.
            if (result != null && result.success && result.data != null
                    && result.data.conversations != null) {
                // Load more
                page++;

                // Create adapter if it doesn't exists
                if (adapter == null) {
                    // The first successful page builds the adapter over the returned list, with
                    // the card layout matching the theme.
                    if (appContext.settings.isDarkTheme())
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);

                    // Set data Adapter
                    listView.setAdapter(adapter);
                } else {
                    // Add items to current data set adapter
                    adapter.addAll(result.data.conversations);

                    //set adapter again (if needed)
                    if (listView.getAdapter() == null) {
                        // A new ListView after the view is recreated has no adapter, so the
                        // existing one is attached to it.
                        listView.setAdapter(adapter);
                    }
                }

                // Determine if we have more entries to load
                if (result.data.conversations.size() < pageSize)
                    hasMore = false;

                // Remove footer view if we don't have anything to load anymore
                if (!hasMore) {
                    // Example with pageSize 20: a reply of 13 rows marks the end and the footer
                    // goes; a reply of exactly 20 keeps it, and a later reply of 0 rows ends
                    // paging there.
                    listView.removeFooterView(footerView);
                }

                // No entry
                if (adapter == null || adapter.getCount() == 0) {
                    // The count covers every loaded page, so an empty later page keeps earlier
                    // rows visible.
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // page is 0 only right after the first page loads, at startup or after a reset.
                if (page == 0) {
                    // When load first page, scroll to top (used when refresh)
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                hideLoadingIndicator();
            } else {
                // A failure hides the list even if earlier pages were shown; the message is the
                // result's own when non-empty, otherwise the standard error string.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String message = null;
                if (result != null && result.message != null && result.message.length() > 0)
                    message = result.message;
                else
                    message = getString(R.string.standard_error_message);

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Runs on both branches, so the progress bar also fades after a failure.
            hideLoadingIndicator();
        }
    }

    /**
     * Show loading indicator
     */
    private void showLoadingIndicator() {
        try {
            // getView() is null when no view exists; the resulting exception is caught and logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hide loading indicator
     */
    private void hideLoadingIndicator() {
        try {
            // Checked because the task can finish after the view is gone.
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade does not change visibility, so the listener hides the bar when it ends;
                // without it the bar would show again after the animation.
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only onAnimationEnd acts; the bar is captured when the fade starts.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Renders rows from the list given at construction, which is also the list the ArrayAdapter
     * base was given, so rows added with addAll in onPostExecute reach getView. layoutRes picks
     * the light or dark card; textViewResourceId only goes to the base.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

        private List<ForumConversation> conversations;
        private LayoutInflater inflater;
        private ApplicationContext appContext;
        private int layoutRes;

        public ConversationAdapter(Context context, int textViewResourceId,
                                   List<ForumConversation> conversations, int layoutRes) {
            super(context, textViewResourceId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutRes = layoutRes;
            // Rows are inflated through the application context, so they take the application's
            // theme, not the activity's.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationViewHolder holder = null;
            try {
                // A new row finds its child views once and stores them in a holder as its tag; a
                // recycled row reuses that holder.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutRes, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                // position is an adapter index; the ListView has already taken the header into
                // account.
                ForumConversation conversation = conversations.get(position);


                String imageUrl = null;
                String authorName = null;
                // Author details live in a nested map under the conversation's authorKey:
                // "icon_url" holds a String and "username" raw bytes, decoded with the platform
                // default charset. A missing entry leaves that value null.
                HashMap<String, Object> attributes = conversation.attributes;
                if (attributes != null) {
                    if (attributes.containsKey(conversation.authorKey)) {
                        HashMap<String, Object> authorAttributes = (HashMap<String, Object>) attributes.get(conversation.authorKey);
                        if (authorAttributes.containsKey("icon_url"))
                            imageUrl = (String) authorAttributes.get("icon_url");
                        if (authorAttributes.containsKey("username"))
                            authorName = new String((byte[]) authorAttributes.get("username"));
                    }
                }

                // A missing or empty URL falls back to the theme's default avatar drawable.
                if (imageUrl != null && imageUrl.length() > 0) {
                    Uri uri = Uri.parse(imageUrl);
                    // Passing the recycled row's old controller lets Fresco reuse it instead of
                    // starting afresh.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.settings.isDarkTheme())
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    else
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                }

                // Without a username the author key itself is shown.
                if (authorName == null)
                    authorName = conversation.authorKey;

                holder.authorView.setText(authorName);

                Date date = conversation.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Get today
                    Date today = new Date();

                    // Same day: show the time, otherwise show the date
                    if (DateFormatter.isSameDay(date, today)) {
                        // Example: a post from earlier today shows only its time, one from
                        // yesterday its date; both use the device's default time zone.
                        holder.timeView.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // The text is cleared rather than left alone, so a recycled row does not keep
                    // an earlier row's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Dark theme
                if (appContext.settings.isDarkTheme()) {
                    // Colors are set on every bind, so recycled rows always match the current
                    // theme setting.
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Visibility is set both ways because a recycled row may have had its title
                // hidden.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else
                    holder.titleView.setVisibility(View.GONE);

            } catch (Exception ex) {
                // A binding failure is logged and the row is returned as far as it was filled.
                ErrorLogger.log(ex);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Child views of one inflated row, found once in getView and stored as that row's tag.
     */
    class ConversationViewHolder {
        TextView authorView;
        TextView titleView;
        TextView timeView;
        TextView contentView;
        SimpleDraweeView avatarView;
    }
}
