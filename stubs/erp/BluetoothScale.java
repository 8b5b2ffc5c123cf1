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

    /**
     * Sends one reading in kilograms, e.g. "0.560"; several are sent at once, as a scale that keeps
     * sending leaves them waiting in the stream.
     */
    public void weigh(String... kilograms) throws IOException {
        StringBuilder frames = new StringBuilder();
        for (String reading : kilograms) {
            frames.append("ST,GS,+ ").append(reading).append("kg\r\n");
        }
        out.write(frames.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
