/*
 * A base page fragment with a fixed lifecycle: onCreate checks the arguments once through
 * initArguments, onCreateView inflates getLayoutId(), and onViewCreated either closes an invalid
 * page or runs initView, setupViews and onInit in that order. The navigation helpers act on the
 * parent FragmentManager and the host's content area: pushFragment swaps pages, close pops one
 * level or finishes the host, and exit finishes the host outright.
 */
package cn.m4399.operate.support.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment base for the pages hosted by OperateActivity: inflates getLayoutId() into rootView
 * and runs the view hooks once the view exists; a page whose arguments don't do
 * (initArguments false) closes at once.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Null until onCreateView runs, and stays null when getLayoutId is 0; findView and the set
     * helpers need it non-null.
     */
    protected View rootView;
    /**
     * Set in onCreate and read in onViewCreated, so an invalid page is created but closed before
     * any hook runs.
     */
    boolean argumentsValid = true;

    protected abstract int getLayoutId();

    protected boolean initArguments() {
        return true;
    }

    protected void initView() {
    }

    protected void setupViews() {
    }

    protected void onInit() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argumentsValid = initArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // With 0 no view is made, and the fragment framework then skips onViewCreated, so neither
        // the argument check nor the hooks run.
        rootView = layoutId == 0 ? null : inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!argumentsValid) {
            // close pops this page or finishes the host; returning here keeps the hooks from
            // working on bad arguments.
            close();
            return;
        }
        initView();
        setupViews();
        onInit();
    }

    /**
     * Back was pressed in the host; true when this page consumed it.
     */
    public boolean onBackPressed() {
        // Forwards to onBack, which subclasses override; false lets the host handle back.
        return onBack();
    }

    public boolean onBack() {
        return false;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public void setVisible(int id, boolean visible) {
        findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    /**
     * Needs an attached activity, since requireActivity throws otherwise.
     */
    public void setOrientation(int orientation) {
        requireActivity().setRequestedOrientation(orientation);
    }

    /**
     * Shows fragment in place of this page, optionally so that back returns here.
     */
    public void pushFragment(Fragment fragment, boolean addToBackStack) {
        // Replaces whatever fills android.R.id.content in the parent manager, so the new page
        // takes the whole content area and this one is removed.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        // Without this entry, close on the new page finishes the host instead of returning here,
        // unless older entries remain.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Leaves this page: back to the page it was pushed over, else the host activity finishes.
     */
    public void close() {
        // A detached page does nothing, having no manager or activity to act on.
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        // Pops only the latest entry; when there is none, this page is the root and the host
        // finishes.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * finish, dismiss and navigateBack all do exactly what close does.
     */
    public void finish() {
        close();
    }

    public void dismiss() {
        close();
    }

    public void navigateBack() {
        close();
    }

    /**
     * Closes the host activity with every page in it.
     */
    public void exit() {
        // Unlike close, this ignores the back stack; a detached fragment does nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
