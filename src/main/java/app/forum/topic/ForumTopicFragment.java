/*
 * Shows a paged list of forum topics, and for some modes also boards, loading each page in the
 * background and adding it to one shared adapter. The display mode from the fragment arguments
 * decides which repository call fills a page: a forum's topics, subscriptions, participated,
 * unread, timeline, one user's started or replied topics, or search results. The fields pageIndex,
 * canLoadMore and loading hold the paging state; the first load, pull to refresh, the refresh menu
 * item, a successful new topic and the end-of-list scroll listener all start a LoadTopicsTask.
 * Selecting a topic goes to the host activity through OnTopicSelectedListener, and boards open in
 * a child fragment of the parent fragment.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.thailand.news.english.R;

import app.core.api.ForumRepository;
import app.core.api.ForumRepository.ActionResult;
import app.core.api.ForumRepository.TopicPage;
import app.core.config.Constants.DisplayMode;
import app.core.config.Constants.ScreenType;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.helper.AsyncTaskBase;
import app.core.helper.ColorUtils;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorParser;
import app.core.util.DateFormatter;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Needs a host activity that implements OnTopicSelectedListener and a parent fragment whose child
 * fragment manager holds the forum frames; the arguments must carry ARG_MODULE_ID and
 * ARG_DISPLAY_MODE, and, depending on the mode, ARG_FORUM_ID, ARG_USER_NAME, ARG_USER_ID or
 * ARG_SEARCH_QUERY.
 */
