/*
 * Turns tag commands into frames for BlueService and routes the replies back to callers, all
 * through one lazily built instance. Each command builds an 8-byte payload with the tag in byte 1
 * and a command code in byte 2, wraps it with FrameCodec and writes it. Replies reach mHandler as
 * MESSAGE_READ, are decoded and are dispatched on that same byte 2. A light update keeps its
 * callback in a one-slot map and arms a delayed retry that a 0xA0 reply cancels. Until startApi
 * has created the service, every send is skipped without notice.
 */
package com.elsatix.canblue.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elsatix.canblue.frame.CheckParam;
import com.elsatix.canblue.frame.DataFrame;
import com.elsatix.canblue.callback.BatteryCallback;
import com.elsatix.canblue.callback.CANBlueStateHandler;
import com.elsatix.canblue.callback.CheckCallback;
import com.elsatix.canblue.callback.LableCallback;
import com.elsatix.canblue.callback.LowBatteryVTHCallback;
import com.elsatix.canblue.callback.UpdateScreenTagCallback;
import com.elsatix.canblue.protocol.FrameCodec;
import com.elsatix.canblue.util.ByteUtil;
import com.elsatix.canblue.util.LogUtil;

import java.util.HashMap;

public class CANBlueAPI{
    private static final String TAG = "CANBlueAPI";

    //核对库存最后的标签号
    public static int checkTag=0;
    //扫描标签区间和更新标签，混合标签分配地址的索引
    public static int tagIndex=0;

    public static boolean ready;
    /**
     * Frame id used by the address discovery and short-address commands, while frameId tags the
     * light and battery commands.
     */
    public static int sourceAddr;
    public static int frameId = 0x4000;
    public static int counter=0;
    public static int total;

    private LowBatteryVTHCallback lowBatteryCallback;
    private BatteryCallback batteryCallback;
    private CheckCallback checkCallback;

    /**
     * Drives a self-check every 50 ms: it lights the current tag in the colour picked by the pass
     * count (errors 0 WHITE, 1 RED, 2 YELLOW, 3 GREEN, 4 TUNEOFF), then steps. Once errors reads
     * -1 it stops reposting, and 500 ms later MESSAGE_RETRY_CHECK hands the error list to the
     * check callback.
     */
    private static Runnable checkRunnable=new Runnable() {
        @Override
        public void run() {
            CheckParam checkParam=getInstance().getCheckParam();
            if(checkParam!=null){
                int current=checkParam.getCurrent();
                int errors=checkParam.getErrors();

                if(errors!=-1){
                    // Sends with no callback, no retries and a zero timeout. If another update's
                    // callback is still pending, nothing is sent, yet the walk still advances, so
                    // that light goes unconfirmed.
                    updateTagScreen((byte) current, LightMode.fromOrdinal(errors), (byte) 0,0,0,null);
                    checkParam.step();
                    getInstance().getmHandler().postDelayed(checkRunnable, 50);
                }else{
                    getInstance().getmHandler().sendEmptyMessageDelayed(MESSAGE_RETRY_CHECK,500);
                }
            }
        }
    };



    /**
     * Holds only the pending light-update callback, under one key; getUpdateScreenTagCallback
     * removes it on read.
     */
    private HashMap<String,LableCallback> callbacks=new HashMap<String,LableCallback>();

    private CANBlueStateHandler stateHandler;

    private static CANBlueAPI instance;

