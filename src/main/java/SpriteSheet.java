/*
 * Cuts images into frames and registers each sheet in a static registry, where it takes a run of
 * global indexes: one per frame, or a single index for an animated sheet. One int can therefore
 * name both a sheet and its frame: findByIndex finds the sheet, with a one-entry cache, and
 * drawFrame turns the index into a local frame. The class also maps colours to positions in a
 * fixed table, scales images, and keeps byte arrays per module name in a record store whose record
 * 1 lists names and record ids. reset clears the registry, index counter and cache together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class SpriteSheet {
  /**
   * indexOfColor returns a position in this table; slot 48 is rewritten on every lookup.
   */
  public static final int[] colorTable = {
    0x00ff0000,             //red
    0x00400000,
    0x00800000,
    0x00C00000,
    0x00ff4040,
    0x00ff8080,
    0x00ffC0C0,
    0x00000000,             //black
    0x00ffff00,             //yellow
    0x00404000,
    0x00808000,
    0x00C0C000,
    0x00ffff40,
    0x00ffff80,
    0x00ffffC0,
    0x00202020,
    0x0000ff00,             //green
    0x00004000,
    0x00008000,
    0x0000C000,
    0x0040ff40,
    0x0080ff80,
    0x00C0ffC0,
    0x00404040,
    0x0000ffff,             //cyan
    0x00004040,
    0x00008080,
    0x0000C0C0,
    0x0040ffff,
    0x0080ffff,
    0x00C0ffff,
    0x00808080,
    0x000000ff,             //blue
    0x00000040,
    0x00000080,
    0x000000C0,
    0x004040ff,
    0x008080ff,
    0x00C0C0ff,
    0x00C0C0C0,
    0x00ff00ff,             //magenta
    0x00400040,
    0x00800080,
    0x00C000C0,
    0x00ff40ff,
    0x00ff80ff,
    0x00ffC0ff,
    0x00ffffff,             //white
    0x00000000,             //replaced by the default style colour on lookup
  };

  Sprite sprite;
  public int frameWidth, frameHeight;
  private int currentFrame;
  /**
   * Inclusive range of global indexes, set by register.
   */
  public int firstIndex, lastIndex;
  public boolean animated;
  private int frameTimer;
  public int frameDelay;
  public String label;
  public int resultCode;
  public String resource;

  private static Vector registry;
  private static int nextIndex;
  private static final SpriteSheet EMPTY = new SpriteSheet();
  private static SpriteSheet lastHit;

  static {
    // Runs reset once, so the registry exists before any sheet registers.
    reset();
  }

  public static void reset() {
    registry = new Vector(5);
    nextIndex = 0;
    lastHit = null;
  }

  public SpriteSheet() {
  }

  /**
   * A null image leaves sprite null: the sheet paints nothing and register reserves one index for
   * it.
   */
  public SpriteSheet(Image image, int frameWidth, int frameHeight, boolean animated) {
    if (image != null) sprite = new Sprite(image, frameWidth, frameHeight);

    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.animated = animated;
    resetToLastFrame();
  }

  public SpriteSheet(Image sheet, int w, int h, boolean wrap, String label, int resultCode, String resourcePath) {
    this(sheet, w, h, false);
    this.label = label;
    this.resultCode = resultCode;
    this.resource = resourcePath;
  }

  /**
   * When no sheet covers i, this sheet registers at the next free indexes, not at i. Otherwise the
   * existing sheet takes this sprite and frame size and keeps its index range.
   */
  public final void replaceAt(int i) {
    SpriteSheet sheet;
    if ((sheet = findByIndex(i)) == EMPTY) register();
    else {
      sheet.sprite = this.sprite;
      sheet.frameWidth = frameWidth;
      sheet.frameHeight = frameHeight;
    }
  }

  public final void register() {
    firstIndex = nextIndex;
    // Example: nextIndex 10 and a sprite of 4 frames give 10..13, and nextIndex becomes 14.
    // Indexes are never reused after unregister.
    lastIndex = firstIndex + (animated || sprite == null ? 1 : sprite.getRawFrameCount()) - 1;
    registry.addElement(this);
    nextIndex = lastIndex + 1;
  }

  public static void unregister(SpriteSheet s) {
    if (s != null) registry.removeElement(s);
    // Clears the cache so findByIndex can't return an unregistered sheet.
    if (s == lastHit) lastHit = null;
  }

  public final void resetToLastFrame() {
    // Animated sheets start on their last frame; a sheet without a sprite has none to go to.
    if (animated && sprite != null) currentFrame = sprite.getRawFrameCount() - 1;
  }

  /**
   * Finds the registered sheet whose index range contains the given index.
   *
   * @return the sheet, or an empty sheet if none matches
   */
  public static SpriteSheet findByIndex(int index) {
    SpriteSheet ss;
    if (lastHit != null && lastHit.firstIndex <= index && index <= lastHit.lastIndex) return lastHit;

    for (int i = 0; i < registry.size(); i++) {
      if ((ss = (SpriteSheet) registry.elementAt(i)).firstIndex <= index && index <= ss.lastIndex) return lastHit = ss;
    }
    // EMPTY has no sprite, so drawing it paints nothing.
    return EMPTY;
  }

  public static SpriteSheet findByLabel(String name) {
    SpriteSheet ss;
    for (int i = 0; i < registry.size(); i++) {
      // Returns the first sheet with that label, or null; name must not be null.
      if (name.equals((ss = (SpriteSheet) registry.elementAt(i)).label)) return ss;
    }
    return null;
  }

  public static int indexOfColor(int color) {
    int i = 0;
    // Slot 48 is refreshed from the root screen's style colour before each search. The first match
    // wins; -1 or no match gives 48.
    colorTable[48] = ItemScreen.rootScreen.getStyleColor(0);
    while (color != -1 && i < 49) {
      if (colorTable[i] == color) return i;
      i++;
    }
    return 48;
  }

  public final void drawFrame(Graphics g, int x, int y, int frame) {
    // For non-animated sheets the global index becomes a local frame: firstIndex 10 and frame 12
    // select frame 2. Animated sheets ignore frame and show their current frame.
    if (!animated) currentFrame = frame - firstIndex;
    paintAt(g, x, y);
  }

  public void paintAt(Graphics g, int screenX, int screenY) {
    if (sprite == null)
      ; else {
      // An out-of-range frame wraps to 0.
      if (currentFrame >= sprite.getRawFrameCount()) currentFrame = 0;
      sprite.setFrame(currentFrame);
      sprite.setPosition(screenX, screenY);
      sprite.paint(g);
    }
  }

  /**
   * Advance animation timer
   */
  public final boolean advance() {
    if (!animated || sprite == null) return false;
    int oldFrame = currentFrame;
    // Each call counts 40 towards frameDelay, so a delay of 120 moves the frame on every third
    // call; it returns true only when the frame changed.
    frameTimer += 40;
    if (frameTimer >= frameDelay) {
      currentFrame = (currentFrame + 1) % sprite.getRawFrameCount();
      frameTimer = 0;
    }
    return oldFrame != currentFrame;
  }

  public final void setFrame(int frame) {
    this.currentFrame = frame;
  }

  public final boolean isAnimated() {
    return animated;
  }

  public synchronized boolean hasSprite() {
    return sprite != null;
  }

  public boolean isInteractive() {
    return false;
  }

  // nearest-neighbour scaling of the image to width x height
  public static Image splitGrid(Image img, int width, int height) {
    int sourceWidth = img.getWidth(), sourceHeight = img.getHeight();
    int[] rgbData = new int[sourceWidth * sourceHeight];
    img.getRGB(rgbData, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    int[] targetData = new int[width * height];
    // Each target row moves the source down sourceHeight / height rows, plus one more whenever the
    // remainder carry reaches height. The column loop advances exactly one source row, so rowSkip
    // adds the rest.
    int rowSkip = (sourceHeight / height - 1) * sourceWidth;
    int rowResidue = sourceHeight % height;
    int colStep = sourceWidth / width;
    int colResidue = sourceWidth % width;

    int offsetT = 0, offsetS = 0, firstResidue = 0;
    for (int row = height; row > 0; row--) {
      int secondResidue = 0;
      for (int col = width; col > 0; col--) {
        targetData[offsetT++] = rgbData[offsetS];
        offsetS += colStep;
        // Columns use the same carry: scaling 10 pixels to 4 reads source columns 0, 2, 5 and 7.
        if ((secondResidue += colResidue) >= width) {
          secondResidue -= width;
          offsetS++;
        }
      }
      offsetS += rowSkip;
      if ((firstResidue += rowResidue) >= height) {
        firstResidue -= height;
        offsetS += sourceWidth;
      }
    }
    return Image.createRGBImage(targetData, width, height, false);
  }

  private static int findRecordIndex(RecordStore store, String name) throws Exception {
    // Record 1 holds a version byte and then a name and record id per data record; getNumRecords()
    // - 1 entries are read. Errors reach the caller.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    in.readByte(); // version
    for (int i = store.getNumRecords() - 1; i > 0; i--) {
      String storedName = in.readUTF();
      int index = in.readInt();
      if (storedName.equals(name)) return index;
    }
    return -1;
  }
  /**
   * Serialises loadData and saveData on the shared store.
   */
  private static Object storeLock = new Object();

  public static byte[] loadData(String moduleName) {
    byte[] raw = null;
    synchronized (storeLock) {
      RecordStore store = null;
      try {
        int index;
        // Opening without create fails if the store is absent; that, a missing name or any other
        // error leaves raw null.
        if ((index = findRecordIndex(store = RecordStore.openRecordStore("q", false), moduleName)) != -1) raw = store.getRecord(index);
      } catch (Exception e) {
      }
      MXit.closeStore(store);
    }
    return raw;
  }

  public static void saveData(String moduleName, byte[] packed) {
    if (packed != null) {
      synchronized (storeLock) {
        RecordStore store = null;
        try {
          store = RecordStore.openRecordStore("q", true);
          boolean newModule;
          if (store.getNumRecords() == 0) {
            byte[] ver = new byte[]{1};
            store.addRecord(ver, 0, ver.length);
          }
          int index;
          if ((index = findRecordIndex(store, moduleName)) == -1) {
            // A new module gets a new record, and its directory entry is appended when record 1 is
            // rebuilt.
            newModule = true;
            index = store.addRecord(packed, 0, packed.length);
          } else {
            newModule = false;
            store.setRecord(index, packed, 0, packed.length);
          }
          byte[] first = store.getRecord(1);
          int headerPos = 1;
          // drop the oldest entries while the store is over its size limit
          if (store.getSize() > 100000) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(first));
            in.readByte();
            for (int size = store.getSize(); size > 100000 && store.getNumRecords() > 2; ) {
              String sName = in.readUTF();
              int rec = in.readInt();
              headerPos += (2 + sName.getBytes().length + 4);
              size -= store.getRecordSize(rec);
              store.deleteRecord(rec);
            }
          }
          ByteArrayOutputStream bOut = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bOut);
          out.writeByte(1);
          // Rebuilds record 1 from the version byte and the surviving entries, then the new
          // module's entry.
          out.write(first, headerPos, first.length - headerPos);
          if (newModule) {
            out.writeUTF(moduleName);
            out.writeInt(index);
          }
          packed = bOut.toByteArray();
          store.setRecord(1, packed, 0, packed.length);
        } catch (Exception e) {
        }
        MXit.closeStore(store);
      }
    }
  }

  public static void appendGisEntry(StringBuffer manifest, String service, String category) {
    // Builds newline-separated entries of pipe-separated key=value fields; err is always 0.
    if (manifest.length() > 0) manifest.append("\n");
    manifest.append("type=gis|nm=" + service);
    manifest.append("|res=" + category);
    manifest.append("|err=" + 0);
  }

  public boolean hasFrame(int frame) {
    return false;
  }
}
