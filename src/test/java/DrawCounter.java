import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that only counts the images drawn on it, to tell what a screen shows. */
final class DrawCounter extends Graphics {
    private int images;

    public void drawImage(Image image, int x, int y, int anchor) {
        images++;
    }

    public void setClip(int x, int y, int width, int height) {
    }

    int minimap() {
        GameCanvas.drawMinimap(this);
        return images;
    }
}
