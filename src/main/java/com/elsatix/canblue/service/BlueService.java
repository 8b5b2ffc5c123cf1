/*
 * Manages one outgoing Bluetooth RFCOMM link through a small state machine guarded by the instance
 * lock. connect() replaces any link with a ConnectThread that blocks in socket.connect() and on
 * success hands the socket to connected(). connected() starts a ConnectedThread that reads and
 * frames incoming bytes, while write() sends through that thread's stream on the caller's thread.
 * Each thread checks under the lock that it is still the current one before reporting, so a thread
 * replaced by start(), stop() or a newer connect() ends without changing the state. All reports
 * are posted as Messages to the Handler given at construction.
 */
package com.elsatix.canblue.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elsatix.canblue.util.ByteUtil;
import com.elsatix.canblue.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link to a light-tag cart: an RFCOMM (serial port profile) client socket, a
 * thread that connects and a thread that reads. Everything is reported to CANBlueAPI's handler:
 * 1 state change (arg1 the new state), 2 one received 13-byte frame (obj), 3 bytes written (obj),
 * 4 connected and 5 connection failed (the device under "device" in the data bundle).
 */
public class BlueService {
    private static final String TAG = "BlueService";

    /**
     * The service UUID the remote device must advertise for createRfcommSocketToServiceRecord to
     * find it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Frame size on the wire, see FrameCodec. */
    private static final int FRAME_SIZE = 13;

    public static final int STATE_NONE = 0;
    /**
     * No thread in this class accepts incoming connections; LISTEN is the idle state after
     * start(), a failed connect or a lost link.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Messages are posted from whichever thread reports, including both worker threads.
     */
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only under the instance lock.
     */
    private int mState = STATE_NONE;

    /**
     * The context is not kept; the adapter is the default one.
     */
    public BlueService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        LogUtil.d(TAG, "state " + mState + " -> " + state);
        mState = state;
        // arg1 carries the new state; arg2 is -1.
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Drops any link and waits for connect().
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        // Closing the old sockets makes a blocked connect() or read() in the old threads fail and
        // end.
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // The new thread cannot report before this line, because connected() and
        // connectionFailed() need the lock this method holds.
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Returns false unless connected and the whole frame was written.
     */
    public boolean write(byte[] out) {
        ConnectedThread r;
        // The thread is fetched under the lock but the write runs outside it, so a slow write does
        // not block state changes; if stop() closes the socket meanwhile, the write fails and
        // returns false.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            r = mConnectedThread;
        }
        return r.write(out);
    }

    /**
     * Called only from synchronized methods; clearing the fields makes old threads find they are
     * no longer current.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        // An earlier reader is closed before the new one replaces it.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closeError) {
                LogUtil.d(TAG, "close failed: " + closeError);
            }
            connectionFailed(device);
            return;
        }
        mConnectedThread.start();
        setState(STATE_CONNECTED);
        // Message 4 follows the state message, so the handler sees STATE_CONNECTED first.
        sendDevice(4, device);
    }

    private synchronized void connectionFailed(BluetoothDevice device) {
        mConnectThread = null;
        setState(STATE_LISTEN);
        sendDevice(5, device);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        // A link cancelled by stop() or a new connect() is not reported as lost.
        if (mConnectedThread == thread) {
            mConnectedThread = null;
            setState(STATE_LISTEN);
        }
    }

    private void sendDevice(int what, BluetoothDevice device) {
        // Only what is set; the device travels in the data bundle under "device".
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                if (adapter != null) {
                    // An ongoing discovery scan slows connecting, so it is stopped first.
                    adapter.cancelDiscovery();
                }
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException | SecurityException e) {
                LogUtil.d(TAG, "connect failed: " + e);
                cancel();
                synchronized (BlueService.this) {
                    // A thread already replaced or cancelled stays silent, so its failure does not
                    // reset a newer connection's state.
                    if (mConnectThread != this) {
                        return;
                    }
                }
                connectionFailed(mDevice);
                return;
            }
            synchronized (BlueService.this) {
                // The check and the handover happen in one locked block: a connect() or stop()
                // that ran first leaves this socket closed here, and one that runs later cancels
                // the new ConnectedThread.
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                connected(mSocket, mDevice);
            }
        }

        /**
         * Closing the socket also makes a blocked connect() throw, which ends run().
         */
        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                LogUtil.d(TAG, "close failed: " + e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mIn;
        private final OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = socket.getInputStream();
            mOut = socket.getOutputStream();
        }

        /**
         * Cuts the byte stream into 13-byte frames. A frame starts with its length byte, 0x80 to
         * 0x88; bytes before such a start are skipped.
         */
        @Override
        public void run() {
            // A frame can be split across read() calls, so frame and filled persist over loop
            // passes.
            byte[] frame = new byte[FRAME_SIZE];
            int filled = 0;
            byte[] buffer = new byte[256];
            while (true) {
                int n;
                try {
                    // Blocks until data arrives; a closed socket throws, which is treated like end
                    // of stream.
                    n = mIn.read(buffer);
                } catch (IOException e) {
                    n = -1;
                }
                if (n < 0) {
                    connectionLost(this);
                    return;
                }
                for (int i = 0; i < n; i++) {
                    int b = buffer[i] & 0xFF;
                    // A start byte is sought only between frames; inside a frame every byte is
                    // kept whatever its value, so 00 12 85 skips 00 and 12 and starts a frame at
                    // 0x85.
                    if (filled == 0 && (b < 0x80 || b > 0x88)) {
                        continue;
                    }
                    frame[filled++] = buffer[i];
                    if (filled == FRAME_SIZE) {
                        // A copy is posted because frame is reused for the next one; arg1 is the
                        // length 13.
                        mHandler.obtainMessage(2, FRAME_SIZE, -1, frame.clone()).sendToTarget();
                        filled = 0;
                    }
                }
            }
        }

        boolean write(byte[] out) {
            try {
                // The array is written whole with no added framing; the caller supplies a complete
                // frame.
                mOut.write(out);
                mOut.flush();
            } catch (IOException e) {
                LogUtil.d(TAG, "write failed: " + e);
                return false;
            }
            LogUtil.d(TAG, "send data " + ByteUtil.bytesToHexWithSeparator(out, " "));
            // The caller's array itself is posted, with its length as arg1.
            mHandler.obtainMessage(3, out.length, -1, out).sendToTarget();
            return true;
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                LogUtil.d(TAG, "close failed: " + e);
            }
        }
    }
}
