/*
 * Starts host activities through a fluent builder: with picks the caller and the activity class,
 * the builder's setters collect the fragment class, its arguments and the theme, and start packs
 * them all into one Intent. The arguments become Intent extras next to the fragment and theme
 * keys. A builder keeps its state, so calling start again starts another activity with the same
 * extras.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the activities that host a page fragment, and the one builder that starts them: the
 * fragment's class name goes in extra "AbsActivity.KEY_ENTRY_FRAGMENT", the theme in
 * "AbsActivity.KEY_ACTIVITY_THEME", and the other extras become the fragment's arguments.
 */
public abstract class ActivityLauncher extends FragmentActivity {
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";

    /**
     * Stores the caller and the host class on a new builder; start uses them unless
     * start(Activity, Class) replaces them.
     */
    public static LaunchBuilder with(Activity activity, Class<? extends ActivityLauncher> launcher) {
        LaunchBuilder builder = new LaunchBuilder();
        builder.activity = activity;
        builder.launcher = launcher;
        return builder;
    }

    /**
     * Collects the fragment, its arguments and the theme, then starts the host activity. The
     * web page setters (url, title, navigation) fill the arguments HtmlFragment reads.
     */
    public static class LaunchBuilder {
        /**
         * Becomes the Intent extras in start.
         */
        protected Bundle args = new Bundle();
        protected Class<?> fragmentClass;
        private Activity activity;
        private Class<? extends ActivityLauncher> launcher;
        /**
         * 0 means unset: no theme extra is sent and no title resource is looked up.
         */
        private int theme;
        private int titleRes;

        public LaunchBuilder fragment(Class<?> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public LaunchBuilder setFragment(Class<?> fragmentClass) {
            return fragment(fragmentClass);
        }

        public LaunchBuilder setTarget(Class<?> fragmentClass) {
            return fragment(fragmentClass);
        }

        public LaunchBuilder extra(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /**
         * Copies every entry, overwriting keys that are already set; setters called later
         * overwrite these in turn.
         */
        public LaunchBuilder setArguments(Bundle arguments) {
            args.putAll(arguments);
            return this;
        }

        public LaunchBuilder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public LaunchBuilder url(String url) {
            args.putString(HtmlFragment.KEY_ENTRY_URL, url);
            return this;
        }

        public LaunchBuilder setUrl(String url) {
            return url(url);
        }

        public LaunchBuilder title(String title) {
            args.putString(HtmlFragment.KEY_FRAGMENT_TITLE, title);
            return this;
        }

        /**
         * Kept as a resource id and turned into text only in start, where it replaces any
         * title(String) whatever the order of the calls.
         */
        public LaunchBuilder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public LaunchBuilder setTitle(String title) {
            return title(title);
        }

        public LaunchBuilder header(String title) {
            return title(title);
        }

        /**
         * 0 shows the page's navigation bar, other values hide it.
         */
        public LaunchBuilder mode(int navigation) {
            args.putInt(HtmlFragment.KEY_NAVIGATION, navigation);
            return this;
        }

        public LaunchBuilder setNavigation(int navigation) {
            return mode(navigation);
        }

        public void start() {
            if (titleRes != 0) {
                args.putString(HtmlFragment.KEY_FRAGMENT_TITLE, activity.getString(titleRes));
            }
            Intent intent = new Intent(activity, launcher);
            // The fragment name is put after the arguments, so an argument with the same key can't
            // replace it; fragmentClass must be set, or getName is called on null.
            intent.putExtras(args);
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            // Theme 0 puts no theme extra in the Intent.
            if (theme != 0) {
                intent.putExtra(KEY_ACTIVITY_THEME, theme);
            }
            activity.startActivity(intent);
        }

        public void launch() {
            start();
        }

        /**
         * Replaces the activity and host class given to with, then starts.
         */
        public void start(Activity activity, Class<? extends ActivityLauncher> launcher) {
            this.activity = activity;
            this.launcher = launcher;
            start();
        }

        public void open(Activity activity, Class<? extends ActivityLauncher> launcher) {
            start(activity, launcher);
        }
    }
}
