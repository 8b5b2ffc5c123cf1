/*
 * Binds each goods record to a return-detail row showing name, spec, unit, barcode, quantity, an
 * optional temporary location, a location, an optional goods flag and an image loaded with Glide.
 * The row chosen through setSelectPosition gets a blue stroke background, and every other row gets
 * the common selector. Records with bBatch equal to 1 also show a nested RecyclerView of batches
 * whose lock icons can be toggled. When a record has a location list but no recommended location,
 * bindView picks one from the parsed JSON and writes it back onto the record. Clicks on the
 * change-location and picture texts are passed with the row position to listeners set through the
 * two setters, and taps on the barcode and location texts copy their values to the clipboard.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class ReturnGoodsByGoodsAdapter extends BaseListAdapter<GoodsWarehouse> {
    /**
     * Holds -1 until setSelectPosition is called; bindView compares it with each row position to
     * choose the background.
     */
    private int mSelectPosition = -1;
    private ItemHwChangeClick itemHwChangeClick;
    private ItemPicClick picClick;
    /**
     * Holds the batch adapter that initBatchAdapter builds for the row being bound; each bind of a
     * batch record replaces it before it is attached.
     */
    private BaseQuickAdapter adapter;

    public ReturnGoodsByGoodsAdapter(Context context,List<GoodsWarehouse> list) {
        super(context, list);
    }

    /**
     * The listener receives the row position when the change-location text is tapped; while it is
     * null, those taps do nothing.
     */
    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick){
        this.itemHwChangeClick = itemHwChangeClick;
    }
    /**
     * The listener receives the row position when the picture text is tapped; while it is null,
     * those taps do nothing.
     */
    public void setItemPicClick(ItemPicClick picClick){
        this.picClick = picClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up once for each inflated row and kept in the tag, so a recycled row
        // reuses its holder instead of searching again.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_goods_return_detail,null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.ll_position_info = (LinearLayout) convertView.findViewById(R.id.ll_position_info);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);

            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
            holder.tv_change_hw = (TextView) convertView.findViewById(R.id.tv_change_hw);
            holder.tv_goods_tem_position = (TextView) convertView.findViewById(R.id.tv_goods_tem_position);
            holder.tv_goods_flag = (TextView) convertView.findViewById(R.id.tv_goods_flag);
            holder.rl_batch = (RecyclerView) convertView.findViewById(R.id.rl_batch);
            holder.ll_batch_list = (LinearLayout) convertView.findViewById(R.id.ll_batch_list);
            holder.iv_goods_img = (ImageView) convertView.findViewById(R.id.iv_goods_img);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // The picture text is hidden on every bind, whatever state a recycled row left it in.
        holder.tv_check_pic.setVisibility(View.GONE);
        final GoodsWarehouse mGoods = getList().get(position);
        holder.tv_goods_name.setText(mGoods.getGoods_name());
        holder.tv_spec_name.setText("规格："+mGoods.getSpec_name());
        holder.tv_goods_unit.setText("单位："+mGoods.getUnit());

        holder.tv_goods_barcode.setText("条码："+mGoods.getBarcode());
        holder.tv_goods_ChkNum.setText("数量：");

        if(!TextUtils.isEmpty(mGoods.getTemp_position())){
            holder.tv_goods_tem_position.setText("暂存货位："+mGoods.getTemp_position());
            holder.tv_goods_tem_position.setVisibility(View.VISIBLE);
        }else{
            holder.tv_goods_tem_position.setVisibility(View.GONE);
        }

        // The quantity value comes from downCount, converted to text and formatted by
        // Util.removeZero; the label beside it is fixed.
        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getDownCount())));

        // Only the row whose position equals mSelectPosition is outlined; with the default -1, no
        // row is.
        if(mSelectPosition == position){
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        }else{
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        Glide.with(mContext).load(mGoods.getPicurl())
                .error(R.drawable.icon_default_image)
                .placeholder(R.drawable.icon_default_image)
                .into(holder.iv_goods_img);
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(picClick != null){
                    picClick.setItemPicClick(position);
                }
            }
        });
        //批次视图
        if(mGoods.getbBatch() == 1){
            // On each bind of a batch record, the batch list gets a new LinearLayoutManager and a
            // freshly built adapter over that record's inBatchlist.
            holder.ll_batch_list.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        }else{
            holder.ll_batch_list.setVisibility(View.GONE);
        }
        // The location panel appears only when positionlist is non-empty, and a recommended
        // location that is already set is shown without parsing.
        if(!TextUtils.isEmpty(mGoods.getPositionlist())){
            holder.ll_position_info.setVisibility(View.VISIBLE);
            holder.tv_change_hw.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(mGoods.getRecommendpostion())){
                holder.tv_goods_position.setText("货位："+mGoods.getRecommendpostion());
            }else{
                // The JSON list is parsed into PositionInfo entries, and the first entry whose
                // status is "1" is taken. For example, with [A status "0", B status "1"] the row
                // shows B and B becomes the recommended location, so later binds of this record
                // skip parsing.
                List<PositionInfo> positionInfos = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
                if(positionInfos!=null&&positionInfos.size()>0){
                    for(PositionInfo positionInfo : positionInfos){
                        if(positionInfo.getPosition_status().equals("1")){
                            holder.tv_goods_position.setText("货位："+positionInfo.getPosition_name());
                            mGoods.setRecommendpostion(positionInfo.getPosition_name());
                            break;
                        }
                    }
                    // When no entry has status "1", the first entry is used. For example, [A "0",
                    // B "0"] gives A.
                    if(TextUtils.isEmpty(mGoods.getRecommendpostion())){
                        holder.tv_goods_position.setText("货位："+positionInfos.get(0).getPosition_name());
                        mGoods.setRecommendpostion(positionInfos.get(0).getPosition_name());
                    }
                }else{
                    // With a null or empty parse result, only the label is shown; the copy handler
                    // below then finds nothing after the prefix and copies nothing.
                    holder.tv_goods_position.setText("货位：");
                }
            }
        }else{
            holder.ll_position_info.setVisibility(View.GONE);
        }

        // The flag line appears only when the "goods_flag" preference is on (it defaults to false)
        // and the record has a non-empty flag.
        if(PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false)){
            if(!TextUtils.isEmpty(mGoods.getGoods_flag())){
                holder.tv_goods_flag.setVisibility(View.VISIBLE);
                holder.tv_goods_flag.setText("货品标记："+mGoods.getGoods_flag());
            }else {
                holder.tv_goods_flag.setVisibility(View.GONE);
            }
        }else{
            holder.tv_goods_flag.setVisibility(View.GONE);
        }
        holder.tv_change_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemHwChangeClick != null){
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });
        // The barcode line is hidden when the barcode is empty. The location text is set visible,
        // but it still disappears if its whole panel is gone.
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode())?View.GONE:View.VISIBLE);
        holder.tv_goods_position.setVisibility(View.VISIBLE);
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown text is split on its label prefix, and the part after it is copied.
                // "<prefix>6901" splits into "" and "6901", so "6901" is copied. A bare prefix
                // splits into one element, so nothing is copied and no toast appears.
                if(holder.tv_goods_barcode.getText().toString().split("条码：").length > 1){
                    // The clipboard service is taken from the application context, not the
                    // adapter's context.
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext,"复制成功");
                }
            }
        });
        holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location copy works like the barcode copy, splitting on the location label
                // prefix.
                if(holder.tv_goods_position.getText().toString().split("货位：").length > 1){
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(holder.tv_goods_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext,"复制成功");
                }
            }
        });
        return convertView;
    }


    /**
     * 批次列表适配
     * */
    private void initBatchAdapter(final GoodsWarehouse mGoods) {
         // Each batch row shows the batch number with its count, which is formatted by
         // Util.removeZero, and a closed or open lock icon that follows the batch's locking flag.
         adapter = new BaseQuickAdapter<BatchinfoBean,BaseViewHolder>(R.layout.item_batch,mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no,"( "+item.getBatchNo()+" )"+" x "+Util.removeZero(item.getBatchCount()+""));
                helper.setText(R.id.tv_batch_no,item.getBatchNo()+"x"+Util.removeZero(item.getBatchCount()+""));
                if(item.isBatchLocking()){
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);
                }else{
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_open);
                }
                TextView tvBatchTag = (TextView) helper.getView(R.id.tv_batch_tag);
                // Only the batch at adapter position 0 shows the tag. The others use INVISIBLE
                // rather than GONE, so they keep the same layout space.
                if(helper.getAdapterPosition()==0){
                    tvBatchTag.setVisibility(View.VISIBLE);
                }else{
                    tvBatchTag.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a locked batch locks every batch of this record and then unlocks
                        // the tapped one. For example, with A locked and B unlocked, tapping A
                        // leaves A open and B closed.
                        if (item.isBatchLocking()) {
                            for(BatchinfoBean bean:mGoods.getInBatchlist()){
                                bean.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            // Inside the anonymous adapter, this call resolves to the batch
                            // adapter, so only the batch list is redrawn, not the goods list.
                            notifyDataSetChanged();
                        }else{
                            // Locking an unlocked batch changes only its own icon, with no refresh
                            // of the other batches.
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);

                        }
                    }
                });
            }
        };

    }

    /**
     * The whole list is refreshed so that both the previously selected row and the newly selected
     * row rebind their backgrounds.
     */
    public void setSelectPosition(int position){
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder{
        LinearLayout ll_goods_info_panel;
        LinearLayout ll_position_info;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_ChkNum;
        /**
         * This view shows the quantity value, and tv_goods_ChkNum only shows its label.
         */
        TextView et_goods_ChkNum;
        TextView tv_change_hw;
        TextView tv_goods_position;
        TextView tv_goods_tem_position;
        TextView tv_goods_flag;
        TextView tv_check_pic;
        RecyclerView rl_batch;
        LinearLayout ll_batch_list;
        ImageView iv_goods_img;

    }
    /**
     * This callback is implemented by the screen hosting the list to handle a location change for
     * the row at the given position.
     */
    public interface ItemHwChangeClick{
        void setOnHwChangeClick(int position);
    }

    /**
     * This callback is implemented by the screen hosting the list to handle the picture action for
     * the row at the given position.
     */
    public interface ItemPicClick{
        void setItemPicClick(int position);
    }

}
