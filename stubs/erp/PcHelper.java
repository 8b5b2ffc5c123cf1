package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PC print helper (not the real program, which prints on the PC's printers): a
 * socket peer on 127.0.0.1 that the app's "pc_ip" / "pc_port" settings point at. The protocol is
 * the app's (Util.SocketClient): one JSON message per line, UTF-8. For each print request
 * {"id","printtype","ordertype","name","loginname","warehouseid"} it answers
 * {"status":"PRINTING","id":…} and then {"status":"PRINT_SUC","id":…}, or PRINT_FAILED when the
 * request names no id or is no JSON; printed() lists the requests it printed.
 * Run alone: port as the first argument (0 = a free port).
 */
public class PcHelper {

    private final ServerSocket server;
    private final List<JSONObject> printed = new CopyOnWriteArrayList<>();
    private final List<Socket> peers = new CopyOnWriteArrayList<>();

    public PcHelper(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket peer = server.accept();
                    peers.add(peer);
                    new Thread(() -> serve(peer)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PcHelper helper = new PcHelper(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PC print helper at 127.0.0.1:" + helper.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The print requests answered PRINT_SUC, in order. */
    public List<JSONObject> printed() {
        return printed;
    }

    /** The connections the app has opened. */
    public int connections() {
        return peers.size();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket peer : peers) {
            peer.close();
        }
    }

    private void serve(Socket peer) {
        try (Socket s = peer) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject request;
                try {
                    request = JSON.parseObject(line);
                } catch (JSONException e) {
                    request = null;
                }
                String id = request == null ? null : request.getString("id");
                if (id == null || id.isEmpty()) {
                    reply(out, "PRINT_FAILED", id);
                    continue;
                }
                reply(out, "PRINTING", id);
                printed.add(request);
                reply(out, "PRINT_SUC", id);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static void reply(OutputStream out, String status, String id) throws IOException {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("id", id);
        out.write((answer.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
