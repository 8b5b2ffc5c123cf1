/*
 * Drives the label cart through CANBlueAPI and reports back to the hosting picking screen, which
 * must be one of the two Bluetooth activities for dialogs, voice alerts and count updates to reach
 * it. Every tag command goes through one FIFO queue with a single command in flight: send enqueues
 * and starts the queue when it is idle, next issues the head command, and done delivers its result
 * and posts next to the main thread. openLights turns a goods layout string into tag and count
 * pairs, queues any turn-off commands ahead of the new lights, and reports either success or the
 * first failure once per call. turnOFFAll ends the queue with a stop marker, so the API stops only
 * after every turn-off has been handled.
 */
package com.df.cloud.util;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.df.cloud.SingleOperationBloothActivity;
import com.df.cloud.WaveSingleBloothActivity;
import com.df.cloud.bean.SingleGoods;
import com.elsatix.canblue.callback.CANBlueStateHandler;
import com.elsatix.canblue.callback.CheckCallback;
import com.elsatix.canblue.callback.UpdateScreenTagCallback;
import com.elsatix.canblue.service.CANBlueAPI;
import com.elsatix.canblue.service.LightMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 电子标签小车（蓝牙 CAN 网关，每个格子一个标签）。setupChat 启动蓝牙服务，界面扫描小车地址后由
 * CANBlueAPI 连接；连上后关闭连接对话框并自检全部格子，自检结束前 checkOver 为 false（界面不接受扫描）。
 * openLights 按货品的格子分布 "(格号)×数量,…" 点亮对应标签并显示数量；标签命令逐条发送，失败即报告。
 * 设置"分单汇总配货时拍灯"（single_blooth_lamp）开启时，标签亮到放好货后按下为止；关闭时不必拍灯，
 * 点亮下一次的标签前熄灭上次点亮的标签。
 */
public class BloothCarUtil {

    /**
     * 小车自检已结束
     */
    public static boolean checkOver = false;

    private final Context mContext;
    /**
     * Number of cells on the cart; the self-check covers tags 1 through this value, and turnOFFAll
     * turns off the same range.
     */
    private final int tradeNum;
    /**
     * Posts queue steps to the main thread, whatever thread a tag callback arrives on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<TagCommand> commands = new LinkedList<>();
    /**
     * True from when next takes a command until it finds the queue empty, so send does not start a
     * second chain.
     */
    private boolean sending = false;
    /**
     * Tag and count pairs from the last openLights call that had any tags; these are turned off at
     * the next call when lamp tapping is off.
     */
    private List<int[]> litTags = new ArrayList<>();

    public BloothCarUtil(Context context, int tradeNum) {
        this.mContext = context;
        this.tradeNum = tradeNum;
        // checkOver is static, so a new cart instance blocks scanning again until its own
        // self-check finishes.
        checkOver = false;
    }

