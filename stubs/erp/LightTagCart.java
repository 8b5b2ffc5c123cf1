package erp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a light-tag cart (the device, not rebuilt): the cart's Bluetooth gateway and its
 * tags 1..n, one a cart slot, as the app's BlueService and CANBlueAPI talk to them. It reads the
 * app's 13-byte frames (0x80 + payload length, a 4-byte frame id, an 8-byte payload: byte 1 the
 * tag, byte 2 the command) from the socket's output and writes the tags' answers to its input.
 * A screen command (0xA0: byte 3 the light code, bytes 4-5 the count) lights a tag of the cart,
 * which answers with the payload echoed and byte 3 set to 1; a tag the cart lacks stays silent.
 * press(tag) sends the tag's button frame (0xB0, byte 3 its light code). hold() keeps the answers
 * back until answer(), as a slow Bluetooth link does.
 */
public class LightTagCart {

    private static final int FRAME = 13;

    private final int tags;
    private final int[] color;
    private final int[] count;
    private OutputStream toApp;
    private int frameId = 0x4000;
    private List<byte[]> held;

    public LightTagCart(int tags) {
        this.tags = tags;
        this.color = new int[tags + 1];
        this.count = new int[tags + 1];
    }

    /** Starts answering the frames read from fromApp on toApp (the two ends of the app's socket). */
    public void connect(final InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] frame = new byte[FRAME];
                int filled = 0;
                try {
                    int b;
                    while ((b = fromApp.read()) >= 0) {
                        if (filled == 0 && (b < 0x80 || b > 0x88)) {
                            continue;
                        }
                        frame[filled++] = (byte) b;
                        if (filled == FRAME) {
                            receive(frame.clone());
                            filled = 0;
                        }
                    }
                } catch (IOException e) {
                    // the app closed the socket
                }
            }
        }, "light-tag-cart");
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void receive(byte[] frame) throws IOException {
        frameId = ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        int tag = frame[6] & 0xFF;
        if ((frame[7] & 0xFF) != 0xA0 || tag < 1 || tag > tags) {
            return;
        }
        color[tag] = frame[8] & 0xFF;
        count[tag] = (short) (((frame[9] & 0xFF) << 8) | (frame[10] & 0xFF));
        byte[] answer = frame.clone();
        answer[8] = 1;
        if (held != null) {
            held.add(answer);
        } else {
            send(answer);
        }
    }

    /** The tags' answers wait until answer(). */
    public synchronized void hold() {
        held = new ArrayList<>();
    }

    /** Sends the answers held back, and answers at once again. */
    public synchronized void answer() throws IOException {
        for (byte[] frame : held) {
            send(frame);
        }
        held = null;
    }

    private void send(byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }

    /** The worker presses the tag's button. */
    public synchronized void press(int tag) throws IOException {
        byte[] frame = new byte[FRAME];
        frame[0] = (byte) 0x86;
        frame[1] = (byte) (frameId >> 24);
        frame[2] = (byte) (frameId >> 16);
        frame[3] = (byte) (frameId >> 8);
        frame[4] = (byte) frameId;
        frame[6] = (byte) tag;
        frame[7] = (byte) 0xB0;
        frame[8] = (byte) color[tag];
        send(frame);
    }

    /** The tag's light code (0 never lit, 5 off, 0x04 green, 0x14 green flashing …). */
    public synchronized int color(int tag) {
        return color[tag];
    }

    /** The count the tag shows. */
    public synchronized int count(int tag) {
        return count[tag];
    }
}