    /**
     * Cleared when a light update's callback is stored, and set when its 0xA0 reply arrives.
     */
    boolean screenUpdated=false;
    //更新标签花环
    public static void updateTagScreen(byte tagId, LightMode hc, byte num, int retry, long timeout,final UpdateScreenTagCallback callback){

        //核心：协议帧组装，采用空比特位填充后组成的字符串，再转换成字节数组，传给蓝牙服务部分
        byte[] buffer = new byte[8];
        // Payload: byte 0 is left zero, byte 1 is the tag, byte 2 is command 0xA0, byte 3 is the
        // light code and bytes 4–5 are the count; the frame declares six bytes.
        buffer[1]=tagId;
        buffer[2]=(byte)0xA0;
        buffer[3]=(byte) hc.color;

        // Taken unsigned: a count of (byte)200 goes out as short 0x00C8.
        byte[] len=ByteUtil.shortToBytes((short)(num&0xFF));
        buffer[4]=len[0];
        buffer[5]=len[1];

        DataFrame dataFrame=new DataFrame(frameId,6,ByteUtil.bytesToHex(buffer));
        byte[] frame= FrameCodec.encode(frameId, dataFrame);
        CANBlueAPI api = getInstance();
        BlueService service;

        if ((service = api.getmBlueService()) != null) {//是否已连接了蓝牙服务
            // Reading the pending callback removes it from the map; it is stored again when the
            // call is refused or after a successful send.
            LableCallback setCallback=api.getUpdateScreenTagCallback();
            // A different callback is still waiting for its reply, so this request is dropped
            // without sending and without notifying the new callback.
            if(setCallback!=null && setCallback!=callback) {
                api.callbacks.put("updateScreenTagCallback",setCallback);
                return;
            }

            // The callback is stored and the retry armed only after a successful write; a failed
            // write reports onFail at once.
            if (api.sendBytes(frame)) {
                api.setUpdateScreenTagCallback(callback);
                Bundle bundle=new Bundle();
                bundle.putSerializable("lightmode",hc);
                bundle.putByte("num",num);
                bundle.putLong("timeout",timeout);

                // The retry message fires after timeout ms unless a 0xA0 reply removes it first.
                // With retry 2 and timeout 300, an unanswered tag is resent at 300 and 600 ms and
                // onFail fires at 900 ms.
                api.sendUpdateMessage(tagId, retry, timeout, api, bundle);
            } else if (callback != null) {
                callback.onFail();
            }
        }
    }
    /**
     * Single-attempt variant that returns true only when the frame was written. Its retry message
     * always carries 0 retries and 500 ms, so an unanswered update reaches onFail after half a
     * second.
     */
    public static boolean updateTagScreen(byte tagId, LightMode hc, byte num,byte retry, final UpdateScreenTagCallback callback) {

        //核心：协议帧组装，采用空比特位填充后组成的字符串，再转换成字节数组，传给蓝牙服务部分
        byte[] buffer = new byte[8];
        buffer[1]=tagId;
        buffer[2]=(byte)0xA0;
        buffer[3]=(byte) hc.color;

        byte[] len=ByteUtil.shortToBytes((short)(num&0xFF));
        buffer[4]=len[0];
        buffer[5]=len[1];

        DataFrame dataFrame=new DataFrame(frameId,6,ByteUtil.bytesToHex(buffer));
        byte[] frame= FrameCodec.encode(frameId, dataFrame);
        CANBlueAPI api = getInstance();
        BlueService service;

        if ((service = api.getmBlueService()) != null) {//是否已连接了蓝牙服务
            LableCallback setCallback=api.getUpdateScreenTagCallback();
            // Returns false without sending while a different callback is pending.
            if(setCallback!=null && setCallback!=callback) {
                api.callbacks.put("updateScreenTagCallback",setCallback);
                return false;
            }

            if (api.sendBytes(frame)) {
                api.setUpdateScreenTagCallback(callback);
                Bundle bundle=new Bundle();
                bundle.putSerializable("lightmode",hc);
                bundle.putByte("num",num);

                api.sendUpdateMessage(tagId, 0, 500, api, bundle);

                return true;
            }
        }

        return false;
    }


    /**
     * Packs what a resend needs: arg1 holds the tag, arg2 the retries left, and the bundle the
     * light mode, count and timeout.
     */
    private void sendUpdateMessage(byte tagId,int retry,long timeout,CANBlueAPI api,Bundle bundle){
        Message updateMsg=new Message();
        updateMsg.what = MESSAGE_RETRY_UPDATE_TAGSCREEN;
        updateMsg.arg1=tagId;
        updateMsg.arg2=retry;
        updateMsg.setData(bundle);
        api.getmHandler().sendMessageDelayed(updateMsg, timeout);
    }


    /**
     * Each call replaces the state handler; the service is created only on the first call and is
     * started whenever its state is STATE_NONE.
     */
    public static void startApi(Context context, CANBlueStateHandler stateHandler){
        CANBlueAPI blueAPI = getInstance();

        blueAPI.initService(context, stateHandler);
    }

    /**
     * Keeps the instance and the service object, so a later startApi reuses that BlueService and
     * starts it again if its state is STATE_NONE.
     */
    public static void stopApi() {
        CANBlueAPI blueAPI = getInstance();
        BlueService service;
        if ((service = blueAPI.getmBlueService()) != null) {
            service.stop();
        }



    }

    public static void connectDevice(BluetoothDevice device) {
        CANBlueAPI api = getInstance();
        BlueService service;
        if ((service = api.getmBlueService()) != null){
            service.connect(device);
        }
    }