    /**
     * 启动蓝牙服务，等待连接小车
     */
    public void setupChat() {
        CANBlueAPI.startApi(mContext, new CANBlueStateHandler() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                // Both the connecting dialog and the binding dialog are closed; either lookup
                // gives null on other screens, and dismiss ignores that.
                dismiss(connectDialog());
                dismiss(bindDialog());
                CustomToast.showToast(mContext, "小车连接成功");
                // Self-check starts right after each connection, so a reconnect checks all cells
                // again.
                checkSelf();
            }

            @Override
            public void onConnectionFailed(BluetoothDevice device) {
                dismiss(connectDialog());
                speak();
                CustomToast.showToast(mContext, "小车连接失败");
            }

            // Turning off the pressed tag is queued like any other command, so it waits behind
            // lights that are still being sent.
            @Override
            public void onPushButton(int tagid, LightMode checkColor, short voltage, int addr) {
                // 放好货后按下标签：熄灭该标签
                send(new TagCommand(tagid, LightMode.TUNEOFF, 0, null));
            }

            @Override
            public void onSetAddressCallback(boolean success, short addr) {
            }

            @Override
            public void onReplaceTag(String tagid, int addr) {
            }
        });
    }

    /**
     * 点亮货品所在格子的标签并显示各格数量：拣满（full）为绿色常亮，未拣满为绿色闪烁。
     * 全部亮起后，最后一种货品时通知界面检查是否完成；亮灯失败时提示并退回本次拣货数量。
     */
    public void openLights(SingleGoods goods, boolean full, final boolean lastGoods) {
        List<int[]> tags = parseLayout(goods.getGoodslayout());
        // A layout with no readable cell returns before anything is sent, leaving litTags and the
        // host's count unchanged.
        if (tags.isEmpty()) {
            return;
        }
        // With lamp tapping off, the previous tags are queued for turning off ahead of the new
        // lights, so they go dark first. With it on, they stay lit until pressed.
        if (!PreferenceUtils.getPrefBoolean(mContext, "single_blooth_lamp", false)) {
            for (int[] tag : litTags) {
                send(new TagCommand(tag[0], LightMode.TUNEOFF, 0, null));
            }
        }
        litTags = tags;
        // full picks steady green, otherwise flashing green; each tag shows its own count.
        final LightMode mode = full ? LightMode.GREEN : LightMode.GREENFLICKER;
        // One-element arrays act as counters that the anonymous callbacks can change. For
        // "(3)×2,(5)×1", remaining starts at 2, and only after both tags report success does a
        // lastGoods call reach setNum(true).
        final int[] remaining = {tags.size()};
        final boolean[] failed = {false};
        for (int[] tag : tags) {
            send(new TagCommand(tag[0], mode, tag[1], new Result() {
                @Override
                public void onResult(boolean success) {
                    // After the first failure, later results are ignored, so the warning, the
                    // voice alert and setNum(false) happen once per call.
                    if (failed[0]) {
                        return;
                    }
                    if (!success) {
                        failed[0] = true;
                        speak();
                        CustomToast.showToast(mContext, "标签亮灯失败，请重新扫描");
                        setNum(false);
                    } else if (--remaining[0] == 0 && lastGoods) {
                        setNum(true);
                    }
                }
            }));
        }
    }

    /**
     * 熄灭全部格子的标签并停止蓝牙服务
     */
    public void turnOFFAll() {
        for (int i = 1; i <= tradeNum; i++) {
            send(new TagCommand(i, LightMode.TUNEOFF, 0, null));
        }
        // Tag 0 with no mode is the stop marker. Queued last, it stops the API only after the
        // turn-off commands ahead of it have been handled.
        send(new TagCommand(0, null, 0, null));
    }

    /**
     * "(3)×2,(5)×1" 为 {3,2},{5,1}；没有括号的 "3" 为 {3,1}。
     */
    private static List<int[]> parseLayout(String layout) {
        List<int[]> tags = new ArrayList<>();
        if (TextUtils.isEmpty(layout)) {
            return tags;
        }
        // Items are split on commas, and blank items are skipped. For example, "(2)×3.0" gives
        // {2,3}, "(2)×x" gives {2,1} because an unreadable count falls back to 1, and "(a)×2" is
        // dropped.
        for (String item : layout.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            int count = 1;
            int times = s.lastIndexOf("×");
            if (times >= 0) {
                try {
                    // The count is parsed as a decimal and truncated, so "1.9" gives a count of 1.
                    count = (int) Double.parseDouble(s.substring(times + 1).trim());
                } catch (NumberFormatException e) {
                    count = 1;
                }
                s = s.substring(0, times);
            }
            // Parentheses are removed wherever they appear, leaving only the cell number to parse.
            s = s.replace("(", "").replace(")", "").trim();
            try {
                tags.add(new int[]{Integer.parseInt(s), count});
            } catch (NumberFormatException e) {
                // 不是格号
            }
        }
        return tags;
    }

    private void checkSelf() {
        // A cart with no cells skips the check and allows scanning at once.
        if (tradeNum <= 0) {
            checkOver = true;
            return;
        }
        checkOver = false;
        // Checks tags 1 through tradeNum, with both bounds passed as bytes.
        CANBlueAPI.checkSelf((byte) 1, (byte) tradeNum, new CheckCallback() {
            @Override
            public void onErrorList(List<Integer> tags) {
                // Scanning is allowed as soon as the check reports, even when some tags did not
                // answer; the list only produces a warning.
                checkOver = true;
                if (tags != null && !tags.isEmpty()) {
                    speak();
                    CustomToast.showToast(mContext, "以下格子的标签无响应：" + TextUtils.join(",", tags));
                } else {
                    CustomToast.showToast(mContext, "小车检测完成");
                }
            }
        });
    }

    /**
     * Per-command outcome callback; openLights uses it to count successes.
     */
    private interface Result {
        void onResult(boolean success);
    }

    /**
     * 一条标签命令；mode 为 null 表示命令发完后停止蓝牙服务
     */
    private static class TagCommand {
        /**
         * Tag address; 0 in the stop marker.
         */
        final int tag;
        final LightMode mode;
        /**
         * Number shown on the tag; 0 for turn-off commands.
         */
        final int count;
        final Result result;

        TagCommand(int tag, LightMode mode, int count, Result result) {
            this.tag = tag;
            this.mode = mode;
            this.count = count;
            this.result = result;
        }
    }

    /**
     * When a command is already in flight, the new one just waits; done of the current command
     * keeps the chain going.
     */
    private void send(TagCommand command) {
        commands.add(command);
        if (!sending) {
            next();
        }
    }

    private void next() {
        final TagCommand command = commands.poll();
        // An empty queue ends the chain, so the next send starts it again.
        if (command == null) {
            sending = false;
            return;
        }
        sending = true;
        // The stop marker stops the API and goes straight on to any commands queued after it.
        if (command.mode == null) {
            CANBlueAPI.stopApi();
            next();
            return;
        }
        // Tag, mode and count are sent as bytes; a false return means the command was not handed
        // over.
        boolean sent = CANBlueAPI.updateTagScreen((byte) command.tag, command.mode, (byte) command.count, (byte) 0,
                new UpdateScreenTagCallback() {
                    @Override
                    public void onSuccess() {
                        done(command, true);
                    }

                    @Override
                    public void onFail() {
                        done(command, false);
                    }
                });
        // A command that could not be sent counts as a failure at once, so the queue keeps moving.
        if (!sent) {
            done(command, false);
        }
    }

    private void done(TagCommand command, boolean success) {
        if (command.result != null) {
            command.result.onResult(success);
        }
        // Posting instead of calling next directly lets the current callback finish first, and
        // runs the next command on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });
    }

    /**
     * Host screens keep their dialogs in public fields; any other context has none.
     */
    private Dialog connectDialog() {
        if (mContext instanceof WaveSingleBloothActivity) {
            return ((WaveSingleBloothActivity) mContext).bloothConnectDialog;
        } else if (mContext instanceof SingleOperationBloothActivity) {
            return ((SingleOperationBloothActivity) mContext).bloothConnectDialog;
        }
        return null;
    }

    private Dialog bindDialog() {
        if (mContext instanceof WaveSingleBloothActivity) {
            return ((WaveSingleBloothActivity) mContext).bloothDialog;
        } else if (mContext instanceof SingleOperationBloothActivity) {
            return ((SingleOperationBloothActivity) mContext).bloothDialog;
        }
        return null;
    }

    /**
     * Updates the host screen's pick count: true after the last goods are fully lit, false after a
     * failed light.
     */
    private void setNum(boolean finished) {
        if (mContext instanceof WaveSingleBloothActivity) {
            ((WaveSingleBloothActivity) mContext).setNum(finished);
        } else if (mContext instanceof SingleOperationBloothActivity) {
            ((SingleOperationBloothActivity) mContext).setNum(finished);
        }
    }

    /**
     * Voice alert on the host screen; other contexts get none.
     */
    private void speak() {
        if (mContext instanceof WaveSingleBloothActivity) {
            ((WaveSingleBloothActivity) mContext).speak();
        } else if (mContext instanceof SingleOperationBloothActivity) {
            ((SingleOperationBloothActivity) mContext).speak();
        }
    }

    /**
     * Null-safe, and skips dialogs that are not showing.
     */
    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
