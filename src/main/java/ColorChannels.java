/**
 * Three packed ARGB values; the sum methods add one channel over the first n of them.
 */
public final class ColorChannels {
    /**
     * DEFAULT counts all three values, while NONE counts zero.
     */
    public static final ColorChannels NONE, DEFAULT;
    public int channel1, channel2, channel3;
    public int valueA, valueB, valueC;
    public int count;

    static {
        NONE = new ColorChannels();
        DEFAULT = new ColorChannels();
        DEFAULT.count = 3;
    }

    public final int sumBlueRed(short pass2) {
        return sumBlues(pass2) + sumReds(pass2);
    }

    public final int sumAlphaGreen(short pass2) {
        return sumAlphas(pass2) + sumGreens(pass2);
    }

    /**
     * The cases fall through on purpose: n = 3 adds channel3, channel2 and channel1; any other n
     * gives 0.
     */
    public final int sumAlphas(short pass2) {
        int total = 0;
        switch (pass2) {
            // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
            case 3: total += channel3 >>> 24;
            case 2: total += channel2 >>> 24;
            case 1: total += channel1 >>> 24;
        }
        return total;
    }

    public final int sumReds(short pass2) {
        int total = 0;
        switch (pass2) {
            // Channel sums are at most 3*255 = 765, so a two-channel sum fits easily in an int.
            case 3: total += channel3 >> 16 & 0xff;
            case 2: total += channel2 >> 16 & 0xff;
            case 1: total += channel1 >> 16 & 0xff;
        }
        return total;
    }

    public final int sumGreens(short pass2) {
        int total = 0;
        switch (pass2) {
            case 3: total += channel3 >> 8 & 0xff;
            case 2: total += channel2 >> 8 & 0xff;
            case 1: total += channel1 >> 8 & 0xff;
        }
        return total;
    }

    public final int sumBlues(short pass2) {
        int total = 0;
        switch (pass2) {
            case 3: total += channel3 & 0xff;
            case 2: total += channel2 & 0xff;
            case 1: total += channel1 & 0xff;
        }
        return total;
    }

    public static int alphaOf(int channel) {
        return channel >>> 24;
    }

    public static int redOf(int channel) {
        return channel >> 16 & 0xff;
    }

    public static int greenOf(int channel) {
        return channel >> 8 & 0xff;
    }

    public static int blueOf(int channel) {
        return channel & 0xff;
    }
}
