/*
 * Binds goods rows for an allot list. bindView gives each recycled row one ViewHolder, resets that
 * row's views, and then fills in text, stock, move quantity and position labels from an HwGoods
 * and its JSON position list. Taps on the position link and the picture link are passed by row
 * index to the ItemHwClick and ItemPicClick callbacks that the host registers. Taps on the barcode
 * and pick-position labels copy their text to the system clipboard. The host picks the display
 * mode with setType before binding, and highlights a row with setSelectPosition, which redraws
 * every row.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.HwGoods;
import com.df.cloud.bean.Position;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class HWAllotGoodsAdapter extends BaseListAdapter<HwGoods> {

    private Context context;
    private ItemHwClick itemHwClick;
    private ItemPicClick picClick;
    /**
     * Index of the highlighted row. The default of -1 matches no row, so nothing is highlighted
     * until setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    /**
     * Display mode, read on every bind. 1 shows the occupied badge and hides the move-quantity
     * row; any other value shows the temporary position area instead.
     */
    private int type = 0;

    public HWAllotGoodsAdapter(Context context, List<HwGoods> list) {
        super(context, list);
        this.context = context;
    }
    public void setType(int type) {
        this.type = type;
    }
    public interface ItemHwClick {
        void setOnHwClick(int i);
    }
    public void setOnItemHwClick(ItemHwClick itemHwClick) {
        this.itemHwClick = itemHwClick;
    }

    public interface ItemPicClick {
        void setItemPicClick(int i);
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        HwGoods goods = getList().get(position);
        ViewHolder holder;
        // A new row is inflated and its views are looked up once. The holder is stored as the
        // view's tag, so later binds of a recycled view skip the findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_old_hw_goods, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tv_goods_name = convertView.findViewById(R.id.tv_goods_name);
            holder.tv_goods_spec = convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_no = convertView.findViewById(R.id.tv_goods_no);
            holder.tv_goods_barcode = convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_stock = convertView.findViewById(R.id.tv_goods_stock);
            holder.tv_goods_unit = convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
            holder.iv_choose = convertView.findViewById(R.id.iv_choose);
            holder.ll_item = convertView.findViewById(R.id.ll_item);
            holder.ll_unit = convertView.findViewById(R.id.ll_unit);
            holder.ll_barcode = convertView.findViewById(R.id.ll_barcode);
            holder.ll_goodsmove_num = convertView.findViewById(R.id.ll_goodsmove_num);
            holder.tv_goods_ChkNum = convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.ll_hp_coding = convertView.findViewById(R.id.ll_hp_coding);
            holder.tv_pick_position = convertView.findViewById(R.id.tv_pick_position);
            holder.textView4 = convertView.findViewById(R.id.textView4);
            holder.tv_regist = convertView.findViewById(R.id.tv_regist);
            holder.tv_check_all = convertView.findViewById(R.id.tv_check_all);
            holder.tv_temporarily_position = convertView.findViewById(R.id.tv_temporarily_position);
        } else holder = (ViewHolder) convertView.getTag();
        // A recycled view keeps whatever the previous row set on it, so these views go back to
        // defaults before this row's data decides what to show.
        holder.tv_check_pic.setVisibility(View.GONE);
        holder.ll_unit.setVisibility(View.GONE);
        holder.ll_hp_coding.setVisibility(View.GONE);
        holder.tv_pick_position.setVisibility(View.GONE);
        holder.tv_pick_position.setText("");
        holder.ll_goodsmove_num.setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.tv_hw_Stock).setVisibility(View.GONE);
        holder.tv_goods_stock.setBottom(5);
        holder.textView4.setText("货位库存");
        // selectFlag 0 means a plain white row with no check mark. Any other value shows the check
        // mark and the blue stroke.
        if (goods.getSelectFlag() == 0) {
            holder.iv_choose.setVisibility(View.GONE);
            holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            holder.iv_choose.setVisibility(View.VISIBLE);
            holder.ll_item.setBackground(context.getResources().getDrawable(R.drawable.blue_stroke));
        }
        if (getList().size() > 0) {
            if (type == 1) {
                // A row with a positive check count is marked occupied, with red badge text and a
                // grey background.
                if (goods.getChkcount()!=0&&goods.getChkcount()>0) {
                    holder.tv_regist.setVisibility(View.VISIBLE);
                    holder.tv_regist.setText("占用中");
                    holder.tv_regist.setTextColor(mContext.getResources().getColor(R.color.red));
                    holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.gray_8));
                } else {
                    holder.tv_regist.setVisibility(View.GONE);
                }
                holder.ll_goodsmove_num.setVisibility(View.GONE);
            } else {
                // The label starts as the bare prefix. It takes the name of the first position
                // whose status is not "1"; if no entry qualifies, it stays as the bare prefix.
                if (!TextUtils.isEmpty(getList().get(position).getPositionlist())) {
                    holder.tv_temporarily_position.setText("暂存货位：");
                    // The JSON is parsed again on every bind, and once more further down for the
                    // pick position, so a long list pays this cost each time the row scrolls into
                    // view.
                    List<Position> list = JSONArray.parseArray(goods.getPositionlist(), Position.class);
                    if (list != null && list.size() > 0) {
                        for (Position position1 : list) {
                            if (!position1.getPosition_status().equals("1")) {
                                holder.tv_temporarily_position.setText("暂存货位：" + (TextUtils.isEmpty(position1.getPosition_name()) ? "" : position1.getPosition_name()));
                                break;
                            }
                        }
                    }
                    convertView.findViewById(R.id.ll_hw).setVisibility(View.VISIBLE);
                    // The listener is set on every bind so that a recycled view reports the row it
                    // now shows, not the row it was first bound to.
                    holder.tv_check_all.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemHwClick != null)
                                itemHwClick.setOnHwClick(position);
                        }
                    });
                }else {
                    convertView.findViewById(R.id.ll_hw).setVisibility(View.GONE);

                }
            }
            holder.tv_goods_name.setText(goods.getGoodsname());
            holder.tv_goods_spec.setText(goods.getSpec_name());
            holder.tv_goods_barcode.setText(goods.getBarcode());
            holder.tv_goods_stock.setText("" + Util.removeZero(goods.getGoods_count()));
            if (!TextUtils.isEmpty(goods.getPicname()) || !TextUtils.isEmpty(goods.getPicurl())) {
                holder.tv_check_pic.setVisibility(View.VISIBLE);
            }
            // This is registered even when the picture link is hidden, so the callback gets the
            // current row index whenever the link is visible.
            holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picClick.setItemPicClick(position);
                }
            });
            holder.tv_goods_ChkNum.setText(""+ Util.removeZero(String.valueOf(goods.getMoveNum())));
            // With the fast down-shelf preference on, a goods entered with inputType 0 that is the
            // only row in the list defaults its move quantity to the whole stock. For example, a
            // lone row with stock "5" shows 5 as the quantity.
            if (PreferenceUtils.getPrefBoolean(mContext,"fast_down_shelf",false)){
                if(goods.getInputType()==0){
                    if (getList().size()==1){
                        holder.tv_goods_ChkNum.setText(""+ Util.removeZero(goods.getGoods_count()));
                        // The full stock is written back into the model, so later binds and any
                        // reader of getMoveNum see it. A goods_count that is not a number makes
                        // Double.parseDouble throw NumberFormatException here.
                        goods.setMoveNum(Double.parseDouble(goods.getGoods_count()));
                    }
                }
            }
            // The first position with status "1" supplies the pick-position text and makes it
            // visible; later "1" entries are ignored because of the break.
            if (!TextUtils.isEmpty(goods.getPositionlist())) {
                List<Position> list = JSONArray.parseArray(goods.getPositionlist(), Position.class);
                if (list != null && list.size() > 0) {
                    for (Position position1 : list) {
                        if (position1.getPosition_status().equals("1")) {
                            holder.tv_pick_position.setVisibility(View.VISIBLE);
                            holder.tv_pick_position.setText(position1.getPosition_name());
                            break;
                        }
                    }
                }
            }
        }
        // This runs after the selectFlag and occupied branches, so the background set here
        // replaces theirs. The selected index gets the blue stroke and every other row the common
        // selector.
        if (mSelectPosition == position) {
            holder.ll_item.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_item.setBackgroundResource(R.drawable.bg_common_selector);
        }
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(goods.getBarcode()) ? View.GONE : View.VISIBLE);
        // Visibility follows the text, so a row whose list has no status "1" entry, or has no list
        // at all, hides the pick-position label.
        holder.tv_pick_position.setVisibility(TextUtils.isEmpty(holder.tv_pick_position.getText().toString()) ? View.GONE : View.VISIBLE);
        ViewHolder finalHolder = holder;
        // A tap copies the label's current text to the clipboard through the application context
        // and confirms with a toast.
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.
                  getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                cmb.setText(finalHolder.tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        holder.tv_pick_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.
                  getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                cmb.setText(finalHolder.tv_pick_position.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        return convertView;
    }

    /**
     * Stores the index and asks the list to rebind all rows, so the old highlight is cleared and
     * the new one drawn in a single pass.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        notifyDataSetChanged();
    }


    static class ViewHolder {
        private LinearLayout ll_item, ll_unit, ll_barcode, ll_goodsmove_num, ll_hp_coding;
        private TextView tv_goods_unit, tv_goods_name, tv_goods_spec, textView4;
        private TextView tv_goods_no, tv_check_pic, tv_pick_position, tv_regist, tv_check_all;
        private TextView tv_goods_barcode, tv_goods_stock, tv_goods_ChkNum, tv_temporarily_position;
        private ImageView iv_choose;
    }
}
