/*
 * Base of every screen. onCreate calls the setContentView() hook; the layout the subclass gives
 * there is placed below the app toolbar (an android.widget.Toolbar set as the action bar, coloured
 * with the theme's colorPrimary and styled with its toolbar_theme) when isToolbarEnabled(). Up is
 * offered only when isParentReachable(). Once the subclass has built its views, the toolbar's
 * colours go to onToolbarSwatchReady, and after the first frame onDelayedAdLoad runs.
 */
package com.mivorio.dev872461.app1001551;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Answers whether a screen's Up target exists: the first of its getParentClassNamesArray()
     * that this app declares as an activity. A screen keeps one checker for all its instances, so
     * the answer is kept per key (the family of parent screens asked about).
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(Activity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = findParent((MivorioActivity) activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }

        static ComponentName findParent(MivorioActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }

    private Toolbar toolbar;
    private int toolbarColor = -1;
    private int toolbarTextColor = -1;

    /** Gives the screen's layout, through setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Gets the toolbar's background colour and the colour of text on it (-1, white, for either
     * that the theme does not give).
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    /** Runs once the screen has drawn its first frame; subclasses load their ad here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (toolbar != null) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(toolbarColor, toolbarTextColor);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Shows the layout below the toolbar, which takes the toolbar theme's colours. */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        TypedArray attrs = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.toolbar_theme});
        toolbarColor = attrs.getColor(0, -1);
        int toolbarTheme = attrs.getResourceId(1, 0);
        attrs.recycle();
        Context toolbarContext = toolbarTheme != 0 ? new ContextThemeWrapper(this, toolbarTheme) : this;
        attrs = toolbarContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        toolbarTextColor = attrs.getColor(0, -1);
        attrs.recycle();
        toolbar = new Toolbar(toolbarContext);
        toolbar.setBackgroundColor(toolbarColor);
        frame.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = getLayoutInflater().inflate(layoutResID, frame, false);
        frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(frame);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Finishes a menu the subclass has inflated: unless keepIconColors, item icons are tinted with
     * the toolbar's text colour so they show on it. Returns true, so the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbar != null) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