public class ForumTopicFragment
		extends
		Fragment
		implements
		SearchView.OnQueryTextListener,
		SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks {
	/**
	 * Loads the page after pageIndex: doInBackground fills the public result fields, and
	 * onPostExecute reads them on the main thread to build list rows. A new instance is needed for
	 * each page, because the result fields and success flag start fresh only in a new task.
	 */
	public class LoadTopicsTask extends
			AsyncTaskBase<Void, Void, Boolean> {
		/**
		 * Set only by the StartedBy and RepliedBy modes, from the repository's page result, and
		 * shown as a toast when success is false.
		 */
		public String errorMessage;
		public List<ForumTopic> announcementTopics;
		public List<ForumBoard> boards;
		public List<ForumTopic> pinnedTopics;
		public List<ForumTopic> topics;
		/**
		 * Stays true for every mode except StartedBy and RepliedBy, where the repository's page
		 * result can refuse the request without throwing; a false value takes the early exit in
		 * onPostExecute.
		 */
		public boolean success = true;

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// pageIndex is -1 before anything has loaded, so the first task asks for page 0;
				// pageIndex itself only advances in onPostExecute after a successful page.
				int nextPageIndex = pageIndex + 1;
				if (moduleData.forums == null) {
					appContext.forumRepository.loadForums(moduleId);
				}
				// With no session yet, the stored credentials are used to sign in before the forum
				// is synced, so the first load can also sign the user in.
				if (moduleData.session == null) {
					if (!appContext.forumRepository.isSignedIn()) {
						// These locals hide the fragment's userName and userId only inside this
						// block; the Participated, StartedBy and RepliedBy branches below still
						// use the values from the fragment arguments.
						String userName = appContext.userRepository
								.getUserName(moduleData);
						String userId = appContext.userRepository
								.getUserId(moduleData);
						appContext.forumRepository.signIn(userName,
								userId);
					}
					appContext.forumRepository.syncForums(moduleId);
				}
				if (displayMode == DisplayMode.Browse) {
					// Only the first page of a forum also fetches the two extra lists, which
					// onPostExecute places at the top; later pages get only ordinary topics.
					if (nextPageIndex == 0) {
						pinnedTopics = appContext.forumRepository
								.getTopics(moduleId, forumId,
										nextPageIndex, pageSize, "TOP");
						announcementTopics = appContext.forumRepository
								.getTopics(moduleId, forumId,
										nextPageIndex, pageSize, "ANN");
					}
					topics = appContext.forumRepository.getTopics(
							moduleId, forumId, nextPageIndex, pageSize,
							"");
				} else if (displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumRepository
							.getSubscribedTopics(moduleId,
									nextPageIndex, pageSize);
					// On the first page the subscriptions are marked seen and the subscribed
					// boards are fetched, so board rows appear above the topics only once.
					if (nextPageIndex == 0) {
						appContext.forumRepository
								.markSubscriptionsSeen(moduleId);
						boards = appContext.forumRepository
								.getSubscribedBoards(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topics = appContext.forumRepository
							.getParticipatedTopics(moduleId,
									nextPageIndex, pageSize, userName,
									userId);
				} else if (displayMode == DisplayMode.Unread) {
					topics = appContext.forumRepository
							.getUnreadTopics(moduleId, nextPageIndex,
									pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topics = appContext.forumRepository
							.getTimelineTopics(moduleId,
									nextPageIndex, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// These user lists come back as one page, so paging is turned off below; a
					// null page leaves topics null, which onPostExecute shows as the empty view.
					TopicPage<Void> topicPage = appContext.forumRepository
							.getStartedByUser(
									moduleId,
									userName,
									userId);
					if (topicPage != null) {
						topics = topicPage.topics;
						success = topicPage.success;
						errorMessage = topicPage.message;
					}
					// Written on the background thread; the scroll listener reads it on the main
					// thread only after this task has finished.
					canLoadMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					TopicPage<Void> topicPage = appContext.forumRepository
							.getRepliedByUser(
									moduleId,
									userName,
									userId);
					if (topicPage != null) {
						topics = topicPage.topics;
						success = topicPage.success;
						errorMessage = topicPage.message;
					}
					canLoadMore = false;
				} else if (displayMode == DisplayMode.Search) {
					topics = appContext.forumRepository.searchTopics(
							moduleId,
							nextPageIndex,
							pageSize,
							searchQuery);
				}
				// Any exception from the repository is logged and reported as false, which makes
				// onPostExecute show the standard error toast and the empty view.
				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// Cleared before the isAdded check, so a task that ends after the fragment is
				// detached still lets later loads start.
				loading = false;
				if (isAdded() == false)
					return;
				// A refused user list keeps whatever rows the adapter already has: the list stays
				// visible if it has rows, otherwise the empty view is shown.
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG)
							 .show();
					}
					if (adapter != null
							&& adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgressBar();
					return;
				}
				// A null result is treated like false and goes to the error branch below.
				if (result != null && result) {
					// No lists at all, as with a null user page or a mode that set nothing, shows
					// the empty view and leaves pageIndex where it was, so the same page is asked
					// for again next time.
					if (topics == null && boards == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgressBar();
						return;
					}
					pageIndex++;
					// pageIndex was just advanced, so 0 here means the first page was loaded. Each
					// list is inserted from index 0 on in the server's order. Announcements are
					// inserted after the pinned topics, so they end up above them. For example,
					// pinned [A, B], announcements [X, Y] and topics [T] become [X, Y, A, B, T].
					if (pageIndex == 0) {
						// The first load may have signed in and synced the forum, on which the
						// menu's search item depends, so the menu is built again.
						getActivity().invalidateOptionsMenu();
						if (pinnedTopics != null
								&& pinnedTopics.size() > 0) {
							int insertAt = 0;
							for (ForumTopic pinnedTopic : pinnedTopics) {
								if (pinnedTopic.isIgnored) {
									continue;
								}
								pinnedTopic.isPinned = true;
								topics.add(insertAt++, pinnedTopic);
							}
						}
						if (announcementTopics != null
								&& announcementTopics.size() > 0) {
							int insertAt = 0;
							for (ForumTopic announcementTopic : announcementTopics) {
								if (announcementTopic.isIgnored) {
									continue;
								}
								announcementTopic.isAnnouncement = true;
								topics.add(insertAt++, announcementTopic);
							}
						}
					}
					// Board rows are put before the topic rows of the same page, so in Subscribed
					// mode the subscribed boards head the first page.
					List<ForumItem> items = new ArrayList<ForumItem>();
					if (boards != null && boards.size() > 0) {
						for (ForumBoard board : boards) {
							ForumItem item = new ForumItem();
							item.itemType = ForumItem.ItemType.Forum;
							item.forumId = board.forumId;
							item.boardTitle = board.title;
							item.boardDescription = board.description;
							item.isRead = board.isRead;
							item.boardIconUrl = board.iconUrl;
							items.add(item);
						}
					}
					ForumItem item;
					// Each topic is copied field by field into a ForumItem, so a new field on
					// ForumTopic shows in the list only if it is also copied here.
					for (ForumTopic topic : topics) {
						item = new ForumItem();
						item.itemType = ForumItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isPinned = topic.isPinned;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isIgnored = topic.isIgnored;
						item.replyCount = topic.replyCount;
						item.isRead = topic.isRead;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorLoginName = topic.authorLoginName;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canDelete = topic.canDelete;
						item.canClose = topic.canClose;
						item.isDeleted = topic.isDeleted;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canApprove = topic.canApprove;
						item.isApproved = topic.isApproved;
						item.canRename = topic.canRename;
						items.add(item);
					}

					// The adapter is built once, on the first successful page, with the card
					// layout for the current theme; later pages are added to it, and a theme
					// change needs a new adapter to take effect.
					if (adapter == null) {
						if (appContext.settings.isDarkTheme()) {
							adapter = new TopicListAdapter(
									appContext,
									R.layout.forum_topic,
									items,
									R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicListAdapter(
									appContext,
									R.layout.forum_topic,
									items,
									R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(items);
						// The list can lack an adapter when its view was built again while the
						// fragment instance, and so its adapter, was kept.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// The count includes the pinned and announcement topics inserted on the first
					// page. With a page size of 20, 18 ordinary topics plus 3 pinned make 21, so
					// paging goes on; 13 topics on any page end it.
					if (topics.size() < pageSize) {
						canLoadMore = false;
					}
					// Without the footer, the last visible row is a real item, and the scroll
					// listener's test for more still needs canLoadMore, which is now false.
					if (!canLoadMore) {
						listView.removeFooterView(footerView);
					}
					if (adapter == null
							|| adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					// After the first page, the list is moved to the top row below the header.
					if (pageIndex == 0) {
						listView.setSelectionAfterHeaderView();
					}
					fadeOutProgressBar();
				} else {
					// Reached when doInBackground returned false after an exception; any rows
					// already loaded are hidden behind the empty view.
					Toast.makeText(getActivity(),
								   getString(R.string.standard_error_message),
								   Toast.LENGTH_LONG).show();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					fadeOutProgressBar();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		/**
		 * Runs on the main thread before the background work, so loading is true before the scroll
		 * listener can look at it again.
		 */
		@Override
		public void onPreExecute() {
			loading = true;
			// A reload from the first page turns paging back on after an earlier last page. A
			// footer still in place, as after a refused user list, is not added twice.
			if (pageIndex == -1 && listView.getFooterViewsCount() == 0) {
				canLoadMore = true;
				listView.addFooterView(footerView, null, false);
			}
			// When rows are already shown, as when the next page is loading, the footer is the
			// only sign of work and the full progress bar stays hidden.
			if (adapter != null && adapter.getCount() != 0) {
				return;
			}
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * An alpha animation alone leaves the view's visibility as it was, so the bar is set to GONE
	 * when the fade ends; without this it would show again after the fade.
	 */
	public class ProgressHideListener implements
			Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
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
	 * Adds or removes the subscription of one topic by adapter index. The item's flag is flipped
	 * in doInBackground before the call, the row's icon was already changed by toggleSubscribeAt,
	 * and onPostExecute flips the flag back if the call fails.
	 */
	public class SubscribeTask extends
			AsyncTaskBase<Void, Void, ActionResult> {
		public ForumItem item;
		public int position;

		public SubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public ActionResult doInBackground(Void... params) {
			try {
				// The flag is changed before the network call, so the adapter shows the new state
				// while the request runs.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumRepository
							.unsubscribeTopic(
									moduleId,
									item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumRepository
							.subscribeTopic(moduleId,
											item.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ActionResult result) {
			fadeOutProgressBar();
			if (result == null || result.success == false) {
				// The flag flipped in the background is put back, and the row shows it again.
				item.isSubscribed = !item.isSubscribed;
				adapter.notifyDataSetChanged();
				// A failure message from the server is preferred; a null result from an exception,
				// or an empty message, gets the standard error text.
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message,
								   Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),
								   getString(R.string.standard_error_message),
								   Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
			try {
				// The item is taken on the main thread, before doInBackground reads it; board rows
				// and missing items request cancellation, since only topics can be subscribed.
				item = adapter.getItem(position);
				if (item == null
						|| item.itemType != ForumItem.ItemType.Topic) {
					cancel(false);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Serves two row kinds from one list: board rows inflated from a fixed card layout, and topic
	 * rows inflated from layoutId, which LoadTopicsTask picks by theme. Rows are recycled, so
	 * every visible part of a row is set on each call, never only when it differs from the
	 * default.
	 */
	public class TopicListAdapter extends
			ArrayAdapter<ForumItem> {
		public ApplicationContext appContext;
		public int layoutId;
		public LayoutInflater inflater;

		public TopicListAdapter(Context context, int resourceId,
							List<ForumItem> objects, int layoutId) {
			super(context, resourceId, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutId = layoutId;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reads items from the fragment's adapter field, which is this adapter once it is set on
		 * the list.
		 */
		@Override
		public int getItemViewType(int position) {
			return adapter.getItem(position).itemType.ordinal();
		}

		/**
		 * ListView recycles views only among rows of the same type, and each type returned must be
		 * below this count; the shown code uses the Forum and Topic ordinals, so a further
		 * ItemType needs a larger count.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView,
							ViewGroup parent) {
			// The type decides both the layout and the holder fields filled in, so a recycled view
			// always comes from a row of the same kind.
			if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
				try {
					TopicViewHolder holder;
					// A board row's layout is chosen by the theme at inflation time; only the icon
					// and title are looked up and kept in the holder.
					if (convertView == null) {
						if (appContext.settings.isDarkTheme()) {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_dark,
									null,
									false);
						} else {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_light,
									null,
									false);
						}

						holder = new TopicViewHolder();
						holder.boardIconView = convertView
								.findViewById(com.just.agentweb.R.id.icon);
						holder.boardTitleView = convertView
								.findViewById(com.just.agentweb.R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (TopicViewHolder) convertView.getTag();
					}
					ForumItem item = adapter
							.getItem(position);
					holder.boardTitleView.setText(item.boardTitle);
					// Unread boards are drawn in the footer color, and only when the module
					// supports read status and the user is signed in; otherwise the title color is
					// used, so read state never shows while signed out.
					if (appContext.settings.isDarkTheme()) {
						if (moduleData.supportsReadStatus()
								&& moduleData.isSignedIn()
								&& !item.isRead) {
							holder.boardTitleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
							holder.boardIconView
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
						} else {
							holder.boardTitleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
							holder.boardIconView
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
						}
					} else {
						if (moduleData.supportsReadStatus()
								&& moduleData.isSignedIn()
								&& !item.isRead) {
							holder.boardTitleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
							holder.boardIconView
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
						} else {
							holder.boardTitleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
							holder.boardIconView
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			} else {
				try {
					TopicViewHolder holder;
					// Every view a topic row uses is looked up once and kept in the holder tag, so
					// a recycled row skips findViewById.
					if (convertView == null) {
						convertView = inflater.inflate(layoutId, null, false);
						holder = new TopicViewHolder();
						holder.titleView = convertView
								.findViewById(R.id.topictitle);
						holder.replyCountView = convertView
								.findViewById(R.id.reply_num);
						holder.replyIconView = convertView
								.findViewById(R.id.reply_icon);
						holder.breakerView = convertView
								.findViewById(R.id.breaker);
						holder.likeCountView = convertView
								.findViewById(R.id.like_num);
						holder.likeIconView = convertView
								.findViewById(R.id.like_icon);
						holder.breaker3View = convertView
								.findViewById(R.id.breaker3);
						holder.viewCountView = convertView
								.findViewById(R.id.view_num);
						holder.viewIconView = convertView
								.findViewById(R.id.view_icon);
						holder.breaker2View = convertView
								.findViewById(R.id.breaker2);
						holder.subscribeIconView = convertView
								.findViewById(R.id.subscribe_icon);
						holder.authorView = convertView
								.findViewById(R.id.topicauthor);
						holder.shortContentView = convertView
								.findViewById(R.id.shortcontent);
						holder.timeView = convertView
								.findViewById(R.id.topictime);
						holder.userIconView = convertView
								.findViewById(R.id.usericon);
						holder.stickyIconView = convertView
								.findViewById(R.id.topic_sticky);
						holder.annIconView = convertView
								.findViewById(R.id.topic_ann);
						holder.closeIconView = convertView
								.findViewById(R.id.close);

						holder.forumTitleLayout = convertView
								.findViewById(R.id.forumtitle_lay);
						holder.forumNameView = convertView
								.findViewById(R.id.forumtitle);

						convertView.setTag(holder);
					} else {
						holder = (TopicViewHolder) convertView.getTag();
					}
					ForumItem item = adapter
							.getItem(position);
					// The title color follows the same unread rule as board rows: footer color
					// only for an unread topic in a module that supports read status while signed
					// in.
					if (appContext.settings.isDarkTheme()) {
						if (moduleData.supportsReadStatus()
								&& moduleData.isSignedIn()
								&& !item.isRead) {
							holder.titleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
						} else {
							holder.titleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
						}
					} else {
						if (moduleData.supportsReadStatus()
								&& moduleData.isSignedIn()
								&& !item.isRead) {
							holder.titleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
						} else {
							holder.titleView
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
						}
					}
					// The strike-through flag is cleared as well as set, because a recycled row
					// may still carry it from an ignored topic drawn there before.
					if (item.isIgnored) {
						holder.titleView.setPaintFlags(holder.titleView
															   .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.titleView.setPaintFlags(holder.titleView
															   .getPaintFlags()
															   & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

					holder.titleView.setText(item.title);

					// The secondary texts all use the theme's footer color, whatever the read
					// state.
					if (appContext.settings.isDarkTheme()) {
						holder.authorView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
						holder.replyCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
						holder.viewCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
						holder.likeCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
						holder.timeView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
						holder.shortContentView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_dark_footer));
					} else {
						holder.authorView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
						holder.replyCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
						holder.likeCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
						holder.viewCountView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
						holder.timeView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
						holder.shortContentView
								.setTextColor(appContext
											  .getResources()
											  .getColor(
													  R.color.theme_light_footer));
					}

					// The author shown is the first non-null of authorName, authorDisplayName and
					// authorLoginName; if all are null the text is cleared, so a recycled row
					// never keeps an earlier name.
					String displayName = item.authorName;
					if (displayName == null) {
						displayName = item.authorDisplayName;
					}
					if (displayName == null) {
						displayName = item.authorLoginName;
					}
					if (displayName == null) {
						holder.authorView.setText("");

					} else {
						holder.authorView.setText(displayName);
					}
					// A count of zero hides both the number and its icon; negative counts are
					// hidden the same way.
					if (item.viewCount > 0) {
						holder.viewCountView.setText(String
														 .valueOf(item.viewCount));
						holder.viewCountView
								.setVisibility(View.VISIBLE);
						holder.viewIconView
								.setVisibility(View.VISIBLE);
					} else {
						holder.viewCountView
								.setVisibility(View.GONE);
						holder.viewIconView
								.setVisibility(View.GONE);
					}
					if (item.replyCount > 0) {
						holder.replyCountView.setText(String
															  .valueOf(item.replyCount));
						holder.replyCountView
								.setVisibility(View.VISIBLE);
						holder.replyIconView
								.setVisibility(View.VISIBLE);
					} else {
						holder.replyCountView
								.setVisibility(View.GONE);
						holder.replyIconView
								.setVisibility(View.GONE);
					}
					// The like count also hides or shows breaker3 along with its icon and number.
					if (item.likeCount > 0) {
						holder.likeCountView.setText(String
															 .valueOf(item.likeCount));
						holder.likeCountView
								.setVisibility(View.VISIBLE);
						holder.likeIconView
								.setVisibility(View.VISIBLE);
						holder.breaker3View
								.setVisibility(View.VISIBLE);
					} else {
						holder.likeCountView.setVisibility(View.GONE);
						holder.likeIconView
								.setVisibility(View.GONE);
						holder.breaker3View
								.setVisibility(View.GONE);
					}

					// The last reply time is shown when present, else the post time; a time from
					// today shows as a clock time, any other day as a date, both in the device's
					// time zone.
					Date displayTime = item.lastReplyTime;
					if (displayTime == null)
						displayTime = item.postTime;
					if (displayTime != null) {
						holder.timeView.setVisibility(View.VISIBLE);
						if (DateFormatter.isSameDay(displayTime,
												  new Date())) {
							holder.timeView.setText(DateFormatter
															.formatTime(
																	appContext,
																	displayTime,
																	TimeZone.getDefault()));
						} else {
							holder.timeView.setText(DateFormatter
															.formatDate(
																	appContext,
																	displayTime,
																	TimeZone.getDefault()));
						}
					} else {
						// With no time at all, the view is left visible with empty text, so it
						// still counts as visible in the breaker count below.
						holder.timeView.setVisibility(View.VISIBLE);
						holder.timeView.setText("");
					}

					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContentView.setText(item.shortContent);
						holder.shortContentView
								.setVisibility(View.VISIBLE);
					} else {
						holder.shortContentView
								.setVisibility(View.GONE);
					}
					// A non-empty avatar URL is loaded into the image view; otherwise the theme's
					// default avatar is set, so a recycled row does not keep an earlier user's
					// picture.
					if (item.avatarUrl != null
							&& item.avatarUrl.length() > 0) {
						Uri imageUri = Uri.parse(item.avatarUrl);
						holder.userIconView.setImageURI(imageUri);
					} else if (appContext.settings.isDarkTheme()) {
						holder.userIconView
								.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.userIconView
								.setImageResource(R.drawable.default_avatar_light);
					}
					if (item.isClosed) {
						holder.closeIconView.setVisibility(View.VISIBLE);
					} else {
						holder.closeIconView.setVisibility(View.GONE);
					}
					if (item.isPinned) {
						holder.stickyIconView
								.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIconView.setVisibility(View.GONE);
					}
					if (item.isAnnouncement) {
						holder.annIconView.setVisibility(View.VISIBLE);
					} else {
						holder.annIconView.setVisibility(View.GONE);
					}

					// Both breakers start hidden and are shown by counting the visible reply, view
					// and time parts. For example, replies 5, views 0 and a time give a count of 2
					// that is not the replies-and-views-without-time case, so only breaker2 shows;
					// a count of 1 shows neither.
					holder.breakerView.setVisibility(View.GONE);
					holder.breaker2View.setVisibility(View.GONE);
					int itemCount = 0;
					if (holder.replyCountView.getVisibility() == View.VISIBLE) {
						++itemCount;
					}

					if (holder.viewCountView.getVisibility() == View.VISIBLE) {
						++itemCount;
					}

					if (holder.timeView.getVisibility() == View.VISIBLE) {
						++itemCount;
					}

					if (itemCount == 3) {
						holder.breakerView
								.setVisibility(View.VISIBLE);
						holder.breaker2View
								.setVisibility(View.VISIBLE);
					} else if (itemCount == 2) {
						if (holder.replyCountView.getVisibility() == View.VISIBLE
								&& holder.viewCountView.getVisibility() == View.VISIBLE
								&& holder.timeView.getVisibility() == View.GONE) {
							holder.breakerView
									.setVisibility(View.VISIBLE);
							holder.breaker2View
									.setVisibility(View.GONE);
						} else {
							holder.breakerView
									.setVisibility(View.GONE);
							holder.breaker2View
									.setVisibility(View.VISIBLE);
						}
					}
					// The subscribe icon here follows the item flag, which SubscribeTask changes
					// and reverts, so notifyDataSetChanged redraws it to match.
					if (item.isSubscribed) {
						holder.subscribeIconView
								.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIconView
								.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}

			// When a lookup above throws, the error is logged and convertView is returned as it
			// stands.
			return convertView;
		}
	}

	/**
	 * One holder class serves both row kinds: board rows fill only boardTitleView and
	 * boardIconView, topic rows fill the rest.
	 */
	public class TopicViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView replyCountView;
		public ImageView replyIconView;
		public ImageView breakerView;
		public TextView likeCountView;
		public ImageView likeIconView;
		public ImageView breaker3View;
		public TextView viewCountView;
		public ImageView viewIconView;
		public ImageView breaker2View;
		public ImageView subscribeIconView;
		public SimpleDraweeView userIconView;
		public TextView shortContentView;
		public TextView timeView;
		public ImageView stickyIconView;
		public ImageView annIconView;
		public ImageView closeIconView;
		public RelativeLayout forumTitleLayout;
		public TextView forumNameView;
		public TextView boardTitleView;
		public ImageView boardIconView;
	}

	/**
	 * Implemented by the host activity, checked in onAttach; openTopicAt calls it with the topic's
	 * module, forum and topic ids.
	 */
	public interface OnTopicSelectedListener {
		void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Built on the thread that creates the fragment and used only to stop the swipe indicator
	 * after a delay.
	 */
	public final Handler handler = new Handler();
	public ApplicationContext appContext;
	public com.appyet.data.Module module;
	public String forumId, userId, userName, searchQuery;
	public long moduleId;
	public boolean canLoadMore = true;
	public boolean loading = false;
	public MenuItem searchMenuItem = null;
	public LoadTopicsTask loadTask;
	public TopicListAdapter adapter;
	public ForumModule moduleData;
	public TextView emptyView;
	public View footerView;
	public MultiSwipeRefreshLayout swipeLayout;
	public DisplayMode displayMode;
	public SearchView searchView;
	public FloatingActionButton fab;
	/**
	 * -1 means no page loaded; it is reset to -1 to reload from the first page and advanced by one
	 * after each successful page.
	 */
	public int pageIndex = -1;
	/**
	 * Used as the page size for the repository calls and as the test for the last page: fewer
	 * topics than this ends paging.
	 */
	public int pageSize = 20;
	@SuppressWarnings("unused")
	public int topicCount = 0;
	public ObservableListView listView;
	public OnTopicSelectedListener listener;
	/**
	 * Either 0 or 1; list positions from the ListView count the header, so handlers subtract this
	 * to get adapter indexes.
	 */
	public int headerCount;
	public View headerView;
	public MainActivity mainActivity;
	/**
	 * Set in onCreateOptionsMenu to true only for Browse mode; the scroll callback shows or hides
	 * the button only while it is true.
	 */
	public boolean showFab = false;

	/**
	 * Resolves the theme's action bar size attribute to pixels, or -1 when the attribute is
	 * missing; the typed array is recycled before returning.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		// Calculate the approx height of the ActionBar
		int[] abSizeAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray abTypedArray = getActivity().obtainStyledAttributes(tv.data, abSizeAttr);
		int actionBarHeight = abTypedArray.getDimensionPixelSize(0, -1);
		abTypedArray.recycle();
		return actionBarHeight;
	}

	/**
	 * Takes a list position, header included, and returns its row view only while on screen; child
	 * indexes count from the first visible row, so with the first visible at 10, position 12 is
	 * child 2.
	 */
	public final View getViewAtPosition(int position) {
		try {
			if ((position < listView.getFirstVisiblePosition()) || (position > listView.getLastVisiblePosition())) {
				return null;
			}
			return listView.getChildAt(position - listView.getFirstVisiblePosition());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Does nothing when the fragment has no view; the bar is hidden by ProgressHideListener once
	 * the fast fade ends.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
																				 R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Opens a board either as another topic list in Browse mode or as a board browser. A leaf
	 * board, or one listed in the module's boards, goes to ForumBrowseFragment; any other board
	 * found by getBoard opens as a topic list.
	 */
	public void openForumScreen(Long moduleId, String forumId,
							String parentForumId) {
		try {
			ForumModule moduleData = appContext.forumRepository
					.getModuleData(moduleId);
			ForumBoard boardInfo = appContext.forumRepository
					.getBoard(moduleId, forumId);
			// A board id the repository does not know leaves the screen unchanged.
			if (boardInfo == null) {
				return;
			}
			boolean isThreadedView = false;
			if (boardInfo.isLeaf) {
				isThreadedView = false;
			} else {
				boolean isChild = false;
				for (ForumBoard board : moduleData.boards) {
					if (board.forumId.equals(forumId)) {
						isChild = true;
						break;
					}
				}
				if (isChild) {
					isThreadedView = false;
				} else {
					isThreadedView = true;
				}
			}
			// The two targets read different argument keys: the topic list uses the ARG_ keys, the
			// browse fragment ForumId and ModuleId.
			if (isThreadedView || parentForumId == forumId) {
				Fragment fragment = new ForumTopicFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ARG_FORUM_ID",
								 forumId);
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE",
									   DisplayMode.Browse);
				fragment.setArguments(bundle);
				// The transaction runs on the parent fragment's child manager and is added to the
				// back stack, so Back returns to this list.
				FragmentTransaction fragmentTransaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.forum_topic_root_frame,
											   fragment,
											   "ForumTopicFragment");
				fragmentTransaction.addToBackStack("ForumTopicFragment");
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// commitAllowingStateLoss does not throw once the activity state is saved, but a
				// transaction made then may be lost if the activity is rebuilt.
				fragmentTransaction.commitAllowingStateLoss();
			} else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);
				fragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.forum_browse_root_frame,
											   fragment,
											   "ForumBrowseFragment");
				fragmentTransaction.addToBackStack("ForumBrowseFragment");
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter index, so callers remove the header count first.
	 */
	public final void openForumAt(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			openForumScreen(moduleId, item.forumId,
							"-1");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The selected item is stored in the shared selection state before the host is told, so the
	 * topic screen can read the row's data.
	 */
	public final void openTopicAt(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			if (item == null)
				return;
			if (item.itemType != ForumItem.ItemType.Topic)
				return;
			appContext.selectionState.selectedTopic = item;
			listener.onTopicSelected(moduleId, item.forumId,
									 item.topicId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Called once the search action view exists; submitting a query leads to onQueryTextSubmit,
	 * which opens the search activity.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			// The searchable configuration is looked up for the host activity's component.
			if (searchManager != null) {
				SearchableInfo info = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter index; board rows and missing items are ignored, and Errors as well as
	 * Exceptions are logged instead of leaving the method.
	 */
	public final void shareTopicAt(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			if (item == null)
				return;
			if (item.itemType != ForumItem.ItemType.Topic)
				return;
			String url = ForumRepository.buildTopicUrl(moduleData,
																	item.topicId, item.title,
																	item.forumId, item.isAnnouncement);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								 item.title);
			// The shared text is the title, a blank line and the topic URL built by the repository
			// for this module.
			shareIntent.putExtra(Intent.EXTRA_TEXT, item.title
					+ "\n\n" + url);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent,
											   getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * Needs the fragment's view; if there is none the lookup throws and is logged.
	 */
	public final void showProgressBar() {
		try {
			getView().findViewById(R.id.progress)
					.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The position is a list position, with headers counted. The icon is set to the opposite of the
	 * current flag, matching the flip SubscribeTask makes. If the row is off screen,
	 * getViewAtPosition returns null, the lookup throws, and the catch skips the task.
	 */
	public final void toggleSubscribeAt(int position) {
		try {
			ForumItem item = adapter.getItem(position - headerCount);
			if (item.isSubscribed) {
				getViewAtPosition(position)
						.findViewById(R.id.subscribe_icon)
								   .setVisibility(View.GONE);
			} else {
				getViewAtPosition(position)
						.findViewById(R.id.subscribe_icon)
								   .setVisibility(View.VISIBLE);
			}
			// The task gets the adapter index, because it reads the item from the adapter, while
			// the row lookup above used the list position.
			new SubscribeTask(position - headerCount).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * The query is not run here: it opens the search activity for this module, and the search
	 * action view is collapsed so it is closed on return.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent searchIntent = new Intent(appContext,
										 ForumSearchActivity.class);
		searchIntent.putExtra("ARG_MODULE_ID", moduleId);
		searchIntent.putExtra("ARG_SEARCH_QUERY",
							  query);
		appContext.startActivity(searchIntent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Returning false lets the SearchView handle text changes itself.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * The swipe indicator is stopped after one second whether or not the load has finished; the
	 * list's own progress shows for the rest.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 1000);
		// A load already running is left alone, so repeated pulls never start two tasks that would
		// add the same page twice.
		if (loadTask == null
				|| loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed) {
				appContext.forumRepository.refreshSubscriptions(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Back to -1 so the new task asks for page 0 and onPreExecute turns paging and the
			// footer back on.
			pageIndex = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * Reads the arguments, sets up header, FAB, listeners and footer, then either starts the first
	 * load or shows the results this instance already holds.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");
			module = appContext.moduleRepository
					.getModule(moduleId);
			moduleData = appContext.forumRepository
					.getModuleData(moduleId);
			displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}
			View view = getView();
			emptyView = view.findViewById(R.id.empty);
			listView = view.findViewById(R.id.list);
			// A blank header keeps the first row below the bars: in the search activity it is the
			// action bar height plus 4 dp, in MainActivity plus 54 dp, so with a 56 dp bar it is
			// 110 dp there.
			headerCount = 0;

			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int headerFooterHeight = 4;
				if (getActivity() instanceof MainActivity) {
					headerFooterHeight += 50;
				}
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																		getActionBarHeight() + DimenUtils
																				.dpToPx(appContext, headerFooterHeight)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			// Scroll callbacks drive the FAB and the app bars in onUpOrCancelMotionEvent.
			listView.setScrollViewCallbacks(this);

			fab = view.findViewById(R.id.float_action_button);
			// The pressed color is the theme's FAB color with its alpha adjusted by 0.2; a color
			// string that does not parse is logged and the button keeps its default colors.
			try {
				fab.setColorNormal(Color.parseColor(appContext.settings
															.getTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorUtils.adjustAlpha(
						Color.parseColor(appContext.settings.getTheme().FloatActionButtonBgColor),
						0.2));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			
			if (showFab) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Signed-out users go to sign-in; signed-in users open the new topic screen
					// for this forum with request code 4, which onActivityResult watches.
					if (moduleData.isSignedIn() == false) {
						Intent gotoPageIntent = new Intent(
								appContext, ForumSignInActivity.class);
						gotoPageIntent.putExtra(
								"ARG_MODULE_ID",
								moduleId);
						appContext
								.startActivity(gotoPageIntent);
					} else {
						Intent gotoPageIntent = new Intent(
								appContext, ForumNewTopicActivity.class);
						gotoPageIntent.putExtra(
								"ARG_MODULE_ID",
								moduleId);
						gotoPageIntent.putExtra(
								"ARG_FORUM_ID",
								forumId);
						startActivityForResult(gotoPageIntent, 4);
					}
				}
			});
			// Both views stay hidden until a load or the stored adapter decides which to show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			registerForContextMenu(listView);

			if (appContext.settings.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark)
									  );
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light)
									  );
			}
			// ListView Item Click Listener
			listView.setOnItemClickListener(new
													AdapterView.OnItemClickListener() {

														@Override
														public void onItemClick(AdapterView<?> parent,
																				View view, int position, long id) {
															// The item comes from the list, so the header row,
															// if tapped, gives no ForumItem; the adapter index
															// passed on removes the header count.
															ForumItem item = (ForumItem) parent.getItemAtPosition(position);
															if (item.itemType == ForumItem.ItemType.Forum) {
																openForumAt(position - headerCount);
															} else {
																openTopicAt(position - headerCount);
															}
														}
													});
			// on scrollListener for endless listview
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// More is loaded when the last row, normally the loading footer, is in view,
					// paging is on and the previous task has finished. For example, 22 rows
					// (header, 20 items, footer) with 7 visible from row 15 give 15 + 7 = 22, so
					// the next page starts.
					if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0
							&& firstVisibleItem + visibleItemCount == totalItemCount
							&& !loading
							&& loadTask != null
							&& loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
						loadTask = new LoadTopicsTask();
						loadTask.execute();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			// The header and footer are first added before any setAdapter call. On older platform
			// versions, adding a header after the adapter is set throws.
			if (canLoadMore) {
				// The footer is added only while paging is on, so an instance whose last page
				// already ended paging gets no footer when its view is built again.
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
			// A kept task means this instance already loaded once and its view is being built
			// again; only a finished task has results to show, and a running one shows them itself
			// in onPostExecute.
			if (loadTask == null) {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			} else {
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
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Request code 4 is the new topic screen; result code 1 reloads the list from the first page
	 * so the new topic appears, even while another load runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * The cast fails fast when the host activity does not implement the listener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
												 + " must implement OnTopicSelectedListener");
		}
	}

	/**
	 * Context menu selections reach every fragment, so only the fragment visible to the user
	 * handles them; the others return false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				// The toggle takes the list position, since toggleSubscribeAt looks up the row
				// view by it; share takes the adapter index.
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribeAt(info.position);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopicAt(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return super.onContextItemSelected(item);
			}
		} else {
			return false;
		}
	}

	/**
	 * Options menu callbacks are turned on here; appContext is taken from the activity's
	 * application, so it must be an ApplicationContext.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The menu title is the item's title; a board row has no title, so the header stays
			// unset.
			String topicTitle = adapter.getItem(info.position - headerCount).title;
			if (topicTitle != null) {
				menu.setHeaderTitle(topicTitle);
			}
			getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem menuSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribing needs a session, so the toggle is hidden while signed out.
			if (moduleData.isSignedIn() == false) {
				menuSubscribe.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			// Whatever the search mode set first, the branch below decides the final state: search
			// shows only when the user is signed in or search is enabled and the host is
			// MainActivity, where its SearchView is set up.
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.forumSettings.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			if (moduleData.isSignedIn() || moduleData.isSearchEnabled()) {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			} else {
				searchMenuItem.setVisible(false);
			}
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
			// New topic and the FAB are offered only in Browse mode, the only mode with a single
			// forum to post to.
			newTopicItem.setVisible(displayMode == DisplayMode.Browse);
			showFab = displayMode == DisplayMode.Browse;
			if (showFab) {
				fab.show(false);
			} else {
				fab.hide(false);
			}
			// Icon tints are chosen by whether the theme's action bar color parses exactly to
			// white.
			if (ColorParser.parseColor(appContext.settings.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
				newTopicItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newTopicItem, com.just.agentweb.R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
				newTopicItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newTopicItem, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			// Subscribing to one topic is offered from the context menu, not from the options
			// menu.
			MenuItem toggleSubscribeItem = menu
					.findItem(R.id.menu_toggle_subscribe);
			toggleSubscribeItem.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The layout is inflated without a parent, so its root layout parameters are not applied from
	 * a container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * New thread works like the FAB. Refresh works like a pull, without the swipe indicator, and
	 * does nothing while a load runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_thread) {
			if (moduleData.isSignedIn() == false) {
				Intent gotoPageIntent = new Intent(appContext,
												   ForumSignInActivity.class);
				gotoPageIntent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(gotoPageIntent);
			} else {
				Intent gotoPageIntent = new Intent(appContext,
												   ForumNewTopicActivity.class);
				gotoPageIntent.putExtra("ARG_MODULE_ID", moduleId);
				gotoPageIntent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(gotoPageIntent, 4);
			}
		} else if (item.getItemId() == R.id.menu_refresh) {
			if (loadTask == null
					|| loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
				if (displayMode == DisplayMode.Subscribed) {
					appContext.forumRepository
							.refreshSubscriptions(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The refresh item is enabled again each time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext.analytics.trackScreen(ScreenType.FeedArticleView);
		// The activity may have an app bar search field; tapping it expands the menu's search
		// item, and it is shown only when the search mode is 2.
		TextView searchBar = getActivity().findViewById(R.id.app_bar_search);
		if (searchBar != null) {
			searchBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.forumSettings.getSearchMode() == 2) {
				searchBar.setVisibility(View.VISIBLE);
			} else {
				searchBar.setVisibility(View.GONE);
			}
		}
		// Setting the menu visible each time the fragment resumes makes its items take part in the
		// options menu.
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
		swipeLayout = view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
											android.R.color.holo_blue_light, android.R.color.holo_orange_light,
											android.R.color.holo_green_light);
		// The swipe indicator is moved down by the action bar height plus 50 dp at both ends, so
		// it appears below the bars rather than under them.
		int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		float headerFooterHeight = 50.0F;
		swipeStart += getActionBarHeight() + DimenUtils.dpToPx(getContext(),
															   headerFooterHeight);
		swipeEnd += getActionBarHeight() + DimenUtils.dpToPx(getContext(), headerFooterHeight);
		swipeLayout.setProgressViewOffset(false, swipeStart, swipeEnd);
		// The list and the empty view are passed as the layout's swipeable children.
		swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.settings.isDarkTheme()) {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark)
										   );
		} else {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light)
										  );
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * DOWN means the content moves down: the FAB is shown. UP hides it. Both happen only when
	 * showFab is true and the button is not already in that state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (showFab && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && fab.isHidden()) {
				fab.show(true);
			}
		}
		// Like the FAB, the app bars are hidden when the list scrolls down (ScrollState.UP: its
		// content moves up) and shown when it scrolls up, only in MainActivity, and uiController
		// is kept in step.
		if (mainActivity != null) {
			if (scrollState == ScrollState.DOWN) {
				if (mainActivity.areBarsHidden()) {
					mainActivity.showBars(null);
					appContext.uiController.show();
				}
			} else if (scrollState == ScrollState.UP) {
				if (mainActivity.areBarsHidden() == false) {
					mainActivity.hideBars(null);
					appContext.uiController.hide();
				}
			}
		}
	}

	/**
	 * Scroll offsets are not used; only the up and cancel callback above reacts to scrolling.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}
}
