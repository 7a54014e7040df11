/*
 * Sets up every screen the same way. onCreate calls the subclass's setContentView(), installs the
 * layout's R.id.toolbar as the action bar when it exists and the screen allows it, reports a
 * swatch of -1/-1, and posts onDelayedAdLoad to the main looper. Up navigation depends on
 * findParentClass, which resolves the first loadable name from getParentClassNamesArray.
 * onOptionsItemSelected then restarts that class with CLEAR_TOP and finishes the current screen.
 */
package com.braralio.radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen through setContentView(), sets up the
 * toolbar with the title and Up to the parent screen, and loads the content ad once the screen is
 * up. The hooks below are what a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Whether a screen's parent, named in its getParentClassNamesArray, can be opened. */
    public static class ParentChecker {
        /**
         * The flavor argument is not read; the answer depends only on whether findParentClass
         * resolves one of the screen's parent names.
         */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            return activity.findParentClass() != null;
        }
    }

    /**
     * Bound to the main looper, so the posted ad load runs on the UI thread only after onCreate
     * and the current message have finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Controls only whether the Up arrow is shown; onOptionsItemSelected still handles home
     * whenever a parent class resolves.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screen's parent, the first that exists is opened by Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's kind and title, for analytics, which this app doesn't send. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Called once the screen is up, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** Called when the toolbar is set up; -1 where the screen has no swatch or title colour. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The app has no menu items of its own to add, so withDefaults adds nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar exists only once the subclass has
        // inflated its layout.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A screen that finishes during creation never loads its ad.
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = findParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP reuses a parent instance already in the back stack and drops the screens
            // above it; finish() then removes this one too.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names in order and returns the first class that loads; an empty array or names
     * that all fail yield null, which turns Up handling off.
     */
    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // The next name may exist.
            }
        }
        return null;
    }
}
