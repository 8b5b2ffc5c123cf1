package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Small replacement of networktools' Ping (com.stealthcopter.networktools), written from this
 * project's caller: Ping.onAddress(host).setTimeOutMillis(ms).doPing() checks whether the host
 * answers, within the time-out. It runs the system's ping once; where that command is missing or
 * not allowed, it uses Java's reachability check (an ICMP echo or a TCP probe) and reports it in
 * the same lines.
 */
public class Ping {

    private final String mAddress;
    private int mTimeOutMillis = 1000;
    private volatile Process mProcess;
    private volatile boolean mCancelled;

    private Ping(String address) {
        mAddress = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        mTimeOutMillis = timeOutMillis;
        return this;
    }

    public void cancel() {
        mCancelled = true;
        Process process = mProcess;
        if (process != null) {
            process.destroy();
        }
    }

    /** Pings the address once and waits for the answer. */
    public PingResult doPing() throws UnknownHostException {
        InetAddress address = InetAddress.getByName(mAddress);
        PingResult result = new PingResult();
        if (mCancelled) {
            return result;
        }
        if (!systemPing(address, result)) {
            javaPing(address, result);
        }
        return result;
    }

    /** Runs "ping -c 1"; false when the command could not give an answer. */
    private boolean systemPing(InetAddress address, PingResult result) {
        int seconds = Math.max(1, (mTimeOutMillis + 999) / 1000);
        try {
            mProcess = new ProcessBuilder("ping", "-c", "1", "-w", String.valueOf(seconds),
                    address.getHostAddress()).redirectErrorStream(true).start();
            String output = readAll(mProcess.getInputStream());
            int exit = mProcess.waitFor();
            if (exit == 0 || exit == 1) {
                result.isReachable = exit == 0;
                result.fullString = output;
                return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } finally {
            mProcess = null;
        }
    }

    private void javaPing(InetAddress address, PingResult result) {
        String ip = address.getHostAddress();
        long start = System.nanoTime();
        try {
            result.isReachable = address.isReachable(mTimeOutMillis);
        } catch (IOException e) {
            result.isReachable = false;
        }
        float millis = (System.nanoTime() - start) / 1e6f;
        StringBuilder s = new StringBuilder();
        s.append("PING ").append(mAddress).append(" (").append(ip).append(")\n");
        if (result.isReachable) {
            s.append(String.format(Locale.ROOT, "reply from %s: icmp_seq=1 time=%.2f ms\n", ip, millis));
        }
        s.append("\n--- ").append(mAddress).append(" ping statistics ---\n")
                .append("1 packets transmitted, ").append(result.isReachable ? 1 : 0).append(" received\n");
        result.fullString = s.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
