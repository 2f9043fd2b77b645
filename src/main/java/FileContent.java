/*
 * Wraps one transferred file's bytes with its name, detected MIME type and transfer state, and
 * acts on the file according to its kind. detectMimeType matches the leading bytes against
 * formatTable and checks them against any name extension. getKind turns the MIME type into the
 * numeric kind that verifyChecksum, decrypt and display switch on. display opens a message
 * archive, installs and applies a skin, shows an image, plays audio or installs an emoticon pack,
 * and returns -1 or an error code. handleCommand routes chat and file-link commands to these
 * methods, and a static table keyed by record id holds files between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class FileContent {
    /**
     * decrypt writes this back as the header, so it must stay equal to the signature the table
     * tests for message archives.
     */
    private static final byte[] mxmMagic = { 77, 88, 77 };
    private static final byte[] riffMagic = { 82, 73, 70, 70 };
    /**
     * The first matching row of formatTable wins, so order matters. The row that lists both of
     * these arrays comes before the one-byte row, so data opening with either pair is typed by
     * that row and not by the shorter signature.
     */
    private static final byte[] mp3SyncHeader = { -1, -15 };
    private static final byte[] aacSyncHeader = { -1, -7 };
    private static final byte[] amrHeader = { 35, 33, 65, 77, 82, 10 };
    private static final byte[] amrWbHeader = { 35, 33, 65, 77, 82, 45, 87, 66 };
    private static final byte[] mp4Header = { 0, 0, 0 };
    private static final byte[] auHeader = { 46, 115, 110, 100 };
    // Each row: one or more magic byte signatures, then the MIME type and the file extension
    private static final Object[][] formatTable = { 
        { new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, "image/png", "png" }, 
        { new byte[] { -1, -40 }, "image/jpeg", "jpg" }, 
        { new byte[] { -1, -40 }, "image/jpeg", "jpeg" }, 
        { mxmMagic, "application/mxit-msgs", "mxm" }, 
        { new byte[] { 77, 88, 69, 1 }, "application/mxit-emo", "mxe" }, 
        { new byte[] { 77, 88, 70, 1 }, "application/mxit-emof", "mxf" }, 
        { new byte[] { 77, 88, 83, 1 }, "application/mxit-skin", "mxs" }, 
        { new byte[] { 77, 84, 104, 100 }, "audio/midi", "mid" },
        { riffMagic, "audio/wav", "wav" }, 
        { mp3SyncHeader, aacSyncHeader, "audio/aac", "aac" }, 
        { new byte[] { -1 }, "audio/mp3", "mp3" }, 
        { amrHeader, "audio/amr", "amr" }, 
        { amrWbHeader, "audio/amr-wb", "awb" }, 
        { mp4Header, "audio/mp4", "mp4" }, 
        { auHeader, "audio/au", "au" } 
    };
    public boolean loaded;
    /**
     * Set to -1 for files built from bytes alone. copy keeps the source's id, and this is the key
     * that store, get and remove use.
     */
    public long recordId;
    public Contact owner;
    public Contact pending;
    public String name;
    public String mimeType;
    public long cacheTime;
    /**
     * Empty by default. display uses it as the session title only when it is not blank.
     */
    public String title = "";
    public int displayFlags;
    public int width;
    public int height;
    /**
     * Set to true by the one-argument constructor, and so by copy as well.
     */
    public boolean temporary;
    public Object cacheHandle;
    /**
     * getSize reports this while data is null, so a file whose bytes are not held still has a
     * length.
     */
    public int storedLength;
    public byte[] data;
    /**
     * The ChatMessage that shows this file, set when the message is made.
     */
    public Object message;
    /**
     * Shared by every instance. It maps a Long record id to a FileContent; store replaces any
     * earlier entry for the same id, and get returns null for an unknown id.
     */
    private static Hashtable assetCache = new Hashtable();

    /**
     * name is assigned before detection so that the extension check in detectMimeType applies.
     * recordId stays 0 and temporary stays false here.
     */
    public FileContent(final byte[] data, final String name) {
        this.name = name;
        this.detectMimeType(data);
    }
    
    /**
     * There is no name, so detection relies on the signatures alone, and unrecognised bytes get
     * the generic octet-stream type.
     */
    public FileContent(final byte[] data) {
        this.recordId = -1L;
        this.temporary = true;
        this.detectMimeType(data);
    }
    
    /**
     * Null data skips all matching and yields the generic octet-stream type.
     */
    public FileContent() {
        this(null);
    }
    
    /**
     * Replaces data, then picks a type in three steps. First it tries the first formatTable row
     * with a signature that is a prefix of data, checked against the name's last dot-separated
     * part when there is one. Next it tries the first row whose extension equals that part, and
     * otherwise it uses octet-stream. For example, bytes matching no row with the name "Clip.AMR"
     * are lowercased to "clip.amr" and take the row whose extension is "amr".
     */
    public final void detectMimeType(final byte[] data) {
        this.data = data;
        String detected;
        detect: {
            if (data != null) {
                rows: for (int i = 0; i < FileContent.formatTable.length; ++i) {
                    final Object[] format = FileContent.formatTable[i];
                    // format.length - 2 counts the signatures in a row, because its last two cells
                    // are the MIME type and the extension.
                    for (int j = 0; j < format.length - 2; ++j) {
                        final byte[] magic = (byte[])format[j];
                        // A signature longer than the data cannot match, so it is passed over
                        // rather than indexed out of range.
                        if (data.length < magic.length) {
                            continue;
                        }
                        int matched;
                        for (matched = 0; matched < magic.length; ++matched) {
                            if (data[matched] != magic[matched]) {
                                // -1 marks a mismatch so the equality test below fails. Only a
                                // full run leaves matched equal to the signature length.
                                matched = -1;
                                break;
                            }
                        }
                        if (matched == magic.length) {
                            final String mime = (String)format[format.length - 2];
                            // A file extension, if present, has to agree with the detected content
                            if (this.name != null) {
                                final String[] parts = MXit.splitText(this.name.toLowerCase(), '.');
                                // A name without a dot splits into one part, and then the
                                // signature decides alone.
                                if (parts.length > 1) {
                                    if (format[format.length - 1].equals(parts[parts.length - 1])) {
                                        detected = mime;
                                    }
                                    else {
                                        // A next row of the same type is tried first, so ".jpeg"
                                        // reaches the jpeg row after the jpg row. Otherwise the
                                        // signature wins over a disagreeing name, but the type is
                                        // withheld. The extension fallback is not tried either,
                                        // because the next step leaves the block.
                                        if (i + 1 < FileContent.formatTable.length && mime.equals(FileContent.formatTable[i + 1][FileContent.formatTable[i + 1].length - 2])) {
                                            continue rows;
                                        }
                                        detected = "application/octet-stream";
                                    }
                                }
                                else {
                                    detected = mime;
                                }
                            }
                            else {
                                detected = mime;
                            }
                            // Leaves the labelled block with detected already set, which skips
                            // both the extension fallback and the octet-stream default.
                            break detect;
                        }
                    }
                }
                // No signature matched: fall back to the file extension
                final String[] parts;
                // Reached only with non-null data. It uses the last dot-separated part, so
                // "a.b.png" compares "png".
                if (this.name != null && (parts = MXit.splitText(this.name.toLowerCase(), '.')).length > 1) {
                    int k = 0;
                    while (k < FileContent.formatTable.length) {
                        final Object[] format = FileContent.formatTable[k];
                        if (format[format.length - 1].equals(parts[parts.length - 1])) {
                            detected = (String)format[format.length - 2];
                            break detect;
                        } else {
                            k++;
                        }
                    }
                }
            }
            // Reached by falling out of the block: either data was null, or neither a signature
            // nor an extension matched.
            detected = "application/octet-stream";
        }
        // A non-blank type set earlier is kept when detection agrees or finds nothing specific. So
        // reloading with null or unrecognised data does not downgrade it to octet-stream.
        if (!MXit.isBlank(this.mimeType) && (this.mimeType.equals(detected) || detected.equals("application/octet-stream"))) {
            return;
        }
        this.mimeType = detected;
    }
    
    public final int getSize() {
        if (this.data == null) {
            return this.storedLength;
        }
        return this.data.length;
    }
    
    /**
     * For skins the argument is ignored. The CRC is reset and fed, in order, the getPid bytes, all
     * data except the last four bytes, and the getActiveName bytes; it is then compared with those
     * last four bytes, and any exception gives false. For other kinds an expected value of 0 skips
     * the check, and any other value is compared with the CRC of the whole data.
     */
    public final boolean verifyChecksum(int expectedCrc) {
        boolean valid = true;
        boolean matches;
        if (this.getKind() == 2) {
            // Skins carry their own CRC in the last four bytes
            try {
                MXit.resetCrc();
                MXit.updateCrc(MXit.getPid().getBytes());
                MXit.updateCrcRange(this.data, 0, this.data.length - 4);
                MXit.updateCrc(MXit.getActiveName().getBytes());
                // readInt is big-endian, so trailer bytes 0x12 0x34 0x56 0x78 read as 0x12345678.
                // That value is compared with the low 32 bits of the CRC.
                final int stored = new DataInputStream(new ByteArrayInputStream(this.data, this.data.length - 4, 4)).readInt();
                if (stored != (int)MXit.getCrc()) {
                    valid = false;
                }
                return valid;
            }
            catch (Exception ex) {
        		return false;
            }
        }
        if (expectedCrc == 0) {
            return true;
        }
        if (expectedCrc == (int)MXit.computeCrc(this.data)) {
            matches = true;
        }
        else {
            matches = false;
        }
        return matches;
    }
    
    /**
     * Only message archives can be encrypted. The flag is bit 0x4 of the byte after the three-byte
     * signature, and data of three bytes or fewer counts as plain.
     */
    private boolean isEncrypted() {
        if (this.getKind() != 1) {
            return false;
        }
        if (this.data.length > 3 && (this.data[3] & 0x4) != 0x0) {
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing unless isEncrypted holds. Otherwise bytes 4 onward go through aesCrypt with
     * false and the key, and data is rebuilt as the archive signature, then the old flag byte with
     * bit 0x4 cleared, then the result. Clearing the bit makes a second call a no-op; for example,
     * a flag byte of 0x07 is written back as 0x03.
     */
    public final void decrypt(final String key) throws IOException {
        if (this.isEncrypted()) {
            byte flags = data[3];
            byte[] body = MXit.aesCrypt(false, key, this.data, 4, this.data.length - 4);
            this.data = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(mxmMagic);
            out.write(flags & -5);
            out.write(body);
            this.data = bytes.toByteArray();
        }
    }
    
    /**
     * Acts on the file by getKind and returns -1 on success, or an error code that handleCommand
     * passes to App.showError. Kinds without a case, including 8 and 0, give 1111, as does any
     * throwable that escapes a case.
     */
    public final int display(final ItemScreen itemScreen) {
        int result = -1;
        try {
            switch (this.getKind()) {
            case 1: {
                // An encrypted archive is not opened. Dialog 63 is shown with this file instead,
                // and the result stays -1.
                if (this.isEncrypted()) {
                    App.canvas.showDialog(App.currentScreen(), 63, this);
                    break;
                }
                final ContactSession contactSession = new ContactSession(itemScreen, this.name, 9, 47);
                if (!MXit.isBlank(this.title)) {
                    contactSession.setTitle(this.title, -1);
                }
                ChatMessage.deserialize(this.data, contactSession);
                contactSession.viewMode = 2;
                // Read only: Back is its one command.
                contactSession.addCommand(ScreenCommand.BACK);
                App.canvas.showScreen(contactSession);
                break;
            }
            case 2: {
                int lowMemory = 0;
                // Installing needs free space strictly larger than the file, so exactly equal
                // space already fails with 1124.
                if (MXit.getFreeSpace() <= this.getSize()) {
                    result = 1124;
                    break;
                }
                App.canvas.showProgress(124, itemScreen);
                App.canvas.serviceRepaints();
                try {
                    // The skin is installed and saved first. selectedSkin is read just before
                    // saveAll and written back after loadSkin, so the value in force before
                    // installing is kept.
                    MXit.installSkin(this.name, this.recordId, this.data);
                    final int selectedSkin = MXit.selectedSkin;
                    MXit.saveAll();
                    // Applying needs room for twice the skin's size. Without it the skin stays
                    // installed but is not applied, and lowMemory makes the code show the name
                    // followed by string 1040 once the progress note is hidden.
                    if (MXit.canAllocate(this.data.length << 1)) {
                        Palette.release();
                        ItemScreen.loadSkin(false);
                        MXit.selectedSkin = selectedSkin;
                        ItemScreen.useSpinner = false;
                        // Constructing a Palette parses the skin into the shared static tables
                        // that release just emptied. The object itself is not kept.
                        new Palette(this.data);
                        ItemScreen.applySkin();
                        ItemScreen.refreshAll(false);
                    }
                    else {
                        lowMemory = 1;
                    }
                }
                catch (RecordStoreFullException ex) {
                    result = 1115;
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    result = 1119;
                }
                catch (Throwable t) {
                    result = 1119;
                }
                // Every Throwable is caught above, so this runs on each path out of the try, error
                // paths included, before any alert.
                App.canvas.hideProgress();
                if (lowMemory != 0) {
                    App.showAlert(new StringBuffer().append(this.name).append(MXit.getStringById(1040)).toString(), itemScreen, false);
                    break;
                }
                break;
            }
            case 3: {
                try {
                    final Form form = new Form(this.name);
                    final Image image = MXit.createImage(this.data);
                    // Layout 3 is ImageItem.LAYOUT_CENTER, and the preferred size is set to the
                    // image's own size.
                    final ImageItem item = new ImageItem((String)null, image, 3, (String)null);
                    item.setPreferredSize(image.getWidth(), image.getHeight());
                    form.append(item);
                    final ItemScreen view = new ItemScreen(form, itemScreen, null, 13, 5);
                    view.addCommand(ScreenCommand.BACK);
                    App.canvas.showScreen(view);
                }
                catch (OutOfMemoryError outOfMemoryError2) {
                    result = 1117;
                    break;
                }
                catch (Throwable t2) {
                    result = 1118;
                    break;
                }
                break;
            }
            case 4: {
                if (!MXit.playMedia(this)) {
                    result = 1111;
                    break;
                }
                break;
            }
            case 5: {
                try {
                    // If the pack fails to parse, the Throwable catch below returns 1112.
                    final EmoticonPack emoticonPack = new EmoticonPack(this.data);
                    final String packName = emoticonPack.name;
                    final boolean isDefault = "DefaultPack".equals(packName);
                    int recordIndex = 0;
                    // A pack whose name is already registered is left alone, and display reports
                    // success.
                    if (EmoticonPack.find(packName) != null) {
                        break;
                    }
                    if (isDefault) {
                        // Decoding the image and reading its height makes a broken image throw
                        // here, giving 1112 before anything is registered.
                        MXit.createImage(emoticonPack.imageData).getHeight();
                        // Map each shortcut to its description from the string table
                        final Hashtable descriptions = new Hashtable();
                        // String ids 500 to 532 inclusive, 33 in all, are scanned, and texts
                        // without a space are skipped. For a text "a b c", the key is "c" and the
                        // description is "a b".
                        for (int i = 500; i <= 532; ++i) {
                            final String text = MXit.getStringById(i);
                            final String[] words = MXit.splitText(text, ' ');
                            if (words.length > 1) {
                                // The last space-separated word is the key, and everything before
                                // the last space is the description.
                                descriptions.put(words[words.length - 1], text.substring(0, text.lastIndexOf(' ')));
                            }
                        }
                        final Emoticon[] emoticons = emoticonPack.emoticons;
                        // Only emoticons whose code has a description get one; the others keep
                        // what the pack gave them.
                        for (int j = 0; j < emoticonPack.emoticons.length; ++j) {
                            final String description = (String)descriptions.get(emoticons[j].code);
                            if (description != null) {
                                emoticons[j].description = description;
                            }
                        }
                    }
                    else {
                        if (MXit.getFreeSpace() <= this.getSize()) {
                            result = 1124;
                            break;
                        }
                        App.canvas.showProgress(125, itemScreen);
                        RecordStore recordStore = null;
                        try {
                            // One record store per account, created if absent, and closed (the
                            // progress note going too) in the finally block even on failure.
                            recordStore = RecordStore.openRecordStore(new StringBuffer().append("cemostore_").append(MXit.currentAccount.login).toString(), true);
                            // recordIndex takes the new record's id. It stays 0 for the default
                            // pack, which is never written to the store.
                            recordIndex = recordStore.addRecord(this.data, 0, this.data.length);
                            // groupList gets two elements per stored pack: the pack name, then the
                            // file's record id as text.
                            MXit.groupList.addElement(emoticonPack.name);
                            MXit.groupList.addElement(Long.toString(this.recordId));
                            MXit.markSettingsDirty();
                        }
                        finally {
                            MXit.closeStore(recordStore);
                            App.canvas.hideProgress();
                        }
                        App.showAlert(new StringBuffer().append(packName).append(MXit.getStringById(1049)).toString(), itemScreen, false);
                    }
                    // Every early exit above breaks out of the switch, so result is -1 here. The
                    // pack is registered with its store record and file id, and the index is saved
                    // only for packs that were stored.
                    if (result == -1) {
                        emoticonPack.storeRecordId = recordIndex;
                        emoticonPack.fileId = this.recordId;
                        EmoticonPack.packs.addElement(emoticonPack);
                        if (!isDefault) {
                            EmoticonPack.saveIndex();
                        }
                        break;
                    }
                    break;
                }
                catch (RecordStoreFullException ex2) {
                    result = 1115;
                    break;
                }
                catch (Throwable t3) {
                    result = 1112;
                    break;
                }
            }
            default:
                result = 1111;
                break;
            }
        }
        catch (Throwable t4) {
            result = 1111;
        }
        return result;
    }
    
    /**
     * The file commands of a chat: the menu's voice note (21), camera (22) and send file (23), and
     * the links of a file message: accept 67, reject 68, open 69, save 70, forward 71 and send 179
     * (both to a contact chosen: 73), 119 the confirmed overwrite of a save.
     */
    public static void handleCommand(final ScreenCommand cmd, final ContactSession chat) {
        // f is null unless cmd.data is a FileContent. Case 73 reads a file and contact pair from
        // cmd.data instead.
        final FileContent f = cmd.data instanceof FileContent ? (FileContent)cmd.data : null;
        // Both assignments happen before the switch, so every case runs with the chat's owner as
        // the current contact and with the command bound to this chat.
        App.currentContact = chat.ownerContact;
        cmd.screen = chat;
        try {
            switch (cmd.id) {
            case 21:
                try {
                    AudioRecorder.open(chat);
                }
                catch (Throwable t) {
                    App.showError(1110, chat, false);
                }
                break;
            case 22:
                final CameraScreen camera = new CameraScreen(chat, 0, 0);
                // The player is checked after the camera screen is built. When it is null, error
                // 1110 is shown and the camera screen is never displayed.
                if (CameraScreen.player == null) {
                    App.showError(1110, chat, false);
                }
                else {
                    App.canvas.show(camera);
                }
                break;
            case 23:
                FileBrowser.navigateTo(cmd, 6);
                break;
            case 67:
                // Requests the file by its record id, passing the chat message found for this
                // file.
                App.session.sendRequestPacket(f.recordId, 0, 0, ChatMessage.findFor(f), null);
                break;
            case 68:
                // Rejecting sends an acknowledgement with 0, drops the file from the static table,
                // and sets its status to the name followed by string 331.
                ServerSession.sendAck(f, 0);
                FileContent.remove(f.recordId);
                ContactSession.setFileStatus(f, f.name + MXit.getStringById(331));
                break;
            case 69:
                // display returns -1 on success; any other value is shown as an error on this
                // chat.
                final int result = f.display(chat);
                if (result != -1) {
                    App.showError(result, chat, false);
                }
                break;
            case 70:
                App.fileManager.save(f);
                break;
            case 119:
                FileBrowser.saveFile(cmd, false);
                break;
            case 71:
            case 179: {
                final ItemScreen list = new ItemScreen(chat, 24, App.KIND_MENU);
                // Leaves out the chat's own contact, the logged-in account, contacts of kind 11
                // and privileged ones. Each row carries command 73 with the file and that contact.
                for (int i = 0; i < Contact.contacts.size(); i++) {
                    final Contact c = (Contact)Contact.contacts.elementAt(i);
                    if (c != chat.ownerContact && c != MXit.currentAccount && c.kind != 11 && !c.isPrivileged()) {
                        list.addItem(new FormItem(c.nickname, new ScreenCommand((short)73, new Object[] { f, c })));
                    }
                }
                list.addCommand(ScreenCommand.CANCEL);
                list.setListener(App.canvas);
                App.canvas.show(list);
                break;
            }
            case 73: {
                final Object[] pick = (Object[])cmd.data;
                final Contact to = (Contact)pick[1];
                // The recipient's session first gets an info line made of the file name, string
                // 333 and the recipient's nickname; then sendRemove is called with the file and
                // the contact.
                to.getSession().addInfo(((FileContent)pick[0]).name + MXit.getStringById(333) + to.nickname, -1);
                ServerSession.sendRemove((FileContent)pick[0], to);
                break;
            }
            }
        }
        catch (Throwable t) {
            // Any throwable from a case shows error 1111 on the chat.
            App.showError(1111, chat, false);
        }
    }

    /**
     * The skin chooser of the settings: 255 lists the base skin and the installed ones
     * (MXit.installedSkins: name, store, time), 256 applies the one chosen (-1 the base) and
     * stores the choice, which the settings sync sends (records 40-43).
     */
    public static void chooseSkin(final ItemScreen back, final ScreenCommand cmd) {
        if (cmd.id == 255) {
            final ItemScreen list = new ItemScreen(back, MXit.getStringById(1253), 0, App.KIND_MENU);
            // installedSkins is flat, with three elements per skin and the name first. Six
            // elements therefore give items -1, 0 and 1, where 0 and 1 are named by elements 0 and
            // 3, and -1 is the base entry labelled with string 1254.
            for (int i = -1; i < MXit.installedSkins.size() / 3; i++) {
                list.addItem(new FormItem(i < 0 ? MXit.getStringById(1254) : (String)MXit.installedSkins.elementAt(i * 3), new ScreenCommand((short)256, new Integer(i))));
            }
            list.addCommand(ScreenCommand.CANCEL);
            list.setListener(App.canvas);
            App.canvas.show(list);
            return;
        }
        // The choice is stored first. Then release waits for App.busy to clear and empties the
        // palette tables, and loadSkin, applySkin and refreshAll run in that order.
        MXit.selectedSkin = ((Integer)cmd.data).intValue();
        MXit.markSettingsDirty();
        Palette.release();
        ItemScreen.loadSkin(false);
        ItemScreen.applySkin();
        ItemScreen.refreshAll(false);
    }

    /**
     * Maps the MIME type to the kind code used by display, verifyChecksum and isEncrypted. The
     * codes are 3 for image, 4 for any type starting "audio", 1 for message archive, 2 for skin, 5
     * for emoticon pack, 8 for the mxf row and 0 for anything else, so octet-stream gives 0.
     */
    public final int getKind() {
        if (this.mimeType.startsWith("image/")) {
            return 3;
        }
        if (this.mimeType.startsWith("audio")) {
            return 4;
        }
        if (this.mimeType.equals("application/mxit-msgs")) {
            return 1;
        }
        if (this.mimeType.equals("application/mxit-skin")) {
            return 2;
        }
        if (this.mimeType.equals("application/mxit-emo")) {
            return 5;
        }
        if (this.mimeType.equals("application/mxit-emof")) {
            return 8;
        }
        return 0;
    }
    
    /**
     * Returns 1 plus the index of the first comma group whose text contains the second
     * dot-separated part of the lowercased name, or 0 when there is no dot or no group matches.
     * For "Photo.JPG" the part is "jpg", which is found in the third group, giving 3. The test is
     * a substring search, and with several dots only the part after the first dot is used.
     */
    public static final int getExtensionIndex(final String fileName) {
        final String[] extensions = MXit.splitText("mxm,mxs,png;jpg;jpeg;bmp;gif,mid;wav;mp3;amr;awb;aac;wma;mmf;mp4;m4a;dcf;au,", ',');
        final String[] parts = MXit.splitText(fileName.toLowerCase(), '.');
        if (parts.length > 1) {
            for (int i = 0; i < extensions.length; ++i) {
                if (extensions[i].indexOf(parts[1]) != -1) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
    
    /**
     * Searches in table order, so the first row for a type wins: image/jpeg gives "jpg", never
     * "jpeg". Types without a row, such as octet-stream, give an empty string.
     */
    public static final String getExtensionForMime(final String mimeType) {
        for (int i = 0; i < FileContent.formatTable.length; ++i) {
            final Object[] format = FileContent.formatTable[i];
            if (format[format.length - 2].equals(mimeType)) {
                return (String)format[format.length - 1];
            }
        }
        return "";
    }
    
    /**
     * The one-argument constructor types the copy from its bytes alone, because name is set only
     * afterwards, and it leaves temporary true. The fields mimeType, pending, message, width,
     * height and cacheHandle are not copied.
     */
    public final FileContent copy() {
        final FileContent fileContent = new FileContent(this.data);
        fileContent.recordId = this.recordId;
        fileContent.owner = this.owner;
        fileContent.storedLength = this.storedLength;
        fileContent.name = this.name;
        fileContent.cacheTime = this.cacheTime;
        fileContent.title = this.title;
        fileContent.displayFlags = this.displayFlags;
        return fileContent;
    }
    
    public static void store(final FileContent fileContent, final long id) {
        FileContent.assetCache.put(new Long(id), fileContent);
    }
    
    public static void remove(final long id) {
        FileContent.assetCache.remove(new Long(id));
    }
    
    public static final FileContent get(final long id) {
        return (FileContent)FileContent.assetCache.get(new Long(id));
    }
}
