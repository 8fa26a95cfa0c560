/*
 * Builds the game canvas, shows it and runs it on a new thread when the MIDlet is created;
 * startApp shows it again and clears canvas.paused, pauseApp sets it, and destroyApp saves
 * settings and sets exitRequested before notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements CommandListener {
    public GameCanvas canvas;
    public static TextField inputField;
    public static String exitLabel;
    public Game() {
        System.gc();
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.paused = false;

    }

    public final void pauseApp() {
        canvas.paused = true;

    }

    public final void destroyApp(boolean unconditional) {

        canvas.saveSettings();
        canvas.exitRequested = true;
        this.notifyDestroyed();

    }

    public final void commandAction(Command c, Displayable d) {
        // Labels are compared by reference, so only the same String object as exitLabel matches.
        if (c.getLabel() == exitLabel) {
            // Return to the game canvas and read the entered text
            Display.getDisplay(this).setCurrent(canvas);
            inputField.getString();
        }
    }
}
