/*
 * Shows wave storage positions in a RecyclerView. Each row has a position name and a goods count,
 * with a yellow background when the item's selectFlag is 1 and gray otherwise. Row taps reach
 * OnItemClickLitener with the holder's current layout position. setList swaps the backing list and
 * redraws all rows.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.bean.WaveStorageGoods;
import com.df.cloud.util.Util;

import java.util.List;

public class WaveAlloRecyclerAdapter extends RecyclerView.Adapter<WaveAlloRecyclerAdapter.MyViewHolder>{
    private Context mContext;//上下文
    private List<WaveStorageGoods> mList;

    public WaveAlloRecyclerAdapter(List<WaveStorageGoods> list, Context context){
        mContext = context;
        mList = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_wave_allo,parent,false));
    }
    private int num = 1;
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.tv_storage_name.setText(mList.get(position).getPosition_name());
        // Parses goods_count as a float and truncates it, e.g. "3.9" becomes 3. A null or
        // non-numeric count throws here before the row is filled.
        int goods_num =(int)Float.valueOf(mList.get(position).getGoods_count()).floatValue();
        holder.tv_storage_num.setText(goods_num+"");
        holder.tv_storage_num.setText(Util.removeZero(mList.get(position).getGoods_count()));
        // Both colors are set explicitly because recycled holders keep the background of the row
        // they showed before.
        if (mList.get(position).getSelectFlag()==1){
            holder.ll_item_module.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
        }else{
            holder.ll_item_module.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        }
        // The listener is attached only if a callback is registered when the row is bound. Rows
        // bound earlier get one only after they are bound again.
        if(mOnItemClickLitener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time rather than using the bound position, so
                    // the index stays right if rows have moved since binding.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView,pos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * 给RecycleView设置item点击事件的时候，因为RecycleView本身是没有提供响应的点击监听的，
     * 即没有setOnItemClickListener,需要自己手动的去写一个点击监听的接口，然后响应的activity
     * 或者fragment要想响应item的点击事件，那么就必须实现这个接口。
     */
    private OnItemClickLitener mOnItemClickLitener;
    /**
     * Keeps the given list itself, so later changes made to it by the caller show on the next
     * redraw.
     */
    public void setList(List<WaveStorageGoods> list){
        mList = list;
        notifyDataSetChanged();
    }
    //把点击的位置传给接口，接口再把位置传到调用它的activity，这样就拿到点击的位置了。
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * 通过一个接口回调来实现RecycleView的item点击事件
     */
    public interface OnItemClickLitener{
        void onItemClick(View view,int position);
    }
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tv_storage_name;
        TextView tv_storage_num;
        RelativeLayout ll_item_module;
        public MyViewHolder(View itemView) {
            super(itemView);
            tv_storage_name = (TextView) itemView.findViewById(R.id.tv_storage_name);
            tv_storage_num = (TextView) itemView.findViewById(R.id.tv_storage_num);
            ll_item_module = (RelativeLayout) itemView.findViewById(R.id.ll_item_module);
        }

    }


}
