/*
 * Row view holder: findViews runs once per created row view, then bind runs per shown position.
 */
package cn.m4399.operate;

import android.view.View;

/**
 * The views of one row of a VideoAdapter: found once per row view, bound to each item shown in it.
 */
public abstract class ItemHolder<T> {

    protected abstract void findViews(View itemView);

    protected abstract void bind(int position, T item);
}
