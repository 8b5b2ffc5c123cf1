/*
 * Lists waves to be bound: each row shows wave number, order count, creation time, the rec number
 * with a suffix, a check icon when bindstatus is "1", and a blue background on the focused row.
 * focusePosition starts at 0 and only moves forward through changeFocuse. getFocuseBean reads the
 * item at that index, and getUnBindCount counts rows whose bindstatus is not "1".
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.WavesRelevanceBean;

import java.util.List;

public class WavesRelevanceVanAdapter extends BaseListAdapter<WavesRelevanceBean> {
    /**
     * Index of the highlighted row. It starts on the first item and is never decreased.
     */
    private int focusePosition = 0;

    public WavesRelevanceVanAdapter(Context context, List<WavesRelevanceBean> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_waves_relevancevan, null);
            // The tag holds the same holder object whose fields are filled below, so storing it
            // before the lookups is enough for later reuse.
            convertView.setTag(viewHolder);

            viewHolder.waveNo = (TextView) convertView.findViewById(R.id.tv_wave_no);
            viewHolder.num = (TextView) convertView.findViewById(R.id.tv_wave_num);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.tv_wave_createtime);
            viewHolder.checked = (ImageView) convertView.findViewById(R.id.iv_checked);
            viewHolder.tv_recno = (TextView) convertView.findViewById(R.id.tv_recno);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WavesRelevanceBean bean = getItem(position);
        viewHolder.waveNo.setText(bean.getWellenno());
        viewHolder.num.setText(bean.getTradenum());
        viewHolder.createTime.setText(bean.getCreatetime());
        viewHolder.tv_recno.setText(bean.getRecno()+"号");
        // GONE drops the icon's space. A null bindstatus would throw here.
        viewHolder.checked.setVisibility(bean.getBindstatus().equals("1") ? View.VISIBLE : View.GONE);
        // Both branches set a background, so a recycled row loses an old highlight. After
        // changeFocuse the caller must call notifyDataSetChanged before the blue row moves.
        convertView.setBackgroundResource(focusePosition == position ? R.color.color_blue : R.color.white);
        return convertView;
    }

    public class ViewHolder {
        TextView waveNo;
        TextView tv_recno;
        TextView num;
        TextView createTime;
        ImageView checked;
    }


    @Override
    public WavesRelevanceBean getItem(int position) {
        // Narrows the base class's Object result, which is list.get(position).
        return (WavesRelevanceBean) super.getItem(position);
    }

    public void changeFocuse() {//自动移动到下一个item
        // There is no upper bound: with 3 rows, a fourth call sets 3, and getFocuseBean then
        // throws IndexOutOfBoundsException from list.get.
        focusePosition++;
    }

    public WavesRelevanceBean getFocuseBean() {//获取选中的bean
        return getItem(focusePosition);
    }

    /**
     * For bind statuses "1", "0" and "1" this returns 1. A null status throws.
     */
    public int getUnBindCount() {//获取未绑定的数目
        int size = 0;
        for (WavesRelevanceBean bean : getList()) {
            if (!bean.getBindstatus().equals("1")) {
                size++;
            }
        }
        return size;
    }
}