    /**
     * Broadcasts the 0xAA request and resets tagIndex, so tags that answer are given short
     * addresses 1, 2, 3 and so on, in reply order.
     */
    public static void getTagPhysicalAddr() {
        tagIndex=0;
        String content="0000AA0000000000";
        DataFrame dataFrame=new DataFrame(sourceAddr,3,content);
        byte[] frame= FrameCodec.encode(sourceAddr, dataFrame);

        CANBlueAPI api = getInstance();
        BlueService service;
        if ((service = api.getmBlueService()) != null) {//是否已连接了蓝牙服务
            api.sendBytes(frame);
        }

    }

    /**
     * Sends command 0xD0 for one tag; the reply's short at bytes 3–4 reaches this callback. Each
     * call replaces the callback, and the callback is stored even when the write fails.
     */
    public static void getBatteryVoltage(int tagNo,BatteryCallback callback){
        //核心：协议帧组装，采用空比特位填充后组成的字符串，再转换成字节数组，传给蓝牙服务部分
        byte[] buffer = new byte[8];
        buffer[1]=(byte)tagNo;
        buffer[2]=(byte)0xd0;
        DataFrame dataFrame=new DataFrame(frameId,3,ByteUtil.bytesToHex(buffer));

        byte[] frame= FrameCodec.encode(frameId, dataFrame);

        CANBlueAPI api = getInstance();
        BlueService service;
        if ((service = api.getmBlueService()) != null) {//是否已连接了蓝牙服务
            api.setBatteryCallback(callback);
            api.sendBytes(frame);
        }
    }



    /**
     * Starts a self-check over start through end after 200 ms. The bytes are sign-extended, so tag
     * numbers above 127 become negative.
     */
    public static void checkSelf(byte start,byte end,CheckCallback callback){
        checkTag=end;
        CANBlueAPI api=CANBlueAPI.getInstance();
        api.setCheckParam(new CheckParam(start,end));
        //创建任务对象
        api.getmHandler().postDelayed(checkRunnable,200);
        api.setCheckCallback(callback);
    }



    /**
     * Lazily creates the single instance. mHandler is built along with it, so the first call must
     * come from a thread that has a Looper, and that thread then runs every handler message.
     */
    private static CANBlueAPI getInstance(){
        if (instance == null) {
            instance = new CANBlueAPI();
        }
        return instance;
    }



    private BlueService mBlueService = null;

    public BlueService getmBlueService() {

        return mBlueService;
    }

    public BatteryCallback getBatteryCallback() {
        return batteryCallback;
    }

    public CheckCallback getCheckCallback() {
        return checkCallback;
    }

    public CheckParam getCheckParam() {
        return checkParam;
    }

    private CheckParam checkParam;

    /**
     * Take-style read: it returns the pending callback and empties the slot, so a caller that
     * leaves the update pending must put it back.
     */
    public LableCallback getUpdateScreenTagCallback(){
        LableCallback callback=callbacks.get("updateScreenTagCallback");

        if(callback!=null)
            callbacks.remove("updateScreenTagCallback");


        return callback;
    }



    public Handler getmHandler(){
        return mHandler;
    }


    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_DEVICE_CONNECTED = 4;
    private static final int MESSAGE_CONNECTION_FAILED = 5;

    private static final int MESSAGE_RETRY_UPDATE_TAGSCREEN = 6;
    private static final int MESSAGE_RETRY_CHECK = 8;
    // Key name received from the BlueService Handler
    private static final String DEVICE = "device";

    /**
     * Runs on the creating thread's looper and handles both BlueService's messages and this
     * class's own delayed retry and check-report messages.
     */
    private Handler mHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_RETRY_UPDATE_TAGSCREEN:
                    retryUpdateScreenTag(msg);
                    break;
                case MESSAGE_RETRY_CHECK:
                    // checkCallback is called without a null check, so checkSelf needs a non-null
                    // callback.
                    CheckParam checkParam=getCheckParam();
                    if(checkParam!=null)
                        checkCallback.onErrorList(checkParam.getErrorList());
                    break;
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Frames shorter than 13 bytes are dropped, because decode reads bytes 0
                    // through 12.
                    if (readBuf == null || readBuf.length < 13)
                        break;

                    String content= ByteUtil.bytesToHexWithSeparator(readBuf," ");

                    LogUtil.d(TAG, "receive data " + content);

                    DataFrame dataFrame = FrameCodec.decode(readBuf);
                    dispatchFrame(dataFrame);

                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    @SuppressWarnings("unused")
                    String writeMessage = new String(writeBuf);
                    break;
                case MESSAGE_DEVICE_CONNECTED:
                    BluetoothDevice device=msg.getData().getParcelable(DEVICE);
                    //回调蓝牙设备连接成功
                    if(stateHandler!=null)
                        stateHandler.onDeviceConnected(device);

