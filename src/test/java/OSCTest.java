import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.fazecast.jSerialComm.SerialPort;

/** OSC in MicroEmulator's headless runner, COM0 on a socat pty pair, the test as the scope. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OSCTest {

    static Process socat;
    static InputStream modes;
    static OutputStream frames;
    static OSC osc;
    static OSCCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=target/test-com0",
                "pty,raw,echo=0,link=target/test-scope").inheritIO().start();
        // socat creates the link files only once both ptys exist, so opening either before this
        // would fail.
        await(() -> new File("target/test-com0").exists() && new File("target/test-scope").exists());
        SerialPort scope = SerialPort.getCommPort("target/test-scope");
        // Semi-blocking reads make modes.read() wait up to 5000 ms for a mode byte, so a missing
        // byte fails the test rather than hanging it.
        scope.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 5000, 0);
        assertTrue(scope.openPort());
        modes = scope.getInputStream();
        frames = scope.getOutputStream();
        System.setProperty("java.awt.headless", "true");
        // The comm stub looks up comm.COM0 to map COM0 to the pty, so this must be set before OSC
        // opens its port.
        System.setProperty("comm.COM0", "target/test-com0");
        Headless.main(new String[] { "--appclassloader", "system", "OSC" });
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof OSC);
        osc = (OSC) MIDletBridge.getCurrentMIDlet();
        // Waiting for the canvas to be current ensures the start-up mode byte has been sent before
        // test1 reads it.
        await(() -> osc.canvas != null && Display.getDisplay(osc).getCurrent() == osc.canvas);
        canvas = osc.canvas;
    }

    @AfterClass
    public static void stop() {
        socat.destroy();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once 10 s have passed without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Sends 255, then 100 samples repeating the given ones. */
    static void frame(int... samples) throws IOException {
        frames.write(255);
        for (int i = 0; i < 100; i++) {
            frames.write(samples[i % samples.length]);
        }
    }

    static void press(int keyCode, int mode) throws IOException {
        // Calls keyPressed directly on the test thread, then expects exactly one mode byte in
        // reply.
        canvas.keyPressed(keyCode);
        assertEquals(mode, modes.read());
    }

    static void command(String label) {
        osc.commandAction(new Command(label, Command.SCREEN, 0), canvas);
    }

    /** Paints into an Image and returns the strings drawn. */
    static List<String> drawn(OSCCanvas canvas) {
        final List<String> strings = new ArrayList<String>();
        // Strings are both drawn into a 176x208 image and recorded, so paint runs as on screen
        // while its text can be checked.
        final Graphics image = Image.createImage(176, 208).getGraphics();
        canvas.paint(new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) { image.drawImage(img, x, y, anchor); }
            public void setColor(int red, int green, int blue) { image.setColor(red, green, blue); }
            public void setFont(Font font) { image.setFont(font); }
            public void drawLine(int x1, int y1, int x2, int y2) { image.drawLine(x1, y1, x2, y2); }
            public void drawString(String s, int x, int y, int anchor) {
                image.drawString(s, x, y, anchor);
                strings.add(s);
            }
        });
        return strings;
    }

    @Test
    public void test1StartSendsMode3AndShowsIt() throws Exception {
        assertEquals(3, modes.read());
        assertTrue(drawn(canvas).contains("1ms/div"));
        assertTrue(drawn(canvas).contains("0.5V/div"));
    }

    @Test
    public void test2FrameSetsTraceAndMean() throws Exception {
        frame(230, 128);
        // The expected 51 is the frame's average sample, (230+128)/2 = 179, less 128; trace[99]
        // holds the odd-indexed sample 128.
        await(() -> canvas.val == 51);
        assertEquals(60, canvas.trace[0]);
        assertEquals(111, canvas.trace[99]);
        assertTrue(drawn(canvas).contains("0.500"));
    }

    @Test
    public void test2PaintScalesANegativeMeanByRange() {
        // A separate canvas shares the image, so changing its mode and mean leaves the live canvas
        // untouched.
        OSCCanvas other = new OSCCanvas();
        other.img = canvas.img;
        other.val = -51;
        String[] labels = { "0.5V/div", "5V/div", "50V/div", "500V/div" };
        String[] means = { "-0.50", "-5.00", "-50.0", "-500." };
        for (int range = 0; range < 4; range++) {
            // The range sits in the top two bits and time base 3 in the low bits, so range 2 gives
            // 128+3 = 131.
            other.mode = (range << 6) + 3;
            assertTrue(drawn(other).contains(labels[range]));
            assertTrue(drawn(other).contains(means[range]));
        }
    }

    @Test
    public void test3PauseDropsFramesUntilResumed() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertTrue(drawn(canvas).contains("PAUSE"));
        frame(26);
        // Nothing shows that a dropped frame was read, so a taken one gets time to land.
        Thread.sleep(500);
        assertEquals(51, canvas.val, 0);
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame(26);
        // -102 is 26 less 128, so it shows the resumed frame was taken.
        await(() -> canvas.val == -102);
    }

    // A key at a limit sends nothing, so the next byte read is the next step's.
    @Test
    public void test4RangeKeysSendAndStopAt0And2() throws Exception {
        // Starting from mode 3, the first key is at range 0 and sends nothing; -1 and 2 step up,
        // and -2 and 8 step down.
        canvas.keyPressed(-2);
        press(-1, 67);
        press(Canvas.KEY_NUM2, 131);
        canvas.keyPressed(-1);
        press(-2, 67);
        press(Canvas.KEY_NUM8, 3);
    }

    @Test
    public void test5TimeBaseKeysSendAndStopAt6And2() throws Exception {
        press(-4, 4);
        press(Canvas.KEY_NUM6, 5);
        press(-4, 6);
        // At time base 6 this press sends nothing, just as the press at 2 below does.
        canvas.keyPressed(-4);
        press(-3, 5);
        press(Canvas.KEY_NUM4, 4);
        press(-3, 3);
        press(-3, 2);
        canvas.keyPressed(-3);
        press(-4, 3);
    }

    @Test
    public void test6AutoRangeWaitsTwoFramesAfterASwitch() throws Exception {
        command(OSC.AUTO_MODE_COMMAND_LABEL);
        assertTrue(drawn(canvas).contains("A"));
        // Near zero cannot go below range 0, so these frames only run out the wait.
        frame(128);
        frame(128);
        frame(128);
        frame(0);
        // 67 is range 1 with time base 3, the auto switch up once the samples hit 0.
        assertEquals(67, modes.read());
        frame(0);
        frame(254);
        frame(129);
        // After the two frames waited out following the switch, the near-centre 129 brings the
        // range back to 0.
        assertEquals(3, modes.read());
        command(OSC.AUTO_MODE_COMMAND_LABEL);
        assertFalse(canvas.automode);
    }

    @Test
    public void test7ExitSendsOffAndClosesThePort() throws Exception {
        command(OSC.EXIT_COMMAND_LABEL);
        // Mode 0 is the off byte sent on exit, which the comm stub's close gives time to arrive.
        assertEquals(0, modes.read());
        await(() -> MIDletBridge.getCurrentMIDlet() != osc);
        try {
            osc.oStream.write(1);
            fail("COM0 is still open");
        } catch (IOException expected) {
        }
    }
}
