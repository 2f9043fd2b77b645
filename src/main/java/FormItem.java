/*
 * Builds, paints and activates one entry of an ItemScreen form: a label, button, checkbox, choice,
 * drop-down, image, colour swatch or contact row. The low five bits of flags hold the item type,
 * and the higher bits hold the expanded, changed, enabled, highlighted, focusable and editable
 * states. The constructors pick a type and attach a value (a screen, command, text field, image or
 * child Vector), and paint and dispatchAction branch on that type. paint reads parent,
 * selectedChild and the app's display settings to lay out icons, avatar and text from right to
 * left. dispatchAction routes commands to the owning ItemScreen found through parent.
 */
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class FormItem {

    public int x;
    public int y;
    public int width;
    public int height;
    public String text;
    /**
     * Pixel width of the last drawn label; Integer.MAX_VALUE marks it stale so that paint measures
     * again, and setText and the text-changing paint branches reset it.
     */
    private int cachedTextWidth = Integer.MAX_VALUE;
    /**
     * For drop-downs (type 14), the chosen child FormItem; for contact rows it holds a Contact,
     * which paint tests with instanceof.
     */
    public Object selectedChild;
    public int id;
    /**
     * Either the owning ItemScreen or, for nested items, a FormItem whose own parent is the
     * screen; findContainer and dispatchAction walk this link.
     */
    public Object parent;
    public Object owner;
    /**
     * Meaning depends on type: ItemScreen for types 1 and 11, ScreenCommand for type 2,
     * MultiTapTextField for type 10, Image for type 9, Vector of child items for type 14.
     */
    public Object value;
    /**
     * Bits 0-4 hold the type (0..31); 32 expanded, 64 changed, 128 enabled, 256 highlighted, 512
     * focusable, 1024 editable.
     */
    public int flags;
    /**
     * Sprite index of the icon drawn at the left edge, -1 for none; the right one likewise, and
     * 12/13 there encode the checked state.
     */
    int leftStyleId;
    public int rightStyleId;
    /**
     * The value 629 makes dispatchAction reattach the parent screen to the main screen before
     * handling the command.
     */
    public int tag;

    public FormItem(int type, String label) {
        init(label, type);
    }

    /**
     * Type 1 item whose activation opens the given screen through the shared open command.
     */
    public FormItem(String label, ItemScreen screen) {
        init(label, 1);
        value = screen;
    }

    /**
     * Type 11 item labelled with the formatted date; the field is placed alone in a temporary Form
     * and wrapped in an ItemScreen with an OK command, and that screen is opened when the item is
     * activated.
     */
    public FormItem(DateField item) {
        init(MXit.formatDateTime(item.getDate(), 1), 11);
        Form temp = new Form(null);
        temp.append(item);
        ItemScreen s = new ItemScreen(temp, null, App.canvas, 124, 5);
        s.addCommand(ScreenCommand.OK);
        value = s;
    }

    /**
     * Type 14 drop-down whose value is the child list; with no selectedChild the first child is
     * shown.
     */
    public FormItem(Vector children) {
        init("", 14);
        value = children;
    }

    /**
     * Type 10 button backed by a MultiTapTextField; a null text becomes "" so that the label and
     * field never hold null. init runs before value is set, so the field's text is copied in by
     * hand afterwards.
     */
    public FormItem(String label, String text, int size, int flags) {
        if (text == null) {
            text = "";
        }
        init(text, 10);
        MultiTapTextField textField = new MultiTapTextField(12, 107);
        textField.maxLength = size;
        textField.setFlags(flags);
        textField.setText(text, false);
        textField.title = label;
        value = textField;
    }

    public FormItem(Image image) {
        init("", 9);
        value = image;
    }

    public FormItem(String label, ScreenCommand command) {
        init(label, 2);
        value = command;
    }

    /**
     * Order matters: setChanged(true) also sets the highlight, so the final setHighlighted must
     * run last to decide it. For example, type 10 ends highlighted, while types 5, 7, 8 and 15 end
     * unhighlighted.
     */
    private void init(String line, int type) {
        setText(line);
        setType(type);
        leftStyleId = -1;
        rightStyleId = -1;
        setEnabled(false);
        setChanged(true);
        setFocusable(true);
        setHighlighted(isHeading() || (!isEditable() && !isLabelOnly() && !isSeparator()));
    }

    /**
     * True only when every bit of the mask is set; for example, a mask of 96 needs both expanded
     * and changed.
     */
    final boolean hasFlag(int flag) {
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Clearing also keeps only the low 16 bits, so any flag above bit 15 is dropped by every
     * clear.
     */
    public final void setFlag(boolean enabled, int set) {
        if (enabled) {
            flags |= set;
        } else {
            flags &= 0xFFFF & ~set;
        }
    }

    public final boolean isExpanded() {
        return hasFlag(32);
    }

    public final void setExpanded(boolean enabled) {
        setFlag(enabled, 32);
    }

    public final void setEditable(boolean set) {
        setFlag(set, 1024);
    }

    /**
     * Types 3 and 4 count as choices; dispatchAction always sends the select command for them.
     */
    public final boolean isChoice() {
        boolean choice = (flags & 31) == 4;
        if (!choice) {
            choice = (flags & 31) == 3;
            return choice;
        }
        return choice;
    }

    public final boolean isImage() {
        return (flags & 31) == 9;
    }

    public final boolean isSeparator() {
        return (flags & 31) == 5;
    }

    public final boolean isLabelOnly() {
        return (flags & 31) == 15;
    }

    public final boolean isHeading() {
        return (flags & 31) == 16;
    }

    public final boolean isContainer() {
        return (flags & 31) == 14;
    }

    /**
     * Needs both the container type and a Vector value, so the child lookups below return null for
     * any other item.
     */
    public final boolean hasChildren() {
        if (isContainer() && value != null && value instanceof Vector) {
            return true;
        }
        return false;
    }

    private boolean isPlainText() {
        return (flags & 31) == 0;
    }

    /**
     * Tests the type codes 5, 7 and 8, not the editable flag that setEditable sets.
     */
    private boolean isEditable() {
        return (flags & 31) == 5
                || (flags & 31) == 7
                || (flags & 31) == 8;
    }

    public final boolean isButton() {
        return (flags & 31) == 10;
    }

    public final boolean isCheckbox() {
        return (flags & 31) == 6;
    }

    public final boolean isChanged() {
        return hasFlag(64);
    }

    /**
     * Changing the changed state changes the highlight to match, so clearing it also removes the
     * highlight.
     */
    public final void setChanged(boolean set) {
        setFlag(set, 64);
        setHighlighted(set);
    }

    public final boolean isEnabled() {
        return hasFlag(128);
    }

    public final void setEnabled(boolean set) {
        setFlag(set, 128);
    }

    public final boolean isHighlighted() {
        return hasFlag(256);
    }

    public final void setHighlighted(boolean enable) {
        setFlag(enable, 256);
    }

    public final void setFocusable(boolean set) {
        setFlag(set, 512);
    }

    public final boolean hasParentItem() {
        return parent instanceof FormItem;
    }

    /**
     * Skips over any chain of FormItem parents and returns the first non-item ancestor if it is an
     * ItemScreen, else null.
     */
    public final ItemScreen findContainer() {
        Object current = parent;
        while (current != null && current instanceof FormItem) {
            current = ((FormItem) current).parent;
        }
        if (current instanceof ItemScreen) {
            return (ItemScreen) current;
        }
        return null;
    }

    /**
     * Input constraints from the text field or from the attached screen's text box; 0 for any
     * other value, which paint reads as not a password.
     */
    private int getConstraintFlags() {
        if (value != null) {
            if (value instanceof MultiTapTextField) {
                return ((MultiTapTextField) value).getFlags();
            }
            if (value instanceof ItemScreen) {
                return ((ItemScreen) value).getTextBox().getConstraints();
            }
        }
        return 0;
    }

    private boolean inHorizontalScreen() {
        if (parent instanceof ItemScreen) {
            return ((ItemScreen) parent).isHorizontalMode();
        }
        return false;
    }

    public final int getType() {
        return flags & 31;
    }

    /**
     * Replaces only bits 0-4; a type above 31 would carry into the state flags.
     */
    public final void setType(int type) {
        flags &= ~31;
        flags += type;
    }

    public final void setLeftStyle(int styleId) {
        leftStyleId = styleId;
    }

    public final void setRightStyle(int styleId) {
        rightStyleId = styleId;
    }

    /**
     * Style 12 means checked, as isChecked tests. Style 13 is unchecked, and
     * dispatchAction toggles between the two.
     */
    public final void setChecked(boolean enable) {
        rightStyleId = enable ? 12 : 13;
    }

    public final int getLeftStyle() {
        return leftStyleId;
    }

    public final boolean isChecked() {
        if (rightStyleId == 12) {
            return true;
        }
        return false;
    }

    /**
     * 0 when no right icon is set; otherwise the width of one sprite frame, which the drop-down
     * popup subtracts from its width.
     */
    public final int getRightStyleWidth() {
        if (rightStyleId == -1) {
            return 0;
        } else {
            return SpriteSheet.findByIndex(rightStyleId).frameWidth;
        }
    }

    public final void setTextFromCode(int code) {
        setText(MXit.getStringById(code));
    }

    /**
     * A text field gives its live text, and a drop-down gives its selected child's label; a null
     * label becomes "".
     */
    public String toString() {
        if (value instanceof MultiTapTextField) {
            return ((MultiTapTextField) value).getText();
        } else if (isContainer()) {
            return getSelectedChild().text;
        }
        return text == null ? "" : text;
    }

    /**
     * Resets the cached width so that the next paint measures the new label, and mirrors the label
     * into an attached text field without its second flag.
     */
    public final void setText(String label) {
        text = label;
        cachedTextWidth = Integer.MAX_VALUE;
        if (value instanceof MultiTapTextField) {
            ((MultiTapTextField) value).setText(label, false);
        }
    }

    public final void paint(Graphics g, int textOffsetY, Widget widget, ItemScreen containerScreen) {
        // Text and icons are placed by shrinking absoluteRight leftward as each right-hand element
        // is drawn.
        int absoluteLeft = x;
        int absoluteTop = y + widget.marginTop;
        int absoluteRight = x + width + widget.marginRight;

        // Type 15 draws only a horizontal rule across the widget's inner width and skips all other
        // drawing.
        if (isLabelOnly()) {
            g.setColor(Palette.getColor(28));
            g.drawLine(x + widget.marginLeft, absoluteTop, x + widget.marginLeft + widget.innerWidth, absoluteTop);
            return;
        }

        if (isImage() && value != null) {
            g.drawImage((Image) value, absoluteLeft, y, 0);
            return;
        }

        FormItem container = null;
        // Height of the content area that icons and avatars are centred in vertically.
        int contentHeight = height - widget.marginTop + widget.marginBottom;
        // Only screens of kind 20 keep the caller's textOffsetY; others take the widget's own
        // vertical alignment for the content height.
        boolean alignContentTop = App.currentScreen().kind != 20;
        boolean forceCenterText = false;
        if (alignContentTop) {
            textOffsetY = widget.alignTextY(contentHeight);
        }
        // A drop-down draws its selected child's label and icons inside a button-like frame.
        if (isContainer()) {
            container = getSelectedChild();
            forceCenterText = true;
            // The drawn label is the child's, which may have changed since the last paint.
            cachedTextWidth = Integer.MAX_VALUE;
        }

        boolean canDisplayUser = false;
        // Contact rows store a Contact in selectedChild; a drop-down whose chosen child holds a
        // Contact is drawn as a presence bubble.
        boolean inContactContext = selectedChild instanceof Contact;
        boolean inPresenceBubble = forceCenterText && container.selectedChild instanceof Contact;
        // Search mode allows avatars for contact rows; on other item screens that are not kind 20,
        // the row stops being treated as a contact.
        if (containerScreen != null && containerScreen instanceof ItemScreen) {
            if (containerScreen.isSearchMode()) {
                canDisplayUser = true;
            } else if (inContactContext && alignContentTop) {
                inContactContext = false;
            }
        }

        int oldColor = g.getColor();
        int leftTextWidth = 0;
        Contact u = inContactContext ? (Contact) selectedChild : ((inPresenceBubble) ? (Contact) container.selectedChild : null);
        boolean drawThumb = false;
        Image thumbnail = null;
        // Avatars are drawn only for contact contexts, and compact mode suppresses them unless
        // avatars are forced on or the detail mode permits them for this item.
        boolean isContactItem = !(MXit.compactMode && !MXit.avatarsAlways)
                && (inContactContext || inPresenceBubble)
                && !(MXit.compactMode && MXit.contactDetailMode != 2
                        && (MXit.contactDetailMode != 1 || !isEnabled()));
        boolean allowAvatars = (inContactContext && canDisplayUser)
                || (App.selectedContact == u || MXit.contactDetailMode == 2 || (isEnabled() && MXit.contactDetailMode == 1)) && (inContactContext && !u.isSystemContact())
                || (inPresenceBubble && !u.isSystemContact());

        if (isContactItem && allowAvatars) {
            thumbnail = u.avatars[0];
            drawThumb = thumbnail != null;
        }

        int contentLeftStart = absoluteLeft + widget.marginLeft;
        // Text starts after the left margin and the widget's styleId offset, plus one cellWidth
        // when a non-editable item has a left icon.
        int contentLeftTextStart = absoluteLeft + widget.marginLeft + widget.styleId + (isEditable() ? 0 : (leftStyleId != -1) ? ItemScreen.cellWidth : 0);
        // Items nested under another FormItem are indented one grid cell.
        if (hasParentItem()) {
            contentLeftStart += ItemScreen.gridCellWidth;
            contentLeftTextStart += ItemScreen.gridCellWidth;
        }

        // Type 0 draws a filled square of colorTable[id], or entry 48 when id is -1. When expanded
        // it is a grid cell at the right edge; otherwise, for example with height 20, width 100
        // and margins 2 and 2, it is 20 px at the left.
        if (isPlainText()) {
            int squareSize = hasFlag(32) ? ItemScreen.gridCellWidth : Math.min(height, width) - (widget.marginLeft - widget.marginRight);
            int squareLeft = hasFlag(32) ? absoluteLeft + width + widget.marginRight - squareSize : absoluteLeft + widget.marginLeft;
            g.setColor(SpriteSheet.colorTable[((id == -1) ? 48 : id)]);
            g.fillRect(squareLeft, absoluteTop + MXit.divideRounded(contentHeight - squareSize, 2), squareSize, squareSize);
            g.setColor(ItemScreen.rootScreen.getStyleColor(0));
            g.drawRect(squareLeft, absoluteTop + MXit.divideRounded(contentHeight - squareSize, 2), squareSize - 1, squareSize - 1);
            absoluteRight -= squareSize;
        }

        boolean drawCheckMark = MXit.showStatusText && inContactContext && !alignContentTop && (MXit.contactDetailMode == 2 || (MXit.contactDetailMode == 1 && isEnabled()));
        SpriteSheet s = null;
        SpriteSheet s2 = null;
        int maxCursorHeight = 0;

        // When both icons exist, the right icon's frame height is the one used for centring.
        if (leftStyleId != -1) {
            s = SpriteSheet.findByIndex(leftStyleId);
            maxCursorHeight = s.frameHeight;
        }
        if (rightStyleId != -1) {
            s2 = SpriteSheet.findByIndex(rightStyleId);
            maxCursorHeight = s2.frameHeight;
        }

        // vertical position of the style icons
        int iconTop = absoluteTop + ((inContactContext && MXit.contactDetailMode != 0) ? 0 : MXit.divideRounded(contentHeight - maxCursorHeight, 2));

        // Drop-down frame: a border when not enabled, then a gradient button strip of paddedWidth
        // on the right with light top-left and dark bottom-right edges. The spinner style also
        // fills the body and draws the text in colour 0.
        if (forceCenterText) {
            if (!isEnabled()) {
                g.setColor(Palette.getColor(5));
                g.drawRect(absoluteLeft, y, width - 1, height - 1);
            }
            ItemScreen.drawGradientRect(g, (absoluteLeft + width - ItemScreen.paddedWidth - 1), y + 1, ItemScreen.paddedWidth, height - 1, -1118482, -5592406, false, true);
            drawRaisedEdge(g, 16777215, (absoluteLeft + width - ItemScreen.paddedWidth - 1), y, ItemScreen.paddedWidth, height - 2);
            drawSunkenEdge(g, 4210752, (absoluteLeft + width - ItemScreen.paddedWidth), y, ItemScreen.paddedWidth - 1, height - 1);
            if (ItemScreen.useSpinner && !isEnabled()) {
                ItemScreen.drawGradientRect(g, (absoluteLeft + 1), y + 1, width - ItemScreen.paddedWidth - 2, height - 2, -131587, -2960686, false, true);
                oldColor = 0;
            }
        }

        // With no left icon of its own, a drop-down shows its chosen child's left icon and moves
        // the text one grid cell right.
        if (s != null) {
            s.drawFrame(g, contentLeftStart, iconTop, leftStyleId);
        } else if (forceCenterText && container.leftStyleId != -1) {
            SpriteSheet leftIcon = SpriteSheet.findByIndex(container.leftStyleId);
            leftIcon.drawFrame(g, contentLeftStart, iconTop, container.leftStyleId);
            contentLeftTextStart += ItemScreen.gridCellWidth;
        }

        // The avatar sits at the right, left of the drop-down button when there is one;
        // leftTextWidth then holds the gap kept before the next icon to its left.
        if (drawThumb && allowAvatars) {
            absoluteRight -= ItemScreen.iconSize;
            int thumbStart = absoluteRight - ((forceCenterText) ? ItemScreen.paddedWidth : 0);
            g.drawImage(thumbnail, thumbStart, absoluteTop + MXit.divideRounded(contentHeight - ItemScreen.iconSize, 2), 0);
            absoluteRight = thumbStart - (inContactContext ? ItemScreen.cellGap : 0);
            leftTextWidth = ItemScreen.cellGap;
        }

        // Inside a drop-down, the right icon is centred in the button strip and the child's right
        // icon goes just left of it; elsewhere, the icon takes its width off the right edge.
        if (s2 != null) {
            if (forceCenterText) {
                int fullRightStart = absoluteLeft + width - ItemScreen.paddedWidth - 1;
                absoluteRight = fullRightStart + (ItemScreen.paddedWidth - s2.frameWidth >> 1);
                iconTop = absoluteTop + MXit.divideRounded(contentHeight - maxCursorHeight, 2);
            } else {
                absoluteRight -= s2.frameWidth;
            }
            s2.drawFrame(g, absoluteRight, iconTop, rightStyleId);
            if (forceCenterText && (container.rightStyleId != -1)) {
                absoluteRight = absoluteLeft + width + widget.marginRight - ItemScreen.paddedWidth - 2 - ItemScreen.iconSize;
                SpriteSheet rightIcon = SpriteSheet.findByIndex(container.rightStyleId);
                rightIcon.drawFrame(g, absoluteRight, absoluteTop + MXit.divideRounded(contentHeight - ItemScreen.iconSize, 2), container.rightStyleId);
            }
            leftTextWidth = Math.max(leftTextWidth, ItemScreen.cellGap);
        }

        // Presence bubbles end their text before the button strip and one icon width.
        if (inPresenceBubble) {
            absoluteRight = absoluteLeft + width + widget.marginRight - ItemScreen.paddedWidth - 2 - ItemScreen.iconSize;
        }

        // A nonzero contact level is shown by the left icon of the item with that id in menu 900,
        // drawn right to left with the current gap.
        if (inContactContext) {
            if (u.level != 0) {
                FormItem item = App.menus.findItem(u.level, App.menus.getMenu(900));
                if (item != null) {
                    SpriteSheet levelIcon = SpriteSheet.findByIndex(item.getLeftStyle());
                    absoluteRight -= (levelIcon.frameWidth + leftTextWidth);
                    levelIcon.drawFrame(g, absoluteRight, iconTop, item.getLeftStyle());
                    leftTextWidth = Math.max(leftTextWidth, ItemScreen.cellGap);
                }
            }

            // Status subtitle along the bottom of the row: the level name when a level exists
            // without state text, a privileged contact's status text, or else stateText, fitted to
            // the space left of the icons.
            if (drawCheckMark && allowAvatars) {
                g.setFont(ItemScreen.subtitleFont);
                g.setColor(Palette.getColor((isEnabled() ? 38 : 28)));
                int maxStateWidth = absoluteRight - contentLeftTextStart;

                String stateString = (u.level != 0 && u.stateText == null)
                        ? u.getLevelName()
                        : (inContactContext && u.isPrivileged()) ? u.getStatusTextOrDefault() : u.stateText;

                stateString = MXit.getTextOrDefault(u.state,
                        stateString,
                        maxStateWidth,
                        ItemScreen.subtitleFont);
                g.drawString(stateString, contentLeftTextStart, absoluteTop + contentHeight - ItemScreen.titleBaseline - ItemScreen.subtitleBaseline,
                        Graphics.TOP | Graphics.LEFT);

                g.setFont(widget.font);
            }
        }

        // A drop-down draws its chosen child's label rather than its own.
        String textOverride = forceCenterText ? container.text : text;

        if (textOverride != null) {
            g.setColor(oldColor);
            // Buttons draw a border; the text field's current text replaces the label, and
            // password constraints replace it with one '*' per character. The cache is reset since
            // the drawn string differs from text.
            if (isButton()) {
                g.setColor(Palette.getColor(5));
                g.drawRect(x, y, width - 1, height - 1);

                if (ItemScreen.useSpinner && !isEnabled()) {
                    ItemScreen.drawGradientRect(g, (x + 1), y + 1, width - 2, height - 2, -5725542, -855310, false, true);
                }
                if (value instanceof MultiTapTextField) {
                    textOverride = ((MultiTapTextField) value).text.toString();
                    cachedTextWidth = Integer.MAX_VALUE;
                    if (MXit.customInput && isEnabled()
                            && (((MultiTapTextField) value).box != null)) {
                        oldColor = ((MultiTapTextField) value).box.color;
                    }
                } else if ((getConstraintFlags() & TextField.PASSWORD) != 0) {
                    textOverride = MXit.formatNumber("", textOverride.length(), '*');
                    cachedTextWidth = Integer.MAX_VALUE;
                }
                g.setColor(oldColor);
            }
            // Measured only when stale, so repeated paints of an unchanged label skip stringWidth.
            if (cachedTextWidth == Integer.MAX_VALUE) {
                cachedTextWidth = widget.font.stringWidth(textOverride);
            }
            // Screens of kind 76 centre the text when custom input is off, e.g. width 100 and text
            // 40 px give a start offset of 30.
            if (!MXit.customInput && containerScreen != null && containerScreen.kind == 76) {
                contentLeftTextStart = absoluteLeft + MXit.divideRounded(width - widget.font.stringWidth(textOverride), 2);
            }

            // Headings draw text, not textOverride, underlined in a smaller system font, one pixel
            // lower, coloured by the enabled state, and restore the previous font.
            if (isHeading()) {
                Font oldFont = g.getFont();
                if (isEnabled()) {
                    g.setColor(widget.color);
                } else {
                    g.setColor(ItemScreen.rootScreen.getStyleColor(9));
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
                        ItemScreen.getSmallerFont(oldFont).getSize()));
                g.drawString(text, contentLeftTextStart,
                        absoluteTop + textOffsetY + 1,
                        Graphics.TOP | Graphics.LEFT);
                g.setFont(oldFont);
            } else {
                // Other text is cut to the space between its start and the right-hand icons plus
                // the right margin; horizontal-mode screens allow the full item width.
                int truncWidth = absoluteRight - contentLeftTextStart + widget.marginRight;
                if (inHorizontalScreen()) {
                    truncWidth = width;
                }
                textOverride = MXit.truncateToWidth(textOverride, cachedTextWidth, widget.font, truncWidth);
                g.drawString(textOverride, contentLeftTextStart,
                        absoluteTop + textOffsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void dispatchAction() {
        ScreenCommand command = null;
        ItemScreen container = null;

        // Behaviour is chosen by the type bits; unknown types do nothing.
        switch (getType()) {
            case 3:
            case 6:
                // For types 3 and 6 this toggles the 12/13 checked state, except with left styles 16
                // and 17. Then it continues into the shared command path.
                if (leftStyleId != 16
                        && leftStyleId != 17) {
                    // Style 13 becomes 12 and any other style becomes 13, so an item with no right
                    // icon becomes checked on its first activation.
                    rightStyleId = (rightStyleId == 13) ? 12 : 13;
                }
                // falls through
            case 0:
            case 2:
            case 16:
                // Types 2, 16 and 0 send the ScreenCommand held in value. Other types send the select
                // command, and choices always do. A null command falls back to the default
                // command.
                command = ((getType()) == 2 || isHeading() || isPlainText()) ? (ScreenCommand) value : ScreenCommand.selectCommand;
                if (isChoice()) {
                    command = ScreenCommand.selectCommand;
                }
                if (command == null) {
                    command = ScreenCommand.defaultCommand;
                }
                // The command carries this item so that the handler knows which entry fired it.
                command.item = this;
                container = null;
                // A kind 27 screen forwards to its own parent; tag 629 reattaches the screen to
                // the main screen; a mode 13 popup hands off to the top screen, recording the
                // underlying screen and its selected item on the command.
                if (parent instanceof ItemScreen) {
                    container = (ItemScreen) parent;
                    if (container.kind == 27) {
                        container = container.parent;
                    } else if (tag == 629) {
                        container.parent = App.mainScreen;
                    } else if (container.mode == 13) {
                        container = App.topScreen();
                        command.selectedItem = container.parent.getSelectedItem();
                        command.parentScreen = container.parent;
                    }
                } else if (parent instanceof FormItem) {
                    // Nested items send the command to their parent item's screen.
                    container = (ItemScreen) ((FormItem) parent).parent;
                }
                if (container != null) {
                    container.handleCommand(command);
                }
                break;
            case 1: // open the attached screen
                ItemScreen screenData = null;
                if (value != null) {
                    screenData = (ItemScreen) value;

                    // openCommand is one shared object, so kind, listener and target are
                    // overwritten before each dispatch.
                    ScreenCommand.openCommand.kind = screenData.kind;

                    ScreenCommand.openCommand.listener = screenData.parent.listener;
                    ScreenCommand.openCommand.target = screenData;
                    ScreenCommand.dispatch(ScreenCommand.openCommand);
                }
                break;
            // Type 4 radio entries first mark themselves as the group's selection on the owning
            // screen, then send the select command.
            case 4:
                container = null;
                if (parent instanceof FormItem) {
                    container = (ItemScreen) ((FormItem) parent).parent;
                } else {
                    container = (ItemScreen) parent;
                }
                container.selectItemInGroup(this);
                container.handleCommand(ScreenCommand.selectCommand);
                break;
            // The attached screen is parented to the nearest ItemScreen ancestor and given this
            // item as data before it is shown, so that its result can be written back.
            case 10:
            case 11:
                container = (ItemScreen) value;
                container.setParent(findContainer());
                container.data = this;
                if (MXit.customInput && (value instanceof MultiTapTextField)) {
                    ((MultiTapTextField) value).openTextBox();
                } else {
                    App.canvas.show(container);
                }
                break;
            // Opens a mode 13 popup listing disabled copies of the children, placed over this item
            // by converting its position through the parent layout and subtracting the scroll
            // offset, and as wide as the item less its right icon.
            case 14:
                if (value != null) {
                    Vector children = (Vector) value;
                    container = new ItemScreen((ItemScreen) parent,
                            "", 13,
                            127);
                    for (int i = 0; i < children.size(); ++i) {
                        container.addItem((FormItem) children.elementAt(i)).setEnabled(false);
                    }
                    container.data = this;
                    Widget layout = ((ItemScreen) parent).getItemLayout();
                    container.savedX = x + layout.marginLeft;
                    container.savedY = y
                            + layout.posY
                            + layout.marginTop
                            - ((ItemScreen) parent).scrollY;
                    container.width = width - getRightStyleWidth()
                            - layout.marginLeft;
                    App.canvas.show(container);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first child with a matching id, or null when there are no children or no match.
     */
    public final FormItem findChildById(int id) {
        if (hasChildren()) {
            Vector childArray = (Vector) value;
            for (int i = 0; i < childArray.size(); ++i) {
                FormItem item = (FormItem) childArray.elementAt(i);
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Stores the lookup result even when it is null, which clears the selection so that
     * getSelectedChild falls back to the first child.
     */
    public final FormItem selectChildById(int id) {
        if (hasChildren()) {
            return (FormItem) (selectedChild = findChildById(id));
        }
        return null;
    }

    /**
     * The index must be within the Vector; elementAt throws ArrayIndexOutOfBoundsException
     * otherwise.
     */
    public final FormItem selectChildAt(int index) {
        if (hasChildren()) {
            return (FormItem) (selectedChild = ((Vector) value).elementAt(index));
        }
        return null;
    }

    /**
     * Matches by identity; when the child is not in the list the selection stays unchanged and
     * null is returned.
     */
    public final FormItem selectChild(FormItem child) {
        if (hasChildren()) {
            Vector childArray = (Vector) value;
            for (int i = 0; i < childArray.size(); ++i) {
                FormItem item = (FormItem) childArray.elementAt(i);
                if (item == child) {
                    return (FormItem) (selectedChild = item);
                }
            }
        }
        return null;
    }

    /**
     * With nothing selected, the first child is shown; firstElement throws NoSuchElementException
     * on an empty list, and a selectedChild that is not a FormItem yields null.
     */
    public final FormItem getSelectedChild() {
        if (isContainer()) {
            if (selectedChild != null && selectedChild instanceof FormItem) {
                return (FormItem) selectedChild;
            } else if (selectedChild == null) {
                return (FormItem) ((Vector) value).firstElement();
            }
        }
        return null;
    }

    /**
     * Short-circuit: the right icon advances only when the left one returns false.
     */
    public final boolean advanceIcons() {
        return (SpriteSheet.findByIndex(this.leftStyleId).advance()
                || SpriteSheet.findByIndex(this.rightStyleId).advance());
    }

    /**
     * Draws the top and left highlight lines in white.
     */
    private static final void drawRaisedEdge(Graphics g, int color, int x,
            int topY, int width, int height) {
        g.setColor(0xFFFFFF);
        g.drawLine(x, topY, x + width, topY);
        g.drawLine(x, topY, x, topY + height);
    }

    /**
     * Draws the bottom and right shadow lines in 0x404040.
     */
    private static final void drawSunkenEdge(Graphics g, int color, int x,
            int topY, int width, int height) {
        g.setColor(0x404040);
        g.drawLine(x, topY + height, x + width, topY + height);
        g.drawLine(x + width, topY, x + width, topY + height);
    }
}
