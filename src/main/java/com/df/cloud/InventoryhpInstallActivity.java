/*
 * Settings screen for direct stock counting with a single option: whether goods are looked up by
 * barcode or by goods number. The choice is the boolean preference goods_search_type, where true
 * means barcode and is also the default. initView reads it to set the label, and the picker dialog
 * reads it to mark the current option. Picking an option saves it and updates the label at once.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

/*直接盘点的设置页面*/

public class InventoryhpInstallActivity extends BaseActivity{

    private LinearLayout ll_seach_type;
    /**
     * Shows the current search type; the dialog's option handlers update it directly.
     */
    private TextView tv_seach_type;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventoryhp_install);
        mContext=this;
        initView();
        initTitle();
    }

    private void initView(){
        ll_seach_type= (LinearLayout) this.findViewById(R.id.ll_seach_type);
        tv_seach_type= (TextView) this.findViewById(R.id.tv_searchtype);
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_search_type", true)){
            tv_seach_type.setText("条码");
        }else {
            tv_seach_type.setText("货品编号");
        }//设置搜索类型
        ll_seach_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void showDialog(){
        // A new dialog is built on each call. show() comes first so the AlertDialog has set up its
        // window, and setContentView then replaces that content with the custom picker layout.
        final AlertDialog dlg=new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window=dlg.getWindow();
        window.setContentView(R.layout.dialog_searchtype);
        // The saved choice decides which option gets the visible check marker.
        boolean isBar=PreferenceUtils.getPrefBoolean(mContext, "goods_search_type", true);
        LinearLayout ll_barcode= (LinearLayout) window.findViewById(R.id.ll_barcode);
        LinearLayout ll_goodsno= (LinearLayout) window.findViewById(R.id.ll_goodsno);
        ImageView iv_barcode= (ImageView) window.findViewById(R.id.iv_barcode);
        ImageView iv_goodsno= (ImageView) window.findViewById(R.id.iv_goodsno);
        // INVISIBLE rather than GONE keeps the marker's space, so both rows keep the same layout.
        if (isBar){
            iv_barcode.setVisibility(View.VISIBLE);
            iv_goodsno.setVisibility(View.INVISIBLE);
        }else {
            iv_barcode.setVisibility(View.INVISIBLE);
            iv_goodsno.setVisibility(View.VISIBLE);
        }
        ll_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option closes the dialog, writes its value to goods_search_type and updates
                // the label so the screen matches the stored choice.
                dlg.cancel();
                PreferenceUtils.setPrefBoolean(mContext, "goods_search_type", true);
                tv_seach_type.setText("条码");
            }
        });
        ll_goodsno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                PreferenceUtils.setPrefBoolean(mContext,"goods_search_type",false);
                tv_seach_type.setText("货品编号");
            }
        });
    }

    private void initTitle(){
        TextView tv_btn_left= (TextView) this.findViewById(R.id.top_btn_left);
        TextView tv_title= (TextView) this.findViewById(R.id.top_title);
        tv_title.setText("直接盘点设置");
        tv_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
