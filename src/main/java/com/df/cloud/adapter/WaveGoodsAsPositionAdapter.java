/*
 * Binds each picking goods row to its view, in a list whose layout preferences are read once when
 * the adapter is built. convert fills the text fields and reformats the comma-separated layout
 * string into a compact label. It colors that label by the sign state and, in window mode, builds
 * a grid of numbered cells through getTotalHw, sortNum and setPickingGoods. The fields totalHW and
 * singleGoods are replaced on every bind, so they only hold the row bound most recently. Clicks on
 * four row views are forwarded, with the row's SingleGoods, to callbacks stored by the public
 * setters.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaveGoodsAsPositionAdapter extends BaseQuickAdapter<SingleGoods, BaseViewHolder> {

    // 总货位
    private List<SingleGoods> totalHW = new ArrayList<>();
    private List<SingleGoods> singleGoods = new ArrayList<>();
    private boolean settingIsDone = false;
    //仅显示货位
    private boolean layoutCircleShow = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false);
    /**
     * Its first two characters are parsed as the label size and doubled; with the default "19号"
     * the text size becomes 38.
     */
    private String layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
    private ItemPicClick tvCheckPicClick;
    private TvToCountClick tvToCountClick;
    private TvGoodsDownNumClick tvGoodsDownNumClick;
    private TvStockOutClick tvStockOutClick;

    /**
     * When true, the manual count button is hidden on every row.
     */
    private boolean limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_WavePicked", false);
    private boolean windowFlag;


    public WaveGoodsAsPositionAdapter(List<SingleGoods> data) {
        super(R.layout.item_goods_as_position, data);

        // Any distribution setting other than the default description switches rows to the window
        // grid instead of the text layout.
        String goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        if (!goods_distribution.equals("文字描述")) { //可视化 窗口
            windowFlag = true;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, SingleGoods mdata) {
        SingleGoods mGoods = mdata;
        helper.setText(R.id.tv_goods_name, mGoods.getGoods_name());
        helper.setText(R.id.tv_goods_spec, mGoods.getSpec_name());
        helper.setText(R.id.tv_goods_barcode, mGoods.getBarcode());
        helper.setText(R.id.tv_goods_unit, mGoods.getUnit());
        // Remaining quantity to pick: ordered count minus picked count, for example 5 - 2 gives 3.
        helper.setText(R.id.tv_goods_needs_num, Util.removeZero(mGoods.getGoods_count() - mGoods.getGoods_downcount() + ""));
        helper.setText(R.id.tv_goods_downnum, Util.removeZero(mGoods.getGoods_downcount() + ""));

        helper.setText(R.id.tv_goods_positionremark, TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());

        // Builds a short layout label from entries shaped like "(X)×N", joined by commas; entries
        // without both ")" and "×" are dropped.
        StringBuilder padLayoutLeft = new StringBuilder();
        for (String s : mGoods.getGoodslayout().split(",")) {
            if (!TextUtils.isEmpty(s)) {
                String mark;
                // The comma goes before an entry only once something has been appended, so the
                // label never starts with a separator.
                if (TextUtils.isEmpty(padLayoutLeft.toString())) {
                    mark = "";
                } else {
                    mark = ",";
                }
                    if (s.contains(")") && s.contains("×")) {  //如果是货位
                        String defaultLayout;
                        String layout, layoutCount;
                        // A count of exactly "1" is left out: "(A12)×1" gives only the checked
                        // "A12", while "(A12)×3" gives "A12×3", because layoutCount keeps the "×"
                        // from lastIndexOf.
                        if (s.substring(s.lastIndexOf("×")+1,s.length()).equals("1")) {
                             defaultLayout = s.substring(0, s.lastIndexOf("×"));
                             layout = defaultLayout.substring(1, defaultLayout.lastIndexOf(")"));
                             padLayoutLeft.append(mark).append(Util.verifyNumber(layout));
                        }else{
                             defaultLayout = s.substring(0, s.lastIndexOf("×"));
                             layout = defaultLayout.substring(1, defaultLayout.lastIndexOf(")"));
                             layoutCount = s.substring(s.lastIndexOf("×"));
                             padLayoutLeft.append(mark).append(Util.verifyNumber(layout)).append(layoutCount);
                        }

                    }

            }
        }
        String goodslayout = padLayoutLeft.toString();
        // In circle mode, the raw layout string is used when no entry could be parsed and the
        // label would be empty.
        if (layoutCircleShow) {
            helper.setText(R.id.tv_goods_layout, TextUtils.isEmpty(goodslayout) ? mGoods.getGoodslayout() : goodslayout);
            ((TextView) helper.getView(R.id.tv_goods_layout)).setTextSize(Integer.parseInt(layout_size_limit.substring(0, 2)) * 2);
        } else {
            helper.setText(R.id.tv_goods_layout, mGoods.getGoodslayout());
        }

        // Signed rows show the picking layout in yellow when one is set, and keep the label in red
        // when none is set; unsigned rows are blue.
        if (mGoods.getHasSign() == 1) {
            if (!TextUtils.isEmpty(mGoods.getEnablePickingLayout())) {
                helper.setText(R.id.tv_goods_layout, mGoods.getEnablePickingLayout());
                helper.setTextColor(R.id.tv_goods_layout, mContext.getResources().getColor(R.color.yellow));
            } else {
                helper.setTextColor(R.id.tv_goods_layout, mContext.getResources().getColor(R.color.red));
            }
        } else {
            helper.setTextColor(R.id.tv_goods_layout, mContext.getResources().getColor(R.color.blue));
        }

        helper.setText(R.id.tv_goods_code, mGoods.getGoodsno());
        helper.setVisible(R.id.tv_check_pic, (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) ? true : false);
        // The stock-out action is offered only on rows that are not signed.
        helper.setVisible(R.id.tv_stockout, mGoods.getHasSign() != 1);
        helper.setText(R.id.tv_goods_tem_position, TextUtils.isEmpty(mGoods.getTemp_position()) ? "" : mGoods.getTemp_position());
        helper.setVisible(R.id.ll_tem_position, PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false) && !TextUtils.isEmpty(mGoods.getTemp_position()));

        helper.setText(R.id.tv_batch, "批次：" + mGoods.getBatchinfo());
        helper.setVisible(R.id.tv_batch, PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false) && !TextUtils.isEmpty(mGoods.getBatchinfo()));

        helper.setVisible(R.id.tv_tocount,!limitManualInput);

        //可视化 窗口显示
        GridView gridView = helper.getView(R.id.gv_goods);
        String num = PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4");
        gridView.setNumColumns(Integer.valueOf(num));
        // Window mode hides the text layout block and shows the grid; the column count set above
        // must match the cells per group used in getTotalHw and sortNum.
        if (windowFlag) {
            helper.setVisible(R.id.ll_goods_layout, false);
            helper.setVisible(R.id.ll_window, true);
            // This cell list is replaced inside setPickingGoods, which calls getTotalHw again and
            // fills in the counts.
            SingleWindowAdapter singleWindowAdapter = new SingleWindowAdapter(mContext, getTotalHw(mGoods));
            gridView.setAdapter(singleWindowAdapter);
            setPickingGoods(mGoods, singleWindowAdapter, gridView);
        }

        TextView tv_goods_barcode = (TextView) helper.getView(R.id.tv_goods_barcode);
        // Tapping the barcode copies its displayed text to the system clipboard and confirms with
        // a toast.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext,"复制成功");
            }
        });
        // setSingleSetting runs for every row bound, recycled ones included. It also overrides the
        // ll_tem_position visibility set above, using the preference alone.
        setSingleSetting(helper);

        TextView tv_tocount = (TextView) helper.getView(R.id.tv_tocount);
        TextView tv_check_pic = (TextView) helper.getView(R.id.tv_check_pic);
        TextView tv_stockout = (TextView) helper.getView(R.id.tv_stockout);
        TextView tv_goods_downnum = (TextView) helper.getView(R.id.tv_goods_downnum);
        // Each click hands over this row's data; while no callback has been set, the click does
        // nothing.
        tv_tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvToCountClick != null) {
                    tvToCountClick.setOnTvToCountClick(mdata);
                }
            }
        });

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvCheckPicClick != null) {
                    tvCheckPicClick.setItemPicClick(mdata);
                }
            }
        });

        tv_stockout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvStockOutClick != null) {
                    tvStockOutClick.setTvStockOutClick(mdata);
                }
            }
        });
        tv_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvGoodsDownNumClick != null) {
                    tvGoodsDownNumClick.setTvGoodsDownNumClick(mdata);
                }
            }
        });
    }

    //获取 可视化窗口 分区
    private List<SingleGoods> getTotalHw(SingleGoods mGoods) {
        // totalHW is replaced with a new list by every call, so each row's grid keeps its own cells.
        totalHW = new ArrayList<>();
        // A null result tells setPickingGoods to leave the grid without data.
        if (sortNum(mGoods) == -1) return null;
        int j = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));

        // Creates groups × columns cells numbered from 1: a highest layout of 10 with 4 columns
        // gives 3 groups and 12 cells, "1" to "12". sortNum is evaluated again on each pass of the
        // loop.
        for (int i = 1; i < sortNum(mGoods) * j+1; i++) {
            totalHW.add(new SingleGoods(""+i,0d));
        }
        return totalHW;
    }

    //可视化
    private int sortNum(SingleGoods singleGoods) {
        // Returns how many grid rows, each of one window-count wide, are needed to reach the
        // highest numbered layout, 0 for an empty string and -1 if any entry cannot be parsed.
        String goodslayout = singleGoods.getGoodslayout();
        List<Integer> layoutNums = new ArrayList<>();
        boolean formatLayout = false;
        if (!TextUtils.isEmpty(goodslayout)) {
            String[] strings = goodslayout.split(",");
            for (String s : strings) {
                try
                {
                    // Takes the text between the first character and the last ")", so "(7)×2"
                    // yields 7. An entry without ")" or with non-digits throws, and the whole call
                    // then returns -1.
                    layoutNums.add(Integer.valueOf(s.substring(1,s.lastIndexOf(")"))));
                }
                catch (Exception e)
                {
                    formatLayout = true;
                    break;
                }
            }
        }
        if(formatLayout)
        {
            return -1;
        }
        if (layoutNums.isEmpty()) {
            return 0;
        }
        Collections.sort(layoutNums);
        String windownum = PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4");
        // Rounds up: a highest layout of 9 over 4 columns is 2.25, which becomes 3 groups.
        double dpartzicount = layoutNums.get(layoutNums.size() - 1) / Double.valueOf(windownum);
        int i = (int) dpartzicount;
        if (dpartzicount > i) {
            i += 1;
        }
        return i;
    }

    //可视化
    private void setPickingGoods(SingleGoods curGoods, SingleWindowAdapter singleWindowAdapter, GridView gridView) {
        // Fills each numbered cell with its layout's required count, and hands out the row's
        // picked count to cells in the order of the layout string.
        String goodslayout = curGoods.getGoodslayout();
        singleGoods = getTotalHw(curGoods);
        if (singleGoods == null) return;
        if (!TextUtils.isEmpty(goodslayout)) {
            String[] strings = goodslayout.split(",");
            double totalPickedGoodsOfLayout = 0;
            for (int j = 0; j < strings.length; j++) {
                String goodsLayous = strings[j];
                int index = -1;
                for (int i = 0; i < singleGoods.size(); i++) {
                    // A cell matches when its layout text equals the text inside the parentheses
                    // before "×"; entries without "×" or ")" match no cell.
                    if ( goodsLayous.split("×").length > 1&&(goodsLayous.contains(")") && singleGoods.get(i).getGoodslayout().equals(goodsLayous.split("×")[0].substring(1, goodsLayous.lastIndexOf(")"))))) {
                        index = i;
                        break;
                    }
                }

                if (index > -1) {
                    SingleGoods mGoods = singleGoods.get(index);
                    mGoods.setGoods_count(Double.valueOf(goodsLayous.split("×")[1]));
                    // Picked quantity still left to assign. With 5 picked and "(2)×3,(6)×4", cell
                    // 2 gets 3 of 3 and cell 6 gets the remaining 2 of 4.
                    Double canPicking = curGoods.getGoods_downcount() - totalPickedGoodsOfLayout;
                    if (Double.valueOf(goodsLayous.split("×")[1]) <= canPicking) {
                        mGoods.setGoods_downcount(Double.valueOf(goodsLayous.split("×")[1]));
                    } else {
                        mGoods.setGoods_downcount(canPicking);
                    }
                    totalPickedGoodsOfLayout += mGoods.getGoods_downcount();
                    singleGoods.set(index, mGoods);
                }
            }

        }
        // The new cells are passed to the grid adapter first, and the grid height is then set for
        // them.
        singleWindowAdapter.setPickedGoodsLayout(null);//不显示已拣货位
        singleWindowAdapter.setList(singleGoods);
        Util.setGridViewHeightBasedOnChildren(gridView);
    }

    /**
     * Applies the per-field visibility preferences to a row; every field defaults to shown except
     * the goods code and the temporary position.
     */
    private void setSingleSetting(BaseViewHolder holder) {
        holder.setVisible(R.id.ll_wave_goods, PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true));
        holder.setVisible(R.id.ll_wave_spec, PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true));
        holder.setVisible(R.id.ll_barcode, PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true));
        holder.setVisible(R.id.ll_unit, PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true));
        holder.setVisible(R.id.ll_position_remark, PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true));
        holder.setVisible(R.id.tv_next_position, PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true));
        holder.setVisible(R.id.ll_goods_code, PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false));
        holder.setVisible(R.id.ll_picked, PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true));
        holder.setVisible(R.id.ll_tem_position, PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false));
    }

    /**
     * Only one callback of each kind is kept; a later call replaces the earlier one.
     */
    public void setOnTvToCountClick(final TvToCountClick tvToCountClick) {
        this.tvToCountClick = tvToCountClick;
    }

    public interface TvToCountClick{
        public void setOnTvToCountClick(SingleGoods mdata);
    }

    public void setTvStockOutClick(final TvStockOutClick tvStockOutClick) {
        this.tvStockOutClick = tvStockOutClick;
    }

    public interface TvStockOutClick{
        public void setTvStockOutClick(SingleGoods mdata);
    }

    public void setItemPicClick(final ItemPicClick tvCheckPicClick) {
        this.tvCheckPicClick = tvCheckPicClick;
    }

    public interface ItemPicClick{
        public void setItemPicClick(SingleGoods mdata);
    }
    public void setTvGoodsDownNumClick(final TvGoodsDownNumClick tvGoodsDownNumClick) {
        this.tvGoodsDownNumClick = tvGoodsDownNumClick;
    }

    public interface TvGoodsDownNumClick{
        public void setTvGoodsDownNumClick(SingleGoods mdata);
    }
}
