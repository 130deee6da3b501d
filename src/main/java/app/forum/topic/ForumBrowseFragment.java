package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.thailand.news.english.R;

import app.core.config.Constants.DisplayMode;
import app.core.listener.ForumBrowseListener;
import app.core.util.ErrorLogger;

/**
 * Hosts the forum topic list as a child fragment. The module id comes from the "ModuleId" argument
 * and the forum id from "ForumId"; both, and the display mode (Browse unless the host gave another)
 * with its user, are passed on under the ARG_ keys the topic fragment reads.
 */
public class ForumBrowseFragment extends Fragment {
    private long moduleId;
    private ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Load topic list
            final Handler handler = new Handler();
            // Posting with zero delay defers the child transaction until this lifecycle callback
            // has returned. By then the fragment may be gone, hence the isAdded check.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Make sure class is still active
                    if (!ForumBrowseFragment.this.isAdded()) {
                        return;
                    }

                    // The child fragment manager restores its children after re-creation, so the
                    // tag lookup keeps a second topic fragment from being stacked on top.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        // Adding new fragment
                        final ForumTopicFragment topicFragment = new ForumTopicFragment();

                        Bundle bundleArgs = new Bundle(getArguments());
                        // moduleId is set in onCreateView, which runs before onActivityCreated, so
                        // it holds the argument value by the time this runnable runs.
                        bundleArgs.putLong("ARG_MODULE_ID", moduleId);
                        bundleArgs.putString("ARG_FORUM_ID", getArguments().getString("ForumId"));
                        if (bundleArgs.getSerializable("ARG_DISPLAY_MODE") == null) {
                            bundleArgs.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                        }
                        topicFragment.setArguments(bundleArgs);
                        topicFragment.setRetainInstance(true);

                        // commit the transaction
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, topicFragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            //Register click listener
            MainActivity mainActivity = (MainActivity) getActivity();
            // Re-registered on every resume so the activity routes clicks to this fragment again
            // after returning from another screen.
            mainActivity.setFragmentListener(new ForumBrowseListener(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
