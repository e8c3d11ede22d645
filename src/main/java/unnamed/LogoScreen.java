/*
 * Shows a logo centred on a 240x320 area until the paint counter passes duration, then drops the
 * image. On the next update it loads settings: success sets MainGameCanvas.state to 1 and starts
 * music track 0, failure sets it to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {
    
    private byte state;
    private Image logo = null;
    private int logoWidth;
    private int logoHeight;
    private MusicPlayer music = null;
    private byte frames;
    private byte duration = 40;

    public LogoScreen() {
        logo = DrawUtil.loadImage("/logo/logo1.png");
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();
        music = MusicPlayer.getInstance();
        state = 0;
    }

    public final void paint(Graphics g) {
        frames++;
        // E.g. a 100-wide logo gives x = (240 - 100) >> 1 = 70.
        final int x = (240 - logoWidth) >> 1;
        final int y = (320 - logoHeight) >> 1;

        switch (state) {
            case 0:
                g.drawImage(logo, x, y, 0);
                break;
        }
    }

    public final void update() {
        System.out.println(state);

        switch (state) {
            case 0:
                // frames is counted in paint, not here, so with duration 40 the switch comes on
                // the first update after the 41st paint.
                if (frames > duration) {
                    MainGameCanvas.anyKeyPressed = false;
                    frames = 0;
                    state = 2;
                    logo = null;
                }
                break;
            
            case 2:
                // State 2 stays set here, so this runs on each update until the canvas stops
                // calling it.
                if (music.loadSetting()) {
                    MainGameCanvas.state = 1;
                    music.play(0);
                } else {
                    MainGameCanvas.state = 5;
                }
                
                MainGameCanvas.clearKeys();
                break;
        }
    }
    
}
