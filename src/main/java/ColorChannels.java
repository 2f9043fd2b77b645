import javax.microedition.lcdui.Graphics;

/**
 * The box style of a table or cell: margin, border and padding widths, each packed as four
 * sides (top in the high byte, then right, bottom and left), its colours and its alignment. The
 * sum methods add one side over the first n layers: 1 is the margin, 2 adds the border and 3 the
 * padding.
 */
public final class ColorChannels {
    /**
     * DEFAULT is centred both ways, while NONE has no alignment.
     */
    public static final ColorChannels NONE, DEFAULT;
    public int margin, border, padding;
    public int textColor, borderColor, background;
    public int alignment;

    static {
        NONE = new ColorChannels();
        DEFAULT = new ColorChannels();
        DEFAULT.alignment = Graphics.HCENTER | Graphics.VCENTER;
    }

    public final int sumLeftRight(int layers) {
        return sumLefts(layers) + sumRights(layers);
    }

    public final int sumTopBottom(int layers) {
        return sumTops(layers) + sumBottoms(layers);
    }

    /**
     * The cases fall through on purpose: n = 3 adds padding, border and margin; any other n
     * gives 0.
     */
    public final int sumTops(int layers) {
        int total = 0;
        switch (layers) {
            // The unsigned shift keeps the top side in 0..255 even when the top bit is set.
            case 3: total += padding >>> 24;
            case 2: total += border >>> 24;
            case 1: total += margin >>> 24;
        }
        return total;
    }

    public final int sumRights(int layers) {
        int total = 0;
        switch (layers) {
            // Side sums are at most 3*255 = 765, so a two-side sum fits easily in an int.
            case 3: total += padding >> 16 & 0xff;
            case 2: total += border >> 16 & 0xff;
            case 1: total += margin >> 16 & 0xff;
        }
        return total;
    }

    public final int sumBottoms(int layers) {
        int total = 0;
        switch (layers) {
            case 3: total += padding >> 8 & 0xff;
            case 2: total += border >> 8 & 0xff;
            case 1: total += margin >> 8 & 0xff;
        }
        return total;
    }

    public final int sumLefts(int layers) {
        int total = 0;
        switch (layers) {
            case 3: total += padding & 0xff;
            case 2: total += border & 0xff;
            case 1: total += margin & 0xff;
        }
        return total;
    }

    public static int topOf(int sides) {
        return sides >>> 24;
    }

    public static int rightOf(int sides) {
        return sides >> 16 & 0xff;
    }

    public static int bottomOf(int sides) {
        return sides >> 8 & 0xff;
    }

    public static int leftOf(int sides) {
        return sides & 0xff;
    }
}
