/*
 * Repeatedly pings the host taken from the stored server address and shows the replies as a
 * scrolling list. onResume clears the list, starts the first PingTask and arms mHandler. Every
 * 1500 ms the handler starts a new task once the previous one has finished or been cancelled, then
 * re-arms itself; onPause removes pending messages and cancels the running ping. Each finished
 * task reduces the reply to one line, appends it to mList and refreshes the adapter. The list, the
 * adapter and the task reference are therefore shared between the handler and the task callbacks,
 * all of which run on the main thread.
 */
package com.df.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.util.PreferenceUtils;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络检查界面
 */

public class NetWorkCheckActivity extends BaseActivity {
    private Context mContext;
    /**
     * Host name or IP only, derived once in InitView by processIp; every PingTask targets it.
     */
    private String host;

    private TextView pingTip;

    private RecyclerView recyclerView;

    /**
     * Backing list handed to mAdapter, so edits to it must be followed by notifyDataSetChanged, as
     * onPostExecute does.
     */
    private final List<String> mList = new ArrayList<>();

    private BaseQuickAdapter<String, BaseViewHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_check);
        mContext = this;

        InitTitle();

        InitView();
    }

    private void InitTitle() {

        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);

        tv_right.setVisibility(View.GONE);
        tv_title.setText("网络检测");
        tv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void InitView() {

        pingTip = (TextView) findViewById(R.id.pingTip);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        host = processIp(PreferenceUtils.getPrefString(mContext, "address", ""));
        pingTip.setText("Ping " + host);

        mAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_ping, mList) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {
                helper.setText(R.id.pingResultText, item);
            }
        };

        // The custom layout manager changes only smooth scrolling; plain scrollToPosition calls do
        // not go through it.
        LinearLayoutManager manager = new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    //控制移动速度
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: at 480 dpi this gives 150 / 480 ≈ 0.31 ms, and
                        // at 160 dpi about 0.94 ms, so lower-density screens scroll more slowly
                        // per pixel.
                        return 150f / displayMetrics.densityDpi;
                    }

                    //返回：滑过we标准时,与we标准点的差值
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Aligns the target item's top with the list's top edge, whatever
                        // snapPreference is passed.
                        return boxStart - viewStart;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return null;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(mAdapter);
    }

    private String processIp(String url) {
        String[] urls = url.split("://");
        if (urls.length == 2) {
            String hostAndPath = urls[1];
            int slashIndex = hostAndPath.indexOf("/");
            String ip = slashIndex >= 0 ? hostAndPath.substring(0, slashIndex) : hostAndPath;
            if (ip.contains(":")) {
                String[] ips = ip.split(":");
                return ips[0];
            } else {
                return ip;
            }
        } else {
            return url;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Both the handler loop and the first ping start here because onPause stopped them;
        // clearing the list drops lines from the previous visit.
        mList.clear();
        mHandler.sendEmptyMessageDelayed(0, 1500);
        doPing();
    }

    private PingTask mPingTask;

    private void doPing() {
        mPingTask = new PingTask(host);
        mPingTask.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class PingTask extends AsyncTask<Void, Void, PingResult> {
        private String host;
        private boolean executed;

        private PingTask(String host) {
            this.host = host;
            this.executed = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PingResult doInBackground(Void... voids) {
            try {
                // Runs on a background thread for a single ping with a 5-second timeout; any
                // exception becomes a null result.
                return Ping.onAddress(host).setTimeOutMillis(5000).doPing();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PingResult result) {
            // The oldest entry is removed when more than 14 are present, before the new line is
            // added, which caps the list at 15 lines.
            if (mList.size() > 14) {
                mList.remove(0);//移除最上条数据
            }

            if (result != null && result.isReachable()) {
                try {
                    // Keeps the second line of the first block separated by a blank line and cuts
                    // the text from "icmp" up to "ttl": "64 bytes from h: icmp_seq=1 ttl=64 time=3
                    // ms" becomes "64 bytes from h: ttl=64 time=3 ms". If parsing throws, the full
                    // output is added instead.
                    String str = result.fullString.split("\n\n")[0].split("\n")[1];
                    int index1 = str.indexOf("icmp");
                    int index2 = str.indexOf("ttl");
                    String enoughData= str;
                    if (index1 != -1 && index2 != -1 && index2 > index1) {
                        enoughData = str.replace(str.substring(index1, index2), "");
                    }
                    mList.add(enoughData);
                } catch (Exception e) {
                    mList.add(result.fullString);
                }
            } else {
                // An unreachable host or a failed ping replaces the whole history with a single
                // timeout line.
                mList.clear();
                mList.add("连接超时");
            }

            mAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(mList.size() - 1);

            // Setting this flag lets mHandler see that the task is done and start the next one.
            this.executed = true;
        }

        public boolean isExecuted() {
            return executed;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //主动调用取消旧线程
        mHandler.removeCallbacksAndMessages(null);
        try {
            // The ping on the host is stopped before the AsyncTask is cancelled; mPingTask is then
            // cleared, so the handler's null check skips it until onResume starts a fresh task.
            Ping.onAddress(host).cancel();
            if (null != mPingTask && !mPingTask.isCancelled()) {
                mPingTask.cancel(true);
                mPingTask = null;
            }
        } catch (Exception ignored) {
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A task that is still running is left alone, so a new ping starts only after the
            // current one completes or is cancelled; the next check comes 1500 ms later.
            if (mPingTask != null && (mPingTask.isCancelled() || mPingTask.isExecuted())) { //去除任务为取消/执行完毕状态
                mPingTask = null;
                doPing();
            }

            mHandler.sendEmptyMessageDelayed(0, 1500);
        }
    };

}
