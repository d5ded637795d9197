package com.ixlerel.dev14133.app171910;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), sets up
 * the action bar (Up only when a parent screen is reachable) and posts onDelayedAdLoad to run
 * once the first frame's work is done.
 */
public class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes to the first parent screen that this app declares. */
    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = isParentReachable() ? findParent(this) : null;
        if (parent == null) {
            return super.getSupportParentActivityIntent();
        }
        return new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Sets the screen's layout; called by onCreate. */
    protected void setContentView() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that may lead to this one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with the toolbar's background and title colors once they are known; -1 means none.
     * This base has no swatch source of its own, so only subclasses that find one call it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int colorPrimary) {
    }

    /** Runs once on the main thread after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a subclass's options menu. This base adds no items of its own, so the flag asking
     * for them changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    // The first of the activity's parent class names that this app declares as a screen.
    private static String findParent(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {
        /**
         * @param style the screens' layout style; all screens of this app share it, so it does
         *              not narrow the search
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }
}
