package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import java.util.ArrayList;
import java.util.List;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {

    private TextView top_btn_right;
    private TextView tv_hw_change;
    private TextView tv_next_position;

    private TextView tv_remain_num;
    private TextView tv_stockout;
    private TextView tv_goods_name;
    private TextView tv_goods_spec;
    private TextView tv_goods_unit;
    private TextView tv_goods_barcode;
    private TextView tv_goods_needs_num;
    private TextView et_goods_downnum;
    private TextView tv_goods_layout;
    private TextView tv_goods_positionremark;

    private TextView tv_goods_code;
    private TextView tv_check_pic;
    private TextView tv_goods_tem_position;
    private TextView tv_batch;
    private TextView tv_goods_flag;
    private TextView tv_hw_count;
    private TextView tv_tocount;

    private ImageView iv_goods_img;
    private LinearLayout ll_tem_position;

    private boolean layoutShow;
    private boolean layoutCircleShow;
    private String layout_size_limit;

    private Handler mHandler;

    private List<String> lackLayout;
    private SingleGoods mGoods;

    private int mSelectPosition;
    private List<SingleGoods> mGoodsList = new ArrayList<SingleGoods>();

    //当前商品是否是最后一个
    private boolean lastGoods = false;
    private String waveid;
    private boolean isFinshed;
    private boolean finishWaitUpdateStatus;
    private boolean updateFlag = true;
    private boolean upNumFlag = false;//精准回传配货信息是否成功
    private boolean preciseFlag;

    private boolean firstGoods = false;

    private String picname;
    private String goods_name;
    private String picurl;

    private Context mContext;
    private List<String> tradeNoList = new ArrayList<String>();
    private boolean wave_auto_post;
    private boolean lackDataUpload;
    private boolean tradePosting;
    private Dialog lackGoodsLayoutDialog;
    private boolean limitManualInput;
    private int limitManualInputCount;

    private void initGoodsView(boolean isTemporary, boolean isSetNextPosition) {

        // With layoutShow on, the position label gets the slots of the previous item, wrapping to
        // the last item when the current one is first. For example, entries "(12)×3,(5)×1" produce
        // "(上:12,5)". Entries whose part before "×" has no ")" are dropped.
        if (layoutShow && mGoodsList.contains(mGoods)) {
            int index = mGoodsList.indexOf(mGoods);
            int beUpIndex;
            if (index == 0) {
                beUpIndex = mGoodsList.size() - 1;
            } else {
                beUpIndex = index - 1;
            }
            SingleGoods goods = mGoodsList.get(beUpIndex);
            String[] layout = goods.getGoodslayout().split(",");
            StringBuilder builder = new StringBuilder();
            for (String s : layout) {
                if (s.split("×")[0].contains(")"))
                    if (TextUtils.isEmpty(builder)) {
                        builder.append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                    } else {
                        builder.append(",").append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                    }
            }
            String positionMsg = getPositionMsg(mGoods);
            StringBuilder builder1 = new StringBuilder(positionMsg);
            setPositionName(builder1.append("(上:").append(builder.toString()).append(")").toString(), isTemporary);
        } else
            setPositionName(getPositionMsg(mGoods), isTemporary);
        tv_goods_name.setText(mGoods.getGoods_name());//名字
        tv_goods_spec.setText(mGoods.getSpec_name());//规格
        tv_goods_barcode.setText(mGoods.getBarcode());//条码
        tv_goods_unit.setText(mGoods.getUnit());
        // 设置需配要捡数量
        tv_goods_needs_num.setText(Util.removeZero(mGoods.getGoods_count() - mGoods.getGoods_downcount() + "" + ""));
        // 设置已拣数量
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        // 商品备注
        tv_goods_positionremark.setText(TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());
        // 设置已分配格口
        StringBuilder builder = new StringBuilder();
        // Each entry like "(A12)×2" is shown as the verified inner text plus "×2". When the count
        // after "×" is exactly "1", the suffix is left off. Empty entries, and entries lacking ")"
        // or "×", are skipped.
        String[] layoutArray = mGoods.getGoodslayout().split(",");
        for (String s : layoutArray) {
            if (TextUtils.isEmpty(s))
                continue;
            if (TextUtils.isEmpty(builder.toString())) {
                if (s.contains(")") && s.contains("×")) {
                    if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {//当为1时去除
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")"))));
                    } else {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")")))).append(s.substring(s.lastIndexOf("×")));
                    }
                }
            } else {
                if (s.contains(")") && s.contains("×")) {
                    if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(",").append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")"))));
                    } else {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(",").append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")")))).append(s.substring(s.lastIndexOf("×")));
                    }
                }
            }
        }
        String layout = builder.toString();
        if (layoutCircleShow) {
            tv_goods_layout.setText(TextUtils.isEmpty(layout) ? mGoods.getGoodslayout() : layout);
            // The first two characters of layout_size_limit must parse as an int; the text size is
            // twice that value. For example, "14" gives 28.
            tv_goods_layout.setTextSize(Integer.parseInt(layout_size_limit.substring(0, 2)) * 2);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }
        // Colour rule: an item that is signed and has an enable-picking layout shows that layout
        // in yellow. Signed without one shows red, and unsigned shows blue. This overrides the
        // text set just above.
        if (mGoods.getHasSign()==1) {//已配齐
            if (!TextUtils.isEmpty(mGoods.getEnablePickingLayout())) {
                layout = mGoods.getEnablePickingLayout();//获取已配齐格口号
                tv_goods_layout.setText(layout);//已配齐格口显示
                tv_goods_layout.setTextColor(getResources().getColor(R.color.yellow));
            } else
                tv_goods_layout.setTextColor(getResources().getColor(R.color.red));
        } else
            tv_goods_layout.setTextColor(getResources().getColor(R.color.blue));
        tv_goods_code.setText(mGoods.getGoodsno());
        // 商品预览图
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        // The picture button is hidden when there is neither a name nor a url. Otherwise it is
        // shown only while the image view is gone; a visible image leaves it unchanged.
        if (TextUtils.isEmpty(mGoods.getPicname()) && TextUtils.isEmpty(mGoods.getPicurl()))
            tv_check_pic.setVisibility(View.GONE);
        else if (iv_goods_img.getVisibility() == View.GONE)
            tv_check_pic.setVisibility(View.VISIBLE);
        // Glide loading is skipped while the activity is finishing, so no request is tied to an
        // activity on its way out.
        if (!isFinishing()) {

            Glide.with(this).load(picurl).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        if (mGoods.getHasSign() == 1) {
            tv_stockout.setVisibility(View.GONE);
        } else {
            tv_stockout.setVisibility(View.VISIBLE);
        }
        if (isSetNextPosition) {
            setNextPosition(isTemporary);
        }
        // The remaining-slot label is updated only for these two account names.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user1") || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user2")) {
            setRemainHwNum();
        }
        tv_goods_tem_position.setText(TextUtils.isEmpty(mGoods.getTemp_position()) ? "" : mGoods.getTemp_position());
        //临时区
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false)) {
            if (TextUtils.isEmpty(mGoods.getTemp_position())) {
                ll_tem_position.setVisibility(View.GONE);
            } else
                ll_tem_position.setVisibility(View.VISIBLE);
        }
        //批次显示与隐藏
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false) && !TextUtils.isEmpty(mGoods.getBatchinfo())) {
            tv_batch.setVisibility(View.VISIBLE);
            tv_batch.setText("批次：" + mGoods.getBatchinfo());
        } else {
            tv_batch.setVisibility(View.GONE);
        }
        //商品标记的显示与隐藏
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) && !TextUtils.isEmpty(mGoods.getGoods_flag())) {
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mGoods.getPosition_name())) {
            tv_hw_count.setText("分仓库存：" + Util.removeZero(mGoods.getStock() + ""));
        } else {
            tv_hw_count.setText("分仓库存：" + Util.removeZero(mGoods.getStock() + "") + "(货位库存：" + Util.removeZero(mGoods.getPosition_stock() + "") + ")");//添加货位库存显示
        }
        // The count button is always visible when limitManualInput is off. When it is on, the
        // button shows only if the limit is 0 or more and goods_count exceeds it. For example,
        // with a limit of 5, a count of 8 shows it and a count of 3 hides it.
        tv_tocount.setVisibility(limitManualInput && (limitManualInputCount <= -1 || !(mGoods.getGoods_count() > limitManualInputCount)) ? View.GONE : View.VISIBLE);
    }

    private void setRemainHwNum() {
        int re_num = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount() && goods.getHasSign() != 1) {
                re_num++;
            }
        }
        // firstGoods removes one from the count once and is then cleared. If the list has no
        // remaining items, the result is -1 and the label is hidden.
        if (firstGoods) {
            re_num--;
            firstGoods = false;
        }
        if (re_num >= 0) {
            tv_remain_num.setVisibility(View.VISIBLE);
            tv_remain_num.setText("剩余货位：" + re_num);
        } else {
            tv_remain_num.setVisibility(View.GONE);
        }
    }

    private void setNextPosition(boolean isTemporary) {
        try {
            int index = mGoodsList.indexOf(mGoods);
            if (index >= mGoodsList.size()) {
                return;
            }
            if (isWaveAllPicked()) {
                return;
            }
            // 统计未配齐的商品数量，并记录最后一个
            SingleGoods lastUnpicked = null;
            int unpickedCount = 0;
            for (int j = 0; j < mGoodsList.size(); j++) {
                if (mGoodsList.get(j).getGoods_count() > mGoodsList.get(j).getGoods_downcount()
                        && mGoodsList.get(j).getHasSign() != 1) {
                    unpickedCount++;
                    lastUnpicked = mGoodsList.get(j);
                }
            }
            // lastGoods is set when nothing is left or the only unpicked item has the current
            // goods id. Nothing in this method clears it again, so it also suppresses speakNum and
            // the next-position search on later calls.
            if (unpickedCount == 0 || unpickedCount == 1 && lastUnpicked.getGoods_id().equals(mGoods.getGoods_id())) {
                CustomToast.showToast(mContext, "已经是最后一个货品");
                top_btn_right.setVisibility(View.GONE);
                lastGoods = true;
            }
            if (!lastGoods) {
                speakNum();
            }
            // With a single item there is no next position. Once that item is fully picked or
            // signed, message 1 is posted after one second.
            if (mGoodsList.size() == 1) {
                tv_next_position.setVisibility(View.GONE);
                if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount()
                        || mGoodsList.get(0).getHasSign() == 1) {
                    mHandler.sendEmptyMessageDelayed(1, 1000L);
                }
                return;
            }
            if (!lastGoods) {
                // 从当前位置之后循环查找未拣完的商品
                List<SingleGoods> nextList = new ArrayList<SingleGoods>();
                if (index < mGoodsList.size() - 1) {
                    for (int j = index + 1; j < mGoodsList.size(); j++) {
                        SingleGoods goods = mGoodsList.get(j);
                        if (goods.getGoods_downcount() < goods.getGoods_count()) {
                            nextList.add(goods);
                        }
                    }
                }
                for (int j = 0; j < index; j++) {
                    SingleGoods goods = mGoodsList.get(j);
                    if (goods.getGoods_downcount() < goods.getGoods_count()) {
                        nextList.add(goods);
                    }
                }
                if (nextList.size() > 0) {
                    String positionMsg = getPositionMsg(nextList.get(0));
                    tv_next_position.setText("下一货位：" + positionMsg);
                    if (lastGoods) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void speakNum() {
        if (mGoodsList.size() <= 1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int position = mSelectPosition;
                String[] layoutArray = mGoodsList.get(mSelectPosition).getGoodslayout().split(",");
                StringBuilder currentLayout = new StringBuilder();
                // The slot key keeps each entry up to and including its last ")", so "(3)×2"
                // becomes "(3)". Two items match only when their keys are equal, whatever the "×"
                // counts.
                for (String s : layoutArray) {
                    if (s.contains(")")) {
                        currentLayout.append(s.substring(0, s.lastIndexOf(")") + 1));
                    }
                }
                // 统计后续连续相同格口的商品数
                int sameCount = 0;
                // This runs off the main thread and only reports back through mHandler: 101
                // carries sameCount in obj, and 102 means the current goods has more than one
                // comma-separated slot entry. The walk goes forward from mSelectPosition and wraps
                // to 0. Only items still short of goods_count and not signed (hasSign != 1) are
                // compared.
                do {
                    position++;
                    if (position >= mGoodsList.size()) {
                        position = 0;
                    }
                    SingleGoods goods = mGoodsList.get(position);
                    if (goods.getGoods_downcount() < goods.getGoods_count() && goods.getHasSign() != 1) {
                        String[] nextLayoutArray = goods.getGoodslayout().split(",");
                        if (mGoods.getGoodslayout().split(",").length > 1) {
                            Message msg = new Message();
                            msg.what = 102;
                            mHandler.sendMessage(msg);
                            return;
                        }
                        StringBuilder nextLayout = new StringBuilder();
                        // These entries are not checked for ")". An entry without one gives
                        // lastIndexOf -1, so substring(0, 0) adds nothing to the key.
                        for (String s : nextLayoutArray) {
                            nextLayout.append(s.substring(0, s.lastIndexOf(")") + 1));
                        }
                        if (!currentLayout.toString().equals(nextLayout.toString())) {
                            break;
                        }
                        sameCount++;
                        if (mSelectPosition == 0 && sameCount == mGoodsList.size() - 1) {
                            break;
                        }
                    }
                } while (position != mSelectPosition - 1);
                Message msg = new Message();
                msg.what = 101;
                msg.obj = sameCount;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("波次分单汇总");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title back button sends a synthetic back key so it follows exactly the same
                // exit checks as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button has three roles. After the wave is finished, it uploads unsent
                // precise counts, offers the batch post, or closes. While the wave status is
                // waiting to update, it requires the current item to be complete or signed before
                // uploading counts or setting the wave status to "2". Otherwise it steps to the
                // next item.
                if (isFinshed) {
                    if (preciseFlag && !upNumFlag) {
                        newUpPickNum();
                    } else if (wave_auto_post && tradeNoList.size() > 0) {
                        showWavePostDialog();
                    } else {
                        finish();
                    }
                } else if (finishWaitUpdateStatus) {
                    if (mGoods.getGoods_count() != mGoods.getGoods_downcount() && mGoods.getHasSign() != 1) {
                        CustomToast.showToast(mContext, "当前货品没有配货完成或者标记");
                        speak(2);
                        return;
                    }
                    if (preciseFlag && !TextUtils.isEmpty(getTradeId()) && !getTradeId().equals("")) {
                        newUpPickNum();
                    } else {
                        UpdateWiveStatus(waveid, "2");
                    }
                } else {
                    getNext();
                }
            }
        });
        if (mGoodsList.size() == 1) {
            tv_hw_change.setVisibility(View.GONE);
        }
        tv_hw_change.setText("上一货位");
        tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrevious();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeats from a held key. The checks run in order: an
        // active batch post blocks exit with a warning, and a pending update (updateFlag false)
        // swallows the key silently.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (tradePosting) {
                CustomToast.showToast(mContext, "当前正在批量发货中，请勿退出！");
                speak(2);
                return true;
            }
            if (!updateFlag) {
                return true;
            }
            // On a finished wave, pending work is offered in priority order before closing: first
            // unsent precise counts, then unsent lack data, then the batch post.
            if (isFinshed) {
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                } else if (lackLayout != null && lackLayout.size() > 0 && !lackDataUpload) {
                    showLackTradeUnUploadDialog();
                } else if (wave_auto_post && tradeNoList.size() > 0) {
                    showWavePostDialog();
                } else {
                    finish();
                }
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("拣货数量尚未上传，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming here closes without uploading the precise pick counts.
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showLackTradeUnUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("缺货数据尚未上传，是否上传？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upLackTradeData();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining the lack upload closes any open lack-slot dialog. It then continues
                // with the same batch-post-or-finish step that follows the lack check on back
                // press.
                if (lackGoodsLayoutDialog != null) {
                    lackGoodsLayoutDialog.dismiss();
                }
                if (wave_auto_post && tradeNoList.size() > 0) {
                    showWavePostDialog();
                } else {
                    finish();
                }
            }
        });
        builder.create().show();
    }

}
