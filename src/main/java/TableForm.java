/*
 * Builds a table component from a server command string, draws it, and lets the user pick cells
 * with the keys and send the picks back. load parses the command parameters into a grid of cells,
 * column widths, row heights, styles and frame references, and sprite sheets are loaded per login
 * through loadLayer. A table that waits on a sheet sits in the static pending list until rebind
 * remaps its cells or rebuilds it. paint draws boxes, frames and wrapped text. handleKey,
 * handleAction and moveFocus move a selection cursor among action cells, and activate moves cells
 * between the selected and placed lists that submitSelection sends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A grid component whose state is rebuilt by load from the stored command text. Selection, focus
 * and layout flags are shared between loading, painting and key handling.
 */
public final class TableForm extends Component {
    /**
     * Indexed [row][col]. rowCount and columnCount come from this array's shape, and columnCount
     * reads row 0, so a grid with no rows reports no columns.
     */
    private TextBlock[][] cells;
    /**
     * Set from parameter 70. Mode 2 makes updateCell flatten composite line lists, and release
     * does its work only in mode 1.
     */
    private int mode = 1;
    /**
     * Set from parameter 51. Value 2 fills the focused cell and uses style 11 for its text; any
     * other value draws an outline around the largest frame.
     */
    private int layout = 1;
    /**
     * Styles from parameter 47, split on ';'. A cell's "s=" property picks one by index.
     */
    private ColorChannels[] styles;
    /**
     * One entry per column. Widths grow in parseRefs and in cell measurement, and layoutColumns
     * rebalances them.
     */
    public Column[] columns;
    /**
     * Recreated by each load with every row at 0, then grown to fit frames and cell content.
     */
    public int[] rowHeights;
    /**
     * Selection cursor. -1 or any value outside the grid means no current cell, and getCurrentCell
     * then returns null.
     */
    private int selCol = -1;
    private int selRow = -1;
    /**
     * The y given to the last paint. navigate adds row heights to it to find the selected row on
     * screen, and shifts it by the height it scrolls.
     */
    private int scrollY;
    /**
     * Outer box style from parameter 48. Its level-3 sums give the table's insets and offsets.
     */
    private ColorChannels tableStyle = ColorChannels.NONE;
    /**
     * True only when parameter 33 gave a positive width. That width then wins over the width
     * derived from the content.
     */
    private boolean hasWidth;
    /**
     * Set by layoutColumns after it rewrites widths, so the rebuild it causes skips parameter 33
     * and keeps the new width. load clears it at the end.
     */
    private boolean widthsFixed;
    /**
     * True when any cell has an action. It turns on key handling and focus drawing, and isDirty
     * reports it.
     */
    private boolean hasActions;
    /**
     * Set by onRepaint and cleared by paint, so the focus highlight is drawn only on a paint that
     * follows a repaint request.
     */
    private boolean focusChanged;
    /**
     * Cells in the order they were selected, then placed. findLastCell reads the last entry, and
     * submitSelection reports both lists in this order.
     */
    private Vector selectedCells = new Vector();
    private Vector placedCells = new Vector();
    public Contact canvas;
    private ChatMessage host;
    /**
     * Parameter 46: action specs split on ';'. A cell's "a=" value is an index into this list.
     */
    private String actionSpecs;
    /**
     * Frame references from parameter 49. A place with no earlier cell merges them into the placed
     * cell.
     */
    private int[] leftRefs;
    /**
     * Frame references from parameter 50. While set, paint merges them into the focused cell
     * instead of drawing an outline.
     */
    private int[] rightRefs;
    /**
     * Cleared whenever a needed sprite sheet has no sprite. isValid reports it.
     */
    private boolean ready = true;
    /**
     * Collects entries for sheets registered during one load. It is sent with code 7's sibling
     * code 17 at the end of load and then dropped.
     */
    private StringBuffer errorLog;
    /**
     * UTF-8 bytes of the last command string. fromTable decodes them to rebuild the table.
     */
    private byte[] source;
    // Pairs of {sprite sheet, table} for tables waiting on a sprite sheet.
    private static Vector pending = new Vector();

    /**
     * Passes type byte 0 to Component. Every other field is filled by load.
     */
    public TableForm() {
        super((byte) 0);
    }

    /**
     * Removes and returns every table queued on this exact sheet, compared by reference. The index
     * steps back after each removal so the element that shifts into its place is still checked.
     */
    public static Vector takePending(SpriteSheet sprite) {
        Vector result = new Vector();

        synchronized (pending) {
            for (int idx = 0; idx < pending.size(); ++idx) {
                Object[] entry = (Object[])pending.elementAt(idx);

                if (sprite == entry[0]) {
                    result.addElement(entry[1]);
                    pending.removeElementAt(idx--);
                }
            }
        }

        return result;
    }

