/*
 * Runs a serial-port scope as a MIDlet: startApp opens COM0, shows the canvas and starts a reader
 * thread that turns each frame of incoming bytes into trace points and a mean value on the canvas.
 * Settings go back to the device as single bytes through sendcommand, which the reader thread
 * (auto range) and the canvas key handler both call with the packed mode value. The canvas fields
 * mode, trace, val, pause and automode are shared between the UI and the reader thread. Setting
 * commConn to null in destroyApp ends the reader loop.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class OSC extends MIDlet implements CommandListener {

    static final String EXIT_COMMAND_LABEL    = "Exit";
    static final String ENABLE_COMMAND_LABEL = "Enable";
    static final String DISABLE_COMMAND_LABEL = "Disable";
    static final String AUTO_MODE_COMMAND_LABEL = "Auto mode";

    Display display;
    OSCCanvas canvas;

    InputStream iStream;
    OutputStream oStream;

    // Null when COM0 did not open and after exit; the reader thread runs only while it is set.
    volatile CommConnection commConn;

    /**
     * Only the low 8 bits of the int reach the port. Every exception is swallowed, including the
     * one raised when the stream never opened, so callers go on whether or not the byte was sent.
     */
    public void sendcommand(int command){
	try{
            oStream.write(command);
	}
	catch(Exception ioe){
	}

    }

    /**
     * A 0 byte is sent before the streams close. Clearing commConn afterwards makes the reader
     * loop stop at its next check.
     */
    protected void destroyApp(boolean unconditional) {
    	sendcommand(0);

        try{
            iStream.close();
            oStream.close();
            commConn.close();
        }
        catch( Exception ex){

        }
        commConn=null;
        display.setCurrent( null );
        notifyDestroyed();


    }

    protected void pauseApp() {
    }

    protected void startApp() {

        canvas = new OSCCanvas();
        display = Display.getDisplay( this );

        Command EXIT_COMMAND = new Command(EXIT_COMMAND_LABEL, Command.SCREEN,3);
        Command ENABLE_COMMAND = new Command(ENABLE_COMMAND_LABEL, Command.SCREEN,2);
        Command DISABLE_COMMAND = new Command(DISABLE_COMMAND_LABEL, Command.SCREEN,1);
        Command AUTO_MODE_COMMAND = new Command(AUTO_MODE_COMMAND_LABEL, Command.SCREEN,0);

        canvas.addCommand(EXIT_COMMAND);
        canvas.addCommand(AUTO_MODE_COMMAND);

        canvas.setCommandListener(this);
        canvas.osc=this;

        Alert error=null;
        try {
        canvas.img= Image.createImage("/osc.png");

        // An error opening the image or COM0 is shown to the user over the screen.
        commConn = (CommConnection) Connector.open(
                          "comm:COM0;baudrate=9600",
                          Connector.READ_WRITE, true);
        iStream = commConn.openInputStream();
        oStream = commConn.openOutputStream();

        }
        catch (Exception ex) {
            error=new Alert("Error", ex.toString(), null, AlertType.ERROR);
        }

      // Reader thread: a 255 byte marks the start of a 100-sample frame
      new Thread() {
            public void run(){
            int a;
            int b;
            int c;
            int d;
            int stable=0;
            while(commConn!=null){
            try {
                // A failed read counts as 0, which is not 255, so it does not start a frame.
                a= iStream.read();

            }

            catch(Exception ex){
            	a=0;
            }

            // While paused, bytes are still read and thrown away, so the stream stays drained
            // until a 255 arrives after resuming.
            if(a==255&&canvas.pause==false){
              d=0;
              c=0;
              b=0;
              for(canvas.traceIndex=0;canvas.traceIndex<100;canvas.traceIndex++){
                try {
                 a= iStream.read();
                }

                catch(Exception ex){
                    a=0;
                }

                // A byte of 128 counts as zero. b sums the signed offsets from it and d sums their
                // sizes.
                b=b+a-128;
                d=d+Math.abs(a-128);
                // A byte is mapped to a screen y from 175 down to 48, e.g. 0 gives 175, 128 gives
                // 111 and 254 gives 48.
                canvas.trace[canvas.traceIndex]=127-(a>>1)+48;
              }

              // a is reused as the mean absolute offset. If all 100 bytes are 200, b is 7200, so
              // val is 72 and a is 72.
              a=d/100;
              canvas.val=b/100;

              // stable counts frames since the last range change, up to 5. Auto range needs at
              // least three, so a new range settles before it is judged again.
              if(stable<5)stable++;

              // Auto range: switch the voltage range up or down by the mean amplitude. It holds the
              // canvas lock, as keyPressed does, so neither loses the other's change of mode.
              if(canvas.automode&&stable>2) synchronized(canvas){
                  // c is the voltage range and b the time base, unpacked the same way as in
                  // keyPressed.
                  c=canvas.mode>>6;
                  b=canvas.mode&15;
                  // A mean above 124 goes one range up and a mean below 10 one range down, within
                  // ranges 0 to 2.
                  if((a>124)&&(c<2)){
                        c++;
                        canvas.mode=(c<<6)+b;
                        sendcommand(canvas.mode);
                        stable=0;
                    }
                    if((a<10)&&(c>0)){
                        c--;
                        canvas.mode=(c<<6)+b;
                        sendcommand(canvas.mode);
                        stable=0;
                    }
              }


              canvas.repaint();
            }
            }


            }
        }.start();
        // Mode 3 starts at voltage range 0 with time base 3. It is sent even if COM0 failed to
        // open, in which case the send does nothing.
        canvas.mode=3;
        sendcommand(canvas.mode);
        if(error==null) display.setCurrent(canvas);
        else display.setCurrent(error, canvas);
      }

    public void commandAction(Command command, Displayable displayable) {

       String label = command.getLabel();
            if (label ==  EXIT_COMMAND_LABEL  ) {
                destroyApp( false );
            } else
            if (label == ENABLE_COMMAND_LABEL ) {
            }else
            if (label == DISABLE_COMMAND_LABEL  ) {
            }else
            if (label == AUTO_MODE_COMMAND_LABEL  ) {
                

                // The A marker in the canvas appears or goes at its next repaint.
                canvas.automode =!canvas.automode;
            }

    }

}
