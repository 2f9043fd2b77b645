/*
 * Plain holder of an Image with its size, bytes, column count, tiling flag, anchor and color.
 */
import javax.microedition.lcdui.Image;

public final class AnimationFrame {

    public Image image;
    public int width;
    public int height;
    public byte[] data;
    public int columns;
    public boolean tiled;
    public int anchor;
    public int color;
}