                    break;
                case MESSAGE_CONNECTION_FAILED:
                    BluetoothDevice failedDevice=msg.getData().getParcelable(DEVICE);
                    //回调蓝牙设备连接失败
                    if(stateHandler!=null)
                        stateHandler.onConnectionFailed(failedDevice);
                    break;
            }

        }
    };

    private void initService(Context context,CANBlueStateHandler stateHandler) {

        this.stateHandler=stateHandler;

        if (mBlueService == null) {
            mBlueService = new BlueService(context, mHandler);
        }

        if (mBlueService.getState() == BlueService.STATE_NONE) {
            mBlueService.start();
        }
    }

    /**
     * Runs when no 0xA0 reply came within the timeout. It takes the pending callback; with retries
     * left it resends with one fewer, otherwise it calls onFail and clears the slot.
     */
    private void retryUpdateScreenTag(Message msg){
        int tagId=msg.arg1;
        int retry=msg.arg2;
        Bundle data=msg.getData();
        LightMode hc=(LightMode)data.get("lightmode");
        byte num=data.getByte("num");
        long timeout=data.getLong("timeout",0);

        LableCallback setCallback=getUpdateScreenTagCallback();
        // A null slot, as the self-check leaves it, ends the chain with no resend.
        if(setCallback!=null)
            if(setCallback instanceof UpdateScreenTagCallback) {
                if (retry != 0)
                    updateTagScreen((byte) tagId, hc, num, (retry - 1), timeout, (UpdateScreenTagCallback) setCallback);
                else {
                    if (setCallback != null)
                        ((UpdateScreenTagCallback) setCallback).onFail();

                    setUpdateScreenTagCallback(null);
                }
            }
    }
    //以下为命令数据处理和界面控制
    private void dispatchFrame(DataFrame frame){
        // The command code sits in payload byte 2, as in the requests; unknown codes are ignored.
        byte[] ret=ByteUtil.hexToBytes(frame.getContent());
        switch (ret[2]&0xFF) {
            case 0xA0:
                handleScreenResult(ret);
                break;
            case 0xAA://要求标签上报物理地址
                handleTagAddress(ret);
                break;
            case 0xB0://改变标签花环颜色，看是否被按
                handlePushButton(ret);
                break;
            case 0x66://设置短地址
                handleSetAddress(ret);
                break;
            case 0xD0://获取电池电压
                handleBatteryVoltage(ret);
                break;
            case 0xE0://设置低电压极限值
                handleLowBatteryResult(ret);
                break;
            case 0xF0://要求标签上报，获取被换标签的UID
                handleReplaceTag(ret);
                break;
        }
    }

    /**
     * A reply byte 3 of 1 counts as a confirmation: it records the tag for an active self-check
     * and selects onSuccess, while any other value selects onFail.
     */
    private void handleScreenResult(byte[] ret){
        int tag=ret[1];
        int light=ret[3]&0xFF;

        if(checkParam!=null)
            if(light==1)
                checkParam.record(tag);

            // From here the code runs whether or not a self-check is active.
            LableCallback setCallback=getUpdateScreenTagCallback();
            if(setCallback!=null) {
                // Removal goes by message type, so this ends the retry chain for any pending
                // update.
                getmHandler().removeMessages(MESSAGE_RETRY_UPDATE_TAGSCREEN);

                if(light==1)
                    ((UpdateScreenTagCallback) setCallback).onSuccess();
                else
                    ((UpdateScreenTagCallback) setCallback).onFail();
                screenUpdated=true;
            }
    }


    private void handleTagAddress(byte[] ret){


        // Rebuilds the UID as reply bytes 3–7 followed by reply byte 0. allocationTagInterAddr
        // reverses this, so each UID byte goes back out in the position the tag sent it.
        byte[] temp=new byte[5];
        byte[] uid=new byte[6];
        System.arraycopy(ret,3,temp,0,temp.length);
        uid[5]=ret[0];
        System.arraycopy(temp,0,uid,0,temp.length);

        String uidstring=ByteUtil.bytesToHex(uid);
        // Pre-increment gives the first answering tag address 1; at 256 the byte cast wraps the
        // address to 0.
        allocationTagInterAddr(uidstring,(byte)++tagIndex);
    }

    /**
     * 标签物理地址编码为短地址
     * @param physicalAddr
     * @param addr
     */
    public static void allocationTagInterAddr(String physicalAddr,byte addr){

        // physicalAddr must be 12 hex digits. Its last byte goes to payload byte 0 and its first
        // five to bytes 3–7, with the short address in byte 1 and command 0x66 in byte 2.
        byte[] physicaladdr= ByteUtil.hexToBytes(physicalAddr);
        byte[] content=new byte[8];
        content[0]=physicaladdr[5];
        content[1]=addr;
        content[2]=(byte)0x66;
        System.arraycopy(physicaladdr,0,content,3,physicaladdr.length-1);
        DataFrame dataFrame=new DataFrame(sourceAddr,8,ByteUtil.bytesToHex(content));
        byte[] frame=FrameCodec.encode(sourceAddr,dataFrame);
        CANBlueAPI api = getInstance();
        BlueService service;
        if ((service = api.getmBlueService()) != null) {//是否已连接了蓝牙服务
            api.sendBytes(frame);
        }
    }

    /**
     * 发送命令行给蓝牙设备
     * @param bytes
     * @return 是否发送了字节数组
     */
    private boolean sendBytes(byte[] bytes){
        // Returns false when no service exists, otherwise BlueService.write's result;
        // updateTagScreen stores its callback only on true.
        boolean ret = false;

        BlueService service;
        if ((service = getInstance().getmBlueService()) != null) {//是否已连接了蓝牙服务
            ret = service.write(bytes);
        }



        return ret;
    }

    public HashMap<Byte, Integer> tagCounts=new HashMap<Byte, Integer>();

    /**
     * Builds the UID the same way as handleTagAddress, but only reports it to the state handler
     * with address 0 instead of assigning one.
     */
    private void handleReplaceTag(byte[] ret){
        byte[] temp=new byte[5];
        byte[] uid=new byte[6];
        System.arraycopy(ret,3,temp,0,temp.length);
        uid[5]=ret[0];
        System.arraycopy(temp,0,uid,0,temp.length);

        String uidstring=ByteUtil.bytesToHex(uid);
        if(stateHandler!=null)
            stateHandler.onReplaceTag(uidstring,0);
    }



    /**
     * Result byte 3 equal to 1 means success and anything else means onFail; the callback stays
     * set after use.
     */
    private void handleLowBatteryResult(byte[] ret){
        byte result=ret[3];
        if(lowBatteryCallback!=null)
            if(result==1)
                lowBatteryCallback.onSuccess();
            else
                lowBatteryCallback.onFail();
    }

    private void handleBatteryVoltage(byte[] ret){
        // The short at reply bytes 3–4 is widened to int; onFail is never called from here, and
        // the callback stays registered.
        final int voltage= ByteUtil.readShort(ret, 3);
        if(batteryCallback!=null) {
            batteryCallback.onSuccess(voltage);
        }
    }

    /**
     * Byte 0 becomes addr and byte 1 the tag, both sign-extended. Byte 3 maps to a LightMode by
     * its code, or null if unknown, and bytes 4–5 give the voltage.
     */
    private void handlePushButton(byte[] ret){
        int addr=ret[0];
        int tagid=ret[1];
        LightMode hc= LightMode.fromColor(ret[3]&0xFF);
        short voltage= ByteUtil.readShort(ret,4);
        if(stateHandler!=null)
            stateHandler.onPushButton(tagid,hc,voltage,addr);
    }
    //处理设置短地址结果
    private void handleSetAddress(byte[] ret){
        // Always reports success; the address is reply byte 1, sign-extended to short.
        boolean result=true;
        short addr=(short)ret[1];
        if(stateHandler!=null)
            stateHandler.onSetAddressCallback(result, addr);
    }


    public LowBatteryVTHCallback getLowBatteryVTHCallback() {
        return lowBatteryCallback;
    }

    public void setBatteryCallback(BatteryCallback batteryCallback) {
        this.batteryCallback = batteryCallback;
    }

    public void setCheckCallback(CheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    public void setCheckParam(CheckParam checkParam) {
        this.checkParam = checkParam;
    }

    public void setLowBatteryVTHCallback(LowBatteryVTHCallback lowBatteryCallback) {
        this.lowBatteryCallback = lowBatteryCallback;
    }



    /**
     * Stores even null, as the self-check does; a stored null reads back as no pending update and
     * blocks nothing.
     */
    public void setUpdateScreenTagCallback(UpdateScreenTagCallback updateScreenTagCallback) {
        this.callbacks.put("updateScreenTagCallback",updateScreenTagCallback);
        screenUpdated=false;
    }


}
