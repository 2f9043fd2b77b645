import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One emoticon: its shortcut code, description and a frame grid of columns x rows. A stand-alone
 * emoticon (".mxf" file, element 97 after the 4-byte header) carries its own image; one of a pack
 * names its region of the pack's image.
 */
public final class Emoticon {

    public String code;
    public String description;
    public int columns;
    public int rows;
    private int delay;
    private int x, y, width, height;
    private byte[] data;
    private Image image;
    private EmoticonPack owner;

    public Emoticon(EmoticonPack owner) {
        this.owner = owner;
    }

    /**
     * Element 97: code, description, columns, rows, frame delay (ms), then the PNG bytes, or for a
     * pack member x, y, width and height in the pack image.
     */
    public final void load(TlvReader reader) {
        int end = reader.readTagEnd(97);
        code = reader.readString();
        description = reader.readString();
        // A zero or negative count is read as 1, so the grid always has at least one frame in each
        // direction.
        columns = Math.max(1, reader.readInteger());
        rows = Math.max(1, reader.readInteger());
        delay = reader.readInteger();
        if (owner == null) {
            data = reader.readBytes();
        }
        else {
            x = reader.readInteger();
            y = reader.readInteger();
            width = reader.readInteger();
            height = reader.readInteger();
        }
        // Jumps to the end of element 97, so fields after the ones read here are skipped and the
        // next element starts in the right place.
        reader.seek(end);
    }

    public final Image getImage() {
        if (image == null) {
            // Built on first use and then cached: a stand-alone emoticon decodes its own bytes, a
            // pack member cuts its region out of the pack's sheet.
            image = (owner == null) ? MXit.createImage(data) : Image.createImage(owner.getImage(), x, y, width, height, Sprite.TRANS_NONE);
        }
        return image;
    }

    public final int getDelay() {
        return delay;
    }
}
