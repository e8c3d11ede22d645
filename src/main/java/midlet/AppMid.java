/*
 * Creates the one MIDlet instance, builds the game canvas and shows it on the display, all in the
 * constructor. The lifecycle callbacks do nothing except destroyApp, which ends the MIDlet; the
 * static exit and getInstance reach the stored instance.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainGameCanvas;

/**
 MIDlet Main Class
 MIDLET Phai la Singleton
 */
public class AppMid extends MIDlet {

    private static AppMid instance = null;
    private Display display = null;
    private MainGameCanvas gameScreen = null;

    public AppMid() {
          // Only the first construction sets up the canvas and display; any later object leaves
          // instance pointing at the first.
          if (instance == null) {
            System.out.println("midlet single");
            instance = this;
            gameScreen   = new MainGameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
          }
    }


    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp( boolean unconditional ) {
         notifyDestroyed();
    }

    public final static void exit() {
        instance.destroyApp(true);
    }

    // Tra ve chinh value bien
    public final static MIDlet getInstance() {
        return instance;
    }
}
