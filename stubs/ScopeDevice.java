/*
 * Stand-in for the scope hardware on the far end of COM0. Arguments: the serial device, then the
 * signal's peak volts and hertz (default 1 V, 200 Hz). It prints each mode byte it is sent and,
 * while the time base is not OFF, sends about every 100 ms a frame: 255, then 100 samples of
 * peak*sin(2*pi*hertz*t), t starting at the frame's time and stepping by a tenth of a division.
 * Each line typed on standard input sets a new peak voltage.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.microemu.cldc.comm.Connection;

public class ScopeDevice {

    static final String[] RANGES = { "0.5V/div", "5V/div", "50V/div", "500V/div" };
    static final int[] DIVISORS = { 1, 10, 100, 1000 };
    static final String[] TIME_BASES = { "OFF", "10us/div", "300us/div", "1ms/div", "10ms/div", "100ms/div", "1s/div" };
    static final double[] SECONDS_PER_DIV = { 0, 10e-6, 300e-6, 1e-3, 10e-3, 100e-3, 1 };

    static volatile int mode;
    static volatile double peak = 1;

    public static void main(String[] args) throws Exception {
        if (args.length > 1) peak = Double.parseDouble(args[1]);
        double hertz = args.length > 2 ? Double.parseDouble(args[2]) : 200;
        Connection port = new Connection();
        port.open("comm:" + args[0]);
        final InputStream in = port.openInputStream();
        OutputStream out = port.openOutputStream();

        new Thread() {
            public void run() {
                try {
                    for (int m; (m = in.read()) >= 0;) {
                        mode = m;
                        System.out.println("mode " + m + ": " + RANGES[m >> 6] + ", " + TIME_BASES[m & 15]);
                    }
                } catch (IOException e) {
                }
                System.out.println("port closed");
                System.exit(0);
            }
        }.start();

        Thread typed = new Thread() {
            public void run() {
                Scanner lines = new Scanner(System.in);
                while (lines.hasNextLine()) {
                    try {
                        peak = Double.parseDouble(lines.nextLine().trim());
                        System.out.println("peak " + peak + " V");
                    } catch (NumberFormatException e) {
                        System.out.println("not a voltage: " + e.getMessage());
                    }
                }
            }
        };
        typed.setDaemon(true);
        typed.start();

        long start = System.nanoTime();
        byte[] frame = new byte[101];
        frame[0] = (byte) 255;
        for (;;) {
            Thread.sleep(100);
            int m = mode;
            if ((m & 15) == 0) continue;
            double t = (System.nanoTime() - start) / 1e9;
            for (int i = 1; i <= 100; i++) {
                double v = peak * Math.sin(2 * Math.PI * hertz * t);
                long sample = Math.round(128 + v * 255 / (2.5 * DIVISORS[m >> 6]));
                frame[i] = (byte) Math.max(0, Math.min(254, sample));
                t += SECONDS_PER_DIV[m & 15] / 10;
            }
            out.write(frame);
        }
    }
}
