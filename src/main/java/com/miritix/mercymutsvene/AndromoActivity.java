package com.miritix.mercymutsvene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's own content view and the toolbar, Up goes to
 * the first parent class the screen names, and the toolbar colour is handed to the screen once it
 * is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen shows Up. Only the "material" navigation style has a parent screen,
     * and only when one of the screen's parent class names exists.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.findParentClass() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Gets the toolbar colour and its contrasting colour; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int contrastingColor);

    /**
     * Sets the screen's layout. Called from onCreate, so the views exist once the subclass's
     * onCreate continues.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has returned here, so the views it inflates exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getThemeColor(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu the subclass inflated. The screens add no shared items, so
     * withSharedItems is false and nothing is added.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withSharedItems) {
        return true;
    }

    /**
     * Ads load when the screen is created; the app has no delayed ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the parent class names that exists, or null.
     */
    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        return null;
    }
}
