/*
 * Loads, caches and paints inline images for chat messages, either emoticons named by a short code
 * or images described by server settings. load and fromSettings pick a cache key and a source;
 * bytes already at hand are decoded at once, an entry already cached is copied or waited on
 * through the waiting pairs, and anything else is fetched: server files through a request answered
 * in onCommand, URLs through loadQueue, drained by a background thread that startWorker starts.
 * decodeImage builds the Sprite and then hands it to each component waiting on that source.
 * Entries are shared by key and counted through addRef and release, and describe writes the
 * settings back as markup.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Component extends SpriteSheet implements CommandHandler, Runnable {

    public int align = 0;
    public int flow = 1;
    /**
     * Source kind: 1 src URL, 2 sid server file, 3 inline dat or mlh, 4 emoticon name; describe,
     * decodeImage and paintAt branch on it.
     */
    private int sourceType;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    /**
     * Counted on the instance stored in cache; addRef increments the stored entry, which need not
     * be this one.
     */
    private int refCount;
    private String label2;
    /**
     * Cache key: the emoticon name, the src URL, the sid, or a CRC or mlh value followed by frame
     * width and height.
     */
    private String key;
    /**
     * Pending fetch address, set before queueing on loadQueue and cleared by run once fetched.
     */
    private String url;
    /**
     * Emoticon name that paintAt draws as text while no sprite exists.
     */
    private String text;
    private ChatMessage owner;
    /**
     * Inline dat bytes, kept so describe can re-encode them; cleared when a decode fails.
     */
    private byte[] data;
    public boolean failed;
    // Pairs of {source, waiter}: the waiter copies the source's sprite once it is decoded
    private static Vector waiting = new Vector();
    /**
     * Components whose url still has to be fetched, taken from the front by run.
     */
    private static Vector loadQueue = new Vector();
    private static boolean workerRunning;
    /**
     * Built with the no-argument constructor, so it never calls register and serves only as the
     * Runnable for the fetch thread.
     */
    private static Component worker = new Component();
    private static Hashtable cache = new Hashtable();
    private boolean appendParams;

    /**
     * Returns the cached emoticon when it already has a sprite; otherwise makes a new registered
     * one keyed by name. Stored bytes are decoded at once; without them a false promptNetwork
     * returns null, a cached but unfinished entry gets the new one as its waiter, and an unknown
     * name is queued for download.
     */
    public static synchronized Component load(String name, boolean promptNetwork) {
        Component component;
        if ((component = findCached(name)) == null || !component.hasSprite()) {
            Component created;
            (created = new Component((byte) 0)).flow = 1;
            created.text = name;
            created.key = name;
            created.sourceType = 4;
            byte[] resourceData;
            if ((resourceData = Component.loadData(name)) != null) {
                created.decodeImage(resourceData);
            } else {
                if (!promptNetwork) {
                    return null;
                }
                // The new component copies the old one's sprite when that decodes; if the old one
                // had failed, it is sent to fetch again so that the decode can happen.
                if (component != null) {
                    Component.waiting.addElement(new Object[]{component, created});
                    synchronized (created) {
                        if (component.failed) {
                            component.buildUrl(name);
                        }
                    }
                } else {
                    created.buildUrl(name);
                }
            }
            component = created;
        }
        // When an older entry sits under the same name, the count goes onto that entry and the new
        // component stays out of the cache.
        component.addRef();
        return component;
    }

    /**
     * Of src, sid, dat and mlh, the last one present sets key and sourceType, while loading
     * prefers dat, then sid, then src; src plus sid gives sourceType 2 and a server request. Any
     * exception yields null, including the NullPointerException Hashtable throws for the null key
     * left when no source is given.
     */
    public static synchronized Component fromSettings(ChatMessage ownerRef, ServerCommand element) {
        Component component = new Component((byte) 0);
        try {
            component.owner = ownerRef;
            component.width = element.getIntParam(33, 0);
            component.height = element.getIntParam(34, 0);
            component.align = element.getIntParam(31, 0);
            component.flow = element.getIntParam(32, 1);
            component.offsetX = element.getIntParam(35, 0);
            component.offsetY = element.getIntParam(36, 0);
            component.frameDelay = element.getIntParam(39, 0);
            component.label2 = element.getParam(15);
            component.frameWidth = element.getIntParam(37, 0);
            component.frameHeight = element.getIntParam(38, 0);
            String src;
            if ((src = element.getParam(27)) != null) {
                component.key = src;
                component.sourceType = 1;
                component.appendParams = element.getParam(76) == null ? true : element.getParam(76).toLowerCase().equals("true");
            }
            String sid;
            if ((sid = element.getParam(28)) != null) {
                component.key = sid;
                component.sourceType = 2;
            }
            String datEncoded = element.getParam(29);
            byte[] decoded = null;
            if (datEncoded != null) {
                decoded = MXit.base64Decode(datEncoded);
                // CRC of the bytes with frame width and height appended as digits, e.g. CRC 4711
                // at 16 by 16 gives "47111616", so the same data at another frame size is cached
                // apart.
                component.key = new StringBuffer().append(Long.toString(MXit.computeCrc(decoded))).append(Integer.toString(component.frameWidth)).append(Integer.toString(component.frameHeight)).toString();
                component.sourceType = 3;
                component.data = decoded;
            }
            String mlh = element.getParam(30);
            // An mlh of "0" counts as absent.
            if (mlh != null && !mlh.equals("0")) {
                component.key = new StringBuffer().append(mlh).append(Integer.toString(component.frameWidth)).append(Integer.toString(component.frameHeight)).toString();
                component.sourceType = 3;
            }
            // An existing entry is copied now or waited on, and this component returns without
            // touching any count or starting a load of its own.
            if (Component.linkCached(component) != null) {
                return component;
            }
            // Only a component with no cached counterpart becomes the cache entry here.
            component.addRef();
            if (decoded != null) {
                component.decodeImage(decoded);
            } else if (sid != null) {
                FileContent fileRef;
                (fileRef = new FileContent()).owner = ownerRef.owner;
                fileRef.temporary = false;
                try {
                    fileRef.recordId = Long.parseLong(sid);
                } catch (Exception exception) {
                    // An unparsable sid falls back to record 0.
                    fileRef.recordId = 0;
                }
                FileContent.store(fileRef, fileRef.recordId);
                // The answer arrives through onCommand on this component.
                ServerSession.sendRequest(fileRef.recordId, 0, 0, component, fileRef.owner);
            } else if (src != null) {
                String path = src;
                Component ownerRef3 = component;
                StringBuffer params = new StringBuffer();
                // The client query string goes after '?', or after '&' when src already has a
                // query; only that appended part has ';' turned into '&'.
                if (ownerRef3.appendParams) {
                    params.append(new StringBuffer().append(path.indexOf('?') == -1 ? '?' : '&').append(MXit.buildQueryString(false, 2)).toString());
                }
                final String query = params.toString().replace(';', '&');
                ownerRef3.url = new StringBuffer().append(path).append(query).toString();
                // Only queued; the fetch begins once startWorker runs.
                Component.loadQueue.addElement(ownerRef3);
            }
        } catch (Exception e) {
            component = null;
        }
        return component;
    }

    public Component(byte type) {
        // Only this constructor calls register; the no-argument one serves the worker.
        this.register();
    }

    public Component() {
    }

    public final void setOwner(ChatMessage ref) {
        this.owner = ref;
    }

    public final int getId() {
        return firstIndex;
    }

    /**
     * Starts a thread only when none is running and work is queued; run clears the flag as it
     * ends.
     */
    public static void startWorker() {
        if (!workerRunning && !loadQueue.isEmpty()) {
            workerRunning = true;
            new Thread(worker).start();
        }
    }

    @Override
    public void run() {
        while (App.state != 4 && !loadQueue.isEmpty()) {
            try {
                // Peeks rather than removes, so an entry whose message is not yet cached stays at
                // the head while the loop polls every 100 ms.
                Component r = (Component) loadQueue.firstElement();
                while (!ChatMessage.isCached(r.owner)) {
                    MXit.sleepMs(100L);
                }
                // Removed before fetching, so an exception from the fetch or decode, swallowed
                // below, drops just this entry and the loop goes on.
                loadQueue.removeElementAt(0);
                if (r.url != null) {
                    // Element 1 of fetchUrl's result holds the body bytes.
                    byte[] data = (byte[]) App.session.fetchUrl(r.url, r.appendParams)[1];
                    r.url = null;
                    // Emoticon downloads are saved under their name, the same string load passes
                    // to loadData.
                    if (r.sourceType == 4) {
                        saveData(r.key, data);
                    }
                    r.decodeImage(data);
                    App.refresh();
                    App.getInstance().invalidate();
                }
            } catch (Throwable throwable) {
            }
        }
        workerRunning = false;
    }

    /**
     * Address from app property r, the frame height of sprite sheet 63 and the name from index 2
     * up to the first '}', e.g. "ab12}" gives sc=12; a name whose first '}' is missing or before
     * index 2 throws StringIndexOutOfBoundsException.
     */
    private void buildUrl(String name) {
        this.url = new StringBuffer().append(MXit.getAppProperty("r", "")).append("?type=emo&mlh=").append(SpriteSheet.findByIndex(63).frameHeight).append("&sc=").append(name.substring(2, name.indexOf('}'))).toString();
        Component.loadQueue.addElement(this);
    }

    /**
     * Turns fetched or stored bytes into the sprite, setting failed on null or undecodable data,
     * then updates the components waiting on this one and drops owners whose messages the session
     * has removed. Any throwable, including a file kind other than 8, leaves failed set and data
     * cleared.
     */
    private synchronized void decodeImage(byte[] data) {
        try {
            Image image;
            synchronized (this) {
                image = null;
                // Each decode decides afresh, so a refetch that succeeds clears an earlier failure.
                this.failed = false;
                if (this.sourceType == 4) {
                    if (data == null) {
                        this.failed = true;
                    } else {
                        FileContent content;
                        if ((content = new FileContent(data)).getKind() != 8) {
                            throw new RuntimeException();
                        }
                        TlvReader reader;
                        (reader = new TlvReader(data)).skipHeader(4);
                        Emoticon decoder;
                        (decoder = new Emoticon(null)).load(reader);
                        image = decoder.getImage();
                        // Frame size is the sheet divided by the grid: a 96 by 32 image with 3
                        // columns and 1 row gives 32 by 32 frames and counts as animated.
                        this.frameWidth = image.getWidth() / decoder.columns;
                        this.width = this.frameWidth;
                        this.frameHeight = image.getHeight() / decoder.rows;
                        this.height = this.frameHeight;
                        this.animated = decoder.columns * decoder.rows > 1;
                        this.frameDelay = decoder.getDelay();
                    }
                } else if (data == null) {
                    this.failed = true;
                } else if ((image = this.scaleImage(MXit.createImage(data))) == null) {
                    this.data = null;
                    this.setSize(20, 20);
                    this.failed = true;
                } else {
                    this.setSize(image.getWidth(), image.getHeight());
                }
                if (!this.failed) {
                    this.sprite = new Sprite(image, this.frameWidth, this.frameHeight);
                    this.resetToLastFrame();
                }
            }
            synchronized (waiting) {
                Object[] pair;
                // Matching pairs are removed whether or not the decode succeeded, and i-- keeps
                // the index on the element that slid into the freed slot; after a failure the
                // waiters stay as they were.
                for (int i = 0; i < waiting.size(); ++i) {
                    if (this != (pair = (Object[]) waiting.elementAt(i))[0]) {
                        continue;
                    }
                    Component waiter = (Component) pair[1];
                    if (!this.failed) {
                        waiter.copyFrom(this);
                    }
                    if (waiter.owner.owner.getSession().isRemoved(waiter.owner)) {
                        waiter.owner = null;
                    }
                    Component.waiting.removeElementAt(i--);
                }
            }
            if (this.owner != null && this.owner.owner.getSession().isRemoved(this.owner)) {
                this.owner = null;
            }
        } catch (Throwable t) {
            this.data = null;
            this.failed = true;
        }
    }

    /**
     * Emoticons come back as their bare name; a sid of 55 with default layout at 20 by 20 gives
     * "::op=img|sid=55|algn=0|flow=1|w=20|h=20|fw=20|fh=20|t=0:". Any exception yields an empty
     * string.
     */
    public String describe() {
        try {
            String desc = null;
            switch (this.sourceType) {
                case 1: {
                    // Percent-encodes newline, '|', '=', ';', '%' and ',' so the URL cannot break
                    // the '|' and '=' separators.
                    desc = new StringBuffer().append("src=").append(MXit.percentEncode(this.key, 0, "\n|=;%,")).toString();
                    break;
                }
                case 2: {
                    desc = new StringBuffer().append("sid=").append(this.key).toString();
                    break;
                }
                case 3: {
                    desc = new StringBuffer().append("dat=").append(MXit.base64Encode(this.data)).toString();
                    break;
                }
                case 4: {
                    return this.key;
                }
                default:
                    break;
            }

            return new StringBuffer().append("::op=img|").append(desc).append("|algn=").append(this.align).append("|flow=").append(this.flow).append("|w=").append(this.width).append("|h=").append(this.height).append("|fw=").append(this.frameWidth).append("|fh=").append(this.frameHeight).append("|t=").append(this.frameDelay).append(":").toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Under the cache lock, stores this component with its first count, or increments whatever
     * entry is already stored under the key.
     */
    private void addRef() {
        Hashtable hashtable = cache;
        synchronized (hashtable) {
            Component ref;
            if ((ref = Component.findCached(this.key)) == null) {
                ++this.refCount;
                cache.put(this.key, this);
            } else {
                ++ref.refCount;
            }
        }
    }

    /**
     * At a count of zero or below, drops the key's cache entry and unregisters; a null key skips
     * both.
     */
    protected void release() {
        --this.refCount;
        if (this.refCount <= 0 && this.key != null) {
            cache.remove(this.key);
            SpriteSheet.unregister(this);
        }
    }

    /**
     * Runs release under the cache lock, serialising it with addRef and findCached; unknown ids do
     * nothing.
     */
    public static void releaseById(int id) {
        Hashtable hashtable = cache;
        synchronized (hashtable) {
            Component component;
            if ((component = Component.getById(id)) != null) {
                component.release();
            }
        }
    }

    public String getLabel() {
        return this.label2;
    }

    public boolean isInteractive() {
        if (this.label2 != null) {
            return true;
        }
        return false;
    }

    /**
     * With a sprite, draws it shifted by the offsets; otherwise the emoticon name (anchor 20 is
     * TOP|LEFT) or an outline box, crossed when failed, then restores the caller's color.
     */
    public void paintAt(Graphics g, int x, int y) {
        if (this.hasSprite()) {
            super.paintAt(g, x + this.offsetX, y + this.offsetY);
            return;
        }
        int fg = g.getColor();
        if (this.sourceType == 4 && this.text != null) {
            g.setColor(Palette.getColor(4));
            g.drawString(this.text, x, y, 20);
        } else {
            g.setColor(Palette.getColor(10));
            g.drawRect(x, y, this.width - 1, this.height - 1);
            if (this.failed) {
                // Draw a cross over the placeholder box
                int sx = x + (this.width >> 1);
                int sy = y + (this.height >> 1);
                int sl = Math.min(App.screenWidth / 30, this.width >> 2);
                g.setColor(Palette.getColor(4));
                g.drawLine(sx - sl, sy - sl, sx + sl, sy + sl);
                g.drawLine(sx - sl, sy + sl, sx + sl, sy - sl);
            }
        }
        g.setColor(fg);
    }

    /**
     * Two overlapping rectangles, one a pixel narrower and one a pixel shorter, form a two-pixel
     * outline with rounded corners. For a 16 by 16 frame with offsets 2 at 0,0 they span 1..18 by
     * 0..19 and 0..19 by 1..18 around the sprite at 2..17, the room setSize adds for interactive
     * images.
     */
    public void paintBorder(int x, int y, int color, Graphics g) {
        if (!this.hasSprite()) {
            return;
        }
        g.setColor(color);
        int left = x + this.offsetX - 2;
        int top = y + this.offsetY - 2;
        g.drawRect(left + 1, top, this.frameWidth + 4 - 3, this.frameHeight + 4 - 1);
        g.drawRect(left, top + 1, this.frameWidth + 4 - 1, this.frameHeight + 4 - 3);
    }

    @Override
    public final void onCommand(ScreenCommand packet) {
        FileContent r;
        if (packet.id == 84 && (r = (FileContent) packet.data) != null) {
            this.decodeImage(r.data);
        }
    }

    /**
     * Any lookup or cast failure, such as an index holding a plain SpriteSheet, yields null.
     */
    public static Component getById(int id) {
        try {
            return (Component) SpriteSheet.findByIndex(id);
        } catch (Exception exception) {
            return null;
        }
    }

    public void onChanged(int componentId) {
    }

    private static Component findCached(String key) {
        Hashtable hashtable = cache;
        synchronized (hashtable) {
            return (Component) cache.get(key);
        }
    }

    /**
     * An image at least as wide or tall as the root screen's inner layout first goes through
     * splitGrid at half those inner sizes. It is split to the frame size only when frameDelay is 0
     * and both frame sizes are set and smaller than the image. Any failure sets all four sizes to
     * 20 and returns null.
     */
    private Image scaleImage(Image image) {
        try {
            Widget container;
            if (((container = ItemScreen.rootScreen.getItemLayout()).innerWidth <= image.getWidth()) || (container.innerHeight <= image.getHeight())) {
                image = SpriteSheet.splitGrid(image, container.innerWidth >> 1, container.innerHeight >> 1);
            }
            if ((this.frameDelay > 0 || this.frameWidth == 0 || this.frameHeight == 0 || this.frameWidth >= image.getWidth()) || this.frameHeight >= image.getHeight()) {
                return image;
            }
            return SpriteSheet.splitGrid(image, this.frameWidth, this.frameHeight);
        } catch (Throwable t) {
            this.frameHeight = 20;
            this.frameWidth = 20;
            this.height = 20;
            this.width = 20;
            return null;
        }
    }

    /**
     * Fills only sizes still 0: frames from the image, outer size as frame plus twice the offset,
     * e.g. 16 with offsetX 3 gives 22. Interactive images then grow by 4 with offsets moved 2 for
     * paintBorder, so 22 becomes 26 and offsetX 5.
     */
    private void setSize(int fw, int fh) {
        this.animated = this.frameDelay > 0;
        if (this.frameWidth == 0) {
            this.frameWidth = fw;
        }
        if (this.frameHeight == 0) {
            this.frameHeight = fh;
        }
        if (this.width == 0) {
            this.width = this.frameWidth + (this.offsetX << 1);
        }
        if (this.height == 0) {
            this.height = this.frameHeight + (this.offsetY << 1);
        }
        if (this.isInteractive()) {
            this.offsetX += 2;
            this.offsetY += 2;
            this.width += 4;
            this.height += 4;
        }
    }

    /**
     * Shares the source's Sprite object instead of decoding again; sizes follow its frames only
     * where this component's are still 0.
     */
    private void copyFrom(Component ref) {
        this.sprite = ref.sprite;
        this.failed = ref.failed;
        this.setSize(ref.frameWidth, ref.frameHeight);
        this.resetToLastFrame();
    }

    /**
     * Under the cache lock, links ref to the entry with its key: copies now if that entry has a
     * sprite, otherwise queues ref as its waiter. Returns the entry, or null when the key is not
     * cached.
     */
    private static Component linkCached(Component ref) {
        Hashtable hashtable = cache;
        synchronized (hashtable) {
            Component cached;
            if ((cached = (Component) cache.get(ref.key)) == null) {
                return null;
            }
            if (cached.hasSprite()) {
                ref.copyFrom(cached);
            } else {
                waiting.addElement(new Object[]{cached, ref});
            }
            return cached;
        }
    }

}
