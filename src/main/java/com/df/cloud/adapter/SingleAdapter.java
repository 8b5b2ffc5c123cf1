/*
 * Renders picking rows for SingleGoods with name, spec, unit, barcode, required count, location
 * fields chosen by a preference, optional batch and temporary location, a done mark, and either a
 * loaded image or a picture link. When the layout preference is not "文字描述" and the item has a
 * goodslayout string, a grid of window cells replaces the layout text. getTotalHw makes empty
 * numbered cells for whole grid rows, sized by sortNum, and getPickingGoods fills the cells named
 * in the layout and shares the item's picked count across them in layout order. Most preferences
 * are read on each bind; showPic is read once in the constructor and goods_distribution on the
 * first bind.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleAdapter extends BaseListAdapter<SingleGoods> {
    /**
     * -1 matches no position, so no row is outlined until setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    /**
     * Replaced with a new list by each call to getTotalHw, so every row's grid keeps its own cells.
     */
    private List<SingleGoods> TotalHW = new ArrayList<SingleGoods>();
    private List<SingleGoods> singleGoods = new ArrayList<SingleGoods>();
    /**
     * Cached on the first bind, with "文字描述" as the default, so a later change to the preference is
     * not seen by this adapter.
     */
    private String goods_distribution;

    private SingleWindowAdapter windowAdapter;
    private boolean showPic;

    public SingleAdapter(Context context, List<SingleGoods> datas) {
        super(context, datas);
        showPic = PreferenceUtils.getPrefBoolean(context, "wave_pic_is_show", true);
    }

    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        super.notifyDataSetChanged();
    }

    private ItemPicClick picClick;

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public void setItemPicClick(ItemPicClick click) {
        picClick = click;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so each view below is given both its visible and its hidden
        // state explicitly.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_single,null);
        }
        LinearLayout ll_goods_info_panel = (LinearLayout)convertView.findViewById(R.id.ll_goods_info_panel);
        ImageView iv_mark = (ImageView) convertView.findViewById(R.id.iv_mark);

        TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
        TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
        TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
        TextView tv_goods_positionremark = (TextView) convertView.findViewById(R.id.tv_goods_positionremark);
        TextView tv_goods_count = (TextView)convertView.findViewById(R.id.tv_goods_Count);
        TextView tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
        TextView tv_goods_layout = (TextView) convertView.findViewById(R.id.tv_goodslayout);
        TextView tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
        TextView tv_goods_tem_position = (TextView) convertView.findViewById(R.id.tv_goods_tem_position);

        TextView tv_goods_batch = (TextView) convertView.findViewById(R.id.tv_goods_batch);

        GridView gridView = (GridView) convertView.findViewById(R.id.gv_goods);


        ImageView iv_goods_img = (ImageView) convertView.findViewById(R.id.iv_goods_img);

        SingleGoods singleGoods = getList().get(position);
        double dDownCount = singleGoods.getGoods_downcount();// 已拣数量
        double dCount = singleGoods.getGoods_count();// 应拣数量

        // The done mark shows once the picked count reaches the required count: 3 of 3 or 4 of 3
        // shows it, 2 of 3 hides it, and a required count of 0 shows it for any picked count of 0
        // or more.
        if (dDownCount >= dCount) {
            iv_mark.setVisibility(View.VISIBLE);
        } else {
            iv_mark.setVisibility(View.GONE);
        }

        tv_goods_name.setText(singleGoods.getGoods_name());
        tv_goods_spec.setText("规格：" + singleGoods.getSpec_name());
        tv_goods_unit.setText("单位：" + singleGoods.getUnit());
        tv_goods_barcode.setText("条码：" + singleGoods.getBarcode());
        tv_goods_positionremark.setText("货位备注：" + singleGoods.getPositionremark());
        // The double count is turned into text first, so 3.0 becomes "3.0", before it reaches
        // Util.removeZero.
        tv_goods_count.setText("数量：" + Util.removeZero(singleGoods.getGoods_count() + ""));
        tv_goods_ChkNum.setText("货位：" + singleGoods.getPosition_name());
        tv_goods_layout.setText(singleGoods.getGoodslayout());


        if (!TextUtils.isEmpty(singleGoods.getTemp_position())) {
            tv_goods_tem_position.setVisibility(View.VISIBLE);
            tv_goods_tem_position.setText("暂存货位：" + singleGoods.getTemp_position());
        } else {
            tv_goods_tem_position.setVisibility(View.GONE);
        }


        // "positiontype" chooses the location fields: 0 or an unknown value shows only the
        // location, 1 only the location remark, and 2 both.
        switch (PreferenceUtils.getPrefInt(mContext, "positiontype", 0)) {
            case 0:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_goods_positionremark.setVisibility(View.GONE);
                break;
            case 1:
                tv_goods_ChkNum.setVisibility(View.GONE);
                tv_goods_positionremark.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_goods_positionremark.setVisibility(View.VISIBLE);
                break;
            default:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_goods_positionremark.setVisibility(View.GONE);
                break;
        }

        if (this.mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (goods_distribution == null){
            goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        }

        // Batch text needs both a non-empty batch and the "goods_batch_is_show" preference, which
        // defaults to false.
        if (!TextUtils.isEmpty(singleGoods.getBatchinfo()) && PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false)) {
            tv_goods_batch.setVisibility(View.VISIBLE);
            tv_goods_batch.setText("批次：" + singleGoods.getBatchinfo());
        }else{
            tv_goods_batch.setVisibility(View.GONE);
        }

        // 窗口方式
        if (goods_distribution.equals("文字描述") || TextUtils.isEmpty(singleGoods.getGoodslayout())) {
            // Layout text is used when the cached setting is "文字描述" or the item has no
            // goodslayout, since the grid needs that string to place its cells.
            tv_goods_layout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            tv_goods_layout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // The column count comes from the "business_set_window_num" text, default "4", and
            // Integer.valueOf throws NumberFormatException on non-numeric text. getTotalHw and
            // sortNum use the same value as cells per grid row, so the columns line up with the
            // cell numbers.
            gridView.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
            // The adapter starts with empty cells from getTotalHw, then setList swaps in the
            // filled list from getPickingGoods, which builds its own new cells.
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw(singleGoods));
            gridView.setAdapter(windowAdapter);
            windowAdapter.setList(getPickingGoods(singleGoods));
            Util.setGridViewHeightBasedOnChildren(gridView);
        }

        // 图片
        if (showPic) {
            // Glide shows the default image while loading and when the load fails, and the text
            // link is hidden because the image itself takes taps.
            Glide.with(mContext).load(singleGoods.getPicurl()).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);
            iv_goods_img.setVisibility(View.VISIBLE);
            tv_check_pic.setVisibility(View.GONE);
        } else {
            iv_goods_img.setVisibility(View.GONE);
            // With images off, the link appears if either a picture name or a picture URL is
            // present.
            if (!TextUtils.isEmpty(singleGoods.getPicname()) || !TextUtils.isEmpty(singleGoods.getPicurl())) {
                tv_check_pic.setVisibility(View.VISIBLE);
            } else {
                tv_check_pic.setVisibility(View.GONE);
            }
        }

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Builds layoutNum × rows cells, each made from its number as text, "1" up to that product,
     * and 0.0. With 4 windows per row and a highest cell of 6, sortNum gives 2 rows and the list
     * holds cells "1" to "8".
     */
    private List<SingleGoods> getTotalHw(SingleGoods singleGoods) {
        TotalHW = new ArrayList<SingleGoods>();
        int layoutNum = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));

        for (int i = 1; i < layoutNum * (sortNum(singleGoods)) + 1; i++) {
            TotalHW.add(new SingleGoods(i + "", 0.0));
        }

        return TotalHW;
    }

    // 获取总行数
    private int sortNum(SingleGoods singleGoods) {
        // Finds the highest cell number in the layout and returns how many grid rows are needed to
        // reach it. Each comma entry's number is the text from its second character up to its last
        // ")", so "(12)×5" gives 12; entries whose ")" sits at index 1 or earlier are skipped.
        String layout = singleGoods.getGoodslayout();
        String[] str = null;
        List<Integer> list = new ArrayList<Integer>();
        if (!TextUtils.isEmpty(layout)) {
            str = layout.split(",");
            for (String sstr : str) {
                if (sstr.lastIndexOf(")") > 1) {
                    list.add(Integer.valueOf(sstr.substring(1, sstr.lastIndexOf(")"))));
                }
            }
        }
        // Sorting puts the highest cell number last, which is the one read below.
        Collections.sort(list);
        double window_num = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        // 总行数(最高窗格/窗口数量，向上取整)
        double f = list.get(list.size() - 1) / window_num;
        // Truncating and then adding one when a fraction remains rounds up: 6/4 = 1.5 gives 2,
        // while 8/4 = 2.0 stays 2.
        int i = (int) f;
        if (f > i) {
            i++;
        }

        return i;
    }

    /**
     * Fills the cells named in the layout, in layout order. Each cell takes its required count
     * from its entry and, as its picked count, the smaller of that and what is left of the item's
     * picked count. For "(1)×2,(3)×3" with 4 picked, cell 1 gets 2 of 2 and cell 3 gets 2 of 3.
     */
    private List<SingleGoods> getPickingGoods(SingleGoods goods) {
        singleGoods = getTotalHw(goods);
        String layout = goods.getGoodslayout();
        String[] str = null;

        if (!TextUtils.isEmpty(layout)) {
            str = layout.split(",");
            double dOldCount = 0.00;
            for (int i = 0; i < str.length; i++) {// 第一级循环处理格局情况
                String acStr = str[i];
                int singleIndex = -1;
                for (int j = 0; j < singleGoods.size(); j++) {// 第二级循环处理每个格子情况
                    // The key is cut as in sortNum, so "(3)×2" gives "3", and is matched against
                    // each cell's goodslayout; entries without both "×" and ")" match no cell.
                    if (acStr.contains("×") && acStr.contains(")") && singleGoods.get(j).getGoodslayout().equals(acStr.split("×")[0].substring(1, acStr.lastIndexOf(")")))) {
                        singleIndex = j;
                        break;
                    }
                }

                // Entries with no matching cell or nothing after "×" leave all cells unchanged.
                if ((singleIndex > -1) && (acStr.length() > 1) && (acStr.split("×").length > 1)) {
                    SingleGoods cell = singleGoods.get(singleIndex);
                    double windowCount = Double.valueOf(acStr.split("×")[1]);// 该格商品数量
                    cell.setGoods_count(windowCount);
                    // 剩余可分配的已拣数量
                    Double realPickingGood = goods.getGoods_downcount() - dOldCount;
                    if (windowCount <= realPickingGood) {// 该格局的商品未超过实际应拣数量
                        cell.setGoods_downcount(windowCount);
                    } else {
                        cell.setGoods_downcount(realPickingGood);
                    }
                    // Running total of the picked counts already handed to earlier cells, which
                    // shrinks what later cells can receive.
                    dOldCount = dOldCount + cell.getGoods_downcount();
                    singleGoods.set(singleIndex, cell);

                }
            }
        }
        return singleGoods;
    }
}
