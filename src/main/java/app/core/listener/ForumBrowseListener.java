package app.core.listener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

import app.forum.topic.ForumBrowseFragment;

/**
 * Takes Back for MainActivity while a ForumBrowseFragment shows: the boards that openForumScreen
 * opened close first, the last opened first, and then the activity.
 */
public class ForumBrowseListener {
    private final MainActivity activity;
    private final ForumBrowseFragment fragment;

    public ForumBrowseListener(MainActivity activity, ForumBrowseFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Closes the board opened last; false when no board is open. */
    public boolean onBackPressed() {
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            children.popBackStack();
            return true;
        }
        Fragment parent = fragment.getParentFragment();
        if (parent instanceof ForumBrowseFragment) {
            // This fragment is itself a board on its parent's back stack.
            parent.getChildFragmentManager().popBackStack();
            activity.setFragmentListener(new ForumBrowseListener(activity, (ForumBrowseFragment) parent));
            return true;
        }
        return false;
    }
}
