/*
 * Shows the print-service PCs the server returns for this account and lets the user connect to
 * one, disconnect, delete an entry, or turn automatic connection on and off. getPrinterInfo fills
 * the list and may reconnect at once to the saved pc_ip and pc_port. Item clicks drive the socket
 * client held in Util's static fields, and the ip, port and connectNewIp fields carry a pending
 * switch to another PC until print() runs. delIp removes an entry on the server and then from the
 * adapter. The preferences pc_auto_connect, pc_ip, pc_port and address are shared with other code,
 * and so are the static Util socket fields.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.PcInfoAdapter;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.widget.SwipeMenuLayout;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ConnectPcActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private XListView lv_pc;
    private PcInfoAdapter pcInfoAdapter;
    /**
     * Starts as the list given to the adapter, and getPrinterInfo replaces it with the parsed
     * server list. Both update() and handler message 99 push this field back into the adapter, so
     * it can differ from what the adapter shows after onResume installs an empty list.
     */
    private List<PcInfo> pcInfos = new ArrayList<>();
    private ImageView iv_connect;
    /**
     * ip and port hold the PC chosen while another connection was still open, and print() consumes
     * them.
     */
    private String ip;
    private int port;
    /**
     * Set only when a different PC is picked while a socket is connected, and cleared by print()
     * before it reconnects.
     */
    private boolean connectNewIp;
    /**
     * The entry whose swipe delete button was tapped, read by showNoticeDialog and captured by
     * delIp.
     */
    private PcInfo mPcInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_pc);
        mContext = this;
        // initView must run before initTitle, because initTitle registers callbacks on
        // pcInfoAdapter, which initView creates. In the other order the adapter would still be
        // null.
        initView();
        initTitle();
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("连接电脑");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The swipe menu is closed before the confirm dialog opens, and the row is remembered in
        // mPcInfo for the dialog and the delete request.
        pcInfoAdapter.setItemIpDelClick(new PcInfoAdapter.ItemIpDelClick() {
            @Override
            public void setItemIpDelClick(int position, SwipeMenuLayout swipeMenuLayout) {
                mPcInfo = pcInfoAdapter.getList().get(position);
                swipeMenuLayout.smoothClose();
                showNoticeDialog();
            }
        });
        pcInfoAdapter.setItemOnClick(new PcInfoAdapter.ItemOnClick() {
            @Override
            public void setItemOnClick(int position, TextView txt_pc_state) {
                PcInfo pcInfo = pcInfoAdapter.getList().get(position);
                // Only the IP is compared with the saved pc_ip, not the port. A click on the saved
                // PC toggles it: it disconnects if connected and reconnects otherwise.
                if (pcInfo.getSrvip().equals(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))) {// 切换同一ip的打印机
                    if (Util.socketClient != null && Util.socketClient.isConnected()) {
                        if (Util.socketClient != null)
                            Util.socketClient.disconnect();
                        txt_pc_state.setText("未连接");
                        Util.connectFlag = false;
                    } else {
                        mPD_dialog.show();
                        // Integer.valueOf needs srvport to be a decimal string, or it throws
                        // NumberFormatException.
                        Util.getInstance().client(pcInfo.getSrvip(), Integer.valueOf(pcInfo.getSrvport()));
                        Util.getInstance().isSaveIp = true;
                    }
                } else {
                    // For a different PC the target is stored first. If a socket is open it is
                    // disconnected, and print() later connects using ip and port; otherwise the
                    // connection starts at once.
                    ip = pcInfo.getSrvip();
                    port = Integer.valueOf(pcInfo.getSrvport());
                    Util.connectFlag = false;
                    if (Util.socketClient != null && Util.socketClient.isConnected()) {
                        connectNewIp = true;
                        Util.socketClient.disconnect();
                    } else {
                        mPD_dialog.show();
                        Util.getInstance().isSaveIp = true;
                        Util.getInstance().client(pcInfo.getSrvip(), Integer.valueOf(pcInfo.getSrvport()));
                    }

                }
            }
        });
    }

    @Override
    protected void print() {
        // Acts only after an item click set connectNewIp. Clearing the flag before connecting
        // keeps a second call from opening another connection.
        if (connectNewIp && !TextUtils.isEmpty(ip)) {
            connectNewIp = false;
            mPD_dialog.show();
            Util.getInstance().isSaveIp = true;
            Util.getInstance().client(ip, Integer.valueOf(port));
        }
    }

    // 删除打印支持服务
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The prompt names the service by srvname, and that is also the key delIp sends to the
        // server.
        builder.setMessage("确认删除" + mPcInfo.getSrvname() + "打印服务？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 删除打印支持服务
                        delIp();
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a change made elsewhere takes effect here. When off, the
        // list is emptied and the raw Util.socket is closed; it is set to null only if close did
        // not throw.
        if (PreferenceUtils.getPrefBoolean(mContext, "pc_auto_connect", false)) {
            iv_connect.setImageResource(R.drawable.icon_open);
            getPrinterInfo();
        } else {
            iv_connect.setImageResource(R.drawable.icon_close);
            pcInfoAdapter.setList(new ArrayList<PcInfo>());
            if (Util.socket != null) {
                try {
                    Util.socket.close();
                    Util.socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initView() {
        lv_pc = (XListView) findViewById(R.id.lv_pc);
        pcInfoAdapter = new PcInfoAdapter(mContext, pcInfos);
        iv_connect = (ImageView) findViewById(R.id.iv_connect);
        lv_pc.setAdapter(pcInfoAdapter);
        lv_pc.setPullLoadEnable(false);
        lv_pc.setPullRefreshEnable(false);
        findViewById(R.id.ll_pc_connect).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_pc_connect:
                //设置自动连接
                boolean auto_connect = PreferenceUtils.getPrefBoolean(mContext, "pc_auto_connect", false);
                if (auto_connect) {
                    iv_connect.setImageResource(R.drawable.icon_close);
                    // Clears the adapter's list in place, which is the same object as pcInfos
                    // after a successful load.
                    pcInfoAdapter.getList().clear();
                    pcInfoAdapter.notifyDataSetChanged();
                    if (Util.socketClient != null && Util.socketClient.isConnected()) {
                        Util.socketClient.disconnect();
                        Util.connectFlag = false;
                    }
                } else {
                    iv_connect.setImageResource(R.drawable.icon_open);
                    getPrinterInfo();
                }
                PreferenceUtils.setPrefBoolean(mContext, "pc_auto_connect", !auto_connect);
                break;
            default:
                break;
        }
    }

    /**
     * 获取打印机信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo() {
        // Shown before the request and cancelled in every callback. isDestroyed needs API 17,
        // which is why the method carries TargetApi.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.print.configure");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                int result = response.optInt("error_code");
                // error_code -2 hands the dialog and mHandler with what 100 to LoginOutUtil, and
                // mHandler's case 100 calls this method again.
                if (result == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (result == 0) {
                    String printlist = response.optString("printlist");
                    // An empty printlist string does nothing more, but an empty parsed array
                    // broadcasts CONNECT_FAILED.
                    if (!TextUtils.isEmpty(printlist)) {
                        List<PcInfo> list = JSON.parseArray(printlist, PcInfo.class);
                        if (list != null && list.size() > 0) {
                            speak(0);
                            pcInfos = list;
                            pcInfoAdapter.setList(pcInfos);
                            // Auto-reconnect only happens when no client is connected and the
                            // saved pc_ip is in the new list. It uses the saved pc_port, which
                            // defaults to 0.
                            if (Util.socketClient == null || !Util.socketClient.isConnected()) {
                                boolean isExist = false;
                                //查看连接过的ip是否存在
                                for (PcInfo pcInfo : pcInfos) {
                                    if (pcInfo.getSrvip().equals(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (isExist && !isDestroyed()) {
                                    mPD_dialog.show();
                                    Util.getInstance().client(PreferenceUtils.getPrefString(mContext, "pc_ip", ""),
                                            PreferenceUtils.getPrefInt(mContext, "pc_port", 0));
                                    Util.getInstance().isSaveIp = true;
                                }
                            }
                        } else {
                            Util.getInstance().sendBroadCast(Util.CONNECT_FAILED, null);
                        }
                    }
                } else {
                    // Any other error_code speaks cue 2 and shows the server's error_info text.
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                // Both failure overloads handle a failed request the same way: they cancel the
                // dialog and speak cue 2.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 删除电脑信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void delIp() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.connectionrecord.delete");
        // 服务名经JSON转义后再放入请求内容
        final PcInfo delPcInfo = mPcInfo;
        // fastjson escapes the name: a name a"b becomes {"connection_name":"a\"b"}.
        String content = JSON.toJSONString(Collections.singletonMap("connection_name", delPcInfo.getSrvname()));
        map.put("content", content);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                int result = response.optInt("error_code");
                if (result == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (result == 0) {
                    // remove relies on delPcInfo having been taken from this same list, so the
                    // element is found at least by identity.
                    pcInfoAdapter.getList().remove(delPcInfo);
                    // If the deleted PC is the saved one, pc_ip is cleared so the next
                    // getPrinterInfo does not reconnect to it.
                    if (delPcInfo.getSrvip().equals(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))) {
                        PreferenceUtils.setPrefString(mContext, "pc_ip", "");
                    }
                    pcInfoAdapter.notifyDataSetChanged();
                } else {
                    // A server-side error also broadcasts CONNECT_FAILED, unlike the same branch
                    // in getPrinterInfo.
                    Util.getInstance().sendBroadCast(Util.CONNECT_FAILED, null);
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 更新界面事件的Handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // 重新获取打印机信息
                    getPrinterInfo();
                    break;
                case 99:
                    // 设置打印机信息列表
                    pcInfoAdapter.setList(pcInfos);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void update() {
        // Resyncs the adapter first. Any entry that matches the connected saved IP and port then
        // sets the pcName result, and the port is matched as text (saved 9100 becomes "9100"). If
        // several entries match, the last one's result stays.
        pcInfoAdapter.setList(pcInfos);
        // 已连接的电脑名称交给系统设置显示
        for (PcInfo pcInfo : pcInfos) {
            if (Util.socketClient != null && Util.socketClient.isConnected()
                    && pcInfo.getSrvip().equals(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))
                    && pcInfo.getSrvport().equals("" + PreferenceUtils.getPrefInt(mContext, "pc_port", 0))) {
                setResult(RESULT_OK, new Intent().putExtra("pcName", pcInfo.getSrvname()));
            }
        }
    }
}
