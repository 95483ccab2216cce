/*
 * Cycles through four centered splash images, with screenState choosing the image and background
 * color. Each nextScreen call advances the state and repaints; at the last image the timer is
 * cancelled and a key press calls the midlet's rqMenuList.
 */
package norrevan;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas {

    private final MIDlet1 midlet;

    public SplashScreen(MIDlet1 midlet,Image startImage) {
        this.midlet = midlet;
        // Load splash images; the gamecool image is split into two parts
        images = new Image[4];
        try {
            Image sheet = Image.createImage("/res/image/gamecool.png");
            images[0] = Image.createImage("/res/image/nokialogo.png");
            // These two sizes take the sheet's top 70 rows and its next 36 rows.
            images[1] = Image.createImage(89, 70);
            images[2] = Image.createImage(89, 36);
            images[3] = Image.createImage("/res/image/start.png");
            Graphics g = images[1].getGraphics();
            g.drawImage(sheet, 0, 0, Graphics.TOP | Graphics.LEFT);
            g = images[2].getGraphics();
            // Drawing at y -70 shifts the sheet up, so rows 70 to 105 land in the 36-pixel image.
            g.drawImage(sheet, 0, -70, Graphics.TOP | Graphics.LEFT);
            sheet = null;
            g = null;
        } catch (Exception e) {
        }

        timer = new Timer();
        // The first run is after 2000 ms, then every 2000 ms until the last image cancels the timer.
        timer.schedule(new ChangePlayerTimer(this), 2000, 2000);
    }

    private Timer timer = null;
    /**
     * Index into images, 0 to 3; state 0 paints a black background, later states white.
     */
    private int screenState = 0;
    private Image[] images;

    public void nextScreen() {
        screenState++;
        // Cancelling stops further timer runs, so the state stays at 3, the last index of images.
        if (screenState == 3) {
            timer.cancel();
        }
        this.repaint();
    }

    public void paint(Graphics g) {
        if (screenState == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        g.drawImage(images[screenState], this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        if (screenState == 3) {
            timer.cancel();
        }
    }

    public void keyPressed(int keyCode) {
        // Keys are ignored until the last image is showing.
        if (screenState == 3) {
            midlet.rqMenuList();
        }
    }
}
