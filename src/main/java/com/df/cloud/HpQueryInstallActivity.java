/*
 * Shows a settings screen for goods lookup: one search-type choice, four on/off toggles and a
 * horizontal checklist of groups. Each setting is read from preferences when the screen opens and
 * written back on every tap, so nothing is saved on exit. onCreate sets mContext first, then
 * initView binds every control to its stored value, then initTitle wires the title bar. The search
 * type is normally read as a string; if that read throws, a boolean read chooses between barcode
 * and goods number instead.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.cache.GroupAdapter;
import com.df.cloud.cache.GroupBean;
import com.df.cloud.cache.GroupCache;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.XLinearLayoutManager;

import java.util.List;

public class HpQueryInstallActivity extends BaseActivity {
    private TextView tv_seach_type;
    private ImageView iv_play_pick_position;
    private ImageView iv_upload_picture;
    private ImageView iv_show_all;

    /**
     * Assigned in onCreate before initView runs, because every preference read and click handler
     * below goes through it.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hp_query_install);
        mContext = this;
        initView();
        initTitle();
    }

    private LinearLayout li_goods_info_check;
    private ImageView iv_goods_info;
    /**
     * The same list object is handed to the adapter and changed in place by checkbox taps, so both
     * always show the same check states.
     */
    private List<GroupBean> goodsInfoGroupList;
    private GroupAdapter adapter;

    private void initView() {
        LinearLayout ll_seach_type = (LinearLayout) findViewById(R.id.ll_seach_type);
        tv_seach_type = (TextView) findViewById(R.id.tv_searchtype);

        String searchType = null;
        try {
            // "条码" is the default when nothing is stored. In the fallback below, true (also the
            // default) maps to "条码" and false to "货品编号"; "货品名称" can only come from the string
            // form.
            searchType = PreferenceUtils.getPrefString(mContext, "goods_search_query_type",
                    "条码");
        } catch (Exception e) {
            // an older version stored this preference as a boolean
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_search_query_type", true)) {
                searchType = "条码";
            } else {
                searchType = "货品编号";
            }
        }
        tv_seach_type.setText(searchType);
        ll_seach_type.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog();
            }
        });

        iv_play_pick_position = (ImageView) findViewById(R.id.iv_play_pick_position);
        // Picking-position announcing defaults to off, so a fresh install shows the closed icon.
        if (PreferenceUtils.getPrefBoolean(mContext, "play_picking_position", false)) {
            iv_play_pick_position.setImageResource(R.drawable.icon_open);
        } else {
            iv_play_pick_position.setImageResource(R.drawable.icon_close);
        }

        findViewById(R.id.ll_play_pick_position).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The handler re-reads the stored value instead of checking the icon, then flips
                // both together, so the icon can't drift from the preference.
                if (PreferenceUtils.getPrefBoolean(mContext, "play_picking_position",
                        false)) {
                    iv_play_pick_position.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "play_picking_position",
                            false);
                } else {
                    iv_play_pick_position.setImageResource(R.drawable.icon_open);
                    PreferenceUtils
                            .setPrefBoolean(mContext, "play_picking_position", true);
                }
            }
        });

        // The upload-picture icon lives in the view with id iv_price_info; this toggle defaults to
        // off like the one above.
        iv_upload_picture = (ImageView) findViewById(R.id.iv_price_info);
        if (PreferenceUtils.getPrefBoolean(mContext, "upload_goods_picture", false)) {
            iv_upload_picture.setImageResource(R.drawable.icon_open);
        } else {
            iv_upload_picture.setImageResource(R.drawable.icon_close);
        }

        findViewById(R.id.ll_upload_picture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "upload_goods_picture",
                        false)) {
                    iv_upload_picture.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "upload_goods_picture", false);
                } else {
                    iv_upload_picture.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "upload_goods_picture", true);
                }
            }
        });

        ((TextView) findViewById(R.id.tv_confirm_tag)).setText("展示货品所有仓库信息");
        // The show-all row reuses the check-position views, and its label is replaced in code just
        // above.
        iv_show_all = (ImageView) findViewById(R.id.iv_check_position);
        if (PreferenceUtils.getPrefBoolean(mContext, "show_all_goods", false)) {
            iv_show_all.setImageResource(R.drawable.icon_open);
        } else {
            iv_show_all.setImageResource(R.drawable.icon_close);
        }

        findViewById(R.id.ll_check_position).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "show_all_goods", false)) {
                    iv_show_all.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "show_all_goods", false);
                } else {
                    iv_show_all.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "show_all_goods", true);
                    // The hint appears only when switching on. This screen does not itself change
                    // the search type or the picking-position toggle in response.
                    CustomToast
                            .showToast(mContext,
                                    "只有定位货品的扫描类型设置为“条码”时，才会展示所有仓库的货品信息，且开启时不支持播报拣货货位！");
                }
            }
        });


        iv_goods_info = (ImageView) findViewById(R.id.iv_goods_info);
        li_goods_info_check = (LinearLayout) findViewById(R.id.li_goods_info_check);
        RecyclerView recycleview = (RecyclerView) findViewById(R.id.goodsInfoRecycleview);
        // Unlike the other toggles this one defaults to true, and it also shows or hides the group
        // checklist, so a fresh install starts with the list visible.
        if (PreferenceUtils.getPrefBoolean(mContext, "show_goods_info", true)) {
            iv_goods_info.setImageResource(R.drawable.icon_open);
            li_goods_info_check.setVisibility(View.VISIBLE);
        } else {
            iv_goods_info.setImageResource(R.drawable.icon_close);
            li_goods_info_check.setVisibility(View.GONE);
        }

        findViewById(R.id.ll_goods_info).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "show_goods_info", true)) {
                    iv_goods_info.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "show_goods_info", false);
                    li_goods_info_check.setVisibility(View.GONE);
                } else {
                    iv_goods_info.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "show_goods_info", true);
                    li_goods_info_check.setVisibility(View.VISIBLE);
                }
            }
        });

        // Groups come from GroupCache and are laid out horizontally; the checkbox handler later
        // writes the same list back to the cache.
        goodsInfoGroupList = GroupCache.getGroupList();
        adapter = new GroupAdapter(goodsInfoGroupList);
        XLinearLayoutManager linearLayoutManager = new XLinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        recycleview.setLayoutManager(linearLayoutManager);
        recycleview.setAdapter(adapter);

        // Must run after the adapter is created, because it attaches the listener to the adapter
        // field.
        initAdapterClickListen();
    }

    private void initAdapterClickListen() {
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes goodsInfoGroupList directly, which works because the adapter
                // was built from this same list. For example, tapping the checkbox of the third
                // item flips element 2.
                GroupBean group = goodsInfoGroupList.get(position);
                // Taps on other child views of an item are ignored.
                if (view.getId() == R.id.checkBox) {
                    group.setCheck(!group.isCheck());
                    // The outer class is named because the listener's own adapter parameter hides
                    // the field. The whole list is refreshed, then saved to the cache on every
                    // tap.
                    HpQueryInstallActivity.this.adapter.setNewData(goodsInfoGroupList);
                    GroupCache.putGroup(goodsInfoGroupList);
                }
            }
        });
    }

    private void showDialog() {
        // show() comes before setContentView on the window, because the dialog builds its own
        // layout when first shown and would replace content set earlier.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_searchtype);

        // Uses the same string-then-boolean read as initView, so the checkmark matches the label
        // outside the dialog.
        String searchType = null;
        try {
            searchType = PreferenceUtils.getPrefString(mContext, "goods_search_query_type",
                    "条码");
        } catch (Exception e) {
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_search_query_type", true)) {
                searchType = "条码";
            } else {
                searchType = "货品编号";
            }
        }
        LinearLayout ll_barcode = (LinearLayout) window.findViewById(R.id.ll_barcode);
        LinearLayout ll_goodsno = (LinearLayout) window.findViewById(R.id.ll_goodsno);
        LinearLayout ll_goods_name = (LinearLayout) window.findViewById(R.id.ll_goods_name);
        ImageView iv_barcode = (ImageView) window.findViewById(R.id.iv_barcode);
        ImageView iv_goodsno = (ImageView) window.findViewById(R.id.iv_goodsno);
        ImageView iv_goods_name = (ImageView) window.findViewById(R.id.iv_goods_name);
        // The name row is always made visible, so all three choices are offered.
        ll_goods_name.setVisibility(View.VISIBLE);
        // searchType is never null here, because both branches above assign it. Any value other
        // than the first two, such as "货品名称", marks the name row.
        if (searchType.equals("条码")) {
            iv_barcode.setVisibility(View.VISIBLE);
            iv_goodsno.setVisibility(View.INVISIBLE);
            iv_goods_name.setVisibility(View.INVISIBLE);
        } else if (searchType.equals("货品编号")) {
            iv_barcode.setVisibility(View.INVISIBLE);
            iv_goodsno.setVisibility(View.VISIBLE);
            iv_goods_name.setVisibility(View.INVISIBLE);
        } else {
            iv_barcode.setVisibility(View.INVISIBLE);
            iv_goodsno.setVisibility(View.INVISIBLE);
            iv_goods_name.setVisibility(View.VISIBLE);
        }

        ll_barcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each choice closes the dialog, stores the string form of the type and updates
                // the label, so both places agree without re-reading.
                dlg.cancel();
                PreferenceUtils.setPrefString(mContext, "goods_search_query_type", "条码");
                tv_seach_type.setText("条码");
            }
        });

        ll_goodsno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                PreferenceUtils.setPrefString(mContext, "goods_search_query_type",
                        "货品编号");
                tv_seach_type.setText("货品编号");
            }
        });

        ll_goods_name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.cancel();
                PreferenceUtils
                        .setPrefString(mContext, "goods_search_query_type", "货品名称");
                tv_seach_type.setText("货品名称");
            }
        });
    }

    private void initTitle() {
        TextView btn_back = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("查看货品设置");
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing needs no save step, because every control wrote its preference when
                // tapped.
                finish();
            }
        });
    }
}