    /**
     * True while the table waits on any sheet. rebind uses this to hold back relayout until no
     * sheet is still outstanding.
     */
    private static boolean isQueued(TableForm table) {
        synchronized (pending) {
            for (int idx = 0; idx < pending.size(); ++idx) {
                if (table == ((Object[])pending.elementAt(idx))[1]) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A pair already present is not added again, so the list holds each sheet and table pair at
     * most once.
     */
    private static void enqueue(SpriteSheet sprite, TableForm table) {
        synchronized (pending) {
            for (int idx = 0; idx < pending.size(); ++idx) {
                Object[] entry = (Object[])pending.elementAt(idx);

                if (entry[0] == sprite && entry[1] == table) {
                    return;
                }
            }

            pending.addElement(new Object[]{sprite, table});
        }
    }

    /**
     * Handles the tables waiting on oldSprite. If oldSprite has a sprite, each cell's four
     * reference arrays and its sheet array are remapped from the old sheet to the new one.
     * Otherwise the table is rebuilt from its source and its host message rewrapped. A null
     * oldSprite does nothing.
     */
    public static void rebind(SpriteSheet oldSprite, SpriteSheet newSprite) {
        if (oldSprite == null) {
            return;
        }

        Vector tables = takePending(oldSprite);

        for (int idx = 0; idx < tables.size(); ++idx) {
            TableForm table = (TableForm) tables.elementAt(idx);

            if (oldSprite.hasSprite()) {
                for (int row = 0; row < table.rowCount(); ++row) {
                    for (int col = 0; col < table.columnCount(); ++col) {
                        TextBlock cell;

                        if ((cell = table.cells[row][col]) != null) {
                            TextBlock.remapStyles(oldSprite, newSprite, cell.styleIds);
                            TextBlock.remapStyles(oldSprite, newSprite, cell.imageRefs);
                            TextBlock.remapStyles(oldSprite, newSprite, cell.selectRefs);
                            TextBlock.remapStyles(oldSprite, newSprite, cell.placeRefs);
                            if (cell.styles != null) {
                                for (int k = 0; k < cell.styles.length; ++k) {
                                    if (cell.styles[k] == oldSprite) {
                                        cell.styles[k] = newSprite;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                fromTable(table);
                table.canvas.getSession().rewrap(table.host);
            }

            // A table still queued on another sheet skips relayout now; the rebind for that last
            // sheet does it.
            if (!TableForm.isQueued(table)) {
                table.canvas.getSession().relayout();
            }
        }
    }

    /**
     * Finds a sheet by "<login>.<name>". If none is registered, stored data is read in order: UTF
     * label, frame width, frame height, last index, body length and body, and the body is decoded.
     * On a read failure or when there is no data, an empty sheet is made. Either way the sheet is
     * registered, so the next lookup finds it and no second log entry is written. A sheet without
     * a sprite returns null and queues the table.
     */
    private static SpriteSheet loadLayer(TableForm table, String name) {
        SpriteSheet sprite;
        String fullName;

        if ((sprite = SpriteSheet.findByLabel(fullName = (new StringBuffer()).append(table.canvas.login).append(".").append(name).toString())) == null) {
            String label = "";
            byte[] data;

            if ((data = SpriteSheet.loadData(fullName)) != null) {
                try {
                    DataInputStream stream;

                    label = (stream = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
                    int frameWidth = stream.readInt();
                    int frameHeight = stream.readInt();
                    int lastIdx = stream.readInt();
                    byte[] body = new byte[stream.readInt()];
                    stream.readFully(body);
                    sprite = new SpriteSheet(ContactSession.decode(body, table.canvas), frameWidth, frameHeight, false, fullName, lastIdx, label);
                } catch (Exception e1) {
                    label = "";
                }
            }

            if (sprite == null) {
                sprite = new SpriteSheet(null, 0, 0, false, fullName, 0, null);
            }

            sprite.register();
            // A newly registered sheet without a sprite makes the whole table not ready.
            table.ready &= sprite.hasSprite();

            if (table.errorLog == null) {
                table.errorLog = new StringBuffer();
            }

            SpriteSheet.appendGisEntry(table.errorLog, name, label);

            // A table is queued even on a sheet that loaded well, so a later rebind of that sheet
            // still remaps this table's cells.
            if (sprite.hasSprite()) {
                TableForm.enqueue(sprite, table);
            }
        }

        if (sprite.hasSprite()) {
            return sprite;
        } else {
            // Covers sheets found already registered as well as new ones. Flushing the session's
            // pending work before queuing leaves the table to be finished by rebind.
            table.ready = false;
            table.canvas.getSession().flushPending();
            TableForm.enqueue(sprite, table);
            return null;
        }
    }

    /**
     * Parses '_'-separated "sheet.frame" tokens into global frame indices. "c" gives 0x10000 plus
     * the sheet's first index, and "s" gives 0x20000 plus it. A number n in
     * 0..lastIndex-firstIndex gives firstIndex+n; other numbers leave 0. For example, "a.3" with
     * first index 40 gives 43. Any missing sheet makes the whole result null, and so does empty or
     * null input.
     */
    private static int[] parseRefs(TableForm table, TextBlock cell, String refs) {
        if (refs != null && refs.length() != 0) {
            int baseW = 0;
            int baseH = 0;

            if (cell != null) {
                baseW = cell.getHorizontalInset();
                baseH = cell.getVerticalInset();
            }

            String[] tokens = MXit.splitText(refs, '_');
            boolean allFound = true;
            int[] result = new int[tokens.length];

            for (int i4 = 0; i4 < tokens.length; ++i4) {
                String[] pair = MXit.splitText(tokens[i4], '.');
                SpriteSheet sprite;

                if ((sprite = TableForm.loadLayer(table, pair[0])) == null) {
                    allFound = false;
                } else if (pair[1].equals("c")) {
                    result[i4] = 65536 | sprite.firstIndex;
                } else if (pair[1].equals("s")) {
                    result[i4] = 131072 | sprite.firstIndex;
                } else {
                    int found;

                    if ((found = MXit.parseIntOrDefault(pair[1], -1)) >= 0 && found <= sprite.lastIndex - sprite.firstIndex) {
                        result[i4] = sprite.firstIndex + found;
                    }

                    // Only numeric tokens in a cell grow the layout. Example: a frame 16 wide with
                    // a horizontal inset of 4 raises the column to at least 20.
                    if (cell != null) {
                        if (sprite.frameWidth + baseW > table.columns[cell.column].width) {
                            table.columns[cell.column].width = sprite.frameWidth + baseW;
                        }

                        if (sprite.frameHeight + baseH > table.rowHeights[cell.row]) {
                            table.rowHeights[cell.row] = sprite.frameHeight + baseH;
                        }
                    }
                }
            }

            if (allFound) {
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // The upper bits of a reference mark it as "clear" (0x10000) or "same as selected" (0x20000).
    private int resolveRef(int ref, SpriteSheet sprite) {
        // Masking with -65536 keeps only the marker bits. A plain index has none and passes
        // through unchanged. For "same as selected", the frame that the last selected or placed
        // cell shows from the same sheet is returned, or -1 when there is none.
        switch (ref & -65536) {
            case 65536:
                return -1;

            case 131072:
                TextBlock cell = findLastCell();

                for (int idx = 0; cell != null && idx < cell.styles.length; ++idx) {
                    if (cell.styles[idx] == sprite) {
                        return cell.styleIds[idx];
                    }
                }

                return -1;

            default:
                return ref;
        }
    }

    /**
     * The widget width of the session, which is the space the table can use.
     */
    private int getAreaWidth() {
        return canvas.getSession().getWidget().width;
    }

    /**
     * target is the sum of column widths. A matching inner width (width minus the table's
     * horizontal level-3 sums) returns true and changes nothing. Otherwise, resolved and locked
     * widths are taken from the remaining space, and the other, free columns are resized to fit.
     * The method returns false once widths changed, so load rebuilds the table. It also returns
     * true when there are no free columns or they total zero.
     */
    private boolean layoutColumns(int target) {
        Widget widget = canvas.getSession().getWidget();
        int inset = tableStyle.sumLeftRight(3);

        if (width - inset == target) {
            return true;
        } else {
            int remaining = width - inset;
            int minW = widget.font.stringWidth("ww");
            int fixedCount = 0;
            int fixedTotal = 0;
            int[] order = new int[columnCount()];

            for (int col = 0; col < columnCount(); ++col) {
                Column column;

                if ((column = columns[col]).isResolved() || column.locked) {
                    remaining -= column.width;
                } else {
                    int pos;

                    // Insertion sort: order holds the free columns by ascending width, and a new
                    // column goes in front of columns of equal width.
                    for (pos = 0; pos < fixedCount && column.width > columns[order[pos]].width; ++pos) {
                        ;
                    }

                    System.arraycopy(order, pos, order, pos + 1, order.length - (pos + 1));
                    order[pos] = col;
                    ++fixedCount;
                    fixedTotal += column.width;
                }
            }

            if (fixedCount != 0 && fixedTotal != 0) {
                Column last = columns[order[fixedCount - 1]];
                int delta;

                // The widest free column absorbs the whole difference alone only when the content
                // is wider than the inner space. The column must stay wider than two "w"
                // characters and be at least twice the delta. Example: inner 200, target 210,
                // widest 60 → delta 10, 50 > minW, 60/10 = 6, so it becomes 50.
                if ((delta = target - (width - inset)) != 0 && !last.isResolved() && last.width - delta > minW && last.width / delta >= 2) {
                    last.width -= delta;
                    last.adjusted = true;
                } else {
                    // Scale in thousandths. Example: 150 px left over 200 px of free columns gives
                    // 750, so an 80-wide column becomes 60 when the table is wider than its
                    // content.
                    int scale = remaining * 1000 / fixedTotal;
					int left = fixedCount;
                    for (int k = 0; k < left; ++k) {
                        Column column1 = columns[order[k]];
                        int assigned1 = minW;

                        // If the remaining space cannot give every column still to be handled
                        // minW, each of them gets just minW.
                        if (remaining >= fixedCount * minW) {
                            // The last free column takes whatever remains, so rounding in the
                            // scaled widths never leaves a inset or an overflow.
                            if (k == left - 1) {
                                assigned1 = remaining;
                            } else if (width - inset > target) {
                                assigned1 = column1.width * scale / 1000;
                            } else {
                                // When the content is wider, each column keeps its width but is
                                // capped at an even share of what remains among the columns still
                                // to be handled.
                                assigned1 = Math.min(column1.width, remaining / fixedCount);
                            }
                        }

                        remaining -= assigned1;
                        --fixedCount;
                        column1.width = assigned1;
                        column1.adjusted = true;
                    }
                }

                // Makes the rebuild keep the table width and skip the width parameter.
                widthsFixed = true;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Merges extra frame references into base, keeping entries ordered by the sheets' resultCode
     * when base already is. An entry from a sheet already present replaces that entry; others are
     * inserted in order or appended. Markers are resolved through resolveRef. A null extra gives
     * null, and a null base returns extra unchanged.
     */
    private int[] mergeRefs(int[] base, int[] extra) {
        if (extra == null) {
            return null;
        } else if (base == null) {
            return extra;
        } else {
            int[] merged = new int[base.length + extra.length];
            System.arraycopy(base, 0, merged, 0, base.length);
            int length = base.length;

            for (int i1 = 0; i1 < extra.length; ++i1) {
                // The low 16 bits carry the frame index with any marker bits removed, so the sheet
                // can be found for marker references too.
                SpriteSheet sprite = SpriteSheet.findByIndex(extra[i1] & '\uffff');
                int i2 = 0;

                while (true) {
                    if (i2 < length) {
                        SpriteSheet other = SpriteSheet.findByIndex(merged[i2]);

                        if (sprite.resultCode == other.resultCode) {
                            merged[i2] = resolveRef(extra[i1], sprite);
                        } else if (sprite.resultCode >= other.resultCode) {
                            ++i2;
                            continue;
                        } else {
                            System.arraycopy(merged, i2, merged, i2 + 1, length - i2);
                            ++length;
                            merged[i2] = resolveRef(extra[i1], sprite);
                        }
                    } else {
                        merged[length++] = resolveRef(extra[i1], sprite);
                    }
                    break;
                }
            }

            int[] trimmed = new int[length];
            System.arraycopy(merged, 0, trimmed, 0, length);
            return trimmed;
        }
    }

    /**
     * Wraps the cell's lines to the column's inner width once the column is resolved, and
     * otherwise without a limit. The first token found becomes the cell's focused source and gives
     * the cell an action. Then the cell is measured. Any exception is swallowed, so a null cell,
     * which throws at its first access, is simply skipped.
     */
    private static void updateCell(TableForm table, TextBlock cell) {
        try {
            if (cell.lines != null) {
                if (table.mode == 2 && ContactSession.isComposite(cell.lines)) {
                    cell.lines = ContactSession.takeRange(cell.lines, 0, cell.lines.size());
                }

                ContactSession session = table.host.owner.getSession();
                Column column = table.columns[cell.column];
                cell.lines = session.wrapLines(cell.lines, column.isResolved() ? column.width - cell.getHorizontalInset() : Integer.MAX_VALUE, session.margin);
                Vector found = new Vector();
                session.collectTokens(cell.lines, 0, found, session.tokenRows);

                if (!found.isEmpty()) {
                    cell.hasAction = true;
                    cell.source = found.firstElement();
                }
            }

            table.hasActions |= cell.hasAction;
            cell.measure(table);
        } catch (Exception e1) {
            ;
        }
    }

    /**
     * Packs four sizes into one int, one byte each, with the first value in the top byte. "pad,2"
     * gives 0x02020202, percentages are taken of App.defaultValue, and any count other than one or
     * four values gives 0. A size above 255 carries into the next byte.
     */
    private static int parseMargins(String[] parts) {
        int defaultValue = App.defaultValue;

        if (parts.length == 2) {
            int v;
            return ((v = parseSize(parts[1], defaultValue)) << 24) + (v << 16) + (v << 8) + v;
        } else {
            return parts.length == 5 ? (parseSize(parts[1], defaultValue) << 24) + (parseSize(parts[2], defaultValue) << 16) + (parseSize(parts[3], defaultValue) << 8) + parseSize(parts[4], defaultValue) : 0;
        }
    }

    /**
     * Reads '_'-separated "key,value" tokens. The three box sizes use parseMargins, the colors are
     * hexadecimal, and alignment is an int. Unknown keys are ignored, and the defaults of a fresh
     * ColorChannels stay for keys that are absent.
     */
    private static ColorChannels parseStyle(String s) {
        ColorChannels colors = new ColorChannels();
        String[] tokens = MXit.splitText(s, '_');

        for (int idx = 0; idx < tokens.length; ++idx) {
            String[] parts;
            String key;

            if ((key = (parts = MXit.splitText(tokens[idx], ','))[0]).equals("marg")) {
                colors.margin = parseMargins(parts);
            } else if (key.equals("brd")) {
                colors.border = parseMargins(parts);
            } else if (key.equals("pad")) {
                colors.padding = parseMargins(parts);
            } else if (key.equals("bg")) {
                colors.background = (int) ContactSession.parseLong(parts[1], 0, 16);
            } else if (key.equals("bdrcol")) {
                colors.borderColor = (int) ContactSession.parseLong(parts[1], 0, 16);
            } else if (key.equals("col")) {
                colors.textColor = (int) ContactSession.parseLong(parts[1], 0, 16);
            } else if (key.equals("algn")) {
                colors.alignment = MXit.parseIntOrDefault(parts[1], 0);
            }
        }

        return colors;
    }

    /**
     * A "%" suffix takes a rounded percentage of base: "50%" with base 240 gives 120. A number
     * that cannot be parsed counts as 0.
     */
    private static int parseSize(String s, int base) {
        if (s.endsWith("%")) {
            return MXit.divideRounded(base * MXit.parseIntOrDefault(s.substring(0, s.length() - 1), 0), 100);
        } else {
            // A "p" suffix is given in tenths and then scaled by Widget.scaleX. A plain number is
            // used as it is.
            return s.endsWith("p") ? Widget.scaleX(MXit.parseIntOrDefault(s.substring(0, s.length() - 1), 0) / 10) : MXit.parseIntOrDefault(s, 0);
        }
    }

    /**
     * Rebuilds the table from its stored source under the same class lock as load.
     */
    public static synchronized Component fromTable(TableForm table) {
        return TableForm.load(table.host, MXit.decodeUtf8(table.source));
    }

    /**
     * Parses a command into a table. A table registered under the label in parameter 22 is reused,
     * so its widths and any unchanged grid carry over. Cells, sizes, layout, offsets and action
     * state are filled in, and a reload is started when columns had to be rebalanced. Any
     * throwable makes it return null.
     */
    public static synchronized Component load(ChatMessage msg, String s) {
        try {
            ServerCommand params;
            String name;
            TableForm table;

            if ((table = (TableForm) SpriteSheet.findByLabel(name = (params = ServerCommand.parse(s)).getParam(22))) == null) {
                table = new TableForm();
            }

            table.source = MXit.toUtf8Bytes(s);
            table.label = name;
            table.canvas = msg.owner;
            table.host = msg;
            table.mode = params.getIntParam(70, table.mode);
            table.flow = params.getIntParam(32, table.flow);
            String styleText;
            if ((styleText = params.getParam(48)) != null) {
                table.tableStyle = TableForm.parseStyle(styleText);
            }

            // Horizontal centering in the table style gives align 2, and right alignment gives 4;
            // otherwise align stays as it was.
            if ((table.tableStyle.alignment & Graphics.HCENTER) != 0) {
                table.align = 2;
            } else if ((table.tableStyle.alignment & Graphics.RIGHT) != 0) {
                table.align = 4;
            }

            ColorChannels baseStyle = table.tableStyle;
            String widthText;

            // Skipped while widthsFixed, so the rebuild started by layoutColumns keeps the width
            // it set.
            if (!table.widthsFixed && (widthText = params.getParam(33)) != null && widthText.length() > 0) {
                table.width = TableForm.parseSize(widthText, table.getAreaWidth());
                table.hasWidth = table.width > 0;
            }

            String formText;

            if ((formText = params.getParam(46)) != null && !formText.equals(table.actionSpecs)) {
                table.actionSpecs = formText;
            }

            String stylesText;
            if ((stylesText = params.getParam(47)) != null) {
                String[] tokens = MXit.splitText(stylesText, ';');
                table.styles = new ColorChannels[tokens.length];

                for (int idx = 0; idx < tokens.length; ++idx) {
                    table.styles[idx] = TableForm.parseStyle(tokens[idx]);
                }
            }

            table.leftRefs = TableForm.parseRefs(table, null, params.getParam(49));
            table.rightRefs = TableForm.parseRefs(table, null, params.getParam(50));
            table.layout = params.getIntParam(51, table.layout);
            String sizeText;
            if ((sizeText = params.getParam(44)) != null) {
                // Parameter 44 is "col.row", the initial selection.
                String[] tokens = MXit.splitText(sizeText, '.');
                table.selCol = MXit.parseIntOrDefault(tokens[0], 0);
                table.selRow = MXit.parseIntOrDefault(tokens[1], 0);
            }

            // Row and column counts default to the current shape. The grid and columns are
            // reallocated only when the shape changes; otherwise existing cells are reused and
            // overwritten.
            int rows = params.getIntParam(43, table.rowCount());
            int cols = params.getIntParam(41, table.columnCount());

            if (table.cells == null || rows != table.rowCount() || cols != table.columnCount()) {
                table.cells = new TextBlock[rows][cols];
                table.columns = new Column[cols];

                for (int idx = 0; idx < cols; ++idx) {
                    table.columns[idx] = new Column();
                }
            }

            // Unresolved columns start again from 0 and are grown by frames and measurement below.
            for (int idx = 0; idx < cols; ++idx) {
                Column column;

                if (!(column = table.columns[idx]).isResolved()) {
                    column.width = 0;
                }
            }

            table.rowHeights = new int[rows];
            String widthSpec;
            if ((widthSpec = params.getParam(42)) != null) {
                String[] tokens = MXit.splitText(widthSpec, ';');

                for (int idx = 0; idx < tokens.length; ++idx) {
                    Column column;

                    // Columns adjusted by layoutColumns keep their widths through the rebuild.
                    // Percentages are taken of the area width minus the table insets, unless a
                    // fixed width is in force. A "c" suffix locks the column so layoutColumns
                    // leaves it alone.
                    if (!(column = table.columns[idx]).adjusted) {
                        String[] fields = MXit.splitText(tokens[idx], ',');
                        column.width = TableForm.parseSize(fields[0], !table.hasWidth && !table.widthsFixed ? table.getAreaWidth() - table.tableStyle.sumLeftRight(3) : table.width);
                        column.explicit = column.width > 0;
                        if (fields[0].endsWith("c")) {
                            column.locked = true;
                        }
                    }
                }
            }

            table.ready = true;
            int lastPos = -1;
            // Parameter 45 holds cells in row-major order, separated by '~'. Each entry fills the
            // next position, so with 3 columns the fifth entry (pos 4) goes to row 1, column 1.
            // Entries past the last row are ignored.
            String actionText = params.getRawParam(45);
            table.hasActions = false;

            if (actionText != null) {
                String[] entries = MXit.splitText(actionText, '~');

                for (int idx = 0; idx < entries.length; ++idx) {
                    String cellText = ServerCommand.urlDecode(entries[idx]);
					int pos = lastPos;
					ChatMessage msg1 = msg;
					TableForm table1 = table;
					// A grid without columns divides by zero here, and load then returns null.
					int c = (pos + 1) % table1.columnCount();
					int r;
					if ((r = (pos + 1) / table1.columnCount()) < table1.rowCount()) {
						TextBlock cell;
						if ((cell = table1.cells[r][c]) == null) {
							cell = new TextBlock();
						}
						cell.column = c;
						cell.row = r;
						if (cellText.length() > 0) {
							// Cell properties are ';'-separated "key=value": s picks a style, a an
							// action spec, i the image frames, and t the text.
							String[] props = MXit.splitText(cellText, ';');
							String[] keyNames = table1.actionSpecs == null ? null : MXit.splitText(table1.actionSpecs, ';');
							for (int k = 0; k < props.length; ++k) {
								int eq;
								if ((eq = props[k].indexOf(61)) != -1) {
									String key = props[k].substring(0, eq);
									String value = props[k].substring(eq + 1, props[k].length());
									if (key.equals("s")) {
										int styleIdx = MXit.parseIntOrDefault(value, -1);
										if (table1.styles != null && styleIdx >= 0 && styleIdx < table1.styles.length) {
											cell.style = table1.styles[styleIdx];
										}
									} else if (key.equals("a")) {
										cell.action = 0;
										if (value.length() > 0) {
											int refIdx = MXit.parseIntOrDefault(value, -1);
											if (keyNames == null || refIdx < 0 || refIdx >= keyNames.length) {
												// An index outside actionSpecs skips to the next
												// property and leaves the action at 0.
												continue;
											}

											String[] actionParts;
											String actionName;

											// A spec is "name,args". sel takes selectRefs and
											// place takes selectRefs then placeRefs; each may add
											// a limit and an autoSubmit flag. For example,
											// "sel,a.1,3,1" selects frame a.1 with a limit of 3
											// and auto-submit on.
											if ((actionName = (actionParts = MXit.splitText(keyNames[refIdx], ','))[0]).equals("sel")) {
												cell.action = 1;
											} else if (actionName.equals("place")) {
												cell.action = 2;
											} else if (actionName.equals("reset")) {
												cell.action = 3;
											} else if (actionName.equals("submit")) {
												cell.action = 4;
											}

											if (cell.action == 1 || cell.action == 2) {
												cell.selectRefs = parseRefs(table1, cell, actionParts[1]);
												int argIdx = 0;
												if (cell.action == 2) {
													cell.placeRefs = parseRefs(table1, cell, actionParts[2]);
													++argIdx;
												}

												if (actionParts.length > argIdx + 2) {
													cell.limit = MXit.parseIntOrDefault(actionParts[argIdx + 2], 0);
													cell.autoSubmit = actionParts[argIdx + 3].equals("1");
												}
											} else if (cell.action == 3 || cell.action == 4) {
												String label;
												// reset and submit name a target table, and an empty
												// name means this table.
												if ((label = actionParts[1]).length() == 0) {
													label = table1.label;
												}

												cell.label = label;
											}
										}

										cell.hasAction = cell.action != 0;
									} else if (key.equals("i")) {
										cell.imageRefs = parseRefs(table1, cell, value);
										cell.setStyleIds(cell.imageRefs);
									} else if (key.equals("t")) {
										Vector tokens = new Vector();
										ContactSession.renderBody(value, msg1, tokens, true);
										cell.paint(table1);
										cell.lines = tokens;
									}
								}
							}
							// A cell with images but no style gets the default style, so it has a
							// box to align its frames in.
							if (cell.imageRefs != null && cell.style == ColorChannels.NONE) {
								cell.style = ColorChannels.DEFAULT;
							}
						}
						table1.cells[r][c] = cell;
					}
					lastPos = r * table1.columnCount() + c;

                }
            }

            for (int idx = 0; idx < table.rowCount(); ++idx) {
                for (int idx2 = 0; idx2 < table.columnCount(); ++idx2) {
                    TableForm.updateCell(table, table.cells[idx][idx2]);
                }
            }

            // Sums the final column widths. A table without a fixed width takes this plus its
            // insets, capped to the area width.
            int contentW = 0;

            for (int idx = 0; idx < table.columns.length; ++idx) {
                contentW += table.columns[idx].width;
            }

            if (!table.hasWidth && !table.widthsFixed) {
                table.width = Math.min(contentW + baseStyle.sumLeftRight(3), table.getAreaWidth());
            }

            table.height = 0;

            for (int idx = 0; idx < table.rowHeights.length; ++idx) {
                table.height += table.rowHeights[idx];
            }

            table.offsetX = baseStyle.sumLefts(3);
            table.offsetY = baseStyle.sumTops(3);
            table.height += baseStyle.sumTopBottom(3);

            // A change to the widths rebuilds the table from its source. When the rebuild finds
            // this table by label, the adjusted flags and widthsFixed keep the new widths. The
            // flags are cleared below for the next load.
            if (!table.layoutColumns(contentW)) {
                fromTable(table);
            }

            for (int idx = 0; idx < table.columns.length; ++idx) {
                table.columns[idx].adjusted = false;
            }

            table.widthsFixed = false;

            // Reports the sheets registered during this load once with code 17, then drops the
            // log.
            if (table.errorLog != null) {
                ServerSession.sendEncrypted(table.canvas, table.errorLog.toString(), 17);
                table.errorLog = null;
            }

            // A reload starts with no cells selected or placed.
            table.resetCells();
            return table;
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * Only in mode 1, each non-null cell gets paint(table), and then the table is unregistered.
     */
    public void release() {
        if (mode == 1) {
            TableForm table = this;
			for (int row = 0; row < table.rowCount(); ++row) {
				for (int col = 0; col < table.columnCount(); ++col) {
					TextBlock cell;
					if ((cell = table.cells[row][col]) != null) {
						cell.paint(table);
					}
				}
			}
            SpriteSheet.unregister(this);
        }
    }

    public boolean isDirty() {
        return hasActions;
    }

    public boolean isValid() {
        return ready;
    }

    private int rowCount() {
        if (cells == null) {
            return 0;
        } else  {
            return cells.length;
        }
    }

    private int columnCount() {
        if (cells != null && cells.length > 0) {
            return cells[0].length;
        } else {
            return 0;
        }
    }

    /**
     * Draws one box. The margin (level-1 sums) shrinks the area, the background fills it, and four
     * border strips come from the packed border widths. A color of 0 counts as unset, so nothing
     * is drawn for it. The caller restores the graphics color.
     */
    private static void paintCellBox(Graphics graphics, int x, int y, int width, int height, ColorChannels colors) {
        int sides = colors.border;
        int innerX = x;
        int innerY = y;
        int right = x + width;
        int bottom = y + height;

        if (colors.margin > 0) {
            innerX = x + colors.sumLefts(1);
            innerY = y + colors.sumTops(1);
            right -= colors.sumRights(1);
            bottom -= colors.sumBottoms(1);
        }

        if (colors.background != 0) {
            graphics.setColor(colors.background);
            graphics.fillRect(innerX, innerY, right - innerX, bottom - innerY);
        }

        if (colors.border != 0 && colors.borderColor != 0) {
            graphics.setColor(colors.borderColor);
            int top;

            if ((top = ColorChannels.topOf(sides)) > 0) {
                graphics.fillRect(innerX, innerY, right - innerX, top);
            }

            int leftW;
            if ((leftW = ColorChannels.leftOf(sides)) > 0) {
                graphics.fillRect(innerX, innerY, leftW, bottom - innerY);
            }

            int bottomW;
            if ((bottomW = ColorChannels.bottomOf(sides)) > 0) {
                graphics.fillRect(innerX, bottom - bottomW, right - innerX, bottomW);
            }

            int rightW;
            if ((rightW = ColorChannels.rightOf(sides)) > 0) {
                graphics.fillRect(right - rightW, innerY, rightW, bottom - innerY);
            }
        }

    }

    public String getLabel() {
        return "";
    }

    /**
     * Without a current cell, the cursor starts in column 0 just outside the grid: above it for
     * key 6 and below it otherwise. moveFocus then steps in to the first action cell. With a
     * current cell, the view is only scrolled to it.
     */
    public void handleKey(int key) {
        if (hasActions) {
            TextBlock cell;
            if ((cell = getCurrentCell()) == null) {
                selCol = 0;
                selRow = key == 6 ? -1 : rowCount();
                moveFocus(key);
            } else {
                navigate(cell, key);
            }
        }
    }

    /**
     * When actions exist but nothing is selected, a simulated key 6 focuses the first reachable
     * action cell from the top. The focus highlight is drawn only when focusChanged is set. Each
     * cell is drawn at the running x and y of the column widths and row heights.
     */
    public void paint(Graphics graphics, int x, int y) {
        scrollY = y;
        if (hasActions && getCurrentCell() == null) {
            handleKey(6);
        }

        int color = graphics.getColor();
        TableForm.paintCellBox(graphics, x, y, width, height, tableStyle);
        graphics.setColor(color);

        int rowY = y + offsetY;
        for (int row = 0; row < rowCount(); ++row) {
            int cellX = x + offsetX;
            int rowH = rowHeights[row];

            for (int col = 0; col < columnCount(); ++col) {
                int colW = columns[col].width;
                TextBlock cell = cells[row][col];

                int cellH = rowH;
				int cellW = colW;
				int cellTop = rowY;
				int cellLeft = cellX;
				Graphics g = graphics;
				TableForm table = this;
				if (cell != null) {
					ColorChannels style = cell.style;
					int savedColor = g.getColor();

					TableForm.paintCellBox(g, cellLeft, cellTop, cellW, cellH, cell.style);
					int focused;
					// The focused cell takes the session's style 10 color for its highlight.
					if ((focused = table.hasActions && table.focusChanged && cell.column == table.selCol && cell.row == table.selRow ? 1 : 0) != 0) {
						g.setColor(table.canvas.getSession().getStyleValue(10, table.canvas.getSession().getWidget()));
					}
					int innerX = cellLeft + style.sumLefts(3);
					int innerY = cellTop + style.sumTops(3);
					int innerW = cellW - style.sumLeftRight(3);
					int innerH = cellH - style.sumTopBottom(3);

					if (cell.imageRefs != null || cell.action != 0) {
						int textX = innerX;
						int textY = innerY;
						int maxW = 0;
						int maxH = 0;
						int[] parts = cell.styleIds;
						SpriteSheet[] partSprites = cell.styles;

						// With rightRefs set, the focused cell draws its frames merged with
						// rightRefs, and each sheet is looked up again from the merged indices.
						if (focused != 0 && table.rightRefs != null) {
							partSprites = new SpriteSheet[(parts = table.mergeRefs(cell.styleIds, table.rightRefs)).length];

							for (int k = 0; k < parts.length; ++k) {
								partSprites[k] = SpriteSheet.findByIndex(parts[k]);
							}
						}

						// Without frames, the outline covers the whole inner area.
						if (parts == null) {
							maxW = innerW;
							maxH = innerH;
						} else {
							for (int k = 0; k < parts.length; ++k) {
								SpriteSheet sprite;
								if ((sprite = partSprites[k]) != null) {
									sprite.setFrame(parts[k] - sprite.firstIndex);
									int sx = innerX + ItemScreen.alignHorizontal(style.alignment, innerW, sprite.frameWidth);
									int sy = innerY + ItemScreen.alignVertical(style.alignment, innerH, sprite.frameHeight);
									sprite.paintAt(g, sx, sy);

									// textX, textY, maxW and maxH track the largest frame so the
									// outline fits around it.
									if (sprite.frameWidth > maxW) {
										textX = sx;
										maxW = sprite.frameWidth;
									}

									if (sprite.frameHeight > maxH) {
										textY = sy;
										maxH = sprite.frameHeight;
									}
								}
							}
						}
						// In layout 2 the level-2 area is filled with the focus color. Otherwise
						// two rectangles, one offset to each side, form an outline with its corner
						// pixels left out.
						if (focused != 0 && table.rightRefs == null) {
							if (table.layout == 2) {
								g.fillRect(cellLeft + style.sumLefts(2), cellTop + style.sumTops(2), cellW - style.sumLeftRight(2), cellH - style.sumTopBottom(2));
							} else {
								g.drawRect(textX + 1, textY, maxW - 3, maxH - 1);
								g.drawRect(textX, textY + 1, maxW - 1, maxH - 3);
							}
							table.focusChanged = false;
						}
					}
					g.setColor(savedColor);

					if (cell.lines != null) {
						Vector lines;
						char[][][] rows = new char[(lines = cell.lines).size()][][];
						lines.copyInto(rows);
						ContactSession session = table.canvas.getSession();

						// Text color comes from the cell style, then the table style, and
						// otherwise stays the restored color.
						if (style.textColor != 0) {
							g.setColor(style.textColor);
						} else if (table.tableStyle.textColor != 0) {
							g.setColor(table.tableStyle.textColor);
						}

						// The token source is hidden while painting an unfocused cell, so only the
						// focused cell shows its token highlight; the value is restored
						// afterwards.
						Object savedValue = cell.source;
						if (focused == 0) {
							cell.source = null;
						}  else if (table.layout == 2) {
								g.setColor(table.canvas.getSession().getStyleValue(11, table.canvas.getSession().getWidget()));
							}

						// The total line height lets the text block be aligned vertically inside
						// the cell.
						int lineSum = 0;
						for (int idx = 0; idx < rows.length; ++idx) {
							lineSum += session.heightOf(rows[idx]);
						}
						session.paintParts(g, innerX, innerY + ItemScreen.alignVertical(style.alignment, innerH, lineSum), innerW, style.alignment, cell.source, rows, 0);
						cell.source = savedValue;
					}
					g.setColor(savedColor);
				}
                cellX += colW;
            }

            rowY += rowH;
        }

        graphics.setColor(color);
        focusChanged = false;
    }

    /**
     * Directions: 2 left, 5 right, 1 up, 6 down. The cursor moves even when it leaves the grid,
     * and the return value says whether it is still inside.
     */
    private boolean moveCursor(int dir) {
        if (dir == 2) {
            --selCol;
        } else if (dir == 5) {
            ++selCol;
        } else if (dir == 1) {
            --selRow;
        } else if (dir == 6) {
            ++selRow;
        }

        if (selCol >= 0 && selCol < columnCount() && selRow >= 0 && selRow < rowCount()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the top of the selected row on screen. Moving down (6) advances the session's top row
     * while that position lies below the visible bottom less the margin. Moving up (1) steps back
     * while it lies above the widget top. scrollY is shifted by the height scrolled, so the next
     * computation matches the new view.
     */
    private void navigate(TextBlock cell, int dir) {
        if (cell == null) {
            return;
        }
        ContactSession session;
		Widget widget = (session = canvas.getSession()).getWidget();
        int y = scrollY + offsetY;
        int row = 0;

        for (; row < selRow; ++row) {
            y += rowHeights[row];
        }

        int top = session.topRow;
        int delta;
        for (delta = 0; dir == 6 && y >= widget.posY + widget.height + delta - session.margin && top < session.getRowCount(); ++top) {
			delta += session.heightOf((char[][]) session.rows.elementAt(top));
        }

        for (; dir == 1 && y < widget.posY + delta && top > 0; delta -= session.heightOf((char[][]) session.rows.elementAt(top))) {
			--top;
        }

        if (top != session.topRow) {
            scrollY -= delta;
            session.scrollTo(top);
        }

    }

    /**
     * First pass: step straight in the direction until an action cell is hit. Second pass: from
     * the start again, scan each line reached for the action cell nearest the start. Moving up or
     * down scans the row by column distance, so from column 3 a row with actions at columns 0 and
     * 5 picks 5. Ties keep the lower index. On failure the cursor is restored and false returned.
     */
    private boolean moveFocus(int dir) {
        int savedCol = selCol;
        int savedRow = selRow;
        boolean horizontal = dir == 1 || dir == 6;

        while (moveCursor(dir)) {
            TextBlock cell;

            if ((cell = cells[selRow][selCol]) != null && cell.hasAction) {
                navigate(cell, dir);
                return true;
            }
        }

        selCol = savedCol;
        selRow = savedRow;

        while (moveCursor(dir)) {
            int bestDist = Integer.MAX_VALUE;
            int bestIdx = -1;
            int fromIdx = horizontal ? savedCol : savedRow;
            int count = horizontal ? columnCount() : rowCount();

            for (int idx = 0; idx < count; ++idx) {
                int dist = Math.abs(fromIdx - idx);
                TextBlock cell;

                if ((cell = horizontal ? cells[selRow][idx] : cells[idx][selCol]) != null && cell.hasAction && dist < bestDist) {
                    bestDist = dist;
                    bestIdx = idx;
                }
            }

            if (bestIdx != -1) {
                if (horizontal) {
                    selCol = bestIdx;
                } else {
                    selRow = bestIdx;
                }

                navigate(cells[selRow][selCol], dir);
                return true;
            }
        }

        selCol = savedCol;
        selRow = savedRow;
        return false;
    }

    /**
     * The key goes first to token navigation inside the cell's text, and a new token becomes the
     * cell's source. Otherwise direction keys move focus. It returns false when nothing used the
     * key, and true when there is no current cell.
     */
    public boolean handleAction(int key) {
        TextBlock cell;
        if ((cell = getCurrentCell()) == null) {
            return true;
        } else {
            if (cell.lines != null) {
                Vector lines = new Vector();
                Vector tokens = new Vector();
                canvas.getSession().collectTokens(cell.lines, 0, lines, tokens);
                Object result;
                if ((result = ContactSession.applyKey(cell.source, lines, key)) != null) {
                    cell.source = result;
                    return true;
                }
            }

            switch (key) {
                case 1:
                case 2:
                case 5:
                case 6:
                    if (moveFocus(key)) {
                        return true;
                    }
            }

            return false;
        }
    }

    /**
     * Only flags that the next paint should draw the focus highlight.
     */
    public void onRepaint(int x, int y, int w, Graphics graphics) {
        focusChanged = true;
    }

    /**
     * Sets every cell back to state 1 showing only its image frames, and empties both lists.
     */
    public void resetCells() {
        for (int row = 0; row < rowCount(); ++row) {
            for (int col = 0; col < columnCount(); ++col) {
                TextBlock cell;

                if ((cell = cells[row][col]) != null) {
                    cell.state = 1;
                    cell.setStyleIds(cell.imageRefs);
                }
            }
        }

        selectedCells.removeAllElements();
        placedCells.removeAllElements();
    }

    private void clearPending() {
        for (int row = 0; row < rowCount(); ++row) {
            for (int col = 0; col < columnCount(); ++col) {
                TextBlock cell;

                // A state of 2 marks a selected cell and 3 marks a placed cell. Only the
                // selected cells are cleared here.
                if ((cell = cells[row][col]) != null && cell.state == 2) {
                    cell.state = 1;
                    cell.setStyleIds(cell.imageRefs);
                }
            }
        }

        selectedCells.removeAllElements();
    }

    /**
     * Builds "type=tbl|nm=<label>|res=sel,<col.row>...;place,<col.row>...|err=0". For example,
     * selections (1,0) and (2,0) with a placement at (0,2) give "res=sel,1.0,2.0;place,0.2". It is
     * sent with code 7, and then the lists are emptied while the cell states stay.
     */
    public void submitSelection() {
        StringBuffer buffer;

        (buffer = new StringBuffer("type=tbl|nm=")).append(label);
        buffer.append("|res=sel,");

        int idx;

        for (idx = 0; idx < selectedCells.size(); ++idx) {
            TextBlock cell = (TextBlock) selectedCells.elementAt(idx);

            if (idx > 0) {
                buffer.append(",");
            }

            buffer.append(cell.column).append(".").append(cell.row);
        }

        buffer.append(";place,");

        for (idx = 0; idx < placedCells.size(); ++idx) {
            TextBlock cell = (TextBlock) placedCells.elementAt(idx);

            if (idx > 0) {
                buffer.append(",");
            }

            buffer.append(cell.column).append(".").append(cell.row);
        }

        buffer.append("|err=0");
        canvas.getSession().flushPending();
        ServerSession.sendEncrypted(canvas, buffer.toString(), 7);
        selectedCells.removeAllElements();
        placedCells.removeAllElements();
    }

    /**
     * Needs a current cell. With a limit of at most 1 and any placement, the last placed cell;
     * otherwise the last selected cell, or null.
     */
    private TextBlock findLastCell() {
        return getCurrentCell().limit <= 1 && placedCells.size() > 0 ? (TextBlock) placedCells.lastElement() : (selectedCells.size() > 0 ? (TextBlock) selectedCells.lastElement() : null);
    }

    private TextBlock getCurrentCell() {
        return selCol >= 0 && selCol < columnCount() && selRow >= 0 && selRow < rowCount() ? cells[selRow][selCol] : null;
    }

    /**
     * Select (1) toggles the cell. A full placement list resets everything first, and a new
     * selection over the limit resets too. The first placed cell found clears pending selections
     * when both limits exceed 1. Place (2) needs an earlier cell or leftRefs. The placed cell
     * shows its placeRefs, and the earlier cell gets this cell's selectRefs, or without one this
     * cell gets leftRefs. Reset and submit act on the table named by label. Any other action opens
     * the link of the cell's current token.
     */
    public boolean activate() {
        TextBlock cell;

        if ((cell = getCurrentCell()) != null) {
            switch (cell.action) {
                case 1:
                    if (placedCells.size() >= cell.limit) {
                        resetCells();
                    }

                    boolean found = false;

                    int row;
                    for (row = 0; row < rowCount(); ++row) {
                        int col = 0;

                        while (col < columnCount()) {
                            TextBlock other;
                            if ((other = cells[row][col]) == null || other.state != 3) {
                                ++col;
                                continue;
                            }

                            int n;
							if ((n = other.limit) > 1 && cell.limit > 1) {
								clearPending();
							}
							found = true;
                            break;
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (cell.state == 2) {
                        cell.state = 1;
                        cell.setStyleIds(cell.imageRefs);
                        selectedCells.removeElement(cell);
                    } else {
                        if (selectedCells.size() >= cell.limit) {
                            resetCells();
                        }

                        cell.state = 2;
                        selectedCells.addElement(cell);
                        cell.setStyleIds(mergeRefs(cell.imageRefs, cell.selectRefs));
                        // When autoSubmit is set, reaching the count sends the result at once.
                        if (selectedCells.size() >= cell.limit && cell.autoSubmit) {
                            submitSelection();
                        }
                    }
                    break;
                case 2:
                    if (!placedCells.contains(cell)) {
                        if (placedCells.size() >= cell.limit) {
                            resetCells();
                        } else {
                            TextBlock other;

                            if ((other = findLastCell()) != null || leftRefs != null) {
                                cell.setStyleIds(mergeRefs(cell.styleIds, cell.placeRefs));
                                if (other != null) {
                                    other.setStyleIds(mergeRefs(other.styleIds, cell.selectRefs));
                                } else {
                                    cell.setStyleIds(mergeRefs(cell.styleIds, leftRefs));
                                }

                                cell.state = 3;
                                placedCells.addElement(cell);
                                if (selectedCells.size() > 0 && cell.limit > 1) {
                                    clearPending();
                                }
                            }
                        }

                        if (placedCells.size() >= cell.limit && cell.autoSubmit) {
                            submitSelection();
                        }
                    }
                    break;

                case 3:
                case 4:
                    TableForm table;
                    if ((table = (TableForm) SpriteSheet.findByLabel(cell.label)) != null) {
                        if (cell.action == 3) {
                            table.resetCells();
                        } else {
                            table.submitSelection();
                        }
                    }
                    break;
                default:
                    canvas.getSession().openLink(ContactSession.currentOf(cell.source));
                    break;
            }
        }

        return true;
    }

}
