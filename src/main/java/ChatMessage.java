import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ChatMessage {

    private boolean isEncrypted() { return ((flags & 0x30) != 0); }

    public final boolean hasKey() { return ((flags & 0x10) != 0); }

    public final boolean isDecoded() { return ((flags & 0x40000) != 0); }

    public final void decode(Contact contact, String key) {

        if (contact != null) {
            contact.statusFlags &= ~0x30;
            if ((flags & 0x40) != 0) { contact.statusFlags |= 0x10; }
            if ((flags & 0x80) != 0) { contact.statusFlags |= 0x20; }
        }

        if (isEncrypted()) {

            String header = "<mxitencrypted ver=\"5.2\"/>";
            int x = body.indexOf("/>");
            if (x >= 0) {
                header = body.substring(0, x + "/>".length());
                body = body.substring(x +  "/>".length(), body.length());
            }

            if ((flags & 0x20) != 0) {
                try {
                    body = MXit.aesCryptString(false, MXit.getAuthKey(), body);
                    flags &= ~0x20;
                    flags |= 0x20000;
                }
                catch (Exception e) {
                    body = header + body;
                }
            }

            if (key == null && contact != null && !contact.isBot())
                key = contact.encryptionKey;
            if ((flags & 0x10) != 0 && key != null) {
                body = MXit.aesCryptString(false, key, body);
                flags &= ~0x10;
                flags |= 0x40000;
            }
        }
    }

    public final String toText() {

        // extract text elements from UICs
        Vector s = owner.getSession().getTextElements(key, count);
        StringBuffer out = new StringBuffer();
        boolean body = false;

        int color = -1;
        for (int i = 0; i < count; i++) {

            char[][] elements = (char[][])s.elementAt(i);
            int start = 0;
            // in the first block, the text starts after the element of type 11
            if (!body) {
                while (elements[start++][0] != '\u000b') {}
                body = true;
            }
            for (int x = start; x < elements.length; x++) {

                char[] tag = elements[x];
                switch (tag[0]) {
                    case '\u0002': { String textBlock = new String(tag, 2, tag.length-2);
                        if ((flags & 0x200) != 0) { textBlock = MXit.escapeText(textBlock); } out.append(textBlock); break; }
                    case '\t': {
                        char style = tag[1];
                        if (style != '\0') {
                            if ((style & 1) == 1) { out.append("*"); break; }
                            if ((style & 2) == 2) { out.append("/"); break; }
                            if ((style & 4) == 4) { out.append("_"); }
                        }
                        break;
                    }
                    case '\f': { out.append("\n"); break; }

                    case '\u0001': { color = MXit.getInt(tag, 1); out.append("#").append(MXit.formatNumber(Integer.toHexString(color), 6, '0')); break; }
                    case '\u0003': { if (color != -1) { out.append("#??????"); color = -1; } break; }
                    case '\u0004': { String url = new String(tag, 7, tag.length-7); out.append(url); break; }
                    case '\u0007': { if (tag[4] == '\0') { out.append(Component.getById(tag[2]).getLabel()); } break; }
                    case '\n': { out.append(WebLink.toText(tag)); break; }
                    case '\u000f': { out.append(".").append((tag[1] > 0) ? "+" : "-"); break; }
                    default: break;
                }
            }
        }
        return out.toString();
    }

    public final int render(Contact c, Vector s) {

        if ((this.flags & 0x10) != 0 && !isDecoded()) {
            ContactSession.addText(MXit.getStringById(1043), s);
            ContactSession.addLink(MXit.getStringById(27), (short)72, this, ItemScreen.bodyFont, s);
            return 0;
        }
        else if (kind == -1) {

            Font bodyFont = ItemScreen.bodyFont;

            ContactSession.addText(((item.data == null) ? "" : MXit.getStringById(1041)) + item.name, s);
            if (item.data == null) {
                ContactSession.setFontStyle(5, s);
                ContactSession.addText(" (" + Math.max(1, item.getSize() >>  10) + " KB) ", s);
                ContactSession.setFontStyle(0, s);
                ContactSession.addLink(MXit.getStringById(6), (short)67, item, bodyFont, s);
                ContactSession.addText(" ", s);
                ContactSession.addLink(MXit.getStringById(5), (short)68, item, bodyFont, s);
                MXit.setIndicator(c, 0);
            }
            else {
                ContactSession.addText(" ", s);
                ContactSession.addLink(MXit.getStringById(19), (short)69, item, bodyFont, s);
                if ((this.item.displayFlags & 0x5c) != 0) {
                    ContactSession.addText(" ", s);
                    ContactSession.addLink(MXit.getStringById(20), (short)70, item, bodyFont, s);
                }
                if ((this.item.displayFlags & 0x1c01) != 0) {
                    ContactSession.addText(" ", s);
                    ContactSession.addLink(MXit.getStringById(24), (short)71, item, bodyFont, s);
                }
                if (MXit.picturesEnabled && this.item.getKind() == 3) {
                    ContactSession.addText(" ", s);
                    ContactSession.addLink(MXit.getStringById(81), (short)179,  item, bodyFont, s);
                }
                MXit.setIndicator(c, 3);
            }

            return 0;
        }

        return ContactSession.renderBody(body, this, s, true);
    }

    public final String extractHeader(Contact contact) {

        String header = null;

        boolean special = (contact.isSpecialType() || contact.isBroadcast());
        int x = (special ? body.indexOf(">\n") : -1);
        if (x > 0 && body.charAt(0) == '<') {
            header = body.substring(1, x);
            body = body.substring(x + ">\n".length());
        }

        return header;
    }

    public Contact owner;
    public String label;
    public int timestamp, count;

    public int kind;
    public FileContent item;

    // message text
    public String body;

    // message state
    public int flags;
    public int state;

    // ui code
    public Object key;

    private static boolean warned;
    private static Vector cache = new Vector();


    public ChatMessage(FileContent item) {
        this(item.owner, (int)(item.cacheTime / 1000), -1, "");
        this.item = item;
        item.message = this;
    }

    public ChatMessage(Contact recipient, String body) { this(recipient, 0, 2, body); }

    public ChatMessage(Contact owner, int timestamp, int kind, String body) {
        flags = 0x200;

        this.owner = owner;
        this.timestamp = timestamp;
        if (this.timestamp == 0)
            this.timestamp = (int)(System.currentTimeMillis() / 1000 - ServerResponse.timeOffset);

        this.kind = kind;
        this.body = body;
    }

    public final void cache() {

        if (owner == null)
            return;

        if (!isEncrypted())
            body = null;

        synchronized (cache) {
            if (cache.size() < 700 && (Runtime.getRuntime().freeMemory() >= 70060L || MXit.canAllocate(70060)))
                {  }
            else {
                // free memory before adding
                while (cache.size() > 10 && (cache.size() > 665 || Runtime.getRuntime().freeMemory() < 66557L)) {
                    Contact.releaseImages();
                    int pass = Math.max(1, cache.size() / 10);
                    for (int x = 0; x < pass && !cache.isEmpty(); x++)
                        evict((ChatMessage)cache.firstElement(), true, true, true);
                }
                if (!warned) {
                    warned = true;
                    App.showMessage(1052, null, false);
                }
            }

            cache.addElement(this);
        }
    }

    public static ChatMessage findFor(FileContent content) {
        if (content.message instanceof ChatMessage)
            return (ChatMessage)content.message;
        else {
            synchronized (cache) {
                for (int x = 0; x < cache.size(); x++) {
                    ChatMessage cm = (ChatMessage)cache.elementAt(x);
                    if (cm.item == content)
                        return cm;
                }
            }
        }
        return null;
    }

    // most recent cached messages of the given contact, newest first
    public static Vector recentFor(int max, Contact contact) {

        Vector result = new Vector();
        synchronized (ChatMessage.getCache()) {

            int count = 0, len = ChatMessage.getCache().size()-1;
            for (int x = len; x >= 0 && max > count; x--) {

                ChatMessage msg = (ChatMessage)ChatMessage.getCache().elementAt(x);
                if (msg.state != 4 && msg.owner == contact) {
                    result.addElement(msg);
                    count++;
                }
            }
        }
        return result;
    }

    public static byte[] serialize(Vector elements, int max) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            int count = Math.min(elements.size(), max);
            String me = MXit.currentAccount.login;

            out.writeInt(1297632514);
            out.writeInt(4);
            out.writeInt(count);
            for (int i = count-1; i >= 0; i--) {

                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream record = new DataOutputStream(recordBytes);

                ChatMessage m = (ChatMessage)elements.elementAt(i);
                String other = m.owner.login;

                record.writeLong(m.timestamp);
                if (m.state == 1) {
                    record.writeUTF(me);
                    record.writeUTF(other);
                }
                else {
                    record.writeUTF(other);
                    record.writeUTF(me);
                }

                record.writeUTF(m.toText());
                record.writeInt(m.flags & 0x630);

                byte[] content = recordBytes.toByteArray();
                out.writeInt(content.length);
                out.write(content);
            }

            byte[] result = baos.toByteArray();
            baos.close();
            return result;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void removeAllFor(ContactSession session) {
        synchronized (ChatMessage.getCache()) {
            for (int x = 0; x < ChatMessage.getCache().size(); x++) {
                ChatMessage m = (ChatMessage)ChatMessage.getCache().elementAt(x);
                if (!m.owner.hasSession() || m.owner.getSession() != session)
                    { }
                else {
                    evict(m, true, true, true);
                    x--;
                }
            }
        }
    }

    public static int evict(ChatMessage message, boolean remove, boolean release, boolean refresh) {
        int pos = -1;
        if (message != null) {
            synchronized (ChatMessage.getCache()) {
                pos = (message.owner.hasSession() ? message.owner.getSession().removeElements(message.key, message.count, remove, release, refresh) : -1);
                ChatMessage.cache.removeElement(message);
            }
        }
        return pos;
    }

    public static void deserialize(byte[] data, ContactSession session) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            DataInputStream record = input;

            String account = "";
            int f = input.readInt();
            // in this format every record is length-prefixed and carries its flags
            boolean split = ((f & 1) == 0);
            int count;
            if (!split)
                count = input.readInt();
            else {
                byte[] header = readBlock(input);
                record = new DataInputStream(new ByteArrayInputStream(header));
                count = record.readInt();
            }

            for (int i = 0; i < count; i++) {

                if (split) {
                    byte[] content = readBlock(input);

                    record = new DataInputStream(new ByteArrayInputStream(content));
                }

                long timestamp = record.readLong();
                String from = record.readUTF();
                String to = record.readUTF();
                if (i == 0)
                    account = (!MXit.equalsIgnoreCaseStr(to, MXit.currentAccount.login) ? from : to);
                String body = record.readUTF();
                int flags = (split ? record.readInt() : 0);

                int sender, recipient;
                if (from.equals(account)) {
                    sender = 3;
                    recipient = 4;
                }
                else {
                    sender = 4;
                    recipient = 3;
                }

                Vector elements = new Vector();
                ContactSession.addHeader(sender, recipient, from, to, (int)timestamp, elements);
                ChatMessage m = new ChatMessage(null, body);

                m.flags = flags;
                m.render(session.ownerContact, elements);

                session.addMessage(m, elements, session.mode, -1);
            }
            input.close();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }

    }

    public static Vector getCache() { return cache; }

    public static boolean isCached(ChatMessage message) { return cache.contains(message); }

    // reads a length-prefixed block that must fit in the remaining input
    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available())
            throw new EOFException();
        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
