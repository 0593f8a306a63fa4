/*
 * Hosts one page fragment named in the launching intent, on an optional theme, and lets that page
 * handle back before the activity does. The fragment is created through the fragment factory from
 * its class name and receives the whole extras bundle as its arguments.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.BaseFragment;

/**
 * The activity that shows the page fragment named in its extras ("AbsActivity.KEY_ENTRY_FRAGMENT"),
 * with the theme of "AbsActivity.KEY_ACTIVITY_THEME" when given. The other extras are the
 * fragment's arguments; back goes to the page first.
 */
public class OperateActivity extends ActivityLauncher {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0);
        if (theme != 0) {
            // Set before super.onCreate, ahead of any view creation, because setTheme must be
            // called before views are made.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), name);
            fragment.setArguments(getIntent().getExtras());
            // Reordering lets a page that finishes itself while it is created close at once.
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A BaseFragment that returns true has handled back; anything else falls through to the
        // default behaviour.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
