/*
 * Adapts a list to a GridView. getView inflates a row only when no recycled view is given,
 * attaches a newly built holder to it as the view's tag, and on every call binds the row's item
 * through that tag. The list is held as given rather than copied, so changes to it show once the
 * adapter is notified.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Shows a list in a grid: each row view is inflated from the item layout and gets a new holder of
 * the given class (made through its no-arg constructor, which may be private).
 */
public class VideoAdapter<T> extends BaseAdapter {
    private final GridView gridView;
    private final List<T> items;
    private final Class<? extends ItemHolder<T>> holderClass;
    private final int itemLayout;

    public VideoAdapter(GridView gridView, List<T> items, Class<? extends ItemHolder<T>> holderClass, int itemLayout) {
        this.gridView = gridView;
        this.items = items;
        this.holderClass = holderClass;
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than items.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a fresh view needs a holder; a recycled convertView already carries the one set on
        // it, which is why the tag cast below holds.
        if (view == null) {
            view = LayoutInflater.from(gridView.getContext()).inflate(itemLayout, parent, false);
            try {
                Constructor<? extends ItemHolder<T>> constructor = holderClass.getDeclaredConstructor();
                // setAccessible lets a private no-arg constructor be used; a holder class without
                // a no-arg constructor fails here.
                constructor.setAccessible(true);
                ItemHolder<T> holder = constructor.newInstance();
                holder.findViews(view);
                view.setTag(holder);
            } catch (Exception e) {
                // Any reflection or findViews failure surfaces as an unchecked exception, because
                // getView can't throw checked ones.
                throw new IllegalStateException(e);
            }
        }
        ((ItemHolder<T>) view.getTag()).bind(position, items.get(position));
        return view;
    }
}
