package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {

    private String waveid;
    private Context mContext;
    private List<String> tradeNoList = new ArrayList<>();
    private List<TradeBean> tradeBeanList = new ArrayList<>();
    private Handler mHandler;
    private ProgressDialog updateDialog;
    private TextView tv_look_history;
    private ScrollView sl_content;
    private TextView top_btn_right;
    private SingleGoods mGoods;
    private List<GoodsLayout> layouts;
    private List<String> lackOrderId;
    private List<LackTradeBean> lackTrades;
    private Dialog signTypeDialog;
    private int positionType,postSucessNum,postIndex;
    private boolean positionRemarkToName;
    private boolean wave_auto_post;
    private boolean tradePosting;
    private Dialog postProgressDialog;
    private ProductProgressBar pb_progress;
    private List<TradeBean> postFialOrderList = new ArrayList<>();
    private boolean lackDataUpload,isFinshed,wave_auto_finish;
    private Dialog lackGoodsLayoutDialog;
    private List<SingleGoods>  historyPickedGoods;
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    /**
     * One pick slot of a goods/spec pair and how many units it holds.
     */
    private class GoodsLayout {

        /**
         * layout 格位号,num 该格位的商品数量，goodsId 商品ID，speceId 规格ID
         */
        private int layout, num;
        private String goodsId, speceId;

        public GoodsLayout(int layout, int num, String goodsId, String speceId) {
            this.layout = layout;
            this.num = num;
            this.goodsId = goodsId;
            this.speceId = speceId;
        }

        public int getLayout() {
            return layout;
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public String getGoodsId() {
            return goodsId;
        }

        public void setGoodsId(String goodsId) {
            this.goodsId = goodsId;
        }

        public String getSpeceId() {
            return speceId;
        }

        public void setSpeceId(String speceId) {
            this.speceId = speceId;
        }
    }

    private void writeData(String content) {
        String sdCard = Environment.getExternalStorageDirectory() + "/";
        String path = sdCard + "download";
        File file = new File(path, "single.txt");
        // Once the log grows past 500 KB (512000 bytes) it is deleted, and the append below starts
        // a new file.
        if (file.length() > 1024 * 500) {
            file.delete();
            file = new File(path, "single.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String nowTime = format.format(new Date());
            fw = new FileWriter(path + "/" + "single.txt", true);
            //把每次运行的结果追加到single.txt文件中
            fw.write(nowTime + " " + content + "\r\n");
            fw.flush();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 获取当前波次所有的tradeno
     */
    private String getTradeId() {
        List<String> tradeNo = new ArrayList<>();
        for (SingleGoods singleGoods : mGoodsList) {
            String tradeid = singleGoods.getTradeid();
            // tradeid holds ";"-separated "tradeno:..." pairs. Only the part before ":" is kept,
            // without duplicates and in first-seen order. Two goods with "A:1;B:2" and "A:3" give
            // A and B.
            String[] split = tradeid.split(";");
            for (int i = 0; i < split.length; i++) {
                String s = split[i].split(":")[0];
                if (!tradeNo.contains(s))
                    tradeNo.add(s);
            }
        }
        // 将所有的tradeno拼接  缺货的订单过滤掉
        StringBuilder sb = new StringBuilder();
        // Trade numbers are joined with "," and any that appear in lackOrderId are skipped.
        // lackOrderId must not be null.
        for (String s : tradeNo) {
            if (lackOrderId.size() == 0)
                if (TextUtils.isEmpty(sb.toString()))
                    sb.append(s);
                else {
                    sb.append(",");
                    sb.append(s);
                }
            else if (!lackOrderId.contains(s))
                if (TextUtils.isEmpty(sb.toString()))
                    sb.append(s);
                else {
                    sb.append(",");
                    sb.append(s);
                }
        }
        return sb.toString();
    }

    /**
     * 获取当前商品对应的取货格位
     */
    private int getGoodsLayout() {
        // The parsed slots are cached and only rebuilt when the current goods or spec differs from
        // the cached entries, so the cache always belongs to a single goods/spec pair.
        if (layouts.size() <= 0 || !mGoods.getGoods_id().equals(layouts.get(0).getGoodsId())
                || !mGoods.getSpec_id().equals(layouts.get(0).getSpeceId())) {
            layouts.clear();
            // 解析当前商品的格位信息
            String goodslayout = mGoods.getGoodslayout();

            String[] split = goodslayout.split(",");
            for (int i = 0; i < split.length; i++) {
                int position = split[i].lastIndexOf(")");
                if (position > 0) {
                    // Each entry is expected as one leading character, the slot number, ")", then
                    // "×" and a count, e.g. "(3)×2.0" gives slot 3 with count 2; the count is
                    // parsed as a double and truncated. Entries with no ")" after the first
                    // character are skipped.
                    int layout = Integer.parseInt(split[i].substring(1, split[i].lastIndexOf(")")));
                    String num = split[i].substring(split[i].lastIndexOf("×") + 1);
                    int goodsNum = (int) Double.parseDouble(num);
                    layouts.add(new GoodsLayout(layout, goodsNum, mGoods.getGoods_id(), mGoods.getSpec_id()));
                }
            }
        }
        int totalNum = 0;
        int layout = -1;
        // 按格位累计数量，找到已拣数量所在的格位，找不到时取第一个格位
        for (int i = 0; i < layouts.size(); i++) {
            totalNum += layouts.get(i).getNum();
            if (mGoods.getGoods_downcount() <= totalNum) {
                layout=i;
                break;
            }
        }
        // A picked count above the sum of all slots falls back to the first slot. This assumes at
        // least one entry was parsed.
        if(layout ==-1){
            return layouts.get(0).getLayout();
        }
        return layouts.get(layout).getLayout();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling a dialog that is still showing keeps it from outliving the destroyed window.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The type picker is closed before the next dialog opens.
            case R.id.ll_delete_goods:
                signTypeDialog.cancel();
                showSignDialog();
                break;
            case R.id.ll_sign_goods:
                signTypeDialog.cancel();
                showSignGoodsLayout();
                // 标记隔位
                break;
        }
    }

    /**
     *  上传缺货订单统计
     */
    @TargetApi(17)
    private void upLackTradeData() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.wave.traderemark");
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // The payload is built as a JSON string by hand, with the lack trade list embedded as a
        // serialized array under "tradelist".
        String traderecord = JSONArray.toJSONString(lackTrades);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"waveid\"");
        sb.append(":");
        sb.append("\"");
        sb.append(waveid);
        sb.append("\",");
        sb.append("\"operater\"");
        sb.append(":");
        sb.append("\"");
        sb.append(name + "（PDA）");
        sb.append("\",");
        sb.append("\"tradelist\":");
        sb.append(traderecord);
        sb.append("}");
        Logger.d(sb.toString());
        String content = sb.toString();
        maps.put("content", content);
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // Activity.isDestroyed needs API 17, which is why these methods carry
                // @TargetApi(17). Dialogs are only touched while the activity is still alive.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = jsonObject.optInt("error_code");
                // Error code -2 logs the user out. Error code 0 closes the lack dialog and sets
                // lackDataUpload.
                if(errorCode == -2){
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                }else if(errorCode == 0) {
                    if (!isDestroyed() && lackGoodsLayoutDialog !=null && lackGoodsLayoutDialog.isShowing()){
                        lackGoodsLayoutDialog.dismiss();
                    }
                    lackDataUpload = true;
                    CustomToast.showToast(mContext,"缺货统计上传成功！");
                    // With auto finish on, a finished wave that has trades and auto post turned on
                    // goes to the post confirmation; otherwise the screen closes.
                    if(wave_auto_finish == true){
                            if(wave_auto_post == true && isFinshed == true && tradeNoList.size() > 0){
                                showWavePostDialog();
                            }else {
                                finish();
                            }
                    }

                }else {
                    String errorInfo = jsonObject.optString("error_info");
                    CustomToast.showToast(mContext,errorInfo);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }


    private String getPositionMsg(SingleGoods singleGoods){
        String pickLayout = "";
        if (positionRemarkToName) {
            pickLayout = singleGoods.getPositionremark();
        } else {
            pickLayout = singleGoods.getPosition_name();
        }
        // Type 0 shows the position name (or the remark, when positionRemarkToName is set) plus
        // the count. Type 1 shows only the remark and returns "" when it is empty. Any other type
        // shows the name followed by the remark in "(注:...)".
        if (positionType == 0) {
            return pickLayout + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        } else if (positionType == 1) {
            if (TextUtils.isEmpty(singleGoods.getPositionremark())){
                return "";
            }
            return singleGoods.getPositionremark() + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        } else {
            return pickLayout + (TextUtils.isEmpty(singleGoods.getPositionremark())?"":"(注:"+singleGoods.getPositionremark()+")") + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        }
    }


    @TargetApi(17)
    private void showWavePostDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("波次配货完成，确认将波次中订单自动发货？");
        // Confirming starts the sequential post; cancelling closes the screen.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wavePost();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        Dialog dialog = builder.create();
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    private void wavePost(){
        sl_content.setVisibility(View.GONE);
        top_btn_right.setVisibility(View.GONE);
        postIndex = 0;
        postSucessNum = 0;
        // showMyDialog creates a new pb_progress, so it has to run before setProgressBar.
        showMyDialog();
        setProgressBar(0);
        // Requires a non-empty tradeBeanList; the first trade starts the confirm chain.
        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
    }

    /**
     * 订单确认发货
     */
    @TargetApi(17)
    private void goodsPostConfirm(String tradeno) {
        tradePosting = true;
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method","wdgj.pda.newtrade.confirm");
        maps.put("SearchType","0");
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        Map<String,String> map = new HashMap<>();
        map.put("tradeno",tradeno);
        map.put("operater",name);
        map.put("picker",null);
        map.put("packagename",null);
        String weight = null;
        map.put("weight",weight);
        map.put("postprice",null);
        map.put("isgoodsweight","1");
        map.put("isautomaticpostprice","1");
        map.put("package",null);
        String xmlData = HttpUtil.map2xml(map);
        maps.put("content",xmlData);
        // 把map集合转换成请求参数
        RequestParams params = HttpUtil.getMapToRequestParams(maps);

        // Trades are confirmed one at a time: each response sends the next trade, so only one
        // request is ever in flight. postIndex advances on success and on every kind of failure,
        // so the chain always moves to the next trade or ends.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                int errorCode = jsonObject.optInt("error_code");
                // Error code -2 neither advances postIndex nor sends the next trade, so the chain
                // stops there and tradePosting stays true.
                if(errorCode !=-2){
                    if(errorCode == 0){
                        postSucessNum ++;
                        postIndex ++;
                        setProgressBar(tradeBeanList.size());
                        if(postSucessNum >= tradeBeanList.size()){
                            finish();
                        }else if(postIndex >= tradeBeanList.size()){
                            if (!isFinishing() && postProgressDialog != null && postProgressDialog.isShowing()) {
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        }else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    }else {
                        // The guard keeps a late response from indexing past the end of the list.
                        if(postIndex < tradeBeanList.size())
                            postFialOrderList.add(tradeBeanList.get(postIndex));
                        postIndex ++;
                        if(postIndex >= tradeBeanList.size()){
                            if(postProgressDialog !=null && postProgressDialog.isShowing()){
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        }else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(!isDestroyed()){
                    if(postIndex < tradeBeanList.size())
                        postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex ++;
                    if(postIndex >= tradeBeanList.size()){
                        if(postProgressDialog !=null && postProgressDialog.isShowing()){
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    }else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(!isDestroyed()){
                    if(postIndex < tradeBeanList.size())
                        postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex ++;
                    if(postIndex >= tradeBeanList.size()){
                        if(postProgressDialog !=null && postProgressDialog.isShowing()){
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    }else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }
        });
    }
    @TargetApi(17)
    private void showPostResult(){
        tradePosting = false;
        if(!isDestroyed()){
            // Failed trades are listed by their wave order position, e.g. "[3][7]".
            StringBuffer lackSeq = new StringBuffer();
            if(postFialOrderList.size() > 0){
                for (TradeBean tradeBean : postFialOrderList){
                    String waveorderpos = tradeBean.getWaveorderpos();
                    lackSeq.append("[").append(waveorderpos).append("]");
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setMessage("成功" + postSucessNum + "单,失败" + (tradeNoList.size() - postSucessNum) + "单。序号" + lackSeq.toString() + "的订单状态异常或者不满足管家系统设置-出库发货的允许发货条件，发货失败。")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            if(!isDestroyed()){
                builder.create().show();
            }
        }

    }

    private void setProgressBar(int total) {
        // The progress is the success share of total as a percentage, e.g. 3 of 4 gives 75. At the
        // start both values are 0, and 0f/0f is NaN, which Math.round turns into 0.
        int i = Math.round((Float.valueOf(String.valueOf(postSucessNum)) / Float.valueOf(String.valueOf(total)) * 100));
        pb_progress.setProgress(i).setProgressListener(new ProductProgressBar.ProgressListener() {
            @Override
            public void currentProgressListener(float process) {
                Log.e("dev_log", "currentProgressListener: " + process);
            }
        });
    }

    @TargetApi(17)
    private void showMyDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        View viewConn = getLayoutInflater().inflate(R.layout.dialog_progress_bar, null);
        pb_progress = (ProductProgressBar) viewConn.findViewById(R.id.pb_progress);
        normalDialog.setView(viewConn);
        postProgressDialog = normalDialog.create();
        if (!isDestroyed()) {
            postProgressDialog.show();
        }
        // The dialog can't be dismissed by the user; it is cancelled only when the post chain
        // ends.
        postProgressDialog.setCancelable(false);
    }
    private boolean isWaveAllPicked(){
        int i=0;
        for (SingleGoods singleGoods:
                mGoodsList) {
            // A goods still counts as open while its count is above the picked count and it is not
            // marked (hasSign != 1).
            if(singleGoods.getGoods_count()> singleGoods.getGoods_downcount() && singleGoods.getHasSign() != 1){
                i++;
            }
        }
        // Every call that finds nothing open queues handler message 1 one second later, so
        // repeated calls queue it repeatedly.
        if(i<1){
            // 所有的商品都已经配完
            mHandler.sendEmptyMessageDelayed(1,1000);
            return true;
        }
        return false;

    }
    private void setHistoryPickedGoods(){
        // Keeps at most the last three picked goods, with the newest at the end. A goods that is
        // picked again is moved to the end instead of being added twice. [A,B,C] plus D gives
        // [B,C,D]; then B gives [C,D,B].
        if(historyPickedGoods.size() > 2 && !historyPickedGoods.contains(mGoods)){
            historyPickedGoods.remove(0);
        }
        if(historyPickedGoods.contains(mGoods)){
            historyPickedGoods.remove(mGoods);
        }
        historyPickedGoods.add(mGoods);
        if(tv_look_history.getVisibility() == View.GONE){
            tv_look_history.setVisibility(View.VISIBLE);
        }
    }
}
