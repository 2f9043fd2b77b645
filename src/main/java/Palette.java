/*
 * Parses skin bytes, a tagged element format read through TlvReader, into static tables, and looks
 * values up in them. Each constructor call fills named byte arrays, key strings, image entries by
 * id, colours by id, and styles keyed by type number or name and then by widget kind; apply and
 * release empty the tables first. resolveStyle answers style lookups and derives and caches some
 * missing type and kind pairs from others. applyFont changes the fonts on stored styles and relays
 * out open list screens, and getStyle, resolveStyle and clearCaches are synchronized on the class.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Palette extends TlvReader {
    /**
     * Maps a style key, which is a decimal type number or a lowercased name, to a Hashtable from
     * Integer kind to Widget.
     */
    private static Hashtable styles = new Hashtable();
    /**
     * Holds the AnimationFrame entries from section 163, keyed by their columns value.
     */
    private static Hashtable entries = new Hashtable();
    private static Hashtable colors = new Hashtable();
    /**
     * Public and checked for null before each use, so setting it to null makes parsing skip the
     * named byte arrays.
     */
    public static Hashtable names = new Hashtable();
    public static Hashtable keys = new Hashtable();
    /**
     * keys and values share their keys: each section-162 item puts bytes in keys and a string in
     * values under the same key.
     */
    public static Hashtable values = new Hashtable();
    
    /**
     * Reads a four-byte header, then one outer element whose end bounds every optional section;
     * the sections are tested in the fixed order below. The boolean after the element start is
     * read and discarded. Each loop seeks to the item's end after reading it, so unread trailing
     * fields are skipped, and then seeks to the section's end.
     */
    public Palette(final byte[] data) {
        super(data);
        this.skipHeader(4);
        final int end = this.readTagEnd(96);
        this.readBoolean();
        if (this.hasTagAt(161, end)) {
            int sectionEnd = this.readTagEnd(161);
            while (this.position < sectionEnd) {
                int itemEnd = this.readTagEnd(109);
                if (names != null) {
                    names.put(this.readString(), this.readBytes());
                }
                this.seek(itemEnd);
            }
			this.seek(sectionEnd);
        }
        if (this.hasTagAt(162, end)) {
			int sectionEnd = this.readTagEnd(162);
            while (this.position < sectionEnd) {
                int itemEnd = this.readTagEnd(110);
                String key = this.readString();
                // The second string of each item is read only to move past it.
                this.readString();
                keys.put(key, this.readBytes());
                values.put(key, this.readString());
                this.seek(itemEnd);
            }
			this.seek(sectionEnd);
        }
        if (this.hasTagAt(163, end)) {
			int sectionEnd = this.readTagEnd(163);
            while (this.position < sectionEnd) {
                final int itemEnd = this.readTagEnd(108);
                final AnimationFrame animationFrame = new AnimationFrame();
                // columns doubles as the entry id, so a later entry with the same value replaces
                // an earlier one.
                animationFrame.columns = this.readEnumerated();
                animationFrame.data = this.readBytes();
                animationFrame.width = this.readInteger();
                animationFrame.height = this.readInteger();
                this.seek(itemEnd);
                final AnimationFrame entry = animationFrame;
                // A type 3 entry with this exact CRC is skipped
                if (entry.columns != 3 || 1878657455L != MXit.computeCrc(entry.data)) {
                    entries.put(new Integer(entry.columns), entry);
                }
            }
			this.seek(sectionEnd);
        }
		
        if (this.hasTagAt(164, end)) {
			int sectionEnd = this.readTagEnd(164);
            while (this.position < sectionEnd) {
                // Items of section 164 are stepped over whole.
                this.seek(this.readTagEnd(100));
            }
			this.seek(sectionEnd);
        }
		
        if (this.hasTagAt(165, end)) {
			// Merges into the colour table as it stands, so ids that the skin does not list keep
			// the values they already have.
			this.readMap(Palette.colors, 165);
        }
        if (this.hasTagAt(134, end)) {
            this.skipElement();
        }
        if (this.hasTagAt(135, end)) {
            this.skipElement();
        }
		
        if (this.hasTagAt(168, end)) {
			int sectionEnd = this.readTagEnd(168);
            while (this.position < sectionEnd) {
                this.readEntry();
            }
			this.seek(sectionEnd);
        }
		// Leaves the reader at the end of the outer element, whatever the sections consumed.
		this.seek(end);
    }
    
    /**
     * Returns null when the key has no table, or when the table has no style for the kind.
     */
    public static final synchronized Widget getStyle(final String key, final int kind) {
        final Hashtable hashtable = (Hashtable)styles.get(key);
        if (hashtable != null) {
            return (Widget)hashtable.get(new Integer(kind));
        }
        return null;
    }
    
    /**
     * Type 9 shares type 3's styles; for example, resolveStyle(9, 2) looks up key "3". A stored
     * style is returned as is, and only missing ones go through the derivations below. Type 1 has
     * no derivation of its own, so copies based on type 1 come from type 0 when type 1 lacks that
     * kind.
     */
    public static final synchronized Widget resolveStyle(int type, final int kind) {
        if (type == 9) {
            type = 3;
        }
        final String key = Integer.toString(type);
        Widget widget = getStyle(key, kind);
        if (widget == null) {
            // Missing styles are derived from related ones and cached
            if (type == 2 && kind == 0) {
                Hashtable<Integer, Widget> hashtable = (Hashtable<Integer, Widget>)styles.get(key);
                if (hashtable == null) {
                    hashtable = new Hashtable<Integer, Widget>();
                }
				// getStyle is used here, not resolveStyle, so only a stored type 0 style is
				// copied.
				final Widget style = getStyle(Integer.toString(0), kind);
                widget = style.copy();
                hashtable.put(new Integer(kind), widget);
                styles.put(Integer.toString(2), hashtable);
            }
            else if (type == 4 && kind == 2) {
                (widget = resolveStyle(1, 2).copy()).marginLeft = 5;
                // These margins are raw numbers, unlike the scaleX and scaleY defaults in
                // readStyleNode.
                widget.marginRight = -5;
                widget.marginTop = 6;
                widget.marginBottom = -6;
                widget.kind = 2;
                widget.font = ItemScreen.secondaryFont;
				Hashtable hashtable2 = (Hashtable)styles.get(key);
                if (hashtable2 == null) {
                    hashtable2 = new Hashtable();
                }
                hashtable2.put(new Integer(2), widget);
                // Other kinds of type 4 are kept, as for type 11 below.
                styles.put(Integer.toString(4), hashtable2);
            }
            else if (type == 13 && (kind == 2 || kind == 3)) {
                (widget = resolveStyle(1, kind).copy()).kind = kind;
                widget.font = ItemScreen.mediumFont;
                Hashtable<Integer, Widget> hashtable3 = (Hashtable<Integer, Widget>)styles.get(key);
                if (hashtable3 == null) {
                    hashtable3 = new Hashtable<Integer, Widget>();
                }
                hashtable3.put(new Integer(kind), widget);
                styles.put(Integer.toString(13), hashtable3);
            }
            else if (type == 10 && (kind == 2 || kind == 3)) {
                (widget = resolveStyle(1, kind).copy()).kind = kind;
                widget.font = ItemScreen.defaultFont;
				Hashtable<Integer, Widget> hashtable4 = (Hashtable<Integer, Widget>)styles.get(key);
                if (hashtable4 == null) {
                    hashtable4 = new Hashtable<Integer, Widget>();
                }
                hashtable4.put(new Integer(kind), widget);
                styles.put(Integer.toString(10), hashtable4);
            }
            else if (type == 11 && kind == 2) {
                widget = resolveStyle(3, 2).copy();
            	Hashtable<Integer, Widget> hashtable5 = (Hashtable<Integer, Widget>)styles.get(key);
                if (hashtable5 == null) {
                    hashtable5 = new Hashtable<Integer, Widget>();
                }
                hashtable5.put(new Integer(2), widget);
                styles.put(Integer.toString(11), hashtable5);
            }
            else if (type != 0) {
                // Any other nonzero type falls back to type 0's style of the same kind without
                // caching it. Type 0 itself has no fallback, so it can return null.
                widget = getStyle(Integer.toString(0), kind);
            }
        }
        return widget;
    }
    
    public static final AnimationFrame getEntry(final int id) {
        // Returns null for an id that no section-163 entry supplied.
        return (AnimationFrame)Palette.entries.get(new Integer(id));
    }
    
    /**
     * Kind-2 widgets of types 3, 4 and 11 (and 8 under the new format) take the new font; styles
     * kept under a name have no type and keep theirs. Open list-mode sessions are then relaid out
     * while the screen list is locked.
     */
    public static final void applyFont(final Font defaultFont) {
        ItemScreen.initFontOffsets();
        final Enumeration styleKeys = styles.keys();
        while (styleKeys.hasMoreElements()) {
            final String key = (String)styleKeys.nextElement();
			final Hashtable hashtable = (Hashtable)styles.get(key);
			final Enumeration kindKeys = hashtable.keys();
			final int type = MXit.parseIntOrDefault(key, -1);
            while (kindKeys.hasMoreElements()) {
                final Widget widget = (Widget)hashtable.get(kindKeys.nextElement());
                if (widget.kind == 2 && (type == 4 || type == 3 || type == 11 || (MXit.hasNewFormat && type == 8))) {
                    widget.font = defaultFont;
                }
            }
        }
        synchronized (ItemScreen.openScreens) {
            // The screens are walked from last to first while openScreens is locked.
            for (int i = ItemScreen.openScreens.size(); i-- > 0; ) {
                final ItemScreen itemScreen = (ItemScreen)ItemScreen.openScreens.elementAt(i);
                if (itemScreen instanceof ContactSession && itemScreen.isListMode()) {
                    ((ContactSession)itemScreen).relayout();
                }
            }
        }
    }
    
    public static final int getColor(final int id) {
        // Ids without a colour give 0; otherwise the Integer is unboxed.
        final Integer color = (Integer)Palette.colors.get(new Integer(id));
        if (color == null) {
            return 0;
        }
        return color;
    }
    
    /**
     * Reads two colours, then an enumerated value, in that order.
     */
    private int[] readIntTriple(final int tag) {
        // Both colours use kind -1, so readColor applies a 129 override unless skipImageScaling is
        // set. seek(end) drops any fields after the third value.
        final int end = this.readTagEnd(tag);
        final int[] triple = new int[3];
        triple[0] = this.readColor(106, -1);
        triple[1] = this.readColor(106, -1);
        triple[2] = this.readEnumerated();
        this.seek(end);
        return triple;
    }
    
    /**
     * Reads the base integer, then an optional 129 value that replaces it with its top byte forced
     * to 0xFF, so 0x336699 becomes 0xFF336699. The override is read but ignored when
     * skipImageScaling is set or kind is 2, as for the frames of kind-2 widgets.
     */
    private int readColor(final int tag, final int kind) {
        final int end = this.readTagEnd(tag);
        int color = this.readInteger();
        if (this.hasTagAt(129, end)) {
            final int taggedInt = this.readTaggedInt(129);
            if (!MXit.skipImageScaling && kind != 2) {
                color = (taggedInt | 0xFF000000);
            }
        }
        this.seek(end);
        return color;
    }
    
    /**
     * The slot is tag & 0x1F, so tags 160, 163 and 165 fill slots 0, 3 and 5. The slot is set to
     * null when the tag is absent; otherwise the value is read with readColor under that same tag.
     */
    private void readOptionalInt(final Object[] array, final int tag, final int end) {
        Integer value = null;
        if (this.hasTagAt(tag, end)) {
            value = new Integer(this.readColor(tag, -1));
        }
        array[tag & 0x1F] = value;
    }
    
    /**
     * Builds one Widget from a 99 element; type comes from the entry and drives updateFont and the
     * edit-mode check. Fields are read in a fixed order: kind, colour, optional alignment, then an
     * optional 163 element that, when present, is skipped in place of updateFont. After that come
     * an optional scaled styleId, at most one layout (165) or frame list (166), then bounds,
     * margins and properties.
     */
    private Widget readStyleNode(final int type) {
        final int end = this.readTagEnd(99);
        final Widget widget = new Widget();
        widget.kind = this.readEnumerated();
        widget.color = this.readInteger();
        if (this.hasTagAt(130, end)) {
            widget.alignment = this.readTaggedInt(130);
        }
        if (this.hasTagAt(163, end)) {
            this.skipElement();
        }
        else {
            widget.updateFont(type);
        }
        if (this.hasTagAt(132, end)) {
            widget.styleId = Widget.scaleX(this.readTaggedInt(132));
        }
        if (this.position < end) {
            final int tag;
            // Only the next tag is peeked. If it is neither 165 nor 166, nothing is consumed and
            // the later optional checks see that tag.
            switch (tag = this.peekUnsignedByte()) {
	            case 165: {
	                // Each slot follows tag & 0x1F: 160 gives 0, 161 gives 1, 130 gives 2, 163
	                // gives 3, 164 gives 4, 165 gives 5, 134 gives 6 and 135 gives 7. Absent parts
	                // leave their slot null.
	                final Object[] layoutData = new Object[8];
	                final int layoutEnd = this.readTagEnd(165);
	                this.readOptionalInt(layoutData, 160, layoutEnd);
	
	                if (this.hasTagAt(161, layoutEnd)) {
	                	layoutData[1] = this.readIntTriple(161);
	                }
	                if (this.hasTagAt(130, layoutEnd)) {
	                	layoutData[2] = new Integer(this.readTaggedInt(130));
	                }
	                this.readOptionalInt(layoutData, 163, layoutEnd);
	                if (this.hasTagAt(164, layoutEnd)) {
	                	layoutData[4] = this.readIntTriple(164);
	                }
	                this.readOptionalInt(layoutData, 165, layoutEnd);
	                if (this.hasTagAt(134, layoutEnd)) {
	                	layoutData[6] = new Integer(this.readTaggedInt(134));
	                }
	                if (this.hasTagAt(135, layoutEnd)) {
	                	layoutData[7] = new Integer(this.readTaggedInt(135));
	                }
	                this.seek(layoutEnd);
	                widget.layoutData = layoutData;
	                break;
	            }
	            case 166: {
	                final Vector vector = new Vector();
	                final int framesEnd = this.readTagEnd(tag);
	                while (this.position < framesEnd) {
	                    final int kind = widget.kind;
	                    final int frameEnd = this.readTagEnd(104);
	                    final AnimationFrame animationFrame = new AnimationFrame();
	                    animationFrame.data = this.readBytes();
	                    animationFrame.anchor = this.readEnumerated();
	                    if (this.hasTagAt(162, frameEnd)) {
	                        // The widget's kind is passed, so frame colours of kind-2 widgets
	                        // ignore the 129 override.
	                        animationFrame.color = this.readColor(162, kind);
	                    }
	                    if (this.hasTagAt(131, frameEnd)) {
	                        animationFrame.tiled = this.readTaggedBoolean(131);
	                    }
	                    this.seek(frameEnd);
	                    vector.addElement(animationFrame);
	                }
	                widget.parts = new AnimationFrame[vector.size()];
	                vector.copyInto(widget.parts);
	                // For kind-2 widgets of an edit-mode type, each frame is decoded into an int
	                // array of width times height ARGB pixels and tested for translucent pixels.
	                if (ItemScreen.isEditMode(type) && widget.kind == 2) {
	                    for (int i = 0; i < widget.parts.length; ++i) {
	                        final Image image = MXit.createImage(widget.parts[i].data);
	                        final int width = image.getWidth();
	                        final int[] rgb = new int[width * image.getHeight()];
	                        MXit.blitImage(rgb, 0, width, image, 0, 0, 0, 0, width, image.getHeight());
	                        widget.translucent = MXit.hasTranslucentPixels(rgb);
	                    }
	                }
	                this.seek(framesEnd);
	                break;
	            }
            }
        }
		int x = 0;
		int y = 0;
        if (this.hasTagAt(167, end)) {
            final int boundsEnd = this.readTagEnd(167);
            // The enumerated base is passed to every conversion. x and y are applied later through
            // setX and setY, while the absolute position is offset by App.offsetX and App.offsetY.
            final int base = this.readEnumerated();
            x = Widget.convertX(this.readInteger(), base);
            y = Widget.convertY(this.readInteger(), base);
            widget.absoluteX = App.offsetX + Widget.convertX(this.readInteger(), base);
            widget.absoluteY = App.offsetY + Widget.convertY(this.readInteger(), base);
            this.seek(boundsEnd);
        }
        if (this.hasTagAt(168, end)) {
            final int marginsEnd = this.readTagEnd(168);
            final int base = this.readEnumerated();
            // Margins are read in the order left, top, right, bottom.
            widget.marginLeft = Widget.convertX(this.readInteger(), base);
            widget.marginTop = Widget.convertY(this.readInteger(), base);
            widget.marginRight = Widget.convertX(this.readInteger(), base);
            widget.marginBottom = Widget.convertY(this.readInteger(), base);
            this.seek(marginsEnd);
        }
        // Default margins for kinds 1 and 3 when none were given
        if (widget.kind == 3 || widget.kind == 1) {
            if (widget.kind == 1) {
                // Kind 1 always gets alignment 3, replacing any 130 value read above.
                widget.alignment = 3;
                // A kind-1 widget with no margins gets left scaleX(32), right -scaleX(32), top
                // scaleY(5) and bottom -scaleY(5).
                if (widget.marginRight == 0 && widget.marginBottom == 0) {
                    widget.marginLeft = Widget.scaleX(32);
                    widget.marginRight = -Widget.scaleX(32);
                }
            }
            // Applies to kinds 1 and 3 alike, so a kind-3 widget with no margins gets only a top
            // of scaleY(5) and a bottom of -scaleY(5).
            if (widget.marginTop == 0 && widget.marginBottom == 0) {
                widget.marginTop = Widget.scaleY(5);
                widget.marginBottom = -Widget.scaleY(5);
            }
        }
        // x and y stay 0 when there was no bounds element.
        widget.setX(x);
        widget.setY(y);
        if (this.hasTagAt(169, end)) {
            if (widget.properties == null) {
                widget.properties = new Hashtable();
            }
            // Properties are filled by readMap, so they map Integer ids to Integer values and
            // follow its 130 rule.
            this.readMap((Hashtable)widget.properties, 169);
        }
        this.seek(end);
        return widget;
    }
    
    private void readEntry() {
        // Reads one 97 element: first the keys it applies to, then a 163 list of style nodes keyed
        // by kind, where a later node of the same kind replaces an earlier one. A key is a
        // lowercased string (130), a number stored as its decimal text (128, which also becomes
        // the type for readStyleNode), or a 161 list of lowercased strings. Any other first
        // element is skipped and yields no keys, so the styles are parsed and then dropped.
        final int end = this.readTagEnd(97);
        final Vector vector = new Vector();
        final int tag = this.peekUnsignedByte();
        int kind = 3;
        switch (tag) {
            case 130: {
                vector.addElement(this.readTaggedString(tag).toLowerCase());
                break;
            }
            case 128: {
                kind = this.readTaggedInt(tag);
                vector.addElement(Integer.toString(kind));
                break;
            }
            case 161: {
                final int listEnd = this.readTagEnd(tag);
                while (this.position < listEnd) {
                    vector.addElement(this.readString().toLowerCase());
                }
                this.seek(listEnd);
                break;
            }
            default: {
                this.skipElement();
                break;
            }
        }
        final Hashtable<Integer, Widget> hashtable = new Hashtable<Integer, Widget>();
        final int stylesEnd = this.readTagEnd(163);
        while (this.position < stylesEnd) {
            final Widget widget = this.readStyleNode(kind);
            hashtable.put(new Integer(widget.kind), widget);
        }
        this.seek(stylesEnd);
        // Merge the parsed styles into every key this entry applies to
        for (int size = vector.size(), i = 0; i < size; ++i) {
            // A key with no table yet receives this entry's table object itself, so new keys of
            // one entry share that object. For an existing key, kinds from this entry replace
            // matching ones and other kinds stay.
            Hashtable<Object, Object> hashtable2 = (Hashtable<Object, Object>)styles.get(vector.elementAt(i));
            if (hashtable2 == null) {
                styles.put(vector.elementAt(i), hashtable);
            }
            else {
                final Enumeration keys = hashtable.keys();
                while (keys.hasMoreElements()) {
                    final Object nextElement = keys.nextElement();
                    hashtable2.put(nextElement, hashtable.get(nextElement));
                }
                styles.put(vector.elementAt(i), hashtable2);
            }
        }
        this.seek(end);
    }
    
    /**
     * Each entry is an enumerated key, then an integer colour. The optional
     * 130 value replaces the colour only under skipImageScaling, the opposite of readColor.
     */
    private Hashtable readMap(final Hashtable hashtable, final int tag) {
        // Reads 98 entries until the end. A repeated key replaces the earlier value, and the 130
        // value is always consumed, even when it is not used.
        final int end = this.readTagEnd(tag);
        while (this.position < end) {
            final int entryEnd = this.readTagEnd(98);
            final int key = this.readEnumerated();
            int color = this.readInteger();
            if (this.hasTagAt(130, entryEnd)) {
                final int alternate = this.readTaggedInt(130);
                if (MXit.skipImageScaling) {
                    color = alternate;
                }
            }
            hashtable.put(new Integer(key), new Integer(color));
            this.seek(entryEnd);
        }
		this.seek(end);
        return hashtable;
    }
    
    public static void initColors() {
        // Puts defaults for ids 30 to 37, replacing any colours already stored under them.
        // clearCaches empties the table, including these defaults.
        Palette.colors.put(new Integer(30), new Integer(2187455));
        Palette.colors.put(new Integer(31), new Integer(4028151));
        Palette.colors.put(new Integer(32), new Integer(795734));
        Palette.colors.put(new Integer(33), new Integer(9408399));
        Palette.colors.put(new Integer(34), new Integer(12566463));
        Palette.colors.put(new Integer(35), new Integer(8421504));
        Palette.colors.put(new Integer(36), new Integer(2187455));
        Palette.colors.put(new Integer(37), new Integer(16777215));
    }
    
    public static void apply(final byte[] skin) {
        // The Palette instance only drives the parsing; all results stay in the static tables.
        release();
        new Palette(skin);
    }
    
    public static void release() {
        // Polls App.busy every 100 ms and clears the tables only once it reads false, so the
        // caller blocks until then.
        while (App.busy) {
            MXit.sleepMs(100L);
        }
        clearCaches();
    }
    
    private static synchronized void clearCaches() {
        Palette.styles.clear();
        Palette.entries.clear();
        Palette.colors.clear();
        // names is public and may be null, the same case the constructor checks for.
        if (Palette.names != null) {
            Palette.names.clear();
        }
        Palette.keys.clear();
        Palette.values.clear();
    }
}
