/*
 * Binds SingleGoods rows showing name, spec, unit, barcode, stock and position, using the
 * item_single layout with its position row, count row and position-remark line hidden. Tapping the
 * picture label passes the row position to an optional ItemPicClick listener. Tapping the barcode
 * or position line copies the value after its label to the clipboard. setSelectPosition stores
 * mSelectPosition and redraws the list.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class JZHWAdapter extends BaseListAdapter<SingleGoods> {
	public JZHWAdapter(Context context, List<SingleGoods> list) {
        super(context, list);
	}
	
	/**
	 * Null by default; until a listener is set, picture taps do nothing.
	 */
	private ItemPicClick picClick;
	private int mSelectPosition = -1;
	
    public void setItemPicClick(ItemPicClick picClick){
    	this.picClick = picClick;
    }
    
    
    /**
     * Receives the list position whose picture label was tapped.
     */
    public interface ItemPicClick{
    	void setItemPicClick(int pos);
    }

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
      // Recycled views are reused, so each visibility and listener below is set anew on every
      // bind.
      if (convertView == null) {
          convertView = mInflater.inflate(R.layout.item_single, null);
      }
      TextView tv_goods_name = convertView.findViewById(R.id.tv_goods_name);
      TextView tv_goods_spec = convertView.findViewById(R.id.tv_goods_spec);
      TextView tv_goods_unit = convertView.findViewById(R.id.tv_goods_unit);
      TextView tv_goods_barcode = convertView.findViewById(R.id.tv_goods_barcode);
      TextView tv_goods_positionremark = convertView.findViewById(R.id.tv_goods_positionremark);
      TextView tv_goods_Count = convertView.findViewById(R.id.tv_goods_Count);
      TextView tv_goods_layout = convertView.findViewById(R.id.tv_goodslayout);
      TextView tv_checkpic = convertView.findViewById(R.id.tv_check_pic);

      convertView.findViewById(R.id.ll_position).setVisibility(View.GONE); //货位信息行
      convertView.findViewById(R.id.tv_goods_ChkNum).setVisibility(View.GONE);  //盘点量行隐藏
      
      final SingleGoods mGoods = getList().get(position);

      
  	  // Hidden first so a recycled row drops an earlier item's label. It is shown again only when
  	  // a picture name or URL is present.
  	  tv_checkpic.setVisibility(View.GONE);

      if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())){
    	  tv_checkpic.setVisibility(View.VISIBLE);
      }

      // The listener captures this bind's position, which is why the parameter is declared final.
      tv_checkpic.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (picClick != null){
				picClick.setItemPicClick(position);
			}
		}
	  });
      
      tv_goods_name.setText(mGoods.getGoods_name());
      tv_goods_spec.setText("规格：" + mGoods.getSpec_name());
      tv_goods_unit.setText("单位：" + mGoods.getUnit());
      tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
      tv_goods_positionremark.setVisibility(View.GONE);
      // Stock is converted to a string and passed through Util.removeZero, then drawn at size 17
      // in the Green color resource.
      tv_goods_Count.setText("库存：" + Util.removeZero(mGoods.getStock() + ""));
      tv_goods_Count.setTextSize(17);
      tv_goods_Count.setTextColor(mContext.getResources().getColor(R.color.Green));
      tv_goods_layout.setText("货位：" + mGoods.getPosition_name());

      // The barcode and position lines each disappear when their value is empty.
      tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode())?View.GONE:View.VISIBLE);
      tv_goods_layout.setVisibility(TextUtils.isEmpty(mGoods.getPosition_name())?View.GONE:View.VISIBLE);
     
      // Stock visibility here depends only on the inventory_stock_show preference, which defaults
      // to shown.
      if (PreferenceUtils.getPrefBoolean(mContext, "inventory_stock_show", true)) {
    	  tv_goods_Count.setVisibility(View.VISIBLE);
      } else {
    	  tv_goods_Count.setVisibility(View.GONE);
      }
      
      
      tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
		
    	  @Override
    	  public void onClick(View v) {
    		  // Copies the text after the 条码： prefix only when something follows it. A bare prefix
    		  // splits into no parts, so the copy is skipped.
    		  if(tv_goods_barcode.getText().toString().split("条码：").length > 1){
    			  ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
    				// 将文本内容放到系统剪贴板里。
    				cm.setText(tv_goods_barcode.getText().toString().split("条码：")[1]);
    				CustomToast.showToast(mContext, "复制成功");
    		  }
    		  
    	  }
	});
      
      tv_goods_layout.setOnClickListener(new View.OnClickListener() {

    	  @Override
    	  public void onClick(View v) {
    		  // Same rule for the position line, using the 货位： prefix.
    		  if(tv_goods_layout.getText().toString().split("货位：").length > 1){
    			  ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
    				// 将文本内容放到系统剪贴板里。
    				cm.setText(tv_goods_layout.getText().toString().split("货位：")[1]);
    				CustomToast.showToast(mContext, "复制成功");
    		  }
    		  
    	  }
	});
      
      return convertView;
	}
	
	/**
	 * Stores the selected row and calls notifyDataSetChanged so visible rows are rebound.
	 */
	public void setSelectPosition(int position){
    	mSelectPosition = position;
    	notifyDataSetChanged();
    }
}
