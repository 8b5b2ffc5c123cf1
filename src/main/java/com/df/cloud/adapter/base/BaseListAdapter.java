/*
 * A generic ListView adapter over a mutable list: each mutator changes the list and then calls
 * notifyDataSetChanged so the view redraws. getView delegates drawing to the subclass's bindView,
 * then attaches the click and long-click listeners registered for child view ids. The listeners
 * live in two lazily created maps and are reattached on every getView. As a result, a registration
 * made after rows are shown takes effect once those rows are bound again.
 */
package com.df.cloud.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器
 */
@SuppressLint("UseSparseArrays")
public abstract class BaseListAdapter<E> extends BaseAdapter {
    /**
     * These fields are public: subclasses inflate rows with mInflater and read items via list.
     */
    public LayoutInflater mInflater;
    public List<E> list;
    public Context mContext;

    public List<E> getList() {
        return list;
    }

    /**
     * A null or empty argument is replaced by a new ArrayList, so list stays non-null and an empty
     * list passed in is not kept.
     */
    public void setList(List<E> list) {
        if (list != null && !list.isEmpty()) {
            this.list = list;
        } else {
            this.list = new ArrayList<E>();
        }
        this.notifyDataSetChanged();
    }

    public void setList(int position, E elem) {
        // A null element is ignored. A position outside the list makes List.set throw.
        if (elem != null) {
            this.list.set(position, elem);
            this.notifyDataSetChanged();
        }
    }

    public void add(E elem) {
        this.list.add(elem);
        this.notifyDataSetChanged();
    }

    public void add(int position, E elem) {
        if (this.list != null) {
            this.list.add(position, elem);
            this.notifyDataSetChanged();
        }
    }

    public void addAll(List<E> elements) {
        if (elements != null) {
            this.list.addAll(elements);
            this.notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        // Positions at or past the size are ignored, but a negative one makes List.remove throw.
        if (this.list.size() > position) {
            this.list.remove(position);
            this.notifyDataSetChanged();
        }
    }

    public void remove(E elem) {
        // Removes only the first equal element, and notifies even when nothing matched.
        this.list.remove(elem);
        this.notifyDataSetChanged();
    }

    public BaseListAdapter(Context mContext, List<E> list) {
        this.mContext = mContext;
        // A non-null list is kept by reference, not copied, so outside edits to it appear at the
        // next notifyDataSetChanged.
        if (list != null) {
            this.list = list;
        } else {
            this.list = new ArrayList<E>();
        }
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView = bindView(position, convertView, parent);
        // Listeners are attached only when the position still has an item, so an out-of-range bind
        // does not reach list.get.
        if (list.size() > position) {
            addInternalClickListener(itemView, position, list.get(position));
            addInternalLongClickListener(itemView, position, list.get(position));
        }
        return itemView;
    }

    // 重写这个方法画出自己的界面
    public abstract View bindView(final int position, View convertView, ViewGroup parent);

    /**
     * Both maps stay null until the first registration and are keyed by child view id.
     */
    public Map<Integer, onInternalClickListener> canClickItem;
    public Map<Integer, onInternalLongClickListener> canLongClickItem;

    /**
     * 监听回调方法
     */
    public interface onInternalClickListener {

        public void OnClickListener(View parentV, View v, Integer position, Object values);

    }

    public interface onInternalLongClickListener {

        public void OnLongClickListener(View parentV, View v, Integer position, Object values);
    }

    /**
     * 添加监听
     *
     * @param itemV
     * @param position
     * @param values
     */
    private void addInternalClickListener(final View itemV, final Integer position, final Object values) {
        if (canClickItem != null) {
            // Ids with no matching child in this row, or with a null listener, are skipped.
            // Setting a new listener replaces the one from the view's previous bind, so a recycled
            // view reports its current position and item.
            for (final Integer viewId : canClickItem.keySet()) {
                final View inView = itemV.findViewById(viewId);
                if (inView != null) {
                    final onInternalClickListener inviewListener = canClickItem.get(viewId);
                    if (inviewListener != null) {
                        inView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                inviewListener.OnClickListener(itemV, v, position, values);
                            }
                        });
                    }
                }
            }
        }
    }

    private void addInternalLongClickListener(final View itemV, final Integer position, final Object values) {
        if (canLongClickItem != null) {
            for (final Integer viewId : canLongClickItem.keySet()) {
                final View inView = itemV.findViewById(viewId);
                if (inView != null) {
                    final onInternalLongClickListener inviewLongListener = canLongClickItem.get(viewId);
                    if (inviewLongListener != null) {
                        inView.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                inviewLongListener.OnLongClickListener(itemV, v, position, values);
                                // Returning false leaves the long press unconsumed, so the view's
                                // normal click can still fire when the press ends.
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 设置监听到的对象
     *
     * @param id
     */
    public void setOnInViewClickListener(Integer id, onInternalClickListener internalClickListener) {
        // Registering the same id again replaces its listener. A null listener is stored but
        // skipped when listeners are attached.
        if (canClickItem == null) {
            canClickItem = new HashMap<Integer, onInternalClickListener>();
        }
        canClickItem.put(id, internalClickListener);

    }

    public void setOnInViewLongClickListener(Integer id, onInternalLongClickListener internalLongClickListener) {
        // This is created lazily, just like the click map, and put replaces any earlier long-click
        // listener for the id.
        if (canLongClickItem == null) {
            canLongClickItem = new HashMap<Integer, onInternalLongClickListener>();
        }
        canLongClickItem.put(id, internalLongClickListener);
    }
}
