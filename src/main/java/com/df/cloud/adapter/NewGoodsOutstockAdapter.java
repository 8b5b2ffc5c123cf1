/*
 * Binds one outbound goods line per row: name, spec, unit, barcode, quantity, checked quantity,
 * position, remark, gift tag, serial-number entry and an optional nested batch list. Which fields
 * show comes from preferences that setSetting caches in the boolean fields, plus the global
 * big-picture preference read on each bind. Row taps are passed to the three callback interfaces,
 * which the host registers through the setters. setSelectPosition and setIsChkGift change state
 * that only takes effect on the next bind, so the host must refresh after setIsChkGift.
 */
package com.df.cloud.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class NewGoodsOutstockAdapter extends BaseListAdapter<TradeGoods>{
    /**
     * Visibility flags cached from preferences by setSetting; they take effect on the next
     * bindView after each refresh.
     */
    private boolean goods_isshow,spec_isshow,barcode_isshow,unit_isshow,goods_code,goods_alias;
    /**
     * Index of the row drawn with the blue stroke; -1 means no row is highlighted.
     */
    private int mSelectPosition = -1;
    private Activity activity;
    private ItemSerizChangeClick itemSerizChangeClick;
    private GoodsBatchClick goodsBatchClick;
    private ItemBatchClick itemBatchClick;
    /**
     * Holds only the batch adapter built by the latest initBatchListAdapter call; each batch row
     * replaces it and hands it to its own RecyclerView straight away.
     */
    private BaseQuickAdapter adapter;
    /**
     * Gift-check setting compared against "0" in bindView; while null or empty, the gift tag stays
     * hidden.
     */
    private String isChkGift;
    /**
     * When true, copying by tap is turned off for rows within limitManualInputCount; -1 as the
     * count applies the limit to every row.
     */
    private boolean limitManualInput;
    private int limitManualInputCount;

    public NewGoodsOutstockAdapter(Activity context, List<TradeGoods> list, boolean limitManualInput, int limitManualInputCount, Activity activity) {
        super(context, list);
        this.activity = activity;
        this.limitManualInput = limitManualInput;
        this.limitManualInputCount = limitManualInputCount;
        // Loads the preference flags once at construction, so the first bind already has them.
        setSetting();
    }

    public void setOnItemSerizChangeClick(ItemSerizChangeClick itemClick){
        itemSerizChangeClick = itemClick;
    }
    public void setOnGoodsBatchClick(GoodsBatchClick batchClick){
        this.goodsBatchClick = batchClick;
    }
    public void setOnItemBatchClick(ItemBatchClick itemBatchClick){
        this.itemBatchClick = itemBatchClick;
    }
    /**
     * Reads the six display preferences with their defaults (alias hidden, the rest shown); call
     * it again and refresh when the preferences change.
     */
    public void setSetting(){
        goods_isshow = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_single_goods_isshow", true);
        spec_isshow = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_spec_isshow", true);
        barcode_isshow = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_barcode_isshow", true);
        unit_isshow = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_unit_isshow", true);
        goods_code = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_goods_code", true);
        goods_alias = PreferenceUtils.getPrefBoolean(MyApplication.context, "stock_out_goods_alias", false);
    }

    public void setIsChkGift(String isChkGift) {
        this.isChkGift = isChkGift;
    }

    /**
     * Activity.isDestroyed, used before Glide loads, exists only from API 17 on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and reused through the tag; every field below
        // is reset on each bind, since a recycled row keeps the previous item's state.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_goods_outstock, null);

            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView)convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
            holder.tv_remark = (TextView)convertView.findViewById(R.id.tv_remark);
            holder.ll_goods_info_panel = (RelativeLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.iv_goods_image = (ImageView) convertView.findViewById(R.id.iv_goods_image);
            holder.tv_goods_code = (TextView) convertView.findViewById(R.id.tv_goods_code);
            holder.tv_gift = (TextView)convertView.findViewById(R.id.tv_gift);
            holder.tv_goods_alias = (TextView)convertView.findViewById(R.id.tv_goods_alias);
            holder.tv_input_sn = (TextView)convertView.findViewById(R.id.tv_input_sn);
            holder.iv_copy = (ImageView) convertView.findViewById(R.id.iv_copy);
            holder.tv_batch_select = (TextView) convertView.findViewById(R.id.tv_batch_select);
            holder.batchRecyclerView = (RecyclerView)convertView.findViewById(R.id.batch_recyclerView);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        boolean isShowGoodsImage = PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false);
        final TradeGoods mGoods = getList().get(position);
        holder.tv_goods_name.setText(mGoods.getGoods_name());
        holder.tv_spec_name.setText("规格："+mGoods.getSpec_name());
        holder.tv_goods_unit.setText("单位："+mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码："+mGoods.getBarcode2());
        holder.tv_goods_Count.setText("数量："+Util.removeZero(mGoods.getGoods_count()+""));
        holder.tv_goods_ChkNum.setText("校验量：");
        holder.tv_goods_position.setText("货位："+mGoods.getPosition_name());
        // Built from a primitive double, so downcount is always a string such as "3.0", which
        // removeZero then trims.
        String downcount = Double.toString(mGoods.getGoods_downcount());

        // Sets the code text; the later goods_code preference check makes the final visibility
        // decision.
        if (!TextUtils.isEmpty(mGoods.getGoods_code())){
            holder.tv_goods_code.setText("编号："+mGoods.getGoods_code());
            holder.tv_goods_code.setVisibility(View.VISIBLE);
        } else {
            holder.tv_goods_code.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mGoods.getGoods_remark())) {
            holder.tv_remark.setText("备注：" + mGoods.getGoods_remark());
            holder.tv_remark.setVisibility(View.VISIBLE);
        } else {
            holder.tv_remark.setVisibility(View.GONE);
        }

        if(downcount == null){
            holder.et_goods_ChkNum.setText("0");
        } else {
            holder.et_goods_ChkNum.setText(Util.removeZero(""+downcount));
        }
        // Flags a mismatch between checked and ordered quantity: count 5 with downcount 3 shows
        // red, 5 and 5 shows blue.
        if (mGoods.getGoods_downcount()!=mGoods.getGoods_count()){
            holder.et_goods_ChkNum.setTextColor(mContext.getResources().getColor(R.color.red));
        }else {
            holder.et_goods_ChkNum.setTextColor(mContext.getResources().getColor(R.color.color_blue));
        }

        if (!TextUtils.isEmpty(mGoods.getPosition_name())) {
            convertView.findViewById(R.id.tv_goods_position).setVisibility(View.VISIBLE);
        } else
            convertView.findViewById(R.id.tv_goods_position).setVisibility(View.GONE);

        if("1".equals(mGoods.getBsn())){
            holder.tv_input_sn.setVisibility(View.VISIBLE);
            // The count is the comma-separated serial number entries, for example "A1,A2,A3" gives
            // 3; an empty value shows 0.
            holder.tv_input_sn.setText("序列号录入("+(TextUtils.isEmpty(mGoods.getSerial_numbers())?"0":mGoods.getSerial_numbers().split(",").length)+")");
        }else{
            holder.tv_input_sn.setVisibility(View.GONE);
        }
        // The listener is set even when the view is hidden and reports only the position, so the
        // host must look the item up itself.
        holder.tv_input_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemSerizChangeClick!=null){
                    itemSerizChangeClick.setOnSerizChangeClick(position);
                }
            }
        });

        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        // The gift tag needs both the item marked as gift ("1") and the gift-check setting equal
        // to "0".
        if (!TextUtils.isEmpty(mGoods.getBgit()) && mGoods.getBgit().equals("1")) {
            if (!TextUtils.isEmpty(isChkGift) && isChkGift.equals("0")){
                holder.tv_gift.setVisibility(View.VISIBLE);
            } else {
                holder.tv_gift.setVisibility(View.GONE);
            }
        } else {
            holder.tv_gift.setVisibility(View.GONE);
        }
        // Text is only replaced when an alias exists; the goods_alias check further down hides the
        // view otherwise, so stale text is never shown.
        if (!TextUtils.isEmpty(mGoods.getGoods_name2())) {
            holder.tv_goods_alias.setText(mGoods.getGoods_name2());
        }

        if ("true".equalsIgnoreCase(mGoods.getbBatch())){
            holder.tv_batch_select.setVisibility(View.VISIBLE);
            holder.batchRecyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.batchRecyclerView.setLayoutManager(manager);
            // Must run before setAdapter, since it assigns the shared adapter field that the next
            // line reads.
            initBatchListAdapter(mGoods);
            holder.batchRecyclerView.setAdapter(adapter);
            holder.tv_batch_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (goodsBatchClick!=null){
                        goodsBatchClick.setOnGoodsBatchClick(mGoods);
                    }
                }
            });
        } else {
            holder.tv_batch_select.setVisibility(View.GONE);
            holder.batchRecyclerView.setVisibility(View.GONE);
        }
        // True means copying is restricted for this row: with the limit on and count 10, a count
        // of 8 is restricted and 12 is not; with count -1 every row is restricted; with the limit
        // off, no row is.
        boolean limitManualInputStatus = limitManualInput && (limitManualInputCount == -1 || mGoods.getGoods_count() <= limitManualInputCount);
        holder.iv_copy.setVisibility(limitManualInputStatus ? View.GONE : View.VISIBLE);
        // The barcode text always starts with the label, so the emptiness test passes whenever the
        // barcode is shown; the restriction flag decides whether tapping copies.
        if (!TextUtils.isEmpty(holder.tv_goods_barcode.getText().toString()) && !limitManualInputStatus)
            holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies only the part after the label: "条码：690123" splits into "" and
                    // "690123", and "690123" goes to the clipboard; an empty barcode leaves fewer
                    // than two parts and nothing is copied.
                    if (holder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                        ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                        cm.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            });
        else
            holder.tv_goods_barcode.setOnClickListener(null);
        // Position copying is not affected by the manual-input restriction.
        holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                cm.setText(mGoods.getPosition_name());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        if (isShowGoodsImage){
            holder.iv_goods_image.setVisibility(View.VISIBLE);
            // An inline Base64 picture takes precedence over the URL; loads are skipped once the
            // activity is destroyed, and the placeholder is shown instead.
            if (!TextUtils.isEmpty(mGoods.getPic()) && !activity.isDestroyed()) {
                Glide.with(activity).load(Base64.decode(mGoods.getPic(), Base64.DEFAULT)).fitCenter().into(holder.iv_goods_image);
            } else if (!TextUtils.isEmpty(mGoods.getPicurl()) && !activity.isDestroyed()) {
                Glide.with(activity).load(mGoods.getPicurl()).fitCenter().into(holder.iv_goods_image);
            } else {
                holder.iv_goods_image.setImageResource(R.drawable.icon_default_image);
            }
        }else {
            holder.iv_goods_image.setVisibility(View.GONE);
        }
        if (goods_isshow){
            holder.tv_goods_name.setVisibility(View.VISIBLE);
        }else {
            holder.tv_goods_name.setVisibility(View.GONE);
        }
        if (spec_isshow){
            holder.tv_spec_name.setVisibility(View.VISIBLE);
        }else {
            holder.tv_spec_name.setVisibility(View.GONE);
        }
        if (barcode_isshow){
            holder.tv_goods_barcode.setVisibility(View.VISIBLE);
        }else {
            holder.tv_goods_barcode.setVisibility(View.GONE);
        }
        if (unit_isshow){
            holder.tv_goods_unit.setVisibility(View.VISIBLE);
        }else {
            holder.tv_goods_unit.setVisibility(View.GONE);
        }
        // Overrides the earlier visibility: the code shows only when the preference is on and a
        // code exists.
        if(goods_code && !TextUtils.isEmpty(mGoods.getGoods_code())) {
            holder.tv_goods_code.setVisibility(View.VISIBLE);
        } else {
            holder.tv_goods_code.setVisibility(View.GONE);
        }
        if(goods_alias && !TextUtils.isEmpty(mGoods.getGoods_name2())) {
            holder.tv_goods_alias.setVisibility(View.VISIBLE);
        } else {
            holder.tv_goods_alias.setVisibility(View.GONE);
        }

        // The spec-and-unit row is hidden only when both of its fields are turned off.
        if (!spec_isshow && !unit_isshow){
            convertView.findViewById(R.id.ll_goods_spec).setVisibility(View.GONE);
        }else {
            convertView.findViewById(R.id.ll_goods_spec).setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    
    /**
     * Caches the row's child views in the convertView tag so findViewById runs once per inflated
     * row.
     */
    public static class ViewHolder {
        TextView tv_goods_name,tv_spec_name,tv_goods_unit,tv_goods_barcode,tv_goods_Count,tv_goods_ChkNum,
                et_goods_ChkNum,tv_goods_position,tv_remark,tv_goods_code,tv_gift,tv_goods_alias,tv_input_sn,tv_batch_select;
        ImageView iv_goods_image,iv_copy;
        RelativeLayout ll_goods_info_panel;
        RecyclerView batchRecyclerView;
    }

    public interface ItemSerizChangeClick{
        void setOnSerizChangeClick(int position);
    }
    public interface GoodsBatchClick{
        void setOnGoodsBatchClick(TradeGoods item);
    }
    public interface ItemBatchClick{
        void setOnItemBatchClick(BatchinfoBean item);
    }

    /**
     * Changes which row gets the blue stroke and rebinds every visible row.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        notifyDataSetChanged();
    }


    /**
     * 初始化商品的批次列表
     */
    private void initBatchListAdapter(TradeGoods goods) {
        // Builds a fresh adapter over this goods item's batch list; each batch row shows its
        // number and count, and a tap on the count passes the batch to itemBatchClick.
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch_count, goods.getBatchinfoList()) {
            @Override
            protected void convert(BaseViewHolder helper, final BatchinfoBean batchItem) {
                helper.setText(R.id.tv_batch_no,batchItem.getBatchNo());
                TextView tv_batch_ChkNum= helper.getView(R.id.tv_batch_ChkNum);
                tv_batch_ChkNum.setText(Util.removeZero(""+batchItem.getBatchCount()));
                tv_batch_ChkNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemBatchClick.setOnItemBatchClick(batchItem);
                    }
                });
            }
        };

    }


}
