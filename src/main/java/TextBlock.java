import java.util.Vector;

/**
 * TextBlock represents a text block that can be inserted into a table
 */
public final class TextBlock {

    /**
     * Reference to the object that this block was generated from
     */
    Object source;
    /* The styles used to format the text block */
    SpriteSheet[] styles;
    /**
     * Style indices parallel to styles. 0 marks an entry with no sprite sheet.
     */
    int[] styleIds;
    int[] imageRefs;
    int[] selectRefs;
    int[] placeRefs;
    /* The list of paragraphs */
    Vector lines;
    String label;
    int action;
    ColorChannels style = ColorChannels.NONE;
    int state;
    /**
     * Index of the table column this block widens in measure.
     */
    int column;
    /**
     * Index of the table row this block heightens in measure.
     */
    int row;
    boolean autoSubmit;
    boolean hasAction;
    int limit = 1;

    /**
     * Sets the style indices of this block and resolves their sprite sheets.
     * @param indices style indices, 0 for none
     */
    public final void setStyleIds(int[] indices) {
        // A null array leaves the previous styles unchanged.
        if (indices == null) {
            return;
        }
        styleIds = indices;
        styles = new SpriteSheet[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] != 0) {
                // Entries with index 0 leave a null slot in styles.
                styles[i] = SpriteSheet.findByIndex(indices[i]);
            }
        }
    }

    /**
     * Moves style entries from one sprite range to another. The low 16 bits are the index and the
     * high 16 bits are kept. Example: old range 100..120 and new first 300 turn index 105 into
     * 305.
     */
    static void remapStyles(SpriteSheet oldRegion, SpriteSheet newRegion,
            int[] styles) {
        if (styles == null) {
            return;
        }
        for (int i = 0; i < styles.length; ++i) {
            int index = styles[i] & 0xFFFF;
            if (index >= oldRegion.firstIndex
                    && index <= oldRegion.lastIndex) {
                styles[i] = newRegion.firstIndex
                        + (index - oldRegion.firstIndex)
                        + (styles[i] & 0xFFFF0000);
            }
        }
    }

    /**
     * This method will paint the lines of this block to the TableForm
     * @param table
     */
    public final void paint(TableForm table) {
        if (lines != null) {
            table.canvas.getSession().releaseLines(lines, 0, lines.size(), true, true);
        }
    }

    /**
     * Only grows the table's column width and row height to fit this block, never shrinks them.
     * Both include the insets.
     */
    public final void measure(TableForm table) {
        int insetWidth = getHorizontalInset();
        int insetHeight = getVerticalInset();

        /* Measure maximum width and height */
        if (styles != null) {
            for (int i = 0; i < styles.length; ++i) {
                SpriteSheet s = styles[i];
                if (s == null) {
                    continue;
                }
                if (s.frameWidth + insetWidth > table.columns[column].width) {
                    table.columns[column].width = s.frameWidth + insetWidth;
                }
                if (s.frameHeight + insetHeight > table.rowHeights[row]) {
                    table.rowHeights[row] = s.frameHeight + insetHeight;
                }
            }
        }
        if (lines != null) {
            int totalLineHeight = 0;
            ContactSession contactSession = table.canvas.getSession();
            for (int i = 0; i < lines.size(); ++i) {
                char[][] line = (char[][]) lines.elementAt(i);
                int widestLine = ContactSession.lineWidth(line);
                // Line heights add up, because the lines stack vertically in one cell.
                totalLineHeight += contactSession.heightOf(line);
                if (widestLine + insetWidth > table.columns[column].width) {
                    table.columns[column].width = widestLine + insetWidth;
                }
            }
            if (totalLineHeight + insetHeight > table.rowHeights[row]) {
                table.rowHeights[row] = totalLineHeight
                        + insetHeight;
            }
        }
    }

    /**
     * Horizontal inset added to widths, the left and right sides of margin, border and padding.
     */
    public final int getHorizontalInset() {
        return style.sumLefts(3)
                + style.sumRights(3);
    }

    public final int getVerticalInset() {
        return style.sumTops(3)
                + style.sumBottoms(3);
    }
}
