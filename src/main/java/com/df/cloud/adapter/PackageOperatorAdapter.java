/*
 * Lists operators by name and shows a check image on the operator whose name matches the one
 * chosen for the active role. setOperateType picks the role: 0 compares against the picker name, 1
 * (the default) against the packager name, and any other value against the boxer name. The three
 * name setters supply those names. None of these setters rebinds rows, so new values show only on
 * the next bind.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Operater;

import java.util.List;

public class PackageOperatorAdapter extends BaseListAdapter<Operater> {
    private String pickerName;
    private String packagerName;
    private String boxerName;
    private int type = 1;//0--拣货员; 1--打包员
    private Context context;
    public PackageOperatorAdapter(Context context, List<Operater> list) {
        super(context, list);
        this.context = context;
    }

    public void setOperateType(int type) {
        this.type = type;
    }

    public void setPickerName(String pickerName) {
        this.pickerName = pickerName;
    }

    public void setPackagerName(String packagerName) {
        this.packagerName = packagerName;
    }

    public void setBoxerName(String boxerName) {
        this.boxerName = boxerName;
    }

    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // The row is inflated from item_common with the stored context, and its holder is kept
            // as the tag for reuse.
            view = View.inflate(context, R.layout.item_common, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Operater bean = getList().get(position);
        holder.tvOperater.setText(bean.getName() + "");
        // The image is reset before the match check so a recycled row never keeps an earlier check
        // mark. INVISIBLE keeps the image's space, so the names stay aligned.
        holder.ivOperater.setVisibility(View.INVISIBLE);

        if (type == 0) {
            // equals makes the match exact and case-sensitive, and a null chosen name matches no
            // row.
            if (bean.getName().equals(pickerName)) {
                holder.ivOperater.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            if (bean.getName().equals(packagerName)) {
                holder.ivOperater.setVisibility(View.VISIBLE);
            }
        } else {
            if (bean.getName().equals(boxerName)) {
                holder.ivOperater.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    class ViewHolder {
        public TextView tvOperater;
        public ImageView ivOperater;

        public ViewHolder(View itemView) {
            tvOperater = (TextView) itemView.findViewById(R.id.tv_operater);
            ivOperater = (ImageView) itemView.findViewById(R.id.iv_operater);
        }
    }

}
