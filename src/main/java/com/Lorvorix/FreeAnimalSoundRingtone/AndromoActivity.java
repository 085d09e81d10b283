/*
 * Base for the app's screens. onCreate calls the subclass's setContentView hook, then shows the
 * action bar's up arrow exactly when isParentReachable says so. The abstract methods are hooks
 * each screen supplies. ParentChecker can answer isParentReachable by probing the class names from
 * getParentClassNamesArray. The empty methods are callbacks a screen may override.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the soundboard screens: it sets the screen's content view and shows the up arrow only
 * when a parent screen can be reached. The screens override its hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the parent classes a screen names exists in the app.
     */
    public static class ParentChecker {

        /**
         * @param style the look of the up navigation the screen asks for
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            // Probes the names in array order and stops at the first one the class loader finds.
            // An empty array, or one whose names all fail, yields false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next one
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the screen has no action bar, and then there is no up
        // arrow to set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the toolbar colours once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
    }

    /**
     * Called when ads are loaded later than the screen.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own menu.
     *
     * @param addBaseItems whether the base adds items of its own; it has none to add
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addBaseItems) {
        // Returns the platform's result for the menu the screen has already filled.
        return super.onCreateOptionsMenu(menu);
    }
}
