/*
 * Lists saved PC servers by name, each row with a connection label. A row reads "已连接" only when
 * its IP equals the saved "pc_ip" preference and the shared Util.socketClient reports that it is
 * connected; otherwise it reads "未连接". A tap on the row or on its slide-out delete area hands the
 * position to ItemOnClick or ItemIpDelClick. The tap also passes the row's status TextView or its
 * SwipeMenuLayout.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.widget.SwipeMenuLayout;

import java.util.List;

public class PcInfoAdapter extends BaseListAdapter<PcInfo> {
    private Context mContext;

    private ItemIpDelClick delClick;
    private ItemOnClick itemClick;

    public void setItemIpDelClick(ItemIpDelClick delClick) {
        this.delClick = delClick;
    }

    public void setItemOnClick(ItemOnClick itemClick) {
        this.itemClick = itemClick;
    }

    public PcInfoAdapter(Context context, List<PcInfo> list) {
        super(context, list);
        this.mContext = context;
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.item_connect_pc, null);
        }
        TextView tvPcName = (TextView) view.findViewById(R.id.tv_pc_name);
        final TextView tvDel = (TextView) view.findViewById(R.id.tv_del);
        final SwipeMenuLayout swipe = (SwipeMenuLayout) view.findViewById(R.id.swipe);
        LinearLayout llSlide = (LinearLayout) view.findViewById(R.id.ll_slide);
        final TextView tv_connect_status= (TextView) view.findViewById(R.id.tv_connect_status);
        final PcInfo mPcInfo = getList().get(position);
        tvPcName.setText(mPcInfo.getSrvname());
        // The saved IP is read again on every bind, with an empty default, so a changed preference
        // shows the next time the rows are bound.
        if(mPcInfo.getSrvip().equals(PreferenceUtils.getPrefString(MyApplication.context,"pc_ip",""))){
            // When the IP matches but no socket client exists, this bind leaves the status text
            // unchanged.
            if(Util.socketClient!=null){
                if(Util.socketClient.isConnected()){
                    tv_connect_status.setText("已连接");
                }else {
                    tv_connect_status.setText("未连接");
                }
            }
        }else {
            tv_connect_status.setText("未连接");
        }
        //删除PC地址
        llSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, and the row's swipe layout is passed
                // along with it.
                if (delClick != null) {
                    delClick.setItemIpDelClick(position, swipe);
                }
            }
        });

        // The whole connect area reports taps, handing over this row's status TextView together
        // with the position.
        view.findViewById(R.id.ll_connect_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClick != null) {
                    itemClick.setItemOnClick(position,tv_connect_status);
                }
            }
        });

        return view;
    }

    public interface ItemIpDelClick {
        void setItemIpDelClick(int position, SwipeMenuLayout swipe);
    }

    public interface ItemOnClick {
        void setItemOnClick(int pos,TextView tv_connect_status);
    }
}
