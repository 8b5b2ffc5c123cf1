/*
 * Feeds a RecyclerView with item_full cells, each an icon and a name taken at the same index from
 * two parallel lists. The item count comes from the names list alone. Clicks and long clicks go to
 * an optional listener and report the cell's layout position. The two wave entries are hidden
 * while BaseActivity.isWaveOpen is false.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.BaseActivity;
import com.df.cloud.R;

import java.util.List;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {

    private Context mContext;
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Icon resource ids, matched by index with names; it must be at least as long as names, since
     * getItemCount follows names.
     */
    private List<Integer> images;
    private List<String> names;

    public MyRecyclerAdapter(List<String> names, List<Integer> images, Context context) {
        this.mContext = context;
        this.images = images;
        this.names = names;
    }

    public interface OnItemClickLitener{
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener){
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so the cell uses the parent's layout params
        // without being added twice.
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_full,parent,false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.iv_image.setImageResource(images.get(position));
        holder.tv_name.setText(names.get(position));

        // Listeners are attached only if a listener was set before this cell was bound; a listener
        // set later reaches only cells bound afterwards.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at tap time, so the reported index matches where
                    // the cell currently sits rather than the position it was bound with.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView,pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView,pos);
                    // Returning false leaves the long press unconsumed, so the view's other
                    // handling of the event can still run.
                    return false;
                }
            });
        }

        // hide the wave entries when the wave feature is off
        if (!BaseActivity.isWaveOpen
                && (images.get(position) == R.drawable.icon_wave_add_blue || images.get(position) == R.drawable.icon_wave_manager_blue)) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            // A recycled holder may have been hidden for a wave entry, so every other cell is made
            // visible again.
            holder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView iv_image;
        TextView tv_name;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
