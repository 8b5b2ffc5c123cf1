package com.chad.library.adapter.base;

import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small replacement of BaseQuickAdapter (com.chad.library.adapter.base), written from this
 * project's callers: a RecyclerView adapter over a list, one item layout, convert(helper, item)
 * filling each row. Item and child-view clicks go to the listeners set; with a load-more listener
 * a footer row follows the items, and showing it asks the listener for the next page once, until
 * loadMoreComplete() (more may follow) or loadMoreEnd() (no more) answers. openLoadAnimation()
 * fades rows in the first time they appear.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int LOAD_MORE_VIEW = 0x00000222;

    /** The context of the list the rows are shown in; set when the first row is made. */
    protected Context mContext;
    private final int mLayoutResId;
    private List<T> mData;
    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mRecyclerView;
    private boolean mLoadMoreEnable;
    private boolean mNextLoadEnable;
    private boolean mLoading;
    private boolean mLoadFailed;
    private boolean mAnimationEnable;
    private int mLastAnimatedPosition = -1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    /** Shows the given list (the adapter keeps the list itself) and makes load-more ready again. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        if (mLoadMoreListener != null) {
            mLoadMoreEnable = true;
            mNextLoadEnable = true;
            mLoading = false;
            mLoadFailed = false;
        }
        mLastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int start = mData.size();
        mData.addAll(newData);
        notifyItemRangeInserted(start, newData.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    public void openLoadAnimation() {
        mAnimationEnable = true;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMoreListener = listener;
        mRecyclerView = recyclerView;
        mLoadMoreEnable = true;
        mNextLoadEnable = true;
        mLoading = false;
    }

    /** Turns the load-more footer on or off. */
    public void setEnableLoadMore(boolean enable) {
        boolean shown = loadMoreCount() == 1;
        mLoadMoreEnable = enable;
        if (shown && loadMoreCount() == 0) {
            notifyItemRemoved(mData.size());
        } else if (!shown && loadMoreCount() == 1) {
            mLoading = false;
            notifyItemInserted(mData.size());
        }
    }

    /** The page asked for has come: the footer may ask for the next one. */
    public void loadMoreComplete() {
        if (loadMoreCount() == 0) {
            return;
        }
        mLoading = false;
        mNextLoadEnable = true;
        notifyItemChanged(mData.size());
    }

    /** The last page has come: the footer says so and asks no more. */
    public void loadMoreEnd() {
        if (loadMoreCount() == 0) {
            return;
        }
        mLoading = false;
        mNextLoadEnable = false;
        notifyItemChanged(mData.size());
    }

    /** The page asked for failed: the footer asks for it again when tapped. */
    public void loadMoreFail() {
        if (loadMoreCount() == 0) {
            return;
        }
        mLoading = false;
        mLoadFailed = true;
        notifyItemChanged(mData.size());
    }

    private int loadMoreCount() {
        return mLoadMoreListener != null && mLoadMoreEnable && !mData.isEmpty() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mData.size() + loadMoreCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position >= mData.size() ? LOAD_MORE_VIEW : 0;
    }

    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        // Every caller uses BaseViewHolder itself as K.
        return (K) new BaseViewHolder(view);
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == LOAD_MORE_VIEW) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            return createBaseViewHolder(footer);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        final K holder = createBaseViewHolder(view);
        holder.setAdapter(this);
        if (mOnItemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (holder.getItemViewType() != LOAD_MORE_VIEW) {
            convert(holder, mData.get(position));
            return;
        }
        if (mLoadFailed) {
            ((TextView) holder.itemView).setText("加载失败，点击重试");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoadFailed = false;
                    notifyItemChanged(mData.size());
                }
            });
            return;
        }
        holder.itemView.setOnClickListener(null);
        ((TextView) holder.itemView).setText(mNextLoadEnable ? "正在加载…" : "没有更多数据了");
        if (mNextLoadEnable && !mLoading) {
            mLoading = true;
            View host = mRecyclerView != null ? mRecyclerView : holder.itemView;
            host.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadMoreListener != null) {
                        mLoadMoreListener.onLoadMoreRequested();
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        if (mAnimationEnable && holder.getItemViewType() != LOAD_MORE_VIEW
                && position > mLastAnimatedPosition) {
            ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f).setDuration(300).start();
            mLastAnimatedPosition = position;
        }
    }
}
