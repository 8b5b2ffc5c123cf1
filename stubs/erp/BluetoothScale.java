package erp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Bluetooth scale (a device, not rebuilt): writes a weighing into the byte stream
 * the app's BluetoothUtil reads from the scale's socket (under Robolectric the socket's input
 * feeder). Frames as the scales send them: type 2 reversed and ending with "=", the others
 * "ST,GS,+ 0.560kg" and a carriage return and line feed.
 */
public class BluetoothScale {

    private final OutputStream out;
    private final int type;

    public BluetoothScale(OutputStream out, int type) {
        this.out = out;
        this.type = type;
    }

    /** Sends one reading in kilograms, e.g. "0.560". */
    public void weigh(String kilograms) throws IOException {
        String frame = type == 2 ? new StringBuilder(kilograms).reverse() + "="
                : "ST,GS,+ " + kilograms + "kg\r\n";
        out.write(frame.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
