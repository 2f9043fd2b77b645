/*
 * Shows a row of cells, one per child screen in screens, with the selected child drawn and run
 * below the row. itemMarks runs parallel to screens and holds, per child, a sprite index or -1 for
 * a text cell, so addItem, removeItem and removeSubScreenItem always change both vectors at the
 * same index. getCurrent picks the child from selected, and keys, commands, painting and disposal
 * go to that child first. Left and right keys the child doesn't consume call moveSelection, which
 * keeps topIndex scrolled so the selection stays in view. refreshVisible blinks the scroll arrows
 * when contacts with unread messages lie outside the visible cells.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemStrip extends ItemScreen implements CommandHandler {
  public boolean suspended = false;
  Vector screens = new Vector();
  private Vector itemMarks = new Vector();
  private int logoHeight;
  private int stripCellWidth = Palette.resolveStyle(1, 10).font.stringWidth("Www..");
  private int cellStep = stripCellWidth + 1;
  private int tickCount;
  private int cellTop;
  private int originX;
  private static int arrowSize;
  public static int arrowHalf;
  /**
   * Field initialisers run after the super constructor, so width and cellWidth are already set
   * here; for example width 240, cellWidth 10 and cellStep 41 give (240 - 20) / 41 = 5 cells.
   */
  public int selected, visibleCount = (width - (cellWidth << 1)) / cellStep;
  private int scrollPixels;
  private Widget cursor;
  private boolean blink, moreBefore, moreAfter;

  public ItemStrip(ItemScreen parent, int width, int kind) {
    super(parent, width, 6, kind);
    // Centres the row of visibleCount cells, each stripCellWidth wide plus a one-pixel gap, inside the
    // strip width.
    originX = (this.width - (stripCellWidth + 1) * visibleCount) >> 1;
    // arrowSize and arrowHalf are static, so each new strip overwrites them for every strip.
    arrowSize = getFontBaseline(Palette.resolveStyle(1, 9).font);
    // arrowSize is forced odd, so the next check always passes and arrowHalf becomes (arrowSize +
    // 1) / 2; a baseline of 10 gives arrowSize 11 and arrowHalf 6.
    if (arrowSize % 2 == 0) arrowSize++;
    arrowHalf = arrowSize >> 1;
    if (arrowSize % 2 != 0) arrowHalf++;
    expanded = true;
  }

  public final Widget getMainLayout() {
    return Palette.resolveStyle(1, 9);
  }

  /**
   * Builds the highlight once from lst, placed below the header and the list row and filling the
   * rest of the height; it is reused until updateLayout, handleKey or onHide clears cursor.
   */
  public final Widget getHighlight(Widget lst) {
    if (cursor == null) {
      cursor = lst.copy();
      cursor.cached = false;
      cursor.posX = savedX;
      cursor.setY(savedY + logoHeight + Palette.resolveStyle(1, 9).height);
      cursor.width = width;
      cursor.height = height - logoHeight - getTitleLayout().height - Palette.resolveStyle(1, 9).height;
      cursor.update(mode, true);
    }
    return cursor;
  }

  public final void refreshVisible() {
    // Both flags are cleared on every call and set again only by findUnread, so they drop as soon
    // as the unread contacts come into view.
    moreBefore = false;
    moreAfter = false;
    // Runs only on every twelfth call and only when not all cells fit. The non-short-circuit |
    // makes both findUnread calls run, so both flags are updated.
    if (screens.size() > visibleCount && tickCount++ % 12 == 0 && (findUnread(true) | findUnread(false))) {
      blink = !blink;
      App.repaint();
    }
    if (screens.size() > 0) getCurrent().refreshVisible();
  }

  public final void removeParentItem() {
    if (parent instanceof ItemScreen && getCurrent() instanceof ContactSession) {
      parent.removeSubScreenItem(parent.findSubScreen(getCurrent().getTitle()));
    }
  }

  /**
   * An empty strip ends with selected at -1, because the clamp to 0 is followed by size - 1;
   * getCurrent clamps it again later. Example: visibleCount 4, topIndex 0, sel 5 moves topIndex to
   * 2.
   */
  public final void moveSelection(int sel) {
    if (sel < 0) sel = 0;
    if (sel >= screens.size()) sel = screens.size() - 1;
    selected = sel;
    if (topIndex > selected) topIndex = selected;
    if (selected >= topIndex + visibleCount) topIndex = selected - visibleCount + 1;
    scrollPixels = topIndex * cellStep;
    App.relayout();
  }

  public final boolean handleKey(int keyCode, int gameAction) {
    ItemScreen cur;
    // The current child gets the key first; this method always returns true, so the strip consumes
    // every key.
    if ((cur = getCurrent()) != null && cur.handleKey(keyCode, gameAction)) return true;
    // left / right switch between the items of the strip
    if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
      cursor = null;
      // selected changes before removeParentItem and closeCurrent run, so both act on the newly
      // selected child.
      moveSelection(selected + (gameAction == Canvas.LEFT ? -1 : 1));
      removeParentItem();
      closeCurrent();
    }
    return true;
  }

  public final void closeCurrent() {
    if (getCurrent() instanceof ContactSession) {
      ContactSession session = (ContactSession) getCurrent();
      // The session is removed from the app only while it is the screen on show; the previous
      // screen is shown either way.
      if (App.currentScreen() == session) App.removeScreen(session);
    }
    App.showPrevious();
  }

  public final void updateLayout(boolean create) {
    cursor = null;
    // The header is at least cellHeight tall and the cells start one tenth of the way down; a
    // header of 30 gives cellTop 3.
    logoHeight = subtitleAscent + Palette.resolveStyle(1, 10).marginTop - Palette.resolveStyle(1, 10).marginBottom;
    if (cellHeight > logoHeight) logoHeight = cellHeight;
    cellTop = (logoHeight) / 10;
    Widget w;
    (w = Palette.resolveStyle(1, 7)).posX = savedX;
    w.setY(savedY);
    w.height = logoHeight;
    w.width = width;
    w.update(mode, true);
    Widget lst;
    (lst = Palette.resolveStyle(1, 9)).posX = savedX;
    lst.setY(savedY + logoHeight);
    layoutRegion(create, lst);
  }

  public final void layoutItems() {
    for (int i = 0; i < screens.size(); i++) {
      ItemScreen item = (ItemScreen) screens.elementAt(i);
      // On touch devices or kind 105, children point back to this strip and get BACK unless
      // suspended; otherwise both are taken away.
      if (MXit.hasTouch || kind == 105) {
        item.subMenu = this;
        if (!suspended) item.addCommand(ScreenCommand.BACK);
      } else {
        item.subMenu = null;
        item.removeCommand(ScreenCommand.BACK);
      }
      item.updateLayout(true);
      item.layoutItems();
    }
    super.layoutItems();
  }

  public final void paintContent(Graphics g, int w, int h) {
    int end = screens.size();
    final ItemScreen cur = getCurrent();
    // The cell row is drawn only when bit 0 of App.flags is set and the current child's mode isn't
    // 11.
    if ((App.flags & 1) == 1 && cur.mode != 11) {
      Palette.resolveStyle(1, 7).paint(g);
      final int lh1 = logoHeight - cellTop;
      int lx = originX;
      int ly = cellTop;
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw2 = g.getClipWidth(), ch = g.getClipHeight(), marker = 0, ew;
      // Clips to the cell row so partly scrolled cells don't spill over the header.
      g.setClip(originX, ly, ew = visibleCount * cellStep, lh1 - 1);
      // unselected cells first; the selected one is drawn afterwards outside the clip
      for (int i = topIndex; i < end; i++) {
        if (i != selected) {
          int mark = ((Integer) itemMarks.elementAt(i)).intValue();
          Widget t = Palette.resolveStyle(1, 8);
          String nick = ((ItemScreen) screens.elementAt(i)).title;
          if (kind == 80) {
            Contact contact;
            // For kind 80 each cell shows the contact's nickname and uses the style from
            // resolveStyle(1, 11) when that contact has unread messages.
            if ((contact = Contact.findByLogin(((ItemScreen) screens.elementAt(i)).getTitle())).hasUnread()) t = Palette.resolveStyle(1, 11);
            nick = contact.nickname;
          }
          t.posX = lx;
          t.setY(ly);
          t.width = stripCellWidth;
          t.height = lh1;
          t.update(mode, true);
          t.paint(g);
          if (mark == -1) {
            nick = MXit.truncateToWidthDefault(nick, t.font, t.innerWidth);
            t.drawText(g, nick, t.posX + t.innerX + ((t.innerWidth - t.font.stringWidth(nick)) >> 1), t.innerY + t.getTextOffsetY());
          } else {
            SpriteSheet sheet = SpriteSheet.findByIndex(mark);
            sheet.drawFrame(g, t.posX + ((t.width - sheet.frameWidth) >> 1) + 1, t.posY + ((lh1 - sheet.frameHeight) >> 1), mark);
          }
        } else {
          // The selected cell is skipped here and drawn after the loop, 2 pixels further left and
          // 4 wider, with the clip restored.
          marker = lx - 2;
        }
        if (lx >= ew) break;
        lx += cellStep;
      }
      if (marker != 0) {
        Widget t = Palette.resolveStyle(1, 10);
        t.setX(marker);
        t.setY(savedY);
        t.width = stripCellWidth + 4;
        t.height = logoHeight + 2;
        t.update(mode, true);
        // Restoring the full clip first lets the selected highlight extend past the cell row.
        g.setClip(cx, cy, cw2, ch);
        t.paint(g);
        int mark = ((Integer) itemMarks.elementAt(selected)).intValue();
        // A text cell (-1) is shown in the selected position with sprite index 29.
        if (mark == -1) mark = 29;
        if (mark != -1) {
          SpriteSheet sheet = SpriteSheet.findByIndex(mark);
          sheet.drawFrame(g, marker + ((t.width - sheet.frameWidth) >> 1) + 1, savedY + ((logoHeight - sheet.frameHeight) >> 1), mark);
        }
      }
    }
    cur.paintContent(g, w, h);
    g.setClip(0, 0, App.screenWidth, App.screenHeight);
    hasMore = false;
    if (cur.mode != 11 && visibleCount < end) {
      Widget t;
      int ay = (t = Palette.resolveStyle(1, 9)).innerY + (t.innerHeight >> 1) + (arrowSize >> 1) + 1;
      // Arrows use colour 24; when unread contacts lie beyond them they switch between 25 and -1,
      // and -1 makes drawArrow draw nothing.
      if (topIndex != 0) drawArrow(g, t.innerX + arrowHalf, ay, moreBefore ? (blink ? 25 : -1) : 24, 1);
      // scrollPixels / cellStep equals topIndex, so the right arrow shows while cells remain past
      // the visible window.
      if (scrollPixels / cellStep < end - visibleCount) {
        hasMore = true;
        drawArrow(g, t.innerX + t.innerWidth - arrowHalf, ay, moreAfter ? (blink ? 25 : -1) : 24, -1);
      }
    }
  }
  /**
   * Set by paintContent: true only while the right arrow is shown.
   */
  public boolean hasMore;

  public final boolean scrollBy(int rowsX, int pixelsY) {
    return false;
  }

  // looks for a contact with unread messages outside the visible cells
  private boolean findUnread(boolean left) {
    int i = left ? topIndex - 1 : topIndex + visibleCount;
    boolean up = left;
    Contact contact;
    while (i < screens.size() && i >= 0) {
      contact = Contact.findByLogin(((ItemScreen) screens.elementAt(i)).getTitle());
      if (contact.hasUnread()) {
        if (left) {
          moreBefore = true;
        } else {
          moreAfter = true;
        }
        return true;
      }
      i = up ? --i : ++i;
    }
    return false;
  }

  public final void onHide() {
    cursor = null;
  }

  public final void addItem(ItemScreen item, int mark, boolean accessed) {
    int index;
    // Items are matched by title; an existing match keeps its original mark and position.
    if ((index = indexOfTitle(item)) == -1) {
      screens.addElement(item);
      itemMarks.addElement(new Integer(mark));
      if (!suspended) {
        // Removing before adding leaves exactly one BACK command.
        item.removeCommand(ScreenCommand.BACK);
        item.addCommand(ScreenCommand.BACK);
      }
      item.subMenu = this;
      index = screens.size() - 1;
    }
    if (screens.size() > visibleCount) screens.size();
    if (accessed) {
      moveSelection(index);
    }
  }

  public final void removeSubScreenItem(ItemScreen item) {
    int index;
    if ((index = indexOfTitle(item)) != -1) {
      // Sends a LEFT key while the item is still in the vectors, so the current child may consume
      // it or the selection moves left and the current child closes.
      handleKey(-999, Canvas.LEFT);
      screens.removeElementAt(index);
      itemMarks.removeElementAt(index);
      item.subMenu = null;
      if (screens.size() > 0) {
        App.relayout();
      }
    }
  }

  /** Takes a chat out of the strip and leaves the screens as they are (removeSubScreenItem goes back too). */
  public final void removeItem(ItemScreen item) {
    int index;
    if ((index = indexOfTitle(item)) != -1) {
      screens.removeElementAt(index);
      itemMarks.removeElementAt(index);
      item.subMenu = null;
    }
  }

  private int indexOfTitle(ItemScreen item) {
    for (int i = 0; i < screens.size(); i++) {
      if (((ItemScreen) screens.elementAt(i)).getTitle().equals(item.getTitle())) return i;
    }
    return -1;
  }

  public final ItemScreen getCurrent() {
    // Writes the clamped value back to selected; returns null on an empty strip.
    if (selected >= screens.size()) selected = screens.size() - 1;
    if (selected < 0) selected = 0;
    return screens.isEmpty() ? null : (ItemScreen) screens.elementAt(selected);
  }

  public final void handleCommand(ScreenCommand cmd) {
    getCurrent().handleCommand(cmd);
  }

  public final void activateSelected() {
    getCurrent().activateSelected();
  }

  protected final void handleCommandOn(ScreenCommand cmd, FormItem src) {
    getCurrent().handleCommandOn(cmd, src);
  }

  public final void onCommand(ScreenCommand cmd) {
  }

  /**
   * Draws arrowHalf vertical lines that shrink by two pixels per step, stepping left from x when
   * flip is 1 and right when it is -1. With arrowSize 11 the lines are 11, 9, 7, 5, 3 and 1 pixels
   * long, forming a triangle with its tip arrowHalf - 1 pixels from x.
   */
  private static void drawArrow(Graphics g, int x, int y, int color, int flip) {
    if (color != -1) {
      g.setColor(Palette.getColor(color));
      for (int i = 0; i < arrowHalf; i++) {
        int lineX = x - i * flip;
        g.drawLine(lineX, y - i - 1, lineX, y - arrowSize + i);
      }
    }
  }

  public final void onDispose() {
    if (screens.size() > 0) getCurrent().onDispose();
  }
}
