/*
 * Draws the scope screen and turns key presses into setting changes. mode packs the voltage range
 * in the bits from 6 up and the time base in the low four bits. keyPressed edits that value and
 * sends it through osc.sendcommand, and paint decodes it into labels. trace and val are filled by
 * the OSC reader thread before it calls repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Canvas that draws the background image, the settings and the trace.
//
class OSCCanvas extends Canvas {
    /**
     * The mean offset from 128 of the last frame. It is filled from an int division, so it holds
     * whole numbers.
     */
    double val;
    int trace[]= new int[128];
    int traceIndex=0;
    Image img;
    /**
     * For example 67 unpacks as 67>>6 = 1 (the 5V/div range) and 67&15 = 3 (the 1ms/div time
     * base).
     */
    int mode;
    OSC osc;
    boolean pause=false;
    boolean automode=false;



    /**
     * This synchronized method shares the canvas lock with the auto range block, so a key change
     * and an auto change to mode never overwrite each other.
     */
    protected synchronized void keyPressed(int keyCode) {

    // upper bits: voltage range, low four bits: time base
    int vmode=mode>>6;
    int tmode=mode&15;
    switch( keyCode ) {
      case KEY_NUM5:
          pause= !pause;
          break;
      case -1:
      case UP:
      case KEY_NUM2:
      case -59:
    	  if(vmode<2){
    		  vmode++;
    		  mode=(vmode<<6)+tmode;
    		  osc.sendcommand(mode);
    	  }
    	  break;
          case -2:
      case DOWN:
      case KEY_NUM8:
      case -60:

    	  if(vmode>0){
    		  vmode--;
    		  mode=(vmode<<6)+tmode;
    		  osc.sendcommand(mode);
    	  }
    	  break;
      case -3:
      case LEFT:
      case KEY_NUM4:
      case -61:

    	  // The time base sits in the low bits, and 2 to 6 never carries into the range bits, so
    	  // mode can be stepped by one directly.
    	  if(tmode>2){
    		  mode--;
    		  osc.sendcommand(mode);
    	  }
    	  break;
      case -4:
      case RIGHT:
      case KEY_NUM6:
      case -62:

    	  if(tmode<6){
    		  mode++;
    		  osc.sendcommand(mode);
    	  }
    	  break;
    }
    // A paused trace gets no frames to repaint it, so PAUSE and the labels are drawn here.
    repaint();
    }




    public void paint(Graphics g) {
        g.drawImage(img,0,0,0);
        g.setColor(255, 255, 255);
        Font f=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                String q="OFF";
                switch(mode&15) {
                case 1:
                q="10us/div";
                break;
                case 2:
                q="300us/div";
                break;
                case 3:
                q="1ms/div";
                break;
                case 4:
                q="10ms/div";
                break;
                case 5:
                q="100ms/div";
                break;
                case 6:
                q="1s/div";
                break;

                }
                // When paused, the time base label is replaced by PAUSE.
                if(pause) q="PAUSE";
                g.setFont(f);
                g.drawString(q, this.getWidth()-8, 14, Graphics.RIGHT|Graphics.BASELINE);
                if(automode) g.drawString("A", this.getWidth()/2, 14, Graphics.LEFT|Graphics.BASELINE);
                // divisor scales the mean to the chosen range, from 1 for range 0 to 1000 for
                // range 3.
                int divisor=1;
                switch(mode>>6) {
                case 0:
                q="0.5V/div";
                divisor=1;
                break;
                case 1:
                q="5V/div";
                divisor=10;
                break;
                case 2:
                q="50V/div";
                divisor=100;
                break;
                case 3:
                q="500V/div";
                divisor=1000;
                break;
                }
                g.drawString(q, this.getWidth()-8, 28, Graphics.RIGHT|Graphics.BASELINE);

        // 100 samples give 99 segments, drawn from x 16 to 115. Entries of trace past 99 are never
        // drawn.
        for(int i=0;i<99;i++) g.drawLine(i+16, trace[i], i+16+1, trace[i+1]);
        f=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(f);
        // For val 72 at divisor 1 this is 72*2.5/255, and the string starts "0.705". A short
        // string such as "0.0" is padded to "0.000" so that substring(0,5) has five characters.
        q=""+val*divisor*2.5/255;
        if(q.length()<5) q=q+"00";
        g.drawString(q.substring(0,5), 8, 28, Graphics.LEFT|Graphics.BASELINE);

    }
}
