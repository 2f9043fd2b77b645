import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * An emoticon pack (".mxe"): after the 4-byte header, element 96 holds the name, the PNG sheet of
 * all emoticons and one element 97 per emoticon (see Emoticon).
 */
public final class EmoticonPack extends TlvReader {

    public static Vector packs = new Vector();

    public String name;
    public byte[] imageData;
    public Emoticon[] emoticons;
    /** Record id in "cemostore_<login>"; 0 for the default pack, which is never stored. */
    public int storeRecordId;
    /** File id of the pack on the server. */
    public long fileId;
    private Image image;

    public EmoticonPack(byte[] data) {
        super(data);
        skipHeader(4);
        int end = readTagEnd(96);
        name = readString();
        imageData = readBytes();
        Vector list = new Vector();
        // Each Emoticon.load seeks to the end of its own element 97, so this loop steps through
        // the emoticons until the end of element 96.
        while (position < end) {
            Emoticon emoticon = new Emoticon(this);
            emoticon.load(this);
            list.addElement(emoticon);
        }
        emoticons = new Emoticon[list.size()];
        list.copyInto(emoticons);
        // The parsed buffer is dropped once the pack is read; only imageData is kept, for the
        // sheet.
        this.data = null;
    }

    public final Image getImage() {
        if (image == null) {
            image = MXit.createImage(imageData);
        }
        return image;
    }

    public static EmoticonPack find(String name) {
        for (int i = 0; i < packs.size(); i++) {
            EmoticonPack pack = (EmoticonPack)packs.elementAt(i);
            if (pack.name.equals(name)) {
                return pack;
            }
        }
        return null;
    }

    /**
     * The emoticon with the longest code that starts at index from of text, or null.
     */
    public static Emoticon findCode(String text, int from) {
        Emoticon found = null;
        for (int i = 0; i < packs.size(); i++) {
            Emoticon[] list = ((EmoticonPack)packs.elementAt(i)).emoticons;
            for (int j = 0; j < list.length; j++) {
                String code = list[j].code;
                // Empty codes are skipped because startsWith("") matches anywhere. With equal
                // lengths, the first match wins, from the earlier pack.
                if (code.length() > 0 && text.startsWith(code, from) && (found == null || code.length() > found.code.length())) {
                    found = list[j];
                }
            }
        }
        return found;
    }

    /**
     * Rewrites the account's pack list (name, file id pairs in MXit.groupList) from the stored packs
     * and marks the settings for saving.
     */
    public static void saveIndex() {
        MXit.groupList.removeAllElements();
        for (int i = 0; i < packs.size(); i++) {
            EmoticonPack pack = (EmoticonPack)packs.elementAt(i);
            // Only packs kept in the record store (id > 0) are listed; the default pack is left
            // out.
            if (pack.storeRecordId > 0) {
                MXit.groupList.addElement(pack.name);
                MXit.groupList.addElement(Long.toString(pack.fileId));
            }
        }
        MXit.markSettingsDirty();
    }

    /**
     * Loads the packs stored for the current account, replacing those of a previous account. The
     * file ids come from MXit.groupList, so this runs after the account settings are read.
     */
    public static void loadAll() {
        // Walks backwards so removing an element does not skip the next one. The default pack (id
        // 0) stays.
        for (int i = packs.size(); --i >= 0; ) {
            if (((EmoticonPack)packs.elementAt(i)).storeRecordId > 0) {
                packs.removeElementAt(i);
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("cemostore_" + MXit.currentAccount.login, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                try {
                    EmoticonPack pack = new EmoticonPack(store.getRecord(id));
                    // A record whose name matches a pack already loaded, such as the default pack,
                    // is not added.
                    if (find(pack.name) == null) {
                        pack.storeRecordId = id;
                        // j + 1 < size ignores a trailing name that has no id after it. If a name
                        // appears twice, the last pair wins.
                        for (int j = 0; j + 1 < MXit.groupList.size(); j += 2) {
                            if (pack.name.equals(MXit.groupList.elementAt(j))) {
                                pack.fileId = Long.parseLong((String)MXit.groupList.elementAt(j + 1));
                            }
                        }
                        packs.addElement(pack);
                    }
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
        }
        // Runs whether or not loading succeeded.
        MXit.closeStore(store);
    }
}
