/*
 * Binds goods rows for a position goods list. bindView resets each recycled row, fills in names,
 * codes, stock and position stock from a Goods, parses its JSON position list into the pick and
 * temporary position labels, and applies the stopped and selected backgrounds. Taps on the row,
 * the position link, the picture link and the swipe slide are passed to the ItemClick,
 * ItemHwClick, ItemPicClick and ItemStockSetClick callbacks, each skipped when unset. The barcode
 * and position labels copy their text to the clipboard. setType controls which actions are
 * visible.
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
import com.df.cloud.bean.Position;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.widget.SwipeMenuLayout;

import java.util.List;

public class HWGoodsAdapter extends BaseListAdapter<Goods> {

    private Context context;
   private ItemClick itemClick;
   private ItemHwClick itemHwClick;
   private ItemPicClick picClick;
   private ItemStockSetClick setClick;
   /**
    * Defaults to 1, which shows the check-all and capacity actions. Any other value hides them,
    * and 0 also hides the slide menu.
    */
   private int type = 1;
    private boolean hideGoodsStock;

    public HWGoodsAdapter(Context context, List<Goods> list) {
        super(context, list);
        this.context = context;
        // The stock-hiding preference is read once here, so a change made after this adapter is
        // built takes effect only on a new adapter.
        hideGoodsStock = PreferenceUtils.getPrefBoolean(mContext, "position_hide_goods_stock", false);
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
    public interface ItemStockSetClick {
        void setItemSetClick(Goods goods, SwipeMenuLayout swipe);
    }
    public void setItemSetClick(ItemStockSetClick setClick) {
        this.setClick = setClick;
    }
    public interface ItemClick {
        void setItemClick(View v, int position);
    }
    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        final Goods goods = getList().get(position);
        ViewHolder holder;
        // A new row is inflated and its views are looked up once. The holder is kept as the tag,
        // so a recycled view reuses these lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_hw_goods, null);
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
            holder.ll_hw = convertView.findViewById(R.id.ll_hw);
            holder.tv_hw_Stock = convertView.findViewById(R.id.tv_hw_Stock);
            holder.tv_pick_position = convertView.findViewById(R.id.tv_pick_position);
            holder.tv_regist = convertView.findViewById(R.id.tv_regist);
            holder.tv_check_all = convertView.findViewById(R.id.tv_check_all);
            holder.tv_temporarily_position = convertView.findViewById(R.id.tv_temporarily_position);
            holder.tv_stock_capacity_set = convertView.findViewById(R.id.tv_stock_capacity_set);
            holder.swipe= convertView.findViewById(R.id.swipe);
            holder.ll_slide=convertView.findViewById(R.id.ll_slide);
            holder.ll_goods_stock=convertView.findViewById(R.id.ll_goods_stock);
        } else
            holder = (ViewHolder) convertView.getTag();
           // These views are reset on every bind because a recycled row keeps the visibility and
           // background of the goods it showed before.
           holder.ll_goods_stock.setVisibility(hideGoodsStock ? View.GONE:View.VISIBLE);
           holder.tv_check_pic.setVisibility(View.GONE);
            holder.ll_hw.setVisibility(View.GONE);
            if(goods.getSelectFlag()==0){
                holder.iv_choose.setVisibility(View.GONE);
                holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.white));
            }else {
                holder.iv_choose.setVisibility(View.VISIBLE);
                holder.ll_item.setBackground(context.getResources().getDrawable(R.drawable.blue_stroke));
            }
            // The slide action appears only when the goods has a non-zero curstatus and the mode
            // is not 0.
            if (goods.getCurstatus()!=0&&type!=0){
                holder.ll_slide.setVisibility(View.VISIBLE);
            }else {
                holder.ll_slide.setVisibility(View.GONE);
            }
            holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(goods.getBarcode()) ? View.GONE : View.VISIBLE);
            holder.tv_goods_name.setText(goods.getGoods_name());
            holder.tv_goods_spec.setText(goods.getSpec_name());
            holder.tv_goods_no.setText(goods.getGoods_code());
            holder.tv_goods_barcode.setText(goods.getBarcode());
            holder.tv_goods_stock.setText(Util.removeZero(goods.getStock() + ""));
            holder.tv_goods_unit.setText(goods.getUnit());
            holder.tv_hw_Stock.setText("货位库存："+Util.removeZero(goods.getPostionstock()+""));
            // Both position labels are reset to empty values here because the loop below only
            // writes them when a matching entry exists.
            holder.tv_temporarily_position.setText("暂存货位：");
            holder.tv_pick_position.setText("");
            if (!TextUtils.isEmpty(goods.getPicname())||!TextUtils.isEmpty(goods.getPicurl())) {
                holder.tv_check_pic.setVisibility(View.VISIBLE);
            }

            holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (picClick!=null)
                    picClick.setItemPicClick(position);
                }
            });

        // The position area shows whenever the JSON list is non-empty text, even when no entry
        // matches status "1" or "2".
        if (!TextUtils.isEmpty(goods.getPositionlist())){
            holder.ll_hw.setVisibility(View.VISIBLE);
            List<Position> list=JSONArray.parseArray(goods.getPositionlist(),Position.class);
            if (list!=null&&list.size()>0){
                boolean hasTemporary=false;
                for (Position position1:list){
                    // There is no break, so with several status "1" entries the last one's name
                    // ends up in the pick-position label.
                    if (position1.getPosition_status().equals("1")){
                        holder.tv_pick_position.setText(position1.getPosition_name());
                    }else {
                        // hasTemporary keeps only the first status "2" entry for the temporary
                        // label. Entries with any other status are skipped.
                        if (!hasTemporary){
                        if (position1.getPosition_status().equals("2")){
                            holder.tv_temporarily_position.setText("暂存货位："+(TextUtils.isEmpty
                                    (position1.getPosition_name())?"":position1.getPosition_name()));
                            hasTemporary=true;
                        }}
                    }
                }
            }
        }
        // convertView is reassigned above, so it cannot be captured by the anonymous listener;
        // this final copy passes the row view to the callback.
        final View itemView=convertView;
        holder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClick!=null)
                    itemClick.setItemClick(itemView,position);
            }
        });
        // The pick-position label is hidden when the loop found no status "1" name.
        holder.tv_pick_position.setVisibility(TextUtils.isEmpty(holder.tv_pick_position.getText().toString()) ? View.GONE : View.VISIBLE);
        holder.tv_check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwClick!=null)
                itemHwClick.setOnHwClick(position);
            }
        });
        ViewHolder finalHolder = holder;
        // The row's Goods and its SwipeMenuLayout are handed to the registered callback together.
        holder.ll_slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setClick!=null)
                setClick.setItemSetClick(goods, finalHolder.swipe);
            }
        });

        // A stopped goods gets the red badge and overrides the earlier background. It becomes the
        // yellow-and-blue stroke when selected and plain yellow otherwise.
        if (goods.getBblockup()){
            holder.tv_regist.setVisibility(View.VISIBLE);
            holder.tv_regist.setText("【停用】");
            holder.tv_regist.setTextColor(mContext.getResources().getColor(R.color.red));
            if (goods.getSelectFlag()==1){
                holder.ll_item.setBackground(context.getResources().getDrawable(R.drawable.blue_yellow_stroke));
            }else {
                holder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.yellow));
            }
        }else {
            holder.tv_regist.setVisibility(View.GONE);
        }
        if (type!=1){
            holder.tv_check_all.setVisibility(View.GONE);
            holder.tv_stock_capacity_set.setVisibility(View.GONE);
        }else {
            holder.tv_check_all.setVisibility(View.VISIBLE);
            holder.tv_stock_capacity_set.setVisibility(View.VISIBLE);
        }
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
        holder.tv_temporarily_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is split on its prefix to copy only the name. For example, prefix plus
                // "X1" splits into an empty string and "X1", so index 1 is copied. The bare prefix
                // splits into an empty array, because trailing empty strings are dropped, so
                // nothing is copied.
                if (finalHolder.tv_temporarily_position.getText().toString().split("暂存货位：").length>1){
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.
                      getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cmb.setText(finalHolder.tv_temporarily_position.getText().toString().split("暂存货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return convertView;
    }


    /**
     * Caches this row's views so that rebinding a recycled row needs no findViewById calls.
     */
    static class ViewHolder {
        private LinearLayout ll_item, ll_hw,ll_slide,ll_goods_stock;
        private TextView tv_goods_unit, tv_goods_name, tv_goods_spec;
        private TextView tv_goods_no, tv_check_pic, tv_pick_position, tv_regist, tv_check_all;
        private TextView tv_goods_barcode, tv_goods_stock, tv_hw_Stock, tv_temporarily_position;
        private ImageView iv_choose;
        private TextView tv_stock_capacity_set;
        private SwipeMenuLayout swipe;
    }
}
