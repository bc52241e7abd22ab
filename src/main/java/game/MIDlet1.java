/*
 * Starts the application by showing the game canvas and running it on its own thread. The display
 * and the instance are static so that other classes can switch screens and exit through exitApp.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import avg_40.GameCanvas;

public class MIDlet1 extends MIDlet
{
    public static Display display;
    GameCanvas canvas = new GameCanvas(this);
    static MIDlet1 instance; //for the sake of static exitapp
    
    public MIDlet1() {      
        instance = this;                
    }
    
    public final void destroyApp(boolean flag) {}
    public final void pauseApp() {}
    public static void exitApp() {
        instance.notifyDestroyed();
        instance = null;   
    }
    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        new Thread(canvas).start();     
    } 
}
