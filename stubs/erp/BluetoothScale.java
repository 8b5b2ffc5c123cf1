package erp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Bluetooth scale (a device, not rebuilt): writes a weighing into the byte stream
 * the app's BluetoothUtil reads from the scale's socket (under Robolectric the socket's input
 * feeder), as a frame of the common scales: "ST,GS,+ 0.560kg", a carriage return and a line feed.
 */
public class BluetoothScale {

    private final OutputStream out;

    public BluetoothScale(OutputStream out) {
        this.out = out;
    }

    /** Sends one reading in kilograms, e.g. "0.560". */
    public void weigh(String kilograms) throws IOException {
        out.write(("ST,GS,+ " + kilograms + "kg\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
