/*
 * Starts the game at construction rather than in startApp: the constructor builds the GameCanvas,
 * runs it on its own thread and makes it the current display. destroyApp and exitApp both end in
 * GameCanvas.quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MutantAlert extends MIDlet {
    /**
     * Static so that ResourceArchive can reach it for resource loading.
     */
    public static GameCanvas game;
    public Thread gameThread;

    public MutantAlert() {
        game = new GameCanvas(this); // 将当前 MIDlet 实例传递给 GameCanvas
        gameThread = new Thread(game);
        gameThread.start();
        Display.getDisplay(this).setCurrent(game);
    }

    public final void startApp() {
        System.out.println("MIDlet.startApp()");
    }

    public final void pauseApp() {
        System.out.println("MIDlet.pauseApp()");
    }

    public final void destroyApp(boolean unconditional) {
        System.out.println(new StringBuffer("MIDlet.destroyApp():").append(unconditional).toString());
        GameCanvas.quit();
    }

    public final void exitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
