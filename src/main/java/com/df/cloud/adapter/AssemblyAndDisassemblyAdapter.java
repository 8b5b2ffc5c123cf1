/*
 * Binds assembly and disassembly goods lines to item_package_teardown rows that show name, spec,
 * unit, barcode, quantity, an optional position and a picture button. Taps go out through three
 * listeners: position and picture taps pass the row index, while a quantity tap passes the goods
 * object itself so the host can change its count. Barcode and position text are copied to the
 * clipboard on tap. The row at mSelectPosition is drawn with a highlighted border.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.AssembleGoods;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class AssemblyAndDisassemblyAdapter extends BaseListAdapter<AssembleGoods> {

	
	public AssemblyAndDisassemblyAdapter(Context context, List<AssembleGoods> list) {
		super(context, list);
	}

    /**
     * Each listener is optional, and a null listener makes its tap do nothing.
     */
    private ItemPicClick picClick;
    private ItemHwClick itemHwClick ;
	private ItemCountViewClick itemCountViewClick ;
	
	public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setOnItemHwClick(ItemHwClick itemHwClick) {
        this.itemHwClick = itemHwClick;
    }

	public void setOnItemCountViewClick(ItemCountViewClick itemCountViewClick) {
		this.itemCountViewClick = itemCountViewClick;
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		// There is no view holder here: a recycled view is reused, but every child view is looked
		// up again on each bind.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.item_package_teardown, null);

        LinearLayout ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
		TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
		TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
		TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
		TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);

		TextView tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
		TextView tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
        TextView tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
		
		LinearLayout ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position);

        TextView tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
        TextView tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);

		AssembleGoods mGoods = getList().get(position);

        // Reset before the picture check below so a recycled row does not keep a visible button.
        tv_check_pic.setVisibility(View.GONE);
		tv_goods_name.setText(mGoods.getGoodsname());
		tv_goods_spec.setText("规格：" + mGoods.getSpecname());
		tv_goods_unit.setText("单位：" + mGoods.getUnit());
		tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
		tv_goods_Count.setText("数量：");
		// The quantity is shown as a tappable bordered field, with the count passed through
		// Util.removeZero.
		tv_goods_ChkNum.setText(Util.removeZero(mGoods.getGoodsCount() + ""));
			tv_goods_ChkNum.setBackgroundResource(R.drawable.et_border_dark_shape);

		List<PositionInfo> deptWareHoustList = mGoods.getPositionlist();
		
		// The position panel shows whenever the list object exists, even when it is empty, and a
		// null list hides it. A missing position name leaves just "货位：".
		if (deptWareHoustList != null) {
			ll_position.setVisibility(View.VISIBLE);
			tv_hw.setText("货位：" + (TextUtils.isEmpty(mGoods.getPositionName()) ? "" : mGoods.getPositionName()));
		} else {
			ll_position.setVisibility(View.GONE);
		}

        tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwClick != null) {
                    itemHwClick.setOnHwClick(position);
                }
            }
        });

        // Only the row equal to mSelectPosition is highlighted; the starting value of -1 matches
        // none.
        if (mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            tv_check_pic.setVisibility(View.VISIBLE);
        }

		// Passes the bean rather than the index, so the handler works on the object directly.
		tv_goods_ChkNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (itemCountViewClick != null) {
                    itemCountViewClick.setOnItemCountViewClick(mGoods);
                }
			}
		});

		tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

		tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);

        // Copies the bean's barcode as it is, without the "条码：" prefix; the label is hidden when
        // the barcode is empty.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text after "货位：", so "货位：B-2" copies "B-2"; with no name after the
                // prefix nothing is copied.
                if (tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    //  将文本内容放到系统剪贴板里
                    cm.setText(tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

		return convertView;
	}

	private int mSelectPosition = -1;

	/**
	 * Stores the index to highlight and redraws every row; -1 clears the highlight.
	 */
	public void setSelectPosition(int selectPosition) {
		mSelectPosition = selectPosition;
		notifyDataSetChanged();
	}

    /**
     * 查看图片接口
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }
    /**
     * 货位  选择图标接口
     */
    public interface ItemHwClick {
        void setOnHwClick(int position);
    }
	/**
	 * 改变数量 的点击事件
	 */
	public interface ItemCountViewClick {
		void setOnItemCountViewClick(AssembleGoods goods);
	}

}
