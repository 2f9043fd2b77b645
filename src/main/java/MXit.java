/*
 * Holds the MIDlet's shared state in static fields, together with the helpers that act on it:
 * capability detection, text and URL encoding, CRC-32, AES with base 64, pixel drawing into int
 * arrays, media playback and record-store persistence. startApp derives flags from the "capd"
 * descriptor bits and builds the CRC and base 64 tables before App.init runs. loadSettings
 * restores strings and the "mx" store, and applyAccountSettings loads the per-login "a" store,
 * whose field order saveAll and loadAccountState share. Settings also travel to the server as
 * key-type-length records from serializeSettings, which applyUpdates reads back; a CRC skips
 * unchanged uploads. Media calls share one lock, and run performs one flagged background job per
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MXit extends MIDlet implements Runnable, CommandListener, PlayerListener
{
	/**
	 * Most of the flags from here down to hasNativeMenu are filled once by startApp, from
	 * capabilityBits or from device system properties.
	 */
	public static boolean supportsTranscoding;
	public static boolean lowMemoryMode = false;
	public static boolean fullScreenMode = false;
	public static boolean hasWirelessMessaging = false;
	/**
	 * When true, createScaledImage returns decoded images at their own size instead of fitting
	 * them to the font.
	 */
	public static boolean skipImageScaling;
	/**
	 * Read from capd bit 8192 only when hasNewFormat is true; otherwise it keeps its default of
	 * false.
	 */
	public static boolean useSmallFonts;
	/**
	 * When true, playerUpdate deallocates a stopped player before closePlayer handles it.
	 */
	private static boolean deallocateOnStop;
	/**
	 * Divides every vibration length by ten in vibrate, and picks the 25 ms probe instead of 250
	 * ms in loadSettings.
	 */
	private static boolean shortVibrate;
	
	/** Device supports file-system access. */
	public static boolean supportsFileConnection;
	
	/** Device supports audio recording. */
	public static boolean supportsRecording;
	
	/** Device supports video capture. */
	public static boolean supportsVideoCapture;
	/**
	 * When false, saveState stores false in place of midiFlag and loadState does not read midiFlag
	 * back.
	 */
	public static boolean supportsMidi = true;
	/**
	 * Decides the default channelMode in applyDefaults: 3 when tones are supported, else 2.
	 */
	public static boolean supportsTones = true;
	public static boolean supportsMp3;
	
	public static boolean allowBackground;
	public static boolean supportsAac;
	public static boolean hasTouch;
	/**
	 * True when capd bit 0x40000000 is clear. It adds hideKeyHints to the "a" store and key 13 to
	 * the server settings, so the writer and the reader of a store must see the same value.
	 */
	public static boolean hasNewFormat;	
	
	public static boolean hasWapPush;
	public static boolean hasGps;
	/**
	 * 3 when capd bit 0x08000000 is set, else 2.
	 */
	public static int screenDensity;
	public static boolean hasCameraFlash;
	
	public static boolean useLegacyLayout;
	/**
	 * When set, it turns useLegacyLayout off in the same way hasExtraKeys does.
	 */
	private static boolean hasFixedLayout;
	public static boolean hasExtraKeys;
	public static boolean useAltLayout;
	public static boolean hasSmsSupport;
	public static boolean hasBluetooth;
	public static boolean hasInfrared;
	public static boolean hasNativeMenu;

	/**
	 * Bit mask from the "capd" descriptor property. startApp derives the flags above from it,
	 * buildQueryString sends it as "capd", and saveAll tests bit 0x20000000 to decide whether
	 * lastUrl is stored.
	 */
	private static long capabilityBits;
	/**
	 * Result of the resource install in run: 0 on success and a negative code for each failure.
	 * buildErrorReportUrl sends it as "ec".
	 */
	public static int lastErrorCode;
	/**
	 * Set to 5 by the install error dialog; buildErrorReportUrl then returns the report without
	 * URL-encoding.
	 */
	public static int errorPage;
	
	/**
	 * Keys of the built-in tones. createPlayer looks each key up in Palette.keys for the sound
	 * bytes and in Palette.values for the content type, and playSound maps playId 1 to the first
	 * entry.
	 */
	public static Object[] mediaTones = new String[] {"m1", "m2", "m3", "m4"};
	
	/** Contains all UI text used in client. */
	private static Hashtable stringTable;
	
	/** Static instance of this class. */
	private static MXit instance;

	/**
	 * Entries are int[3]: a pattern index, a slot id, and a flag that, when 0, plays the pattern
	 * even if that slot is muted. run drains the queue when vibrationQueueActive is set.
	 */
	public static Vector vibrationQueue = new Vector();
	public static boolean vibrationQueueActive;
	
	/**
	 * An item that was asked for while another player was active. clearPendingPlayer hands it to
	 * the event queue once that player closes or is released.
	 */
	private static Object pendingPlayer;
	/**
	 * The Player now playing, or null. It is typed Object, cast to Player where used, and guarded
	 * by lock.
	 */
	public static Object currentPlayer;
	/**
	 * describeMedia text of the item started last. playMedia ignores a request for the same item
	 * while a player is still set.
	 */
	private static String lastMediaKey;
	/**
	 * True while a player for a received file exists. createPlayer sets it and refreshes the UI;
	 * closePlayer clears it and reloads the UI.
	 */
	public static boolean playerCreated;
	
	/**
	 * Guards currentPlayer, pendingPlayer, playerCache and the App.events additions made by the
	 * media code.
	 */
	private static Object lock = new Object();
	
	/**
	 * defaultVolume comes from the "a" store and also gives currentVolume its start value.
	 * currentVolume is the level applied to players and is 0 while muted. savedVolume holds the
	 * level that unmuting restores.
	 */
	public static int defaultVolume = 80;
	public static int currentVolume = 80;
	public static int savedVolume = 80;
	
	/**
	 * Each row starts with a content type the client uses and then lists other names a platform
	 * may report for it. findSupportedMediaType returns the first of those names the platform
	 * supports.
	 */
	private static String[][] mediaTypeTable = 
	{
		{"audio/wav", "audio/x-wav"},
		{"audio/mp3", "audio/mpeg", "audio/mpeg3"},
		{"audio/aac", "audio/mp4"}
	};

	/** Avatar updates to send (large and small images). */
	public static Vector largeAvatarRequests = new Vector();
	
	/** Avatar updates to send (small images only). */
	public static Vector smallAvatarRequests = new Vector();
	
	/**
	 * Set by callers before startBackgroundWork, so that run sends the queued avatar requests.
	 */
	public static boolean sendingAvatarRequests;
	/**
	 * Index of the selected account in accountRecords, counted in whole five-item entries.
	 */
	public static int selectedIndex;
    /**
     * Number of accounts read from the "mx" store; removeAccount lowers it and the legacy
     * migration in loadSettings sets it to 1.
     */
    public static int accountCount;
    
	/**
	 * A list of all the last users that logged into this client, five items
	 * per user: login, name, secondary name, status [Integer] and channel
	 * mode [Integer].
	 */
	public static Vector accountRecords = new Vector();

	/**
	 * Own-account icon bytes keyed by login, or by active name when there is no login. saveState
	 * writes them to the "mx" store.
	 */
	public static Hashtable avatarBytes = new Hashtable();
	/**
	 * Set by saveAvatars when avatarBytes changed; periodicFlush then calls saveState.
	 */
	private static boolean stateDirty;
	public static boolean loggedIn = false;
	public static int sessionState = 0;
	
	/**
	 * Tone players kept open and reused, keyed by tone key. It is set to null once caching is
	 * switched off.
	 */
	private static Hashtable playerCache = new Hashtable();
	/**
	 * Cleared for good after the first playback failure while caching is on. Later uses of
	 * playerCache check this flag, or check for null, first.
	 */
	private static boolean cachePlayers = true;
    
    /** Shadow intensity tables, one per shadow size. */
    private static final byte[][] shadowTables =
    {
		{67, 0, 0, 0},
		{23, 78, 0, 78, 44, 0, 0, 0, 0},
		{0, 22, 76, 0, 22, 93, 39, 0, 76, 39, 0, 0, 0, 0, 0, 0},
		{0, 0, 33, 70, 94, 0, 58, 87, 37, 6, 33, 87, 7, 0, 0, 81, 34, 0, 0, 0, 94, 6, 0, 0, 0},
		{0, 0, 0, 11, 53, 83, 0, 0, 31, 91, 61, 15, 0, 33, 92, 25, 0, 0, 11, 91, 25, 0, 0, 0, 53, 61, 0, 0, 0, 0,
		 83, 15, 0, 0, 0, 0}
	};
    
    /** CRC32 table. */
    private static long[] crcTable;
    
    /** CRC32 checksum. */
    private static long crcValue;
    
    /** Encrypt S-box. */
    private static byte[] aesSbox;
    
    /** Decrypt S-box. */
    private static byte[] aesInvSbox;

    /** The round constant word array. */
    private static final int aesRcon[] =
    {
    	0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x1B, 0x36, 0x6C, 0xD8,
    	0xAB, 0x4D, 0x9A, 0x2F, 0x5E, 0xBC, 0x63, 0xC6, 0x97, 0x35, 0x6A, 0xD4,
    	0xB3, 0x7D, 0xFA, 0xEF, 0xC5, 0x91
    };
    
    /** Number of rounds. */
    private static int aesRounds;
    
    /** Key schedule to use. */
    private static int[][] aesKeySchedule;
    /**
     * The four 32-bit little-endian words of the block being processed. loadBlock fills them,
     * cipherBlock or invCipher transforms them, and storeBlock writes them out; the synchronized
     * aesCrypt keeps two calls from sharing them.
     */
    private static int aesState0;
    private static int aesState1;
    private static int aesState2;
    private static int aesState3;
    /**
     * Direction chosen by the last aesCrypt call; cipherBlock reads it to pick encryption or
     * invCipher.
     */
    private static boolean aesEncrypting;
    
    /** Base 64 encoding alphabet. */
    private static byte[] base64Alphabet;
    
    /** Base 64 decoding alphabet. */
    private static byte[] base64Reverse;
	
	public static boolean resourcesLoaded;
	public static boolean sessionClosed;
	
	/** Account settings have changed and need to be stored. */
	public static boolean settingsPending;
	
	/**
	 * Time of the first change since the last save; periodicFlush waits three seconds from it.
	 */
	private static long lastSettingsChange;
    
    public static int selectedSlot = 1;

	/**
	 * Parallel per-slot arrays. Index Contact.getTypeIndex(0) holds the active account's name and
	 * secondary name, and slots 4 to 7 are the extra entries that setSlotEnabled and
	 * serializeSettings treat specially.
	 */
	private static boolean[] slotEnabled = new boolean[8];
	private static String[] slotNames = new String[8];
	private static String[] slotSecondaryNames = new String[8];
	private static String[] slotTertiary = new String[8];
	/**
	 * Lock and mute flags for slots 0 to 2, synced with the server as records 11 and 12.
	 */
	private static boolean[] slotLocked = {false, false, false};
	private static boolean[] slotMuted = {false, false, false};
	/**
	 * Three bytes per (slotId, slot) pair and four pairs per slotId, so the 36 bytes cover slotIds
	 * 0 to 2. The first byte of a pair is a tone number (getSlotValue) and the second a vibrate
	 * flag (isSlotFlagSet); slotId 1, slot 2 uses bytes 18 and 19.
	 */
	private static byte[] slotSettings = {2, 0, 0, 3, 0, 0, 1, 0, 0, 4, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1,
			0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
	
	/**
	 * Written first in the "mx" store; old "a" stores up to version 103 also carry it.
	 */
	public static boolean savedFlag;
	public static boolean midiFlag;
	
	public static boolean showPresence = true;
	/**
	 * While set, run skips every queued vibration pattern.
	 */
	public static boolean altMode;
	public static boolean showTimestamps;
	public static boolean clearChatOnExit;
	public static boolean showAlerts;

	/** Sound muted. */
	public static boolean muted;

	public static boolean autoLogin = true;
	
	/** Store the secondary name of the active slot. */
	public static boolean rememberPassword = true;
	
	/** Last URL. */
	public static String lastUrl = null;

	public static String clientId = "";

	/**
	 * Length-prefixed token: two hex digits give the length of the id that follows, and the rest
	 * is the tail. getTokenTail returns that tail, and getEncryptedSecondary uses it as the key.
	 */
	public static String userToken = "";
	
	/**
	 * serverHost and serverPort are synced with the server inside record 31, as keys 32 and 33.
	 */
	public static String serverHost = "";
	
	public static String serverPort = "";
	
	public static boolean hideKeyHints;
	
	public static boolean autoPlayMedia = true;
	
	/** Polling interval in millis (ka). */
	public static int pollInterval = 300000;
	
	/** Polling mode. */
	public static int pollMode = 0;

	/** Current account information. */
	public static Contact currentAccount = new Contact(0, "", "", "", 0, 1000, null);

	/** The status mode to display. */
	public static int statusMode = 1;
	
	public static boolean sessionOpen;
	
	public static boolean avatarsVisible = true;
	
	/**
	 * Four profile values; isProfileIncomplete reports true while any of them is blank.
	 */
	public static String contactKeyA = "";
	public static String contactKeyB = "";
	public static String contactKeyC = "";
	public static String contactKeyD = "";
	
	/** Default country code. */
	public static String countryCode = "";
	
	/** Default cell code. */
	public static String cellCode = "";
	
	/** Default network prefix. */
	public static String networkPrefix = "";
	
	/** Default IP prefix. */
	public static String ipPrefix = "";
	
	/** Client language code. */
	public static String localeCode = "";

	public static long lastLoginTime = -1L;
	
	/** Whether vibration is supported or not. */
	public static boolean vibrationSupported = false;
	
	/** Has balance information received from server. */
	public static boolean hasBalance;
	
	/** Server time of the last settings change (login reply, profile "lastmodified", cm 58 reply). */
	public static long lastSyncTime;
	
	/** Installed skins, three items each: name, store key and last update. */
	public static Vector installedSkins = new Vector();
	
	/**
	 * Two strings per group; saveAll writes the pair count and loadAccountState reads twice that
	 * many strings.
	 */
	public static Vector groupList = new Vector();
	
	/** Record store version. */
	private static int recordVersion;
	
	/** Transport mode. */
	public static int channelMode;
	
	/** Contact refresh interval in seconds. */
	public static int refreshSeconds = 600;
	
	/**
	 * Synced as key 26; applying it from the server also calls ItemScreen.initFonts.
	 */
	public static int historyLimit = 8;
	
	/**
	 * formatVersion shows it as three digits and a dot: 7 gives "007.".
	 */
	public static int versionMinor;
	
	/** Index of the selected entry in {@link #installedSkins}. */
	public static int selectedSkin = -1;
	
	/** Local storage mode. */
	public static int storageMode = 0;
	
	/** Last set status code. */
	public static int lastStatusCode = -1;
	
    /**
     * Copied from allowBackground in loadSettings.
     */
    public static boolean freeSmsLimited;
    
    public static boolean limitNoticeReceived;
	
	/**
	 * At ten or more, saveAll stores channel mode 1 instead of channelMode.
	 */
	public static int connectTimeouts;
	
	/**
	 * Synced with the server as key 30.
	 */
	public static String lastMessage = "";
	
	public static boolean chatNotifications;
	
	private static boolean notifyQuiet;
	
	/** The last five status texts, separated by newlines. */
	public static String recentStatusText = "";
	
	/** A list of blocked users. */
	public static Vector blockedList = new Vector();
	
	public static boolean customListEnabled = true;
	
	/** Context downloads that have been requested. */
	public static final Vector pendingContextDownloads = new Vector();
	
	/** Local settings change time in milliseconds. */
	public static long settingsTimestamp;
	
	/** CRC of the last synchronised settings. */
	public static long settingsCrc;
	
	/** A record store without user suffix is present. */
	public static boolean hasRecordStore;
	
	/**
	 * Cleared by applyUpdates once no context download is pending.
	 */
	public static boolean contextPending = false;
	
	/** Settings have to be sent to server if {@code true}. */
	public static boolean pendingUserSettings = false;

	/** The default session's worker runs (ServerSession.start); ServerSession.stop clears it. */
	public static boolean sessionWorkerRunning;
	
	/** A socket has opened at least once. */
	public static boolean socketEverOpened;
	
	/** The roster was cleared at login because its stamp changed. */
	public static boolean contactsReset;
	
	/** Settings are kept on the server ("/client/settings", "usersettings_context" downloads). */
	public static boolean settingsSyncEnabled = true;
	
	/** Settings blob from the server (base64) not applied yet, see ServerSession.applySettings. */
	private static String pendingSettings = "";
	/**
	 * setPendingSettings keeps it equal to isBlank(pendingSettings).
	 */
	public static boolean noPendingSettings = true;
	
	/** Chat messages queued for sending and not yet answered by the server. */
	public static int pendingMessageCount;
	
	/** Stored pictures, three items each: stamp, login and "0" (stored) or "3". */
	public static Vector pictureCache = new Vector();
	
	/** Roster and avatars changed; periodicFlush saves them. */
	private static boolean contactsDirty;
	private static boolean avatarsDirty;
	
	/** Options of the own multi-tap editor (MultiTapTextField); customInput selects it over the native TextBox. */
	public static boolean customInput = true;
	public static boolean hasKeyboard;
	public static boolean keyboardOpen;
	public static boolean hashIsSpace;
	public static boolean starIsSpace;
	public static boolean hashSwitchesMode = true;
	public static boolean starSwitchesMode;
	public static boolean lockInput;
	public static boolean noClearCommand;
	
	/** Display options. contactDetailMode: 0 none, 1 the selected contact, 2 every contact. */
	public static boolean compactMode;
	public static int contactDetailMode = 1;
	public static boolean avatarsAlways;
	public static boolean showStatusText = true;
	public static boolean largeMessageFont;
	public static boolean compatibilityMode;
	public static boolean picturesEnabled = true;
	public static boolean canSendImages = true;
	public static boolean useDeviceNames;
	public static boolean mediaEnabled = true;

	static
	{
		new Hashtable();
	}
    
	/**
	 * Records the instance so that the static helpers can reach getAppProperty, platformRequest
	 * and the Runnable; the platform creates the MIDlet before it calls startApp.
	 */
	public MXit()
	{
		instance = this;
	}
    
	public static MXit getInstance()
	{
		return instance;
	}

	public final void startApp()
	{
        // A missing capd gives 0, so every probe below runs and every bit-derived flag takes its
        // clear-bit value. A non-numeric value makes Long.parseLong throw.
        capabilityBits = Long.parseLong(getAppProperty("capd", "0"));
        
        // When bit 1 is set, the video probe is skipped and supportsVideoCapture stays false.
        // Otherwise capture counts as supported when either property says so.
        if ((capabilityBits & 1L) == 0)
        {
        	supportsVideoCapture = getSystemProperty("supports.video.capture", "").equals("true")
        			|| !isBlank(getSystemProperty("video.snapshot.encodings", ""));
        }
        if ((capabilityBits & 2L) == 0)
        {
        	supportsRecording = getSystemProperty("supports.recording", "").equals("true");
        }
		
        // Wireless messaging is detected by loading its class; any Throwable, including
        // NoClassDefFoundError, leaves the flag false.
        try
        {
            Class.forName("javax.wireless.messaging.Message");
            hasWirelessMessaging = true;
        }
        catch (Throwable e)
        {
        }
        
        // Bit 4 gates the file-connection probe, and FileBrowser.resetConnection runs only when
        // the probe does.
        if ((capabilityBits & 4L) == 0)
        {
			supportsFileConnection = !isBlank(getSystemProperty("microedition.io.file.FileConnection.version", ""));
			FileBrowser.resetConnection();
        }
		
		// Each flag from here on comes from one bit. For example, capd = 24 sets hasTouch (bit 8)
		// and turns fullScreenMode off (bit 16).
		fullScreenMode = (capabilityBits & 16) == 0;
		hasTouch = (capabilityBits & 8) != 0;
		screenDensity = (capabilityBits & 0x08000000L) != 0 ? 3 : 2;
		supportsMidi = (capabilityBits & 256) == 0;
		supportsTones = (capabilityBits & 512) == 0;
		supportsMp3 = (capabilityBits & 1024) != 0;
		lowMemoryMode = (capabilityBits & 0x00001000L) != 0;
		
		// The assignment sits inside the condition: hasNewFormat is true when bit 0x40000000 is
		// clear, and only then is useSmallFonts read.
		if (hasNewFormat = (capabilityBits & 0x40000000L) == 0)
		{
			useSmallFonts = (capabilityBits & 8192) != 0;
		}

		deallocateOnStop = (capabilityBits & 16384) != 0;
		shortVibrate = (capabilityBits & 32768) != 0;
		supportsTranscoding = (capabilityBits & 0x00100000L) != 0;
		allowBackground = (capabilityBits & 0x00200000L) != 0;
		supportsAac = (capabilityBits & 0x00800000L) != 0;
		hasFixedLayout = (capabilityBits & 0x00080000L) != 0;
		
		// hasExtraKeys is assigned inside the expression. useLegacyLayout is true only when both
		// the extra-keys bit and the fixed-layout bit are clear.
		useLegacyLayout = !(hasExtraKeys = (capabilityBits & 0x00010000L) != 0) && !hasFixedLayout;
		
		// The inner assignment is overwritten: hasSmsSupport ends up as (bit 0x80000000 clear) &&
		// useLegacyLayout, and useAltLayout as its negation. With the bit clear and legacy layout
		// on, hasSmsSupport is true and useAltLayout false.
		useAltLayout = !(hasSmsSupport = !(hasSmsSupport
								 = (capabilityBits & 0x80000000L) != 0)
						 && useLegacyLayout);
		
		hasCameraFlash = (capabilityBits & 0x00400000L) != 0;
        hasBluetooth = (capabilityBits & 0x04000000L) != 0;
        hasInfrared = (capabilityBits & 0x02000000L) != 0;
        hasNativeMenu = (capabilityBits & 0x10000000L) != 0;
        hasWapPush = (capabilityBits & 0x40L) != 0;
        hasGps = (capabilityBits & 0x80L) != 0;
        
		{
			// Builds the 256-entry table for the reflected CRC-32 polynomial. Each entry is its
			// index shifted right eight times, with the polynomial xored in whenever the bit
			// shifted out was 1.
			crcTable = new long[256];
			long k;
			for (int i = 0; i < 256; i++)
			{
				k = i;
				for (int j = 0; j < 8; j++)
				{
					if ((k & 1) != 0)
					{
						k = 0xEDB88320L ^ (k >> 1);
					}
					else
					{
						k = k >> 1;
					}
				}
				
				crcTable[i] = k;
			}
		}

		// base64Reverse maps each alphabet byte back to its 6-bit value. It has 128 entries, so
		// base64Decode accepts only ASCII input, and '=' and every non-alphabet byte map to 0.
		base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
		base64Reverse = new byte[128];
		for (int i = 0; i < base64Alphabet.length; i++)
		{
			base64Reverse[base64Alphabet[i]] = (byte)i;
		}
		
		// Runs last, so the CRC and base 64 tables above are ready for anything it calls.
		App.init();
	}

	public final void pauseApp()
	{
	}

	/**
	 * Ignores the unconditional flag and always asks the canvas to shut down.
	 */
	public final void destroyApp(boolean unconditional)
	{
		App.canvas.shutdown(true);
	}

    /**
     * Escape all markup in the specified string
     * @param s The original string.
     * @return String with escaped markup.
     */
    public static String escapeText(String s)
    {
        // Backslashes are escaped first; otherwise the backslashes added for the other four
        // characters would be doubled again. For example, "a_b" becomes "a\_b".
        s = replaceAll(s, "\\", "\\\\");
        s = replaceAll(s, "/", "\\/");
        s = replaceAll(s, "*", "\\*");
        s = replaceAll(s, "_", "\\_");
        s = replaceAll(s, "$", "\\$");
        return s;
    }
    
    /**
     * Splits a string into an array of strings separated by a delimiter.
     * @param text Input string.
     * @param delim Delimiter.
     * @return Array of substrings.
     */
    public static final String[] splitText(String text, char delim)
    {
    	// The first pass counts delimiters to size the array: n delimiters give n + 1 parts.
    	int count = 1;

    	final int length = text.length();
    	int i = text.indexOf(delim, 0);
    	while (i != -1 && i < length)
    	{
    		count++;
    		i = text.indexOf(delim, i + 1);
    	}

    	String result[] = new String[count];
    	result[0] = "";

    	i = 0;
    	int j = 0;
    	int k = text.indexOf(delim, 0);

    	// The second pass copies each part that ends at a delimiter.
    	while (k != -1 && k < length)
    	{
    		result[j] = text.substring(i, k);
    		i = k + 1;
    		k = text.indexOf(delim, i);
    		j++;
    	}

    	// The last part follows the final delimiter and may be empty: "a,b," with ',' gives "a",
    	// "b" and "". Empty text returns one empty string, through result[0].
    	if (length > 0)
    	{
    		result[j] = text.substring(i, length);
    	}

    	return result;
    }
    
	/**
	 * Treats a missing or whitespace-only property as absent and returns def.
	 */
	public static String getSystemProperty(String key, String def)
	{
		String val = System.getProperty(key);
		
		if (isBlank(val))
		{
			return def;
		}
		
		return val;
	}
	
	/**
	 * Reads the descriptor or manifest property through the MIDlet instance, so the constructor
	 * must have run; a blank value falls back to def.
	 */
	public static String getAppProperty(String key, String def)
	{
		String value;
		
		if (isBlank(value = instance.getAppProperty(key)))
		{
			return def;
		}
		
		return value;
	}
	
	/**
	 * Find the CellID.
	 * @return URL-encoded CellID, or empty String. 
	 */
	public static final String getCellId()
	{
		// Arguments are evaluated innermost first, so every property is read and the outermost
		// non-blank key wins. The result is URL-encoded, and is empty when no key is set.
		return urlEncode(getSystemProperty("CellID", 
				getSystemProperty("Cell-ID", 
				getSystemProperty("com.nokia.mid.cellid", 
				getSystemProperty("com.sonyericsson.net.cellid", 
				getSystemProperty("phone.cid", 
				getSystemProperty("com.samsung.cellid", 
				getSystemProperty("device.cellid", ""))))))), 0);
	}
	
	/**
	 * Find the IMEI.
	 * @return URL-encoded IMEI, or empty String. 
	 */
	public static final String getImei()
	{
		// Same nesting as getCellId. The list mixes IMEI and IMSI keys, and the first key in
		// listed order with a non-blank value wins, whichever kind it is.
		return urlEncode(getSystemProperty("phone.imei", 
				getSystemProperty("com.nokia.IMEI", 
				getSystemProperty("com.nokia.mid.imei", 
				getSystemProperty("com.nokia.mid.mobinfo.IMSI",
				getSystemProperty("com.nokia.mid.imsi", 
				getSystemProperty("com.sonyericsson.imsi", 
				getSystemProperty("com.sonyericsson.imei", 
				getSystemProperty("IMEI", 
				getSystemProperty("IMSI", 
				getSystemProperty("com.motorola.IMEI", 
				getSystemProperty("com.samsung.imei", 
				getSystemProperty("com.siemens.imei", 
				"")))))))))))), 0);
	}

	/**
	 * Get the client version string.
	 * @return The client version.
	 */
	public static final String getVersion()
	{
		return getAppProperty("MIDlet-Version", "");
	}
    
    /** Return client platform, based on JAD descriptor and/or system property.
     * @return Platform string.
     */
    public static String getPlatform()
    {
        // The descriptor property "p" overrides the microedition.platform system property.
        return getAppProperty("p", getSystemProperty("microedition.platform", ""));
    }
    
	/** Return the URL-encoded client platform.
	 * @return Platform code string.
	 */
	public static String getPlatformCode()
	{
		return urlEncode(getPlatform(), 0);
	}
    
    /**
     * Build a client tag from the client version, screen category, platform and locale.
     * @param forceScreen Use "X" as screen category.
     * @return Client tag.
     */
    public static String buildClientTag(boolean forceScreen)
    {
    	// Produces "E-<version>-<screen category>-<platform>-<locale>", for example
    	// "E-<version>-L-<platform>-en" on a 240x320 screen; the platform is not URL-encoded here.
    	return new StringBuffer().append("E-").append(getAppProperty("MIDlet-Version", "")).append('-')
    			.append(forceScreen ? "X" : getScreenCategory()).append('-').append(getPlatform()).append('-')
    			.append(getLocale()).toString();
    }

	/**
	 * Checks if a particular media type is supported by this client.
	 * @param type Media type to check for.
	 * @return {@code true} if media type supported; {@code false} otherwise.
	 */
	private static boolean isContentTypeSupported(String type)
	{
		// Compares against every content type the platform lists for any protocol (null argument),
		// by exact, case-sensitive match.
		if (type != null)
		{
			String[] supportedTypes = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < supportedTypes.length; i++)
			{
				if (supportedTypes[i].equals(type))
				{
					return true;
				}
			}
		}

		return false;
	}
    
    /**
     * Disable certain capabilities if the media types aren't supported.
     * @param mask
     * @param contentType
     * @return mask if media type supported, 0 otherwise.
     */
    private static int gateMediaCap(int mask, String contentType)
    {
        // Keeps the capability bit when the type is supported either directly or under one of its
        // other names. For instance, "audio/mp3" keeps bit 512 on a platform that only lists
        // "audio/mpeg".
        if (mediaTypeTable != null && (isContentTypeSupported(contentType) || findSupportedMediaType(contentType) != null))
        {
            return mask;
        }
        
        return 0;
    }
    
    /**
     * Finds the row whose first entry equals type and returns the first later entry the platform
     * supports. It returns null when type has no row or no other name is supported, and type must
     * not be null.
     */
    private static String findSupportedMediaType(String type)
    {
        for (int i = 0; i < mediaTypeTable.length; i++)
        {
            if (type.equals(mediaTypeTable[i][0]))
            {
                for (int j = 1; j < mediaTypeTable[i].length; j++)
                {
                    if (isContentTypeSupported(mediaTypeTable[i][j]))
                    {
                        return mediaTypeTable[i][j];
                    }
                }
            }
        }
        
        return null;
    }
	
	/**
	 * Add parameter to a string buffer.
	 * @param sb String buffer to add parameter to.
	 * @param name Parameter name.
	 * @param value Parameter value.
	 */
	private static void appendParam(StringBuffer sb, String name, String value)
	{
		// Null or empty values are skipped, so absent data adds nothing. Pairs are joined with
		// ';', and ';' is added to the escaped set so a value can't split a pair: "w" = "240"
		// after "a=1" gives "a=1;w=240".
		if (value != null && value.length() != 0)
		{
			if (sb.length() != 0)
			{
				sb.append(';');
			}
			sb.append(new StringBuffer().append(name).append('=').append(percentEncode(value, 0, ";")).toString());
		}
	}
	
	/**
	 * Finds the first "id=" and returns the text up to the next '&' or the end: id "b" in
	 * "a=1&b=2" gives "2". It returns "" when the name is absent or on any exception, including a
	 * null query.
	 */
	public static String extractParam(String id, String query, char end)
	{
		try
		{
			String marker = new StringBuffer().append(id).append('=').toString();
			int position = query.indexOf(marker);
			if (position == -1)
			{
				return "";
			}
			
			int p1 = position + marker.length();
			int p2 = query.indexOf('&', p1);
			
			if (p2 == -1)
			{
				p2 = query.length();
			}
			
			return query.substring(p1, p2);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Decode current screen size into a viewing category.
	 * @return One of: I, F, J, K, Q, L, S, R
	 */
	private static String getScreenCategory()
	{
		// Width bands decide the category, and height splits two of them: 176x208 gives "J",
		// 240x320 gives "L" and 240x300 gives "Q". Widths from 241 to 320 also give "J".
		if (App.screenWidth <= 132)
		{
			return "I";
		}
		else if (App.screenWidth <= 176)
		{
			if (App.screenHeight < 204)
			{
				return "F";
			}
			else
			{
				return "J";
			}
		}
		else if (App.screenWidth <= 208)
		{
			return "K";
		}
		else if (App.screenWidth <= 240)
		{
			if (App.screenHeight < 320)
			{
				return "Q";
			}
			else
			{
				return "L";
			}
		}
		else if (App.screenWidth <= 320)
		{
			return "J";
		}
		else if (App.screenWidth <= 360)
		{
			return "S";
		}
		else
		{
			return "R";
		}
	}
	
    /**
     * Fills localeCode from the descriptor "loc" value (default "en") the first time localeCode is
     * blank; a value already loaded from the "a" store takes precedence.
     */
    public static String getLocale()
    {
		if (isBlank(localeCode))
		{
			return localeCode = getAppProperty("loc", "en");
		}
	
		return localeCode;
	}

    /**
     * Descriptor property "cid", or "1" when it is absent; buildQueryString sends the same value
     * as "cpi".
     */
    public static String getCid()
    {
    	return getAppProperty("cid", "1");
    }

    public static String getCm()
    {
    	return getAppProperty("cm", "");
    }
    
    public static String getSeq()
    {
    	return getAppProperty("seq", "");
    }
    
    /**
     * Build query string with client settings.
     * @param forceScreen Use "X" as screen category.
     * @param flags 0: only device info, 1: only client info, 2: client and short device info, other: all.
     * @return Query string.
     */
    public static String buildQueryString(boolean forceScreen, int flags)
    {
        // Builds ';'-separated name=value pairs through appendParam, so empty values are left out;
        // run turns the separators into '&' when it builds URLs.
        StringBuffer sb = new StringBuffer();
        
        // flags 0 skips the client fields.
        if (flags != 0)
        {
        	appendParam(sb, "ver", getAppProperty("MIDlet-Version", ""));
        	appendParam(sb, "loc", MXit.getLocale());
        	appendParam(sb, "cat", forceScreen ? "X" : MXit.getScreenCategory());
			appendParam(sb, "p", MXit.getPlatformCode());
        }
        
        // flags 1 stops after the client fields. dmem is free memory in KiB, from getFreeMemory.
        if (flags != 1)
        {
			appendParam(sb, "w", Integer.toString(App.screenWidth));
			appendParam(sb, "h", Integer.toString(App.screenHeight));
            appendParam(sb, "dmem", Long.toString(getFreeMemory()));
            
            // Full device detail is reached for flags 0 and for any value above 2.
            if (flags != 2)
            {
            	appendParam(sb, "c", Integer.toString(App.device.numColors()));
                appendParam(sb, "a", Integer.toString(App.device.numAlphaLevels()));
            	
                /* Send capabilities */
                final int requestedModeMask =
                    0x41
                    | gateMediaCap(2, "image/jpeg")
                    | gateMediaCap(128, "audio/wav")
                    | gateMediaCap(256, "audio/aac")
                    | gateMediaCap(512, "audio/mp3")
                    | gateMediaCap(1024, "audio/amr")
                    | gateMediaCap(2048, "audio/amr-wb")
                    | gateMediaCap(4096, "audio/mp4")
                    ;
                // ctyp always includes 0x41, plus each gated bit whose content type the device can
                // play. A device with only JPEG and WAV gives 0x41 | 2 | 128 = 195.
                appendParam(sb, "ctyp", Integer.toString(requestedModeMask));

            	appendParam(sb, "fmem", Long.toString(getFreeSpace()));
				appendParam(sb, "utf8", "true");
	            appendParam(sb, "capd", Long.toString(capabilityBits));
	            appendParam(sb, "cc", MXit.cellCode);
	            appendParam(sb, "celid", MXit.getCellId());
	            appendParam(sb, "imei", MXit.getImei());
	            // Each location value takes the first non-blank property in its chain and is
	            // URL-encoded before appendParam escapes ';' in it.
	            appendParam(sb, "lac", MXit.urlEncode(MXit.getSystemProperty("com.nokia.mid.lac", MXit.getSystemProperty("lac", MXit.getSystemProperty("com.sonyericsson.net.lac", MXit.getSystemProperty("LocAreaCode", MXit.getSystemProperty("phone.cid", ""))))), 0));
				appendParam(sb, "mmc", MXit.urlEncode(MXit.getSystemProperty("com.nokia.mid.countrycode", MXit.getSystemProperty("countrycode", MXit.getSystemProperty("phone.mmc", MXit.getSystemProperty("mmc", MXit.getSystemProperty("com.sonyericsson.net.cmcc", ""))))), 0));
				appendParam(sb, "mnc", MXit.urlEncode(MXit.getSystemProperty("com.nokia.mid.networkid", MXit.getSystemProperty("phone.mnc", MXit.getSystemProperty("mnc", MXit.getSystemProperty("com.sonyericsson.net.cmnc", "")))), 0));
	            appendParam(sb, "laddr", App.session.getLocalAddress());
	            appendParam(sb, "seq", getAppProperty("seq", ""));
	            appendParam(sb, "cpi", getAppProperty("cid", "1"));
				appendParam(sb, "rl", Integer.toString(1000));
				appendParam(sb, "ka", Integer.toString(MXit.pollInterval / 1000));
				appendParam(sb, "cid", "JM");
				appendParam(sb, "rc", App.session.reconnecting ? "true" : "false");
	            appendParam(sb, "nt", getSystemProperty("com.nokia.network.access", ""));
            }
        }
        
        return sb.toString();
    }

	/**
	 * one must not be null, and a null two gives false. Equal lengths plus a case-insensitive
	 * regionMatches over the whole string amount to an equalsIgnoreCase test.
	 */
	public static final boolean equalsIgnoreCaseStr(String one, String two)
	{
		if (two != null
			&& one.length() == two.length()
			&& one.regionMatches(true, 0, two, 0, two.length()))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Whitespace-only text counts as blank, since trim removes every character up to U+0020 from
	 * both ends.
	 */
	public static final boolean isBlank(String value)
	{
		return (value == null) || (value.trim().length() == 0);
	}

	/**
	 * Scans left to right without rescanning inserted text: replacing "a" with "aa" in "aba" gives
	 * "aabaa".
	 */
	public static String replaceAll(String originalText, String searchText, String replaceText)
	{
		int start = 0;
		int i = originalText.indexOf(searchText, start);
		StringBuffer sb = new StringBuffer();
		while (i != -1)
		{
			sb.append(new StringBuffer()
				.append(originalText.substring(start, i))
				.append(replaceText)
				.toString());

			start = i + searchText.length();
			i = originalText.indexOf(searchText, start);
		}

		sb.append(originalText.substring(start));
		return sb.toString();
	}
	
	/**
	 * Registered on every player this class creates, so stop, end-of-media, device-available and
	 * close events all arrive here.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		try
		{
			// Event names are compared by reference with the PlayerListener constants the platform
			// passes.
			if (event == PlayerListener.STOPPED
					|| event == PlayerListener.END_OF_MEDIA
					|| event == PlayerListener.DEVICE_AVAILABLE)
			{
				// Only a received-file player has an AudioPlayer. Its volume and mute are restored
				// when a pending restart was in progress, then its flags are cleared and it is
				// released.
				if (MXit.supportsRecording && AudioPlayer.instance != null)
				{
					AudioPlayer audioPlayer = AudioPlayer.instance;

					/* Restore volume if it was disabled */
					if (audioPlayer.playing && player != null && player.equals(audioPlayer.player)
							&& audioPlayer.pendingRestart)
					{
						MXit.setVolume(audioPlayer.player, audioPlayer.volume);
						MXit.setMute(audioPlayer.player, false);
					}
					
					audioPlayer.playing = false;
					audioPlayer.pendingRestart = false;
					audioPlayer.releaseNow();
				}
				
				// With deallocateOnStop set, the player's resources are freed before closePlayer
				// closes it or keeps it cached.
				if (MXit.deallocateOnStop && player.getState() != Player.CLOSED)
				{
		            player.deallocate();
				}
				
				closePlayer(player);
			}
			else if (event == PlayerListener.CLOSED)
			{
				// Once a player has closed, the item that waited in pendingPlayer is passed to the
				// event queue.
				clearPendingPlayer();
			}
		}
		catch (IllegalStateException e)
		{
		}
	}

	/**
	 * Moves pendingPlayer into the event queue and clears it; a second call finds nothing and does
	 * nothing.
	 */
	private static void clearPendingPlayer()
	{
		synchronized (lock)
		{
			if (pendingPlayer != null)
			{
				queuePlayerEvent(pendingPlayer);
				pendingPlayer = null;
			}
		}
	}
	
	/**
	 * Adds a ScreenCommand with code 113 that carries the media item to App.events, for App's
	 * event handling.
	 */
	private static void queuePlayerEvent(Object item)
	{
		synchronized (lock)
		{
			App.events.addElement(new ScreenCommand((short)113, item));
		}
	}

	/**
	 * Gives a comparison key: the tone key itself, a file's name (or "" without one), "<null>" for
	 * null, and toString for anything else.
	 */
	private static String describeMedia(Object item)
	{
		if (item instanceof String)
		{
			return (String)item;
		}
		else if (item instanceof FileContent)
		{
			String name = ((FileContent)item).name;
			return name == null ? "" : name;
		}
		else if (item == null)
		{
			return "<null>";
		}
		else
		{
			return item.toString();
		}
	}

	/**
	 * getControl returns null when the player has no volume control, which makes this call throw a
	 * NullPointerException.
	 */
	public static void setMute(Object player, boolean muted)
	{
		((VolumeControl)((Player)player).getControl("VolumeControl")).setMute(muted);
	}
	
	/**
	 * Records value as currentVolume before applying it to this one player.
	 */
	public static void setVolume(Object player, int value)
	{
		VolumeControl vc = (VolumeControl)((Player)player).getControl("VolumeControl");
		currentVolume = value;
		vc.setLevel(value);
	}
	
	/**
	 * Stores the level and marks settings dirty, then applies it under lock to the current player
	 * and, while caching is on, to every cached player. With no current player, only the stored
	 * level changes.
	 */
	public static void setGlobalVolume(int value)
	{
		currentVolume = value;
		markSettingsDirty();
		
		synchronized (lock)
		{
			if (currentPlayer != null)
			{
				setVolume(currentPlayer, value);
				if (cachePlayers)
				{
					Enumeration players = playerCache.elements();
					while (players.hasMoreElements())
					{
						setVolume(players.nextElement(), value);
					}
				}
			}
		}
	}
	
	/**
	 * Returns an unrealized player. A file gets a fresh player every time; a tone key reuses its
	 * cached player while caching is on.
	 */
	private static Player createPlayer(Object item) throws IOException, MediaException
	{
		Player player = null;
		
		if (item instanceof FileContent)
		{
			FileContent file = (FileContent)item;
			String fallbackType;
			
			// Swaps the file's content type for a supported other name when the platform doesn't
			// list it directly, e.g. "audio/mp3" to "audio/mpeg"; the change is written into the
			// FileContent itself.
			if (!isContentTypeSupported(file.mimeType) && (fallbackType = findSupportedMediaType(file.mimeType)) != null)
			{
				file.mimeType = fallbackType;
			}
			
			player = Manager.createPlayer(new ByteArrayInputStream(file.data), file.mimeType);
			player.addPlayerListener(instance);
			// the player of a received file: playerUpdate releases it when it stops
			AudioPlayer.instance = new AudioPlayer();
			AudioPlayer.instance.player = player;
			AudioPlayer.instance.playing = true;
            
			// The first file player triggers one UI refresh, and closePlayer reloads the UI when
			// it goes.
			if (!playerCreated) 
			{
				playerCreated = true;
				App.refreshUi();
			}
		}
		else
		{
			// Tone path: clears playerCreated, then reuses the cached player for this key if one
			// exists.
			playerCreated = false;
	
			if (cachePlayers)
			{
				player = (Player)playerCache.get(item);
			}
			
			if (player == null)
			{
				// The tone bytes come from Palette.keys and the content type from Palette.values,
				// under the same key; a key missing from either makes this throw.
				player = Manager.createPlayer(new ByteArrayInputStream((byte[])Palette.keys.get(item)), (String)Palette.values.get(item));
				player.addPlayerListener(instance);
				
				if (cachePlayers)
				{
					playerCache.put(item, player);
				}
			}
		}
		
		return player;
	}
	
	/** Toggle sound muting for all sound players.
	 */
	public static void toggleMute()
	{
		// muted is flipped inside the condition. Muting stores the level and drops currentVolume
		// to 0, and unmuting restores it: 60 becomes 0, then 60 again.
		if (muted = !muted)
		{
			savedVolume = currentVolume;
			currentVolume = 0;
		}
		else
		{
			currentVolume = savedVolume;
		}
		
		synchronized (lock)
		{
			try
			{
				if (currentPlayer != null)
				{
					setMute(currentPlayer, muted);
				}
			}
			catch (Exception e)
			{
			}
			
			// Applies the new level and marks settings dirty; the nested synchronized on the same
			// lock is reentrant.
			setGlobalVolume(currentVolume);
		}
	}

	/** Plays a sound and/or vibrates based on the flags.
	 * @param vibrate Vibrate first.
	 * @param playId Index of media tone, 0 for none.
	 */
	public static void playSound(boolean vibrate, int playId)
	{
		if (vibrate)
		{
			/* Vibrate for 0.5sec */
			vibrate(500);
		}
		
		// playId counts from 1, so 1 plays the first tone key; getSlotValue turns numbers past the
		// tone count into 0 before they reach here.
		if (playId > 0)
		{
			/* Play the tune */
			playMedia(mediaTones[playId - 1]);
			
			/* Restart the capture player */
			if (MXit.supportsVideoCapture && CameraScreen.player != null)
			{
				// Stops and restarts the camera player after the tone has started; any exception
				// is ignored.
				try
				{
					CameraScreen.player.stop();
					CameraScreen.player.start();
				}
				catch (MediaException e)
				{
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/** Test whether this platform supports volume control.
	 * @return TRUE if supported, FALSE otherwise.
	 */
	public static boolean testVolumeControl()
	{
		// Creates (and, with caching on, caches) the first tone's player, realizes it, then sets
		// and reads a level of 5. Any exception, such as a missing VolumeControl, gives false; the
		// player is left open.
		try
		{
	        Player player = MXit.createPlayer(MXit.mediaTones[0]);
	        player.realize();
			VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(5);
			volumeControl.getLevel();
			return true;
		}
		catch (Exception ignore)
		{
			return false;
		}
	}
	
	/**
	 * Plays a media file.
	 * @param item Tone to play.
	 */
	public static boolean playMedia(Object item)
	{
		synchronized (lock)
		{
			// Plays only when not muted, the level is above 0, and either nothing is playing or
			// the item differs from the last one started. A repeat of the item still playing
			// returns false.
			if (!muted && currentVolume != 0
				&& (currentPlayer == null || !describeMedia(item).equals(lastMediaKey)))
			{
				try
				{
					/* Wait until current sound finished */
					if (currentPlayer != null)
					{
						// Another item is playing, so this one waits in pendingPlayer. A file
						// whose displayFlags is not 5 closes the current player at once, and the
						// waiting item moves on when that close is handled.
						pendingPlayer = item;
						if (item instanceof FileContent && ((FileContent)item).displayFlags != 5)
						{
							closePlayer(currentPlayer);
						}
						return true;
					}
					
					lastMediaKey = describeMedia(item);
					// realize comes before setVolume because an unrealized player won't hand out
					// its controls; the player becomes current before it starts.
					Player player = MXit.createPlayer(item);
			        player.realize();
			        MXit.setVolume(player, currentVolume);
			        currentPlayer = player;
		            player.start();
		            return true;
				}
				catch (Exception e)
				{
					// On the first failure with caching on, caching is switched off for good, all
					// players are closed, the cache is dropped and the item is retried once
					// without it. A second failure closes all players and returns false.
					if (cachePlayers)
					{
						boolean result;
						synchronized (lock)
						{
							cachePlayers = false;
							closeAllPlayers();
							playerCache = null;
							result = playMedia(item);
						}
						return result;
					}
					closeAllPlayers();
					return false;
				}
			}
			
			return false;
		}
	}

	private static void closePlayer(Object player)
	{
		synchronized (lock)
		{
			if (player == null)
			{
				return;
			}
			
			// Clears currentPlayer when it is the player closing. If no player remains and a file
			// player had been created, the UI is reloaded.
			if (player == currentPlayer)
			{
				currentPlayer = null;
			}
			
			if (currentPlayer == null)
			{
				if (playerCreated)
				{
					App.reloadUi();
				}
				playerCreated = false;
			}
			
			try
			{
				// Cached tone players are kept open, so no CLOSED event will come for them, and
				// the waiting item is released here instead. Other players are closed, and their
				// CLOSED event releases it through playerUpdate.
				if (cachePlayers && playerCache.contains(player))
				{
					clearPendingPlayer();
				}
				else
				{
					((Player)player).close();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	private static void closeAllPlayers()
	{
		// While caching is on, cached players stay open here too, because closePlayer only
		// releases the pending item for them. playMedia turns cachePlayers off first when it needs
		// them really closed.
		synchronized (lock)
		{
			closePlayer(currentPlayer);
			if (playerCache != null)
			{
				Enumeration players = playerCache.elements();
				while (players.hasMoreElements())
				{
					closePlayer(players.nextElement());
				}
			}
		}
	}

	private static void vibratePattern(int[][] pattern, int param[])
	{
		// param is one vibrationQueue entry, and param[1] is its slot. A zero param[2] skips the
		// mute and altMode test here, and run has already applied its own test. The step {6, 500}
		// vibrates 300 ms and then sleeps 500 ms.
		int slotId = param[1];
		if (param[2] == 0
				|| !MXit.slotMuted[slotId] && !MXit.altMode)
		{
			for (int i = 0; i < pattern.length; i++)
			{
				/* Each vibration unit is 50ms */
				MXit.vibrate(pattern[i][0] * 50);
				MXit.sleepMs(pattern[i][1]);
			}
		}
	}
	
	/**
	 * With shortVibrate the duration is cut to a tenth: 500 becomes 50.
	 */
	public static void vibrate(int duration)
	{
		App.device.vibrate(shortVibrate ? duration / 10 : duration);
	}
	
	/**
	 * Opens an input stream on the first record of a record store.
	 * 
	 * @param name
	 *            Record store name.
	 * @return Input stream, or null on error.
	 */
	public static final DataInputStream openInputStore(String name)
	{
		RecordStore recordStore = null;
        DataInputStream dataIn = null;

		try
		{
			// Opening with create true makes an empty store if none exists. An empty store gives a
			// null record, the ByteArrayInputStream constructor then throws, and null is returned;
			// callers read inside their own try and treat that as no data.
			recordStore = RecordStore.openRecordStore(name, true);
			dataIn = new DataInputStream(new ByteArrayInputStream(readFirstRecord(recordStore)));
		}
		catch (Exception ignore)
		{
		}
        
		// The record bytes are already in memory, so the store can be closed before the stream is
		// used.
		closeStore(recordStore);
        return dataIn;
	}
	
	/**
	 * Returns the first record's bytes, or null when the store is empty or can't be opened; it
	 * also creates the store if it is missing.
	 */
	public static final byte[] readStoreBytes(String name)
	{
		RecordStore recordStore = null;
		byte[] data = null;

		try
		{
			data = readFirstRecord(recordStore = RecordStore.openRecordStore(name, true));
		}
		catch (Exception ignored)
		{
		}

		closeStore(recordStore);
		return data;
	}
    
    /**
     * Get an item of text.
     * @param id Resource identifier.
     * @return Text value associated with resource ID.
     */
    public static final String getStringById(int id)
    {
        // -1 means no text. Before loadSettings fills stringTable, a lookup throws
        // NullPointerException, which is why run checks stringTable first.
        if (id == -1)
        {
            return null;
        }
        return (String)stringTable.get(new Integer(id));
    }
    
    public static void loadSettings()
    {
        /* Load UI resources */
		try
		{
			// "p0" holds an int count followed by that many (short id, UTF text) pairs. A read
			// error keeps the entries read so far; a missing store fails before the table is
			// replaced, so it stays null.
			DataInputStream dataIn;
			int count = (dataIn = openInputStore("p0")).readInt();
			stringTable = new Hashtable();
			while (count-- > 0)
			{
				stringTable.put(new Integer(dataIn.readShort()), dataIn.readUTF());
			}
	
			dataIn.close();
		}
		catch (Exception ignored)
		{
		}

        // Order: strings, then commands, then the "mx" store through loadState.
        ScreenCommand.initCommands();
        
        loadState();
        
    	// Slot names start empty; they are filled when loadAccountState reads an account store.
    	for (int i = 0; i < MXit.slotNames.length; i++)
    	{
    		MXit.slotNames[i] = "";
    		MXit.slotSecondaryNames[i] = "";
    		MXit.slotTertiary[i] = "";
    	}
    	
		MXit.freeSmsLimited = MXit.allowBackground;
		MXit.statusMode = 1;
		// Effective poll interval in ms. The stored pollInterval only counts when pollMode is 3 or
		// more, the descriptor "ka" can lower it, and the floor is 50000. With pollMode 3,
		// pollInterval 60000 and no "ka": min(60000, 300000) = 60000.
		ServerSession.pollInterval = Math.max(Math.min(MXit.pollMode < 3 ? 300000 : pollInterval, MXit.parseIntOrDefault(getAppProperty("ka", ""), 300000)), 50000);
		
		applyDefaults();

		// The probe vibration's boolean result decides vibrationSupported once; a true value
		// already loaded from "mx" skips the probe.
		if (!MXit.vibrationSupported)
		{
			MXit.vibrationSupported = App.device.vibrate(shortVibrate ? 25 : 250);
		}
		
		// Migration from a store without user suffix. When "mx" lists no accounts but an "a" store
		// exists, the account is loaded and, if the name is not yet listed, a five-item entry is
		// rebuilt with status 2 and the current channel mode, and the settings are flagged for
		// upload.
		if (!MXit.hasAccounts() && hasStoredSession())
		{
			loadAccountState();
			
			if (!isBlank(MXit.getPid()))
			{
				/* Re-create account entry */
				Contact account = MXit.currentAccount;
				
				if (!accountRecords.contains(MXit.getActiveName()))
				{
					accountCount = 1;
					accountRecords.addElement(isBlank(account.login) ? MXit.getActiveName() : account.login);
					accountRecords.addElement(MXit.getActiveName());
					accountRecords.addElement(MXit.getActiveSecondary());
					accountRecords.addElement(new Integer(2));
					accountRecords.addElement(new Integer(channelMode));
					pendingUserSettings = true;
				}
			}
		}
    }

    /**
     * Left-fill a string.
     * @param s Original string.
     * @param l Final length of string.
     * @param ch Fill character.
     * @return Filled string.
     */
    public static final String formatNumber(String s, int l, char ch)
    {
    	// Never truncates: formatNumber("7", 3, '0') gives "007", and "1234" stays "1234".
    	StringBuffer sb = new StringBuffer(s);
    	
    	for (int i = s.length(); i < l; i++)
    	{
    		sb.insert(0, ch);
    	}
    	
		return sb.toString();
    }

	/**
	 * Decimal only. Null, empty or malformed text and out-of-range values all give def.
	 */
	public static int parseIntOrDefault(String value, int def)
	{
		try
		{
			return Integer.parseInt(value, 10);
		}
		catch (Exception e)
		{
			return def;
		}
	}
    
    /**
     * Divide and round to nearest integer. 
     * @param first
     * @param second
     * @return
     */
    public static int divideRounded(int first, int second) 
    { 
		// Rounds halves away from zero by working on the absolute value and reapplying the sign:
		// 7/2 is 3 remainder 1, and 1 >= 2 >> 1 adds one, giving 4; -7/2 gives -4; 9/4 gives 2.
		int sign = first >= 0 ? 1 : -1;
		int i;
        return ((i = Math.abs(first)) / second + ((i % second) >= 
				(second >> 1) ? (i < 0 ? -1 : 1) : 0)) * sign;
    } 

	public static final Calendar parseDate(String yyyymmdd, int format)
	{
        Calendar c = Calendar.getInstance();

		try
		{
			// Reads fixed positions of "yyyy-mm-dd" with any separators: year from 0..3, month
			// from 5..6 stored zero-based, day from 8..9; the time of day stays the current time.
			// Any parse failure returns the current date and time, discarding a partial set.
			c.set(Calendar.YEAR, Integer.parseInt(yyyymmdd.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(yyyymmdd.substring(5, 7)) - 1);
			c.set(Calendar.DATE, Integer.parseInt(yyyymmdd.substring(8, 10)));
		}
		catch (Throwable error)
		{
			c = Calendar.getInstance();
		}

		return c;
	}

	/**
	 * Two-digit years 20 to 99 go to the 1900s and 0 to 19 to the 2000s: 95 gives 1995, 5 gives
	 * 2005.
	 */
	public static final int getFullYear(Calendar c)
	{
		int year = c.get(Calendar.YEAR);

		/* Expand two-digit years */
		if (year < 100)
		{
			return year + (year >= 20 ? 1900 : 2000);
		}
    	
		return year;
	}

	/**
	 * Mode 1 gives "yyyy-mm-dd", mode 2 gives "hh:mm:ss", and any other mode gives both separated
	 * by a space; a null date gives "".
	 */
	public static final String formatDateTime(Date date, int mode)
	{
		if (date != null)
		{
	        Calendar c = Calendar.getInstance();
        	c.setTime(date);

        	StringBuffer sb = new StringBuffer();

        	if (mode != 2)
        	{
				sb.append(getFullYear(c)).append('-').append(formatNumber(Integer
						.toString(c.get(Calendar.MONTH) + 1), 2, '0'))
						.append('-').append(formatNumber(Integer.toString(c.get(Calendar.DATE)), 2, '0'));
        	}
        	
        	if (mode != 1)
        	{
        		if (mode != 2)
        		{
        			sb.append(' ');
        		}
        		
        		sb.append(formatNumber(Integer.toString(c.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(':')
						.append(formatNumber(Integer.toString(c.get(Calendar.MINUTE)), 2, '0')).append(':')
						.append(formatNumber(Integer.toString(c.get(Calendar.SECOND)), 2, '0'));
        	}

        	return sb.toString();
		}

		return "";
	}
    
    /** Create a hex colour string.
     * @param colour - 24-bit or 32-bit hex colour value.
     * @return Hex RGB colour in text format.
     */
    public static String toColorHex(int colour)
    {
        // Keeps the low 24 bits and pads to six digits: 0xFF123456 gives "#123456", and 0xFF gives
        // "#0000ff".
        String hexValue = Integer.toHexString(colour);
        
        if (hexValue.length() > 6)
        {
        	hexValue = hexValue.substring(hexValue.length() - 6, hexValue.length());
        }
        
        return new StringBuffer().append("#").append(formatNumber(hexValue, 6, '0')).toString();
	}

	/** Apply percent-encoding to a text string.
	 * @param text The original string.
	 * @param numChars Number of leading characters to skip; they are not part of the result.
	 * @param otherReplacements Any additional characters to be encoded.
	 * @return Encoded string.
	 */
	public static String percentEncode(String text, int numChars, String otherReplacements)
	{
		if (text == null)
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		// Starting at numChars drops that prefix from the output. Characters below space or listed
		// in otherReplacements become '%' plus lowercase hex: ';' gives "%3b" and tab gives "%09".
		// Characters above U+00FF get more than two hex digits.
		for (int i = Math.min(numChars, text.length()); i < text.length(); i++)
		{
			char ch = text.charAt(i);
			
			if (otherReplacements.indexOf(ch) == -1
					&& text.charAt(i) >= ' ')
			{
				sb.append(ch);
			}
			else
			{
				sb.append('%');
				if (ch < 0x10)
				{
					sb.append('0');
				}
				sb.append(Integer.toHexString(ch));
			}
		}
		
		return sb.toString();
	}

	/** Perform URL encoding on a String.
	 * @param origUrl Original URL.
	 * @param numChars Number of leading characters to skip.
	 * @return Encoded URL.
	 */
	public static String urlEncode(String origUrl, int numChars)
	{
		// Space is in the list, so it becomes "%20" rather than '+'. '%' is listed too, so
		// existing escapes are encoded again.
		return percentEncode(origUrl, numChars, "<>\"#%{}|\\^~[]`; /?:@=&+");
    }
    
    /**
     * Copy the clipped part of an image into a pixel array.
     * @param dest Destination integer array.
     * @param destHeight Height of the destination (unused).
     * @param scanLength Length of a scan line in the integer array.
     * @param image Source image.
     * @param x X offset for image to be drawn.
     * @param y Y offset for image to be drawn.
     * @param clipX Start x of clip rectangle.
     * @param clipY Start y of clip rectangle.
     * @param clipWidth Width of clip rectangle.
     * @param clipHeight Height of clip rectangle.
     */
    public static void blitImage(int dest[], int destHeight, int scanLength, Image image,
            int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        // Clips the image rectangle to the clip rectangle; srcX and srcY skip the part cut off on
        // the left or top. A 10-pixel-wide image at x = -3 with clip 0..20 copies 7 pixels from
        // srcX 3 to column 0.
        int srcX = 0;
        int srcY = 0;
        int left;
        if (x < clipX)
        {
            left = clipX;
            srcX = clipX - x;
        }
        else
        {
            left = x;
        }
        
        int top;
        if (y < clipY)
        {
            top = clipY;
            srcY = clipY - y;
        }
        else
        {
            top = y;
        }

        int width = x + image.getWidth() < clipX + clipWidth ? x + image.getWidth() - left : clipX + clipWidth - left;
        int height = y + image.getHeight() < clipY + clipHeight ? y + image.getHeight() - top : clipY + clipHeight - top;

        // dest is addressed as left + top * scanLength, and each getRGB call copies one row, after
        // which offset moves down one scan line.
        int offset = left + 0 + scanLength * top;
        for (int scanline = 0; scanline < height; scanline++)
        {
       		image.getRGB(dest, offset, width, srcX, srcY + scanline, width, 1);
       		offset += scanLength;
        }
    }
    
	public static void sleepMs(long time)
	{
    	// An interrupt just ends the sleep early, and the interrupt status is not restored.
    	try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException e)
        {
        }
    }
    
	/**
	 * Check for pixels that are neither fully opaque nor fully transparent.
	 */
	public static boolean hasTranslucentPixels(int[] pixelData)
	{
		// A null array gives false.
		if (pixelData != null)
		{
			for (int i = 0; i < pixelData.length; i++)
			{
				int alphaBits = pixelData[i] & 0xff000000;
				if (alphaBits != 0xff000000 && alphaBits != 0x00000000)
				{
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Writes one row of colour c, then copies each later row from the one above it with
     * System.arraycopy. x0 + w and y0 + h must lie inside the scan width and the array.
     */
    public static void fillRect(int b[], int clipheight, int scanlen, 
        int c, int x0, int y0, int w, int h)
    {
        for (int x = x0; x < x0 + w; x++)
        {
            b[x + 0 + y0 * scanlen] = c;
        }

        /* Copy the rest of the block from the first line */
        for (int y = y0 + 1; y < y0 + h; y++)
        {
            System.arraycopy(b, x0 + 0 + (y - 1) * scanlen,
                    b, x0 + 0 + y * scanlen, w);
        }
    }
    
    /** Draw a horizontal or vertical line using the specified colour.
     * @param b The backing array
     * @param offset Offset into the backing array.
     * @param scanlen The backing array scan line length.
     * @param c The colour.
     * @param x0 The starting x coordinate.
     * @param y0 The starting y coordinate.
     * @param x1 The ending x coordinate.
     * @param y1 The ending y coordinate.
     */
    public static void drawLine(int b[], int offset, int scanlen, int c,
        int x0, int y0, int x1, int y1)
    {
        // Only axis-aligned lines are drawn, with both ends included. The start must not be right
        // of or below the end, or nothing is written, and a diagonal draws nothing.
        if (y0 == y1)
        {
            int start = offset + x0 + y0 * scanlen;
            int end = start + (x1 - x0);
            for (int i = start; i <= end; i++)
            {
                b[i] = c;
            }
        }
        else if (x0 == x1)
        {
            int start = offset + x0 + y0 * scanlen;
            int end = start + (y1 - y0) * scanlen;
            for (int i = start; i <= end; i += scanlen)
            {
                b[i] = c;
            }
        }
    }
    
    /**
     * Fill a rectangle with a linear interpolated gradient
     * @param dstData Destination pixel data array
     * @param dstw Width of destination
     * @param colourStart Start colour
     * @param colourEnd End colour
     * @param x0 X start position
     * @param y0 Y start position
     * @param width Rectangle width
     * @param height Rectangle height
     * @param vertical Vertical or horizontal gradient
     */
    public static void fillGradient(int[] dstData, int dstw, int colourStart, int colourEnd, 
        int x0, int y0, int width, int height, boolean vertical)
    {
        // Channels are scaled by 1000 so the per-step increments keep three decimal digits: red
        // from 0 to 255 over 4 rows steps by 85000 and gives 0, 85, 170 and 255.
        int al = (colourStart >>> 24) * 1000;
        int rl = (colourStart >> 16 & 0xFF) * 1000;
        int gl = (colourStart >> 8 & 0xFF) * 1000;
        int bl = (colourStart & 0xFF) * 1000;
        
        int ah = (colourEnd >>> 24) * 1000;
        int rh = (colourEnd >> 16 & 0xFF) * 1000;
        int gh = (colourEnd >> 8 & 0xFF) * 1000;
        int bh = (colourEnd & 0xFF) * 1000;
        
        int as = 0;
        int rs = 0;
        int gs = 0;
        int bs = 0;
        
        // One step per row for a vertical gradient and per column for a horizontal one; a single
        // step draws the start colour.
        int steps = vertical ? height : width;
        if (steps > 1)
        {
            as = (ah - al) / (steps - 1);
            rs = (rh - rl) / (steps - 1);
            gs = (gh - gl) / (steps - 1);
            bs = (bh - bl) / (steps - 1);
        }

        for (int i = 0; i < steps; i++)
        {
        	if (vertical)
        	{
        		// Draw horizontal lines
        		drawLine(dstData, 0, dstw, ((al / 1000) << 24) + ((rl / 1000) << 16) + ((gl / 1000) << 8) + (bl / 1000), x0, y0 + i, x0 + width - 1, y0 + i);
        	}
        	else
        	{
        		// Draw vertical lines
        		drawLine(dstData, 0, dstw, ((al / 1000) << 24) + ((rl / 1000) << 16) + ((gl / 1000) << 8) + (bl / 1000), x0 + i, y0, x0 + i, y0 + height - 1);
        	}
        	
    		al += as;
    		rl += rs;
    		gl += gs;
    		bl += bs;
        }
    }
    
    /**
     * Simple border at the origin of the destination.
     * @param dstData Destination pixel data array
     * @param clipheight clipheight (unused)
     * @param dstw Width of destination
     * @param cl Top and left colour
     * @param cd Bottom and right colour
     * @param x0 X start position (unused)
     * @param y0 Y start position (unused)
     * @param width Border width
     * @param height Border height
     */
    public static void drawBorder(int dstData[], int clipheight, int dstw, int cl, int cd,
                                  int x0, int y0, int width, int height)
    {
        // Draws at the origin with inclusive ends, so the frame covers (width + 1) × (height + 1)
        // pixels, with the light colour top and left and the dark colour bottom and right.
        drawLine(dstData, 0, dstw, cl, 0, 0, width + 0, 0);
        drawLine(dstData, 0, dstw, cl, 0, 0, 0, height + 0);
        drawLine(dstData, 0, dstw, cd, 0, height + 0, width + 0, height + 0);
        drawLine(dstData, 0, dstw, cd, width + 0, 1, width + 0, height + 0);
    }
    
    /**
     * Corner codes: bit 8 marks a right corner and bit 0x20 a bottom one, and shadowRun uses those
     * bits to move to the corner; the full values tell the four corners apart.
     */
    private static final int SE_TOPLEFT = 20;
    private static final int SE_TOPRIGHT = 24;
    private static final int SE_BOTTOMLEFT = 36;
    private static final int SE_BOTTOMRIGHT = 40;
    
    /**
     * Apply a drop shadow effect to the corners of a rectangle
     * @param size Size of shadow (1 to 3)
     * @param corners Bit mask of corners: 1 top left, 2 top right, 4 bottom left, 8 bottom right
     * @param dstData Destination pixel data array
     * @param offset Offset (unused)
     * @param scanlen Width of destination
     * @param x0 X start position (unused)
     * @param y0 Y start position (unused)
     * @param width Rectangle width
     * @param height Rectangle height
     */
    public static void applyShadow(int size, int corners, int dstData[], int offset, int scanlen,
                                   int x0, int y0, int width, int height)
    {
        if (dstData != null)
        {
            // size is clamped to 1..3 and picks the table at index size - 1, whose (size + 1)²
            // weights cover the corner cell; size 2 uses the 9-entry table.
            int shadowLen = Math.max(Math.min(size, 3), 1);
            byte[] table = shadowTables[shadowLen - 1];
            
            if ((corners & 1) != 0)
            {
                shadowRun(shadowLen, SE_TOPLEFT, table, dstData, 0, scanlen, 0, 0, width, height);
            }
            
            if ((corners & 2) != 0)
            {
                shadowRun(shadowLen, SE_TOPRIGHT, table, dstData, 0, scanlen, 0, 0, width, height);
            }
            
            if ((corners & 4) != 0)
            {
                shadowRun(shadowLen, SE_BOTTOMLEFT, table, dstData, 0, scanlen, 0, 0, width, height);
            }
            
            if ((corners & 8) != 0)
            {
                shadowRun(shadowLen, SE_BOTTOMRIGHT, table, dstData, 0, scanlen, 0, 0, width, height);
            }
        }
    }
    
    private static void shadowRun(int shadowLen, int corner, byte[] shadTable, int[] output, int dstoff, int scanlen, int x, int y, int width, int height)
    {
        // start is the top-left of the square corner cell of side tableSize. off points at the
        // cell's inner corner, whose pixel is taken as the background colour to blend toward.
        int start = dstoff + x + y * scanlen;
        int off = 0;
        int tableSize = shadowLen + 1;
        
        /* Right side */
        if ((corner & 8) != 0)
        {
            start += width - tableSize;
            off = 0 + (tableSize - 1);
        }
        
        /* Bottom side */
        if ((corner & 0x20) != 0)
        {
            start += scanlen * (height - tableSize);
            off += (tableSize - 1) * scanlen;
        }
        
        int seBackground = output[start + off];
        
        // First clears a triangle of shadowLen rows in the outer corner to 0, which is fully
        // transparent.
        for (int i = 0; i < shadowLen; i++)
        {
            for (int j = 0; j < shadowLen - i; j++)
            {
                if (corner == SE_TOPLEFT)
                {
                    output[start + i * scanlen + j] = 0;
                }
                else if (corner == SE_TOPRIGHT)
                {
                    output[start + i * scanlen + shadowLen - j] = 0;
                }
                else if (corner == SE_BOTTOMLEFT)
                {
                    output[start + (shadowLen - i) * scanlen + j] = 0;
                }
                else if (corner == SE_BOTTOMRIGHT)
                {
                    output[start + (shadowLen - i) * scanlen + shadowLen - j] = 0;
                }
            }
        }
        
        // Then walks the cell row by row, reading the table mirrored for each corner so the same
        // weights fit all four.
        int pos = start;
        for (int i = 0; i < tableSize; i++)
        {
            for (int j = 0; j < tableSize; j++)
            {
                byte se = 0;
                if (corner == SE_TOPLEFT)
                {
                    se = shadTable[i * tableSize + j];
                }
                else if (corner == SE_TOPRIGHT)
                {
                    se = shadTable[i * tableSize + tableSize - j - 1];
                }
                else if (corner == SE_BOTTOMLEFT)
                {
                    se = shadTable[(tableSize - i - 1) * tableSize + j];
                }
                else if (corner == SE_BOTTOMRIGHT)
                {
                    se = shadTable[(tableSize - i - 1) * tableSize + tableSize - j - 1];
                }
                
                // se is a weight in percent. A pixel that is 0 or equal to the background becomes
                // the background colour with alpha se × 255 / 100, so 50 gives 127. Any other
                // pixel becomes opaque and moves toward the background: red 200, background 100
                // and se 25 give (75 × 200 + 25 × 100) / 100 = 175.
                if (se != 0)
                {
                    int pixel = output[pos];
                    int value;
                    if (pixel != 0 && pixel != seBackground)
                    {
                        value = 0xFF000000
                            + ((((100 - se) * (pixel >> 16 & 0xFF) + se * (seBackground >> 16 & 0xFF)) / 100 & 0xFF) << 16)
                            + ((((100 - se) * (pixel >> 8 & 0xFF) + se * (seBackground >> 8 & 0xFF)) / 100 & 0xFF) << 8)
                            + (((100 - se) * (pixel & 0xFF) + se * (seBackground & 0xFF)) / 100 & 0xFF);
                    }
                    else
                    {
                        output[pos] = value = (se * 255 / 100 << 24) + (seBackground & 0x00FFFFFF);
                    }
                    output[pos] = value;
                }
                pos++;
            }
            // Skips to the start of the cell in the next row.
            pos += scanlen - tableSize;
        }
    }
    
    public static long getFreeMemory()
    {
	    // Returns KiB: a free-RAM system property given in bytes, shifted right by 10 when
	    // present, else the heap's free memory after a gc.
	    String limit = getSystemProperty("com.nokia.memoryramfree", "");

	    if (!isBlank(limit))
	    {
			return Integer.parseInt(limit) >> 10;
	    }
	    
	    Runtime r;
	    (r = Runtime.getRuntime()).gc();
	    return r.freeMemory() >> 10;
	}

	public static final boolean canAllocate(int size)
	{
		// Allocates size bytes and touches the last one. A size of 0 or less, or an
		// OutOfMemoryError, gives false, and a gc runs on failure; the buffer is dropped on
		// return.
		try
		{
			byte[] buffer;
			(buffer = new byte[size])[size - 1] = 1;
			if (buffer[size - 1] == 1)
			{
				return true;
			}
			return false;
		}
		catch (OutOfMemoryError o)
		{
		}
		catch (Throwable error)
		{
		}

		Runtime.getRuntime().gc();
		return false;
	}

	public static final String getCapabilityMask()
	{
		// The fixed part sums to 13072330. Video capture, wireless messaging and file access add
		// 4, 16 and 32, so the largest value is 13072382.
		return Integer.toString(
				2
				+ (MXit.supportsVideoCapture ? 4 : 0)
				+ 8
				+ (MXit.hasWirelessMessaging ? 16 : 0)
				+ (MXit.supportsFileConnection ? 32 : 0)
				+ 64
				+ 128
				+ 256
				+ 512
				+ 1024
				+ 4096
				+ 8192
				+ 16384
				+ 65536
				+ 131072
				+ 262144
				+ 12582912
				);
	}

	/**
	 * Get the id part of the user token.
	 * @return The id, its length given by the first two hex digits of the token.
	 */
	public static final String getUserId()
	{
		// Token "05abcdeXYZ" has length digits "05", so the id is "abcde" and getTokenTail gives
		// "XYZ". A blank or malformed token throws.
		return userToken.substring(2, 2 + Integer.parseInt(userToken.substring(0, 2), 16));
	}

	private static final String getTokenTail()
	{
		return userToken.substring(2 + Integer.parseInt(userToken.substring(0, 2), 16), userToken.length());
	}

	public static final String getAuthKey()
	{
		// Joins the last eight characters of the token tail and of the active secondary name, or
		// all of either when it is shorter: tail "XYZ" and secondary "abcdefghij" give
		// "XYZcdefghij".
		String tokenTail = getTokenTail();
		String secondary = getActiveSecondary();
		return new StringBuffer()
			.append(tokenTail.substring(Math.max(0, tokenTail.length() - 8), tokenTail.length()))
			.append(secondary.substring(Math.max(0, secondary.length() - 8), secondary.length()))
			.toString();
	}

	/**
	 * Get the user token without its length prefix.
	 * @return Token contents, or an empty string if there is no token.
	 */
	public static final String getPid()
	{
		// Unlike getUserId, this keeps the tail too: "05abcdeXYZ" gives "abcdeXYZ".
		if (hasPid())
		{
			return userToken.substring(2, userToken.length());
		}
		
		return "";
	}

	/**
	 * Is a user token available?
	 */
	public static final boolean hasPid()
	{
		if (!isBlank(userToken))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Removes only the first listed prefix that matches, so the order of the array sets
	 * precedence.
	 */
	private static String stripPrefix(String number, String[] prefixes)
	{
		for (int i = 0; i < prefixes.length; i++)
		{
			if (number.startsWith(prefixes[i]))
			{
				return number.substring(prefixes[i].length(), number.length());
			}
		}
		
		return number;
	}
	
	/**
	 * The descriptor property "dc" overrides the stored countryCode, just as "cc" overrides
	 * cellCode below.
	 */
	public static String getDefaultCountry()
	{
		return getAppProperty("dc", countryCode);
	}
	
	public static String getCellCodeSetting()
	{
		return getAppProperty("cc", cellCode);
	}
	
	/**
	 * True when any of the descriptor properties np, ip, dc or cc is non-blank.
	 */
	public static boolean hasNetworkInfo()
	{
		if (!isBlank(new StringBuffer()
				.append(getAppProperty("np", ""))
				.append(getAppProperty("ip", ""))
				.append(getAppProperty("dc", ""))
				.append(getAppProperty("cc", ""))
				.toString()))
		{
			return true;
		}
		
		return false;
	}

	public static String resolveAddress(String address)
	{
		// Strips an international prefix from the "ip" list, then the default country, then a
		// network prefix from the "np" list, and puts the country back in front. With ip "00,+",
		// dc "44" and np "0", "+447700900123" strips to "7700900123" and returns "447700900123".
		String defaultCountry = getDefaultCountry();
		String phoneNumber = stripPrefix(address, splitText(getAppProperty("ip", ipPrefix), ','));
		
		if (phoneNumber.startsWith(defaultCountry))
		{
			phoneNumber = phoneNumber.substring(defaultCountry.length(), phoneNumber.length());
		}
		
		phoneNumber = stripPrefix(phoneNumber, splitText(getAppProperty("np", networkPrefix), ','));
		// Gives null when nothing was stripped (same length), or when the remaining number is not
		// 5 to 15 characters long.
		if (phoneNumber.length() >= 5 && phoneNumber.length() <= 15 && address.length() != phoneNumber.length())
		{
			return new StringBuffer().append(defaultCountry).append(phoneNumber).toString();
		}
		
		return null;
	}

	/**
	 * Keeps the first length characters; null gives "". buildRecordKey relies on it to bound
	 * record store names.
	 */
	public static String truncateLeft(String url, int length)
	{
		if (url == null)
		{
			return "";
		}
		
		return url.substring(0, Math.min(length, url.length()));
	}

	public static int lengthPrefixed(String text)
	{
		// Size of the text as written by writeUTF: two length bytes plus the UTF-8 body.
		return 2 + toUtf8Bytes(text).length;
	}
	
	/**
	 * Get final CRC value.
	 * @return CRC32 value.
	 */
	public static final long getCrc()
	{
		// The final xor of the running register. resetCrc, then updateCrc calls, then getCrc give
		// the same value as computeCrc over the joined input. They share crcValue with computeCrc,
		// so a computeCrc call in between resets an incremental run.
		return crcValue ^ 0xFFFFFFFFL;
	}
	
	public static void resetCrc()
	{
		crcValue = 0xFFFFFFFFL;
	}

	/**
	 * Perform a CRC32 pass on a byte array.
	 * @param input Input array.
	 */
	public static void updateCrc(byte[] input)
	{
		updateCrcRange(input, 0, input.length);
	}
    
    public static void updateCrcRange(byte[] input, int idx, int len)
    {
    	// Unrolled by eight bytes per pass, and the tail loop handles the remaining 0 to 7 bytes
    	// from the advanced idx. Each step indexes the table with the low byte of register xor
    	// input byte and shifts the register right eight bits.
    	while (len >= 8)
    	{
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    crcValue = crcTable[(int)((crcValue ^ input[idx++]) & 0xFF)] ^ (crcValue >> 8);
    	    len -= 8;
    	}
    	
    	for (int i = idx; i < idx + len; i++)
        {
            crcValue = crcTable[(int)((crcValue ^ input[i]) & 0xFF)] ^ (crcValue >> 8);
        }
    }
    
    /**
     * Compute 32-bit CRC for input.
     * @param input The input byte array.
     * @return CRC32 value.
     */
    public static final long computeCrc(byte[] input)
    {
    	// Resets the register itself, so no resetCrc call is needed; an empty input gives 0.
    	crcValue = 0xFFFFFFFFL;
    	updateCrcRange(input, 0, input.length);
        return crcValue ^ 0xFFFFFFFFL;
    }

	/**
	 * Right rotate an integer.
	 * @param x Value to rotate.
	 * @param n Number of bit positions.
	 * @return Rotated value.
	 */
	private static int rotateRight(int x, int n)
	{
		// x << -n relies on Java using only the low five bits of an int shift count: for n = 8
		// this is a left shift by 24.
		return x >>> n | x << -n;
	}

	/**
	 * Doubles each of the four packed bytes in the AES field at once: each byte shifts left within
	 * its lane, and lanes whose top bit was set are xored with 0x1b.
	 */
	private static int xtime(int x)
	{
		return ((x & 0x7f7f7f7f) << 1) ^ (((x & 0x80808080) >>> 7) * 0x1b);
	}

	/**
	 * Encrypt mix column.
	 */
	private static int mixColumn(int x)
	{
		// For one column packed little-endian, combines 2·x, 3·x rotated by one byte, and x
		// rotated by two and by three bytes, giving the forward column mix.
		int x2 = xtime(x);
		return x2 ^ rotateRight(x ^ x2, 8) ^ rotateRight(x, 16) ^ rotateRight(x, 24);
	}

	/**
	 * Decrypt mix column.
	 */
	private static int invMixColumn(int x)
	{
		// Builds 2·x, 4·x and 8·x with xtime and 9·x as x ^ 8·x, then combines them with byte
		// rotations into the inverse column mix.
		int x2 = xtime(x);
		int x4 = xtime(x2);
		int x8 = xtime(x4);
		int x9 = x ^ x8;
		return x2 ^ x4 ^ x8 ^ rotateRight(x2 ^ x9, 8) ^ rotateRight(x4 ^ x9, 16) ^ rotateRight(x9, 24);
	}
    
	private static int subWord(int x)
	{
		// The top byte needs no & 0xff: shifting the sign-extended S-box value left by 24 keeps
		// only its low eight bits.
		return (aesSbox[x & 0xff] & 0xff) | ((aesSbox[(x >> 8) & 0xff] & 0xff) << 8)
                | ((aesSbox[(x >> 16) & 0xff] & 0xff) << 16)
                | (aesSbox[x >>> 24] << 24);
	}
	
	private static int cipherBlock(byte[] input, int inOff, byte[] output, int outOff)
	{
		if (aesEncrypting)
		{
			// Encryption starts with the round-0 key, then the loop does two rounds per pass,
			// alternating between the aesState words and t0..t3.
			loadBlock(input, inOff);

			int t0, t1, t2, t3;

			int[][] keyWords = aesKeySchedule;

			aesState0 ^= keyWords[0][0];
			aesState1 ^= keyWords[0][1];
			aesState2 ^= keyWords[0][2];
			aesState3 ^= keyWords[0][3];

			int r = 1;
			// With ten rounds the loop covers rounds 1 to 8 and ends with r at 9; the block after
			// it does round 9, and the last block does round 10 with key row 10.
			while (r < aesRounds - 1)
			{
				// Each output word takes byte 0 from its own column and bytes 1, 2 and 3 from the
				// next three columns, which folds the row shift into the S-box lookups.
				t0 = mixColumn((aesSbox[aesState0 & 0xff] & 0xff)
						^ ((aesSbox[(aesState1 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(aesState2 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[aesState3 >>> 24] << 24)) ^ keyWords[r][0];

				t1 = mixColumn((aesSbox[aesState1 & 0xff] & 0xff)
						^ ((aesSbox[(aesState2 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(aesState3 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[aesState0 >>> 24] << 24)) ^ keyWords[r][1];

				t2 = mixColumn((aesSbox[aesState2 & 0xff] & 0xff)
						^ ((aesSbox[(aesState3 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(aesState0 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[aesState1 >>> 24] << 24)) ^ keyWords[r][2];

				t3 = mixColumn((aesSbox[aesState3 & 0xff] & 0xff)
						^ ((aesSbox[(aesState0 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(aesState1 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[aesState2 >>> 24] << 24)) ^ keyWords[r++][3];

				aesState0 = mixColumn((aesSbox[t0 & 0xff] & 0xff)
						^ ((aesSbox[(t1 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(t2 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[t3 >>> 24] << 24)) ^ keyWords[r][0];

				aesState1 = mixColumn((aesSbox[t1 & 0xff] & 0xff)
						^ ((aesSbox[(t2 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(t3 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[t0 >>> 24] << 24)) ^ keyWords[r][1];

				aesState2 = mixColumn((aesSbox[t2 & 0xff] & 0xff)
						^ ((aesSbox[(t3 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(t0 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[t1 >>> 24] << 24)) ^ keyWords[r][2];

				aesState3 = mixColumn((aesSbox[t3 & 0xff] & 0xff)
						^ ((aesSbox[(t0 >> 8) & 0xff] & 0xff) << 8)
						^ ((aesSbox[(t1 >> 16) & 0xff] & 0xff) << 16)
						^ (aesSbox[t2 >>> 24] << 24)) ^ keyWords[r++][3];
			}

			t0 = mixColumn((aesSbox[aesState0 & 0xff] & 0xff)
					^ ((aesSbox[(aesState1 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(aesState2 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[aesState3 >>> 24] << 24)) ^ keyWords[r][0];

			t1 = mixColumn((aesSbox[aesState1 & 0xff] & 0xff)
					^ ((aesSbox[(aesState2 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(aesState3 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[aesState0 >>> 24] << 24)) ^ keyWords[r][1];

			t2 = mixColumn((aesSbox[aesState2 & 0xff] & 0xff)
					^ ((aesSbox[(aesState3 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(aesState0 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[aesState1 >>> 24] << 24)) ^ keyWords[r][2];

			t3 = mixColumn((aesSbox[aesState3 & 0xff] & 0xff)
					^ ((aesSbox[(aesState0 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(aesState1 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[aesState2 >>> 24] << 24)) ^ keyWords[r++][3];

			// The final round has no column mixing
			aesState0 = (aesSbox[t0 & 0xff] & 0xff)
					^ ((aesSbox[(t1 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(t2 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[t3 >>> 24] << 24) ^ keyWords[r][0];

			aesState1 = (aesSbox[t1 & 0xff] & 0xff)
					^ ((aesSbox[(t2 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(t3 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[t0 >>> 24] << 24) ^ keyWords[r][1];

			aesState2 = (aesSbox[t2 & 0xff] & 0xff)
					^ ((aesSbox[(t3 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(t0 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[t1 >>> 24] << 24) ^ keyWords[r][2];

			aesState3 = (aesSbox[t3 & 0xff] & 0xff)
					^ ((aesSbox[(t0 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesSbox[(t1 >> 16) & 0xff] & 0xff) << 16)
					^ (aesSbox[t2 >>> 24] << 24) ^ keyWords[r][3];

			storeBlock(output, outOff);
		}
		else
		{
			loadBlock(input, inOff);
			
			// Decryption uses the key schedule that aesCrypt passed through invMixColumn for the
			// middle rounds.
			invCipher(aesKeySchedule);
			
			storeBlock(output, outOff);
		}

		return 16;
	}
	
	/**
	 * Reads 16 bytes from off. The top byte needs no mask, because the shift by 24 drops its sign
	 * extension.
	 */
	private static void loadBlock(byte[] bytes, int off)
	{
		/* Little-endian words */
		aesState0 = (bytes[off++] & 0xff)
				| ((bytes[off++] & 0xff) << 8)
				| ((bytes[off++] & 0xff) << 16) | (bytes[off++] << 24);
		aesState1 = (bytes[off++] & 0xff)
				| ((bytes[off++] & 0xff) << 8)
				| ((bytes[off++] & 0xff) << 16) | (bytes[off++] << 24);
		aesState2 = (bytes[off++] & 0xff)
				| ((bytes[off++] & 0xff) << 8)
				| ((bytes[off++] & 0xff) << 16) | (bytes[off++] << 24);
		aesState3 = (bytes[off++] & 0xff)
				| ((bytes[off++] & 0xff) << 8)
				| ((bytes[off++] & 0xff) << 16) | (bytes[off] << 24);
	}
	
	private static void storeBlock(byte[] result, int off)
	{
		// Writes the four state words back little-endian. Input and output may be the same array
		// at the same offset, because loadBlock has already read the whole block.
		int index = off;
		
		result[index++] = (byte) aesState0;
		result[index++] = (byte) (aesState0 >> 8);
		result[index++] = (byte) (aesState0 >> 16);
		result[index++] = (byte) (aesState0 >> 24);

		result[index++] = (byte) aesState1;
		result[index++] = (byte) (aesState1 >> 8);
		result[index++] = (byte) (aesState1 >> 16);
		result[index++] = (byte) (aesState1 >> 24);

		result[index++] = (byte) aesState2;
		result[index++] = (byte) (aesState2 >> 8);
		result[index++] = (byte) (aesState2 >> 16);
		result[index++] = (byte) (aesState2 >> 24);

		result[index++] = (byte) aesState3;
		result[index++] = (byte) (aesState3 >> 8);
		result[index++] = (byte) (aesState3 >> 16);
		result[index] = (byte) (aesState3 >> 24);
	}
	
	private static void invCipher(int[][] keyWords)
	{
		int t0, t1, t2, t3;

		// Starts from the last round key and walks r down. With ten rounds the loop handles rounds
		// 9 to 2, the next block round 1, and the final block applies key row 0. Rows shift the
		// other way than in encryption: bytes 1 to 3 come from the previous columns.
		aesState0 ^= keyWords[aesRounds][0];
		aesState1 ^= keyWords[aesRounds][1];
		aesState2 ^= keyWords[aesRounds][2];
		aesState3 ^= keyWords[aesRounds][3];

		int r = aesRounds - 1;
		while (r > 1)
		{
			t0 = invMixColumn((aesInvSbox[aesState0 & 0xff] & 0xff)
					^ ((aesInvSbox[(aesState3 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(aesState2 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[aesState1 >>> 24] << 24)) ^ keyWords[r][0];

			t1 = invMixColumn((aesInvSbox[aesState1 & 0xff] & 0xff)
					^ ((aesInvSbox[(aesState0 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(aesState3 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[aesState2 >>> 24] << 24)) ^ keyWords[r][1];

			t2 = invMixColumn((aesInvSbox[aesState2 & 0xff] & 0xff)
					^ ((aesInvSbox[(aesState1 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(aesState0 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[aesState3 >>> 24] << 24)) ^ keyWords[r][2];

			t3 = invMixColumn((aesInvSbox[aesState3 & 0xff] & 0xff)
					^ ((aesInvSbox[(aesState2 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(aesState1 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[aesState0 >>> 24] << 24)) ^ keyWords[r--][3];

			aesState0 = invMixColumn((aesInvSbox[t0 & 0xff] & 0xff)
					^ ((aesInvSbox[(t3 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(t2 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[t1 >>> 24] << 24)) ^ keyWords[r][0];

			aesState1 = invMixColumn((aesInvSbox[t1 & 0xff] & 0xff)
					^ ((aesInvSbox[(t0 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(t3 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[t2 >>> 24] << 24)) ^ keyWords[r][1];

			aesState2 = invMixColumn((aesInvSbox[t2 & 0xff] & 0xff)
					^ ((aesInvSbox[(t1 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(t0 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[t3 >>> 24] << 24)) ^ keyWords[r][2];

			aesState3 = invMixColumn((aesInvSbox[t3 & 0xff] & 0xff)
					^ ((aesInvSbox[(t2 >> 8) & 0xff] & 0xff) << 8)
					^ ((aesInvSbox[(t1 >> 16) & 0xff] & 0xff) << 16)
					^ (aesInvSbox[t0 >>> 24] << 24)) ^ keyWords[r--][3];
		}

		t0 = invMixColumn((aesInvSbox[aesState0 & 0xff] & 0xff)
				^ ((aesInvSbox[(aesState3 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(aesState2 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[aesState1 >>> 24] << 24)) ^ keyWords[r][0];

		t1 = invMixColumn((aesInvSbox[aesState1 & 0xff] & 0xff)
				^ ((aesInvSbox[(aesState0 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(aesState3 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[aesState2 >>> 24] << 24)) ^ keyWords[r][1];

		t2 = invMixColumn((aesInvSbox[aesState2 & 0xff] & 0xff)
				^ ((aesInvSbox[(aesState1 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(aesState0 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[aesState3 >>> 24] << 24)) ^ keyWords[r][2];

		t3 = invMixColumn((aesInvSbox[aesState3 & 0xff] & 0xff)
				^ ((aesInvSbox[(aesState2 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(aesState1 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[aesState0 >>> 24] << 24)) ^ keyWords[r][3];

		// the final decrypt round is linear
		aesState0 = (aesInvSbox[t0 & 0xff] & 0xff)
				^ ((aesInvSbox[(t3 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(t2 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[t1 >>> 24] << 24) ^ keyWords[0][0];

		aesState1 = (aesInvSbox[t1 & 0xff] & 0xff)
				^ ((aesInvSbox[(t0 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(t3 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[t2 >>> 24] << 24) ^ keyWords[0][1];

		aesState2 = (aesInvSbox[t2 & 0xff] & 0xff)
				^ ((aesInvSbox[(t1 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(t0 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[t3 >>> 24] << 24) ^ keyWords[0][2];

		aesState3 = (aesInvSbox[t3 & 0xff] & 0xff)
				^ ((aesInvSbox[(t2 >> 8) & 0xff] & 0xff) << 8)
				^ ((aesInvSbox[(t1 >> 16) & 0xff] & 0xff) << 16)
				^ (aesInvSbox[t0 >>> 24] << 24) ^ keyWords[0][3];
	}
    
	/**
	 * Aes Crypt.
	 * @param doEncrypt Encrypt or decrypt flag
	 * @param keyString String to use for key
	 * @param dataBuffer Buffer containing data to crypt
	 * @param offset Offset into buffer to start at
	 * @param length Length of data to process
	 * @return Encrypted or decrypted byte array
	 */
	public static synchronized byte[] aesCrypt(boolean doEncrypt, String keyString, byte[] dataBuffer, int offset, int length)
	{
		// The key is the first 16 bytes of keyString's default-charset bytes, laid over a 16-byte
		// default. A shorter key keeps the default's remaining bytes and a longer one is cut, so
		// the key is always 128 bits.
		byte[] keyBuffer = keyString.getBytes();
		byte[] keyBytes = Long.toString(1234567890123456L).getBytes();
		
		System.arraycopy(keyBuffer, 0, keyBytes, 0, Math.min(16, keyBuffer.length));

		// The S-boxes are decoded from base 64 once, on first use, so startApp must have built the
		// base 64 tables by then.
		if (aesSbox == null)
		{
			aesSbox = base64Decode("Y3x3e/Jrb8UwAWcr/terdsqCyX36WUfwrdSir5ykcsC3/ZMmNj/3zDSl5fFx2DEVBMcjwxiWBZoHEoDi6yeydQmDLBobblqgUjvWsynjL4RT0QDtIPyxW2rLvjlKTFjP0O+q+0NNM4VF+QJ/UDyfqFGjQI+SnTj1vLbaIRD/89LNDBPsX5dEF8Snfj1kXRlzYIFP3CIqkIhG7rgU3l4L2+AyOgpJBiRcwtOsYpGV5HnnyDdtjdVOqWxW9Opleq4IunglLhymtMbo3XQfS72LinA+tWZIA/YOYTVXuYbBHZ7h+JgRadmOlJseh+nOVSjfjKGJDb/mQmhBmS0PsFS7Fg==");
			aesInvSbox = base64Decode("Uglq1TA2pTi/QKOegfPX+3zjOYKbL/+HNI5DRMTe6ctUe5QypsIjPe5MlQtC+sNOCC6hZijZJLJ2W6JJbYvRJXL49mSGaJgW1KRczF1ltpJscEhQ/e252l4VRlenjZ2EkNirAIy80wr35FgFuLNFBtAsHo/KPw8Cwa+9AwETims6kRFBT2fc6pfyz87wtOZzlqx0IuetNYXi+TfoHHXfbkfxGnEdKcWJb7diDqoYvhv8Vj5LxtJ5IJrbwP54zVr0H92oM4gHxzGxEhBZJ4DsX2BRf6kZtUoNLeV6n5PJnO+g4DtNrir1sMjruzyDU5lhFysEfrp31ibhaRRjVSEMfQ==");
		}

		// keyBytes is always 16 bytes here, so keyWords is 4 and aesRounds becomes 10 below.
		int keyWords = keyBytes.length >> 2;

		// test for allowed key length
		if (keyWords << 2 != keyBytes.length)
		{
			throw new IllegalArgumentException(
					"Key length not 128/192/256 bits.");
		}

		// aesRounds + 1 round keys of four words each; word j is stored at w[j / 4][j % 4].
		int[][] w = new int[(aesRounds = keyWords + 6) + 1][4];

		// parse the key into the expanded key array
		int t = 0;
		// The first keyWords words are the key itself, read little-endian like the state.
		for (int i = 0; i < keyBytes.length; i += 4)
		{
			w[t >> 2][t & 3] = (keyBytes[i] & 0xff)
					| ((keyBytes[i + 1] & 0xff) << 8)
					| ((keyBytes[i + 2] & 0xff) << 16)
					| (keyBytes[i + 3] << 24);
			t++;
		}

		// expand the rest of the key
		int total = aesRounds + 1 << 2;
		// Expansion: every keyWords-th word is rotated, substituted and xored with the round
		// constant, and the keyWords > 6 branch applies only to 256-bit keys.
		for (int j = keyWords; j < total; j++)
		{
			int temp = w[(j - 1) >> 2][(j - 1) & 3];
			if (j % keyWords == 0)
			{
				temp = subWord(rotateRight(temp, 8)) ^ aesRcon[(j / keyWords) - 1];
			}
			else if (keyWords > 6 && j % keyWords == 4)
			{
				temp = subWord(temp);
			}
			w[j >> 2][j & 3] = w[(j - keyWords) >> 2][(j - keyWords) & 3] ^ temp;
		}

		if (!doEncrypt)
		{
			// For decryption, round keys 1 to aesRounds - 1 are passed through invMixColumn, so
			// invCipher can apply them after its column mix.
			for (int i = 1; i < aesRounds; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					w[i][j] = invMixColumn(w[i][j]);
				}
			}
		}

		// cipherBlock reads both fields; the synchronized modifier keeps another call from
		// replacing them in the middle of a run.
		aesKeySchedule = w;
		aesEncrypting = doEncrypt;
		byte[] headerBuffer = "<chatapp/>".getBytes();
		
		if (doEncrypt)
		{
			// Header, data and one byte of padding size, padded to whole blocks
			int dataLength = length + headerBuffer.length + 1;
			// The output is the 10-byte header, then the data, then zero padding to a multiple of
			// 16, and its last byte counts the bytes after the data. With 5 data bytes, dataLength
			// is 16 and that byte is 1; with 6, dataLength is 17, padded to 32, and the byte is 32
			// - 17 + 1 = 16.
			int paddedLength = dataLength % 16 == 0 ? dataLength : dataLength + (16 - dataLength % 16);
			byte[] output = new byte[paddedLength];
			System.arraycopy(headerBuffer, 0, output, 0, headerBuffer.length);
			System.arraycopy(dataBuffer, offset, output, headerBuffer.length, length);
			
			// Store padding size at end of buffer
			output[output.length - 1] = (byte) (output.length - dataLength + 1);

			// Encrypt
			for (int i = 0; i < paddedLength; i += 16) 
			{
				cipherBlock(output, i, output, i);
			}

			return output;
		}
		
		// Decrypt
		for (int i = offset; i < offset + length; i += 16) 
		{
			// Decrypts in place, overwriting dataBuffer; length is expected to be a multiple of
			// 16.
			cipherBlock(dataBuffer, i, dataBuffer, i);
		}
		
		// Check the header of the decrypted buffer
		int i = 0;
		// Counts how many leading bytes match the header. A mismatch, such as a wrong key
		// produces, ends in the RuntimeException below.
		while (i < headerBuffer.length && i < dataBuffer.length && dataBuffer[i + offset] == headerBuffer[i])
		{
			i++;
		}

		// Strip header and padding from buffer
		if (i == headerBuffer.length)
		{
			// With offset 0, as aesCryptString passes, the result is the bytes between the header
			// and the padding: 32 bytes whose last byte is 16 give 32 - 10 - 16 = 6.
			int trimmedLength = dataBuffer.length - "<chatapp/>".length() - dataBuffer[dataBuffer.length - 1];
			byte[] trimmed = new byte[trimmedLength]; 
			System.arraycopy(dataBuffer, offset + "<chatapp/>".length(), trimmed, 0, trimmedLength - offset);
			return trimmed;
		}
		
		throw new RuntimeException();
	}
    
    /**
	 * Aes Crypt.
	 * @param doEncrypt Encrypt or decrypt flag
	 * @param key String used for key
	 * @param text Plain text, or base 64 encoded cipher text
	 * @return Base 64 encoded cipher text, or decrypted string
	 */
	public static synchronized String aesCryptString(boolean doEncrypt, String key, String text)
	{
		// Encryption takes the text's UTF-8 bytes and returns base 64. Decryption decodes base 64
		// and builds the string with the platform's default charset.
		if (doEncrypt)
		{
			byte[] source = toUtf8Bytes(text);
			return base64Encode(aesCrypt(true, key, source, 0, source.length));
		}
		
		byte[] source = base64Decode(text);
		return new String(aesCrypt(false, key, source, 0, source.length));
	}
	
    /**
     * Base 64 encode the provided data
     * @param data Byte array to encode
     * @return Base 64 encoded string
     */
    public static String base64Encode(byte[] data)
    {
        if (data == null)
        {
            return "";
        }
        
        // Each full three-byte group becomes four characters. A one-byte tail gives two characters
        // and "==", and a two-byte tail gives three characters and "=", so "ab" encodes as "YWI=".
        int fullLen = data.length;
        int remainder = fullLen % 3;         
        
        fullLen -= remainder;
                
        byte[] output = new byte[(fullLen / 3 * 4) + ((remainder == 0) ? 0 : 4)];
        
        int i, k;
        
        for (i = 0, k = 0; i < fullLen; i += 3)
        {
            int a = data[i] & 0xFF;
            int b = data[i + 1] & 0xFF;
            int c = data[i + 2] & 0xFF;
            
            output[k++] = base64Alphabet[a >>> 2 & 077];
            output[k++] = base64Alphabet[(a << 4 | b >>> 4) & 077];
            output[k++] = base64Alphabet[(b << 2 | c >>> 6) & 077];
            output[k++] = base64Alphabet[c & 077];
        }

        if (remainder != 0)
        {
            int a = data[fullLen] & 0xFF;
            
            output[k++] = base64Alphabet[a >>> 2 & 077];
            
            if (remainder == 1)
            {
                output[k++] = base64Alphabet[a << 4 & 077];
                // Byte 61 is '=' in ASCII.
                output[k++] = (byte)61;
            }
            else
            {
                int b = data[fullLen + 1] & 0xFF;
                
                output[k++] = base64Alphabet[(a << 4 | b >>> 4) & 077];
                output[k++] = base64Alphabet[b << 2 & 077];
            }
                
            output[k] = (byte)61;
        }
        
        return new String(output);
    }    

    /**
     * Decode base 64 string into byte array
     * @param data Encoded string to be decoded
     * @return Resulting byte array
     */
	public static byte[] base64Decode(String data)
	{
		if (data == null)
		{
			return null;
		}

		// Expects padded input made of whole four-character groups; each group except the last
		// decodes to three bytes. null gives null, and "" gives an empty array.
		int dataLen = data.length();

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		for (int i = 0; i < dataLen - 4; i += 4)
		{
			byte b0 = base64Reverse[data.charAt(i)];
			byte b1 = base64Reverse[data.charAt(i + 1)];
			byte b2 = base64Reverse[data.charAt(i + 2)];
			byte b3 = base64Reverse[data.charAt(i + 3)];

			// base64Reverse values are 0..63, so the shifts need no masking, and write keeps only
			// the low eight bits.
			buffer.write(((b0 << 2) | (b1 >> 4)));
			buffer.write(((b1 << 4) | (b2 >> 2)));
			buffer.write(((b2 << 6) | (b3)));
		}

		// process the last quad, which may contain padding
		if (dataLen >= 4)
		{
			// The last group yields one byte with "==", two with a single '=', and three without
			// padding.
			char d0 = data.charAt(dataLen - 4);
			char d1 = data.charAt(dataLen - 3);
			char d2 = data.charAt(dataLen - 2);
			char d3 = data.charAt(dataLen - 1);

			byte b0 = base64Reverse[d0];
			byte b1 = base64Reverse[d1];

			buffer.write(((b0 << 2) | (b1 >> 4)));

			if (d2 != '=')
			{
				if (d3 == '=')
				{
					buffer.write(((b1 << 4) | (base64Reverse[d2] >> 2)));
				}
				else
				{
					byte b2 = base64Reverse[d2];
					byte b3 = base64Reverse[d3];
					buffer.write(((b1 << 4) | (b2 >> 2)));
					buffer.write(((b2 << 6) | (b3)));
				}
			}
		}

		return buffer.toByteArray();
	}
	
	/**
	 * Initialise values with sensible defaults.
	 */
	public static void applyDefaults()
	{
		// A channelMode of 0 means unset and becomes 3 with tone support, else 2; the result is
		// always copied to the session.
		if (channelMode == 0)
		{
			channelMode = MXit.supportsTones ? 3 : 2;
		}
		App.session.transportMode = channelMode;
	}

	public static final String getActiveSecondary()
	{
		// The active account's entries sit at slot index Contact.getTypeIndex(0), as in the
		// accessors below.
		return slotSecondaryNames[Contact.getTypeIndex(0)];
	}

	public static final String getActiveName()
	{
		return slotNames[Contact.getTypeIndex(0)];
	}

	public static final String setActiveName(String name)
	{
		slotNames[Contact.getTypeIndex(0)] = name;
		return name;
	}

	/**
	 * Get the secondary name of the active slot, encrypted with the token tail.
	 * @return Encrypted value, or the plain value on error.
	 */
	public static final String getEncryptedSecondary()
	{
		try
		{
			// Keyed by the token tail, so it needs a token: without one, getTokenTail throws and
			// the plain value is returned.
			return aesCryptString(true, getTokenTail(), getActiveSecondary());
		}
		catch (Exception ignore)
		{
			return getActiveSecondary();
		}
	}

	public static final String getSlotName(int id)
	{
		return slotNames[id];
	}

	public static final String getSlotSecondary(int id)
	{
		return slotSecondaryNames[id];
	}

	public static final boolean isActiveSlotSet()
	{
		return MXit.isSlotEnabled(0);
	}

	public static final boolean isSlotEnabled(int id)
	{
		// Slots 1 to 3 always count as enabled; all other ids read slotEnabled.
		if (id > 0 && id < 4)
		{
			return true;
		}
		
		return slotEnabled[id];
	}

	public static void setActiveSecondary(String secondaryName)
	{
		slotSecondaryNames[Contact.getTypeIndex(0)] = secondaryName;
	}

	public static void setSlotEnabled(int id, boolean set)
	{
		// For slots 4 to 7, enabling takes effect only while Contact.isActiveType(id) holds.
		// Disabling sends the request first, because it uses the slot name, then clears the names,
		// removes the slot's contacts and sets the table status.
		if (id >= 4 && id < 8)
		{
			if (set)
			{
				if (Contact.isActiveType(id))
				{
					slotEnabled[id] = set;
				}
			}
			else
			{
				slotEnabled[id] = set;
				App.session.sendFriendRequest(slotNames[id], Contact.getTypeCode(id), id);
				slotNames[id] = "";
				slotSecondaryNames[id] = "";
				Contact.markForRemoval(Contact.getTypeCode(id));
				Contact.purgeMarked();
				App.canvas.setStatusIcon(4);
				Contact.setTableStatus(id, 2);
			}
	        
	        // With App flag 25 set, screen 162 opens after any change to slots 4 to 7.
	        if (App.isFlagSet(25))
	        {
	            ItemScreen.openScreen(162, null);
	        }
		}
		else
		{
			// Other ids, 0 included, set the flag directly; every path then marks settings dirty.
			slotEnabled[id] = set;
		}
		
		markSettingsDirty();
	}

	public static void setNameAt(int index, String name)
	{
		slotNames[index] = name;
	}

	public static void setSecondaryAt(int index, String secondaryName)
	{
		slotSecondaryNames[index] = secondaryName;
	}

	public static void setSlotValue(int slotId, int slot, int id)
	{
		// Writes the tone number at byte slotId × 12 + slot × 3.
		slotSettings[(slotId * 12) + (slot * 3)] = (byte)id;
		markSettingsDirty();
	}

	public static int getSlotValue(int slotId, int slot)
	{
		// Values past the number of tones read as 0, meaning no tone: with four tones, 5 gives 0
		// and 4 gives 4.
		byte value = slotSettings[(slotId * 12) + (slot * 3)];
		
		if (value - 1 >= mediaTones.length)
		{
			return 0;
		}
		
		return value;
	}

	public static void setSlotFlag(int slotId, int slot, boolean flag)
	{
		slotSettings[(slotId * 12) + (slot * 3) + 1] = (byte)(flag ? 1 : 0);
		markSettingsDirty();
	}

	public static boolean isSlotFlagSet(int slotId, int slot)
	{
		// Without vibration support this is false whatever is stored.
		if (vibrationSupported)
		{
			return slotSettings[(slotId * 12) + (slot * 3) + 1] == 1;
		}
		
		return false;
	}
	
	public static void setAltMode(boolean flag)
	{
		MXit.altMode = flag;
		markSettingsDirty();
	}
	
	public static void setMuteSlot(int slot, boolean flag)
	{
		slotMuted[slot] = flag;
		markSettingsDirty();
	}

	public static void setLockSlot(int slot, boolean flag)
	{
		slotLocked[slot] = flag;
		markSettingsDirty();
	}
	
	public static boolean isMuteSlot(int slot)
	{
		return slotMuted[slot];
	}

	public static boolean isLockSlot(int slot)
	{
		return slotLocked[slot];
	}
	
	public static String formatVersion()
	{
		return new StringBuffer().append(formatNumber(Integer.toString(versionMinor), 3, '0')).append(".").toString();
	}
	
	public static void markSettingsDirty()
	{
		// Only the first change after a save records the time, so periodicFlush saves three
		// seconds after the first change of a burst, not after the last.
		if (!settingsPending)
		{
			lastSettingsChange = System.currentTimeMillis();
		}
		
		settingsPending = true;
	}

	public static void saveState()
	{
		try
		{
			// "mx" layout: savedFlag, selectedIndex, account count, each account as three UTF
			// strings and two shorts, avatar bytes by key, vibrationSupported, saved option pairs,
			// midiFlag and freeSmsLimited. loadState reads the same order.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeBoolean(savedFlag);

			out.writeShort(selectedIndex);
			out.writeShort(accountRecords.size() / 5);
			for (int i = 0; i < accountRecords.size(); i++)
			{
				// (i % 5 + 1) % 4 is 0 only at the fourth item of an entry. There status and
				// channel mode are written as two shorts, and i skips past the fifth item.
				if ((i % 5 + 1) % 4 == 0)
				{
					out.writeShort(((Integer)accountRecords.elementAt(i)).intValue());
					out.writeShort(((Integer)accountRecords.elementAt(++i)).intValue());
				}
				else
				{
					out.writeUTF((String)accountRecords.elementAt(i));
				}
			}
			
			out.writeShort(avatarBytes.size());
			Enumeration keys = avatarBytes.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				out.writeUTF(key);
				byte[] file = (byte[])avatarBytes.get(key);
				out.writeInt(file.length);
				out.write(file, 0, file.length);
			}
			
			out.writeBoolean(vibrationSupported);
            out.writeShort(ItemScreen.savedOptions.size());
            Enumeration options = ItemScreen.savedOptions.keys();
            while (options.hasMoreElements())
            {
               Integer key = (Integer)options.nextElement();
               out.writeInt(key.intValue());
               out.writeByte(((Integer)ItemScreen.savedOptions.get(key)).byteValue());
            }
            out.writeBoolean(supportsMidi ? midiFlag : false);
            out.writeBoolean(freeSmsLimited);
			saveRecordStream("mx", bytes);
		}
		catch (Exception ignore)
		{
		}
		
		// Cleared even when writing failed.
		stateDirty = false;
	}
	
    /**
     * Save contact list to store.
     */
	public static synchronized void saveRosterCache()
	{
		// Returns without saving while App.busyCount is above 0.
		if (App.busyCount > 0)
		{
			return;
		}

		try
		{
			Vector list;

			// Copies the qualifying contacts under the roster lock and writes them outside it.
			synchronized (Contact.contacts)
			{
				final int numContacts = Contact.getContactCount();
				list = new Vector();

				for (int i = 0; i < numContacts; i++)
				{
					Contact c;
					if ((c = (Contact)Contact.contacts.elementAt(i)).isNormal() || c.isSpecialType())
					{
						list.addElement(c);
					}
				}
			}

			// An empty list writes nothing, so the previous "rc" store stays as it was.
			if (list.size() > 0)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				int size = list.size();
				// Format byte 107, then the count, then fixed fields per contact. Special types
				// store score in the state field, and deleted contacts store kind 0. Privileged
				// contacts add status text and original address, which loadRosterCache reads only
				// for contacts it builds as privileged.
				out.writeByte(107);
				out.writeInt(size);

				for (int i = 0; i < size; i++)
				{
					Contact c = (Contact)list.elementAt(i);
					out.writeUTF(c.address);
					out.writeInt(c.groupId);
					out.writeUTF(c.nickname);
					out.writeUTF(c.login);
					out.writeInt(c.isSpecialType() ? c.score : c.state);
					out.writeInt(c.isDeleted() ? 0 : c.kind);
					out.writeInt(c.level);
					out.writeInt(c.flags);
					out.writeInt(c.detail);
					out.writeChar(c.role);
					out.writeUTF(c.avatarId == null ? "" : c.avatarId);
					out.writeBoolean(c.visible);

					if (c.isPrivileged())
					{
						out.writeUTF(c.statusText == null ? "" : c.statusText);
						out.writeUTF(c.originalAddress == null ? "" : c.originalAddress);
					}
				}

				saveRecordStream("rc", bytes);
			}
		}
		catch (Throwable error)
		{
		}
	}

	/**
	 * Load contact list from record store.
	 * @return TRUE on success, FALSE otherwise.
	 */
	public static boolean loadRosterCache(String userLogin)
	{
		if (isBlank(userLogin))
		{
			return false;
		}
		
		// A missing store gives a null stream; the first read below then throws and false is
		// returned.
		DataInputStream in = MXit.openInputStore(new StringBuffer().append("rc_").append(userLogin).toString());

		try
		{
			synchronized (Contact.contacts)
			{
				// Skips the format byte.
				in.readByte();
				int size = in.readInt();
				for (int i = 0; i < size; i++)
				{
					String address = in.readUTF();
					int groupId = in.readInt();
					String nickname = in.readUTF();
					String login = in.readUTF();
					int state = in.readInt();
					int kind = in.readInt();
					int level = in.readInt();
					int flags = in.readInt();
					int detail = in.readInt();
					char role = in.readChar();
					String avatarId = in.readUTF();
					if (isBlank(avatarId))
					{
						avatarId = null;
					}
					boolean visible = in.readBoolean();

					// Adds a Contact built from the group id and address when no online contact
					// has that address; a privileged role gets kind 1003.
					if (!isBlank(address) && Contact.findOnlineByAddress(address) == null)
					{
						Contact c = new Contact(groupId, address);
						if (Contact.isPrivilegedRole(role))
						{
							c.setKind(1003);
						}
						c.expanded = Contact.takeSavedExpanded(address);
						Contact.contacts.addElement(c);
					}

					// Entries with an empty login add nothing more.
					if (login.length() != 0)
					{
						Contact c = new Contact(groupId, address, login, nickname,
								state, kind, level, flags, role, visible, avatarId, detail);

						// Plain contacts start with state 0 unless their kind is 0 and their role
						// privileged. Otherwise the stored value goes back into score, matching
						// what saveRosterCache wrote.
						if (!c.isSpecialType() && (kind != 0 || !Contact.isPrivilegedRole(role)))
						{
							c.state = 0;
						}
						else
						{
							c.score = c.state;
						}

						if (c.isPrivileged())
						{
							c.ensureSystemContact();
							c.statusText = in.readUTF();
							c.originalAddress = in.readUTF();
						}

						Contact.contacts.addElement(c);
					}
				}
			}
			
			// rosterLoaded is set only after the whole store was read.
			App.rosterLoaded = true;
			return true;
		}
		catch (Exception ignore)
		{
			return false;
		}
	}

	/**
	 * Store user settings locally.
	 */
	public static synchronized void saveAll()
	{
		try
		{
			// Without a login there is no store name, so the pending flag is dropped and nothing
			// is written.
			if (isBlank(MXit.currentAccount.login))
			{
				settingsPending = false;
				return;
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(107);
			// Comes after format byte 107. loadAccountState reads the fields below in exactly this
			// order and skips the legacy fields of older versions.
			out.writeBoolean(autoLogin);
			out.writeBoolean(rememberPassword);

			out.writeByte(slotNames.length);
			for (int i = 0; i < slotNames.length; i++)
			{
				out.writeBoolean(slotEnabled[i]);
				out.writeUTF(slotNames[i]);

				// The active account's secondary name is written blank unless rememberPassword is
				// set, and slot 0 stores the account nickname as its third string.
				if (i == Contact.getTypeIndex(0) && !rememberPassword)
				{
					out.writeUTF("");
				}
				else
				{
					out.writeUTF(slotSecondaryNames[i]);
				}

				out.writeUTF(i == 0 ? currentAccount.nickname : slotTertiary[i]);
			}

			out.writeUTF(MXit.currentAccount.nickname);

			out.write(slotSettings);
			out.writeInt(historyLimit);

			out.writeBoolean(clearChatOnExit);
			
			out.writeUTF(clientId);
			out.writeUTF(currentAccount.birthDate == null ? "" : currentAccount.birthDate);
			out.writeByte(currentAccount.gender);
			{
				// Contacts carrying flag 0x01000000 whose address is blank or no longer found are
				// dropped; the rest are stored as address and expanded state.
				Vector bots = Contact.getContactsByFlags(0x01000000);
				for (int i = 0; i < bots.size(); i++)
				{
					Contact bot = (Contact)bots.elementAt(i);
					if (isBlank(bot.address) || Contact.getByAddress(bot.address).isEmpty())
					{
						bots.removeElement(bot);
						i--;
					}
				}
				out.writeShort(bots.size());
				for (int i = 0; i < bots.size(); i++)
				{
					Contact bot = (Contact)bots.elementAt(i);
					out.writeUTF(bot.address);
					out.writeBoolean(bot.expanded);
				}
			}
			
			out.writeShort(refreshSeconds);
			out.writeInt(versionMinor);
			out.writeUTF(userToken);
			
			// installedSkins is written as its triple count followed by every string in it.
			out.writeShort(installedSkins.size() / 3);
			for (int i = 0; i < installedSkins.size(); i++)
			{
				out.writeUTF((String)installedSkins.elementAt(i));
			}
			out.writeUTF(serverHost);
			out.writeUTF(serverPort);

			out.writeBoolean(showAlerts);
			out.writeBoolean(muted);
			// At ten connect timeouts or more, channel mode 1 is stored instead of channelMode.
			out.writeInt(connectTimeouts < 10 ? channelMode : 1);
			out.writeBoolean(showPresence);

			out.writeByte(storageMode);
			out.writeBoolean(altMode);
			out.writeByte(defaultVolume);
			out.writeByte(selectedSkin);
			// lastUrl is stored only while capd bit 0x20000000 is clear and the url is set.
			out.writeUTF((capabilityBits & 0x20000000L) == 0 && lastUrl != null ? lastUrl : "");
			out.writeBoolean(showTimestamps);

			out.writeBoolean(slotLocked[0]);
			out.writeBoolean(slotLocked[1]);
			out.writeBoolean(slotLocked[2]);
			
			out.writeBoolean(slotMuted[0]);
			out.writeBoolean(slotMuted[1]);
			out.writeBoolean(slotMuted[2]);

			// Present only when hasNewFormat is true; loadAccountState uses the same test.
			if (hasNewFormat)
			{
				out.writeBoolean(hideKeyHints);
			}
			
			out.writeByte(savedVolume);
			out.writeBoolean(autoPlayMedia);

			out.writeInt(connectTimeouts);
			out.writeInt(lastStatusCode);
			
			out.writeUTF(contactKeyA);
			out.writeUTF(contactKeyB);
			out.writeUTF(contactKeyC);
			out.writeUTF(contactKeyD);
			
			out.writeUTF(countryCode);
			out.writeUTF(cellCode);
			out.writeUTF(networkPrefix);
			out.writeUTF(ipPrefix);

			out.writeBoolean(limitNoticeReceived);
			
			out.writeUTF(localeCode);

			// The level is stored as 0 when no balance is known, and loading treats a positive
			// level as having a balance.
			out.writeInt(hasBalance ? currentAccount.level : 0);
			out.writeUTF(lastMessage);
			out.writeBoolean(chatNotifications);
			out.writeBoolean(notifyQuiet);

			out.writeLong(lastLoginTime);
			
			out.writeUTF(recentStatusText);
			out.writeLong(lastSyncTime);

			out.writeInt(blockedList.size());
			for (int i = 0; i < blockedList.size(); i++)
			{
				out.writeUTF((String)blockedList.elementAt(i));
			}

			out.writeUTF(currentAccount.firstName == null ? "" : currentAccount.firstName);
			out.writeUTF(currentAccount.lastName == null ? "" : currentAccount.lastName);
			out.writeUTF(currentAccount.email == null ? "" : currentAccount.email);

			out.writeBoolean(sessionOpen);
			out.writeBoolean(avatarsVisible);
			
			out.writeInt(statusMode);
			out.writeInt(pollInterval);
			out.writeInt(pollMode);
			
			out.writeBoolean(customListEnabled);
			out.writeUTF(currentAccount.mobileNumber == null ? "" : currentAccount.mobileNumber);
			
			// groupList holds pairs, so the count written is half its size.
			out.writeShort(groupList.size() / 2);
			for (int i = 0; i < groupList.size(); i++)
			{
				out.writeUTF((String)groupList.elementAt(i));
			}

			out.writeLong(settingsCrc);
			out.writeLong(settingsTimestamp);
            
            out.writeUTF(currentAccount.statusText == null ? "" : currentAccount.statusText);
            out.writeInt(currentAccount.extraFlags);

			saveRecordStream("a", bytes);
		}
		catch (Exception ignore)
		{
		}

		// Cleared even when writing failed.
		settingsPending = false;
	}

	private static void loadState()
	{
		try
		{
			DataInputStream in;
			// Reads "mx" in saveState's order. A missing store or a read error stops early and
			// keeps what was read.
			savedFlag = (in = openInputStore("mx")).readBoolean();
	
            selectedIndex = in.readShort();
            accountCount = in.readShort();
            for (int i = 0; i < accountCount * 5; i++)
            {
                // Mirrors saveState: at the fourth item of each entry two shorts are read, and i
                // skips the fifth.
                if (((i % 5) + 1) % 4 == 0)
                {
                    accountRecords.addElement(new Integer(in.readShort()));
                    accountRecords.addElement(new Integer(in.readShort()));
                    i++;
                }
                else
                {
                    accountRecords.addElement(in.readUTF());
                }
            }
			
			short avatarCount = in.readShort();
			for (int i = 0; i < avatarCount; i++)
			{
				String key = in.readUTF();
				byte[] file = new byte[in.readInt()];
				in.readFully(file, 0, file.length);
				avatarBytes.put(key, file);
			}
			
			vibrationSupported = in.readBoolean();
			short optionCount = in.readShort();
			for (int i = 0; i < optionCount; i++)
			{
				ItemScreen.savedOptions.put(new Integer(in.readInt()), new Integer(in.readByte()));
			}
            // midiFlag is read only when MIDI is supported, and the last boolean is read and
            // discarded.
            if (supportsMidi)
            {
                midiFlag = in.readBoolean();
            }
			in.readBoolean();
			
			in.close();
		}
		catch (Exception e)
		{
		}
	}
	
	private static void loadAccountState()
	{
		try
		{
			// Needs either the store without suffix or a login to name "a_<login>".
			if (!hasRecordStore && isBlank(currentAccount.login))
			{
				return;
			}
			
			DataInputStream in;
			// Versions 50 to 99 return right after the version byte, leaving every other field
			// unchanged.
			if ((recordVersion = (in = MXit.openInputStore(hasRecordStore ? "a" : new StringBuffer().append("a_").append(currentAccount.login).toString())).readByte()) >= 50 && recordVersion < 75
					|| recordVersion >= 75 && recordVersion < 100)
			{
				return;
			}
	
			// Below version 107 an extra int precedes autoLogin. The other guarded reads below
			// skip fields that older stores carry.
			if (recordVersion < 107)
			{
				in.readInt();
			}
			// autoLogin is kept only for a single account or for the store without suffix.
			if ((autoLogin = in.readBoolean()) && !MXit.isSingleAccount() && !hasRecordStore)
			{
				autoLogin = false;
			}
			rememberPassword = in.readBoolean();
			
			if (recordVersion < 107)
			{
				in.readInt();
			}
			byte slotCount = in.readByte();
			for (int i = 0; i < slotCount; i++)
			{
				// Old stores had two more slots. Slots 5 and 6 are skipped and slots 7 and up move
				// down by two, so a 10-slot record fills 0 to 4 and 5 to 7.
				if (recordVersion < 107 && (i == 5 || i == 6))
				{
					/* Skip removed slots */
					in.readBoolean();
					in.readUTF();
					in.readUTF();
					in.readUTF();
				}
				else
				{
					int si = i;
					if (recordVersion < 107 && i >= 7)
					{
						si = i - 2;
					}
				
					slotEnabled[si] = in.readBoolean();
					slotNames[si] = in.readUTF();
					slotSecondaryNames[si] = in.readUTF();
					slotTertiary[si] = in.readUTF();
				}
			}

			// Only version 107 stores carry the account nickname here.
			if (recordVersion >= 107)
			{
				currentAccount.nickname = in.readUTF();
			}
			
			if (recordVersion < 107)
			{
				in.readBoolean();
			}

			in.readFully(slotSettings);
			
			if (recordVersion < 107)
			{
				in.readBoolean();
			}
			historyLimit = in.readInt();
			
			clearChatOnExit = in.readBoolean();

			clientId = in.readUTF();

			currentAccount.birthDate = in.readUTF();
			currentAccount.gender = in.readByte();

			// Old saved-option pairs: up to 101 they have a string key and at 102 an int key, and
			// both are skipped; 103 to 106 are kept.
			if (recordVersion < 107)
			{
				int count = in.readShort();
				while (count-- > 0)
				{
					if (recordVersion <= 101)
					{
						in.readUTF();
						in.readByte();
						continue;
					}
					if (recordVersion <= 102)
					{
						in.readInt();
						in.readByte();
						continue;
					}
					ItemScreen.savedOptions.put(new Integer(in.readInt()), new Integer(in.readByte()));
				}
			}
			
			// Saved expanded states per address, which saveAll writes for contacts carrying flag
			// 0x01000000.
			int bookmarkCount = in.readShort();
            while (bookmarkCount-- > 0)
            {
            	Contact.savedExpanded.put(in.readUTF(), new Boolean(in.readBoolean())); 
            }

			if (recordVersion < 107)
			{
				in.readBoolean();
			}
			
			// A stored 0 becomes -1.
			if ((refreshSeconds = in.readShort()) == 0)
			{
				refreshSeconds = -1;
			}
			
			versionMinor = in.readInt();
			userToken = in.readUTF();
            // A disabled active slot invalidates the token and the secondary name.
            if (!isSlotEnabled(0))
            {
            	userToken = "";
            	setActiveSecondary("");
            }

			if (recordVersion < 107)
			{
	            in.readBoolean();
			}
			
			short fileCount = in.readShort();
			for (int i = 0; i < fileCount; i++)
			{
				String storeKey;
				String name;
				String lastUpdate;
				
				// Before version 104, a skin entry is one "name|key" string used whole as the
				// store key, with the name taken before the last '|' and lastUpdate "0". Later
				// versions store three strings. Names already present are skipped.
				if (recordVersion < 104)
				{
					String entry = in.readUTF();
					storeKey = entry;
					int p;
					name = (p = entry.lastIndexOf('|')) >= 0 ? entry.substring(0, p) : entry;
					lastUpdate = "0";
				}
				else
				{
					name = in.readUTF();
					storeKey = in.readUTF();
					lastUpdate = in.readUTF();
				}
				
				if (!installedSkins.contains(name))
				{
					installedSkins.addElement(name);
					installedSkins.addElement(storeKey);
					installedSkins.addElement(lastUpdate);
				}
			}
			serverHost = in.readUTF();
			serverPort = in.readUTF();

			showAlerts = in.readBoolean();
			muted = in.readBoolean();
			channelMode = in.readInt();

			if (recordVersion < 107)
			{
	            if (recordVersion <= 103)
	            {
	                savedFlag = in.readBoolean();
	            }
				in.readBoolean();
			}

			showPresence = in.readBoolean();
			storageMode = in.readByte();
			altMode = in.readBoolean();

			if (recordVersion < 107)
			{
				short count = in.readShort();
                for (int i = 0; i < count; i++)
                {
                    in.readUTF();
                    in.readByte();
                }
			}

			if (recordVersion < 107)
			{
	            for (int i = 0; i < 12; i++)
	            {
	                in.readUTF();
	            }
			}
			
			// The stored default level also becomes the starting current level.
			currentVolume = defaultVolume = in.readByte();
			
			if (recordVersion < 107)
			{
	            in.readBoolean();
			}

			selectedSkin = in.readByte();
			// A blank url, or one holding '|', is dropped to null.
			if (isBlank(lastUrl = in.readUTF()) || lastUrl != null && lastUrl.indexOf("|") >= 0)
			{
				lastUrl = null;
			}
			showTimestamps = in.readBoolean();

			slotLocked[0] = in.readBoolean();
			slotLocked[1] = in.readBoolean();
			slotLocked[2] = in.readBoolean();

			slotMuted[0] = in.readBoolean();
			slotMuted[1] = in.readBoolean();
			slotMuted[2] = in.readBoolean();
			
			if (hasNewFormat)
			{
				hideKeyHints = in.readBoolean();
			}
			
			if (recordVersion < 107)
			{
	            in.readBoolean();
			}
			savedVolume = in.readByte();
			autoPlayMedia = in.readBoolean();

			connectTimeouts = in.readInt();
			
			if (recordVersion < 107)
			{
	            in.readInt();
			}
			lastStatusCode = in.readInt();

			contactKeyA = in.readUTF();
			contactKeyB = in.readUTF();
			contactKeyC = in.readUTF();
			contactKeyD = in.readUTF();

			if (recordVersion < 107)
			{
	            in.readUTF();
			}
			countryCode = in.readUTF();
			cellCode = in.readUTF();
			networkPrefix = in.readUTF();
			ipPrefix = in.readUTF();

			if (recordVersion < 107)
			{
	            freeSmsLimited = in.readBoolean();
			}

			if (recordVersion < 107)
			{
	            if (supportsMidi)
	            {
	                midiFlag = in.readBoolean();
	            }
	            else
	            {
	                in.readBoolean();
	            }
			}
			
			limitNoticeReceived = in.readBoolean();

			localeCode = in.readUTF();

			currentAccount.level = in.readInt();
			// hasBalance is derived here: true for a positive level.
			hasBalance = currentAccount.level > 0;

			if (recordVersion < 107)
			{
	            in.readInt();
			}
			lastMessage = in.readUTF();
			chatNotifications = in.readBoolean();

			if (recordVersion < 107)
			{
				in.readBoolean();
			}
			notifyQuiet = in.readBoolean();

			if (recordVersion < 107)
			{
				in.readInt();
				in.readBoolean();
				in.readBoolean();
				in.readBoolean();
			}
			lastLoginTime = in.readLong();

			recentStatusText = in.readUTF();
			lastSyncTime = in.readLong();
			
			MXit.blockedList = new Vector();
			int blockedCount = in.readInt();
			while (blockedCount-- > 0)
			{
				MXit.blockedList.addElement(in.readUTF());
			}

			currentAccount.firstName = in.readUTF();
			currentAccount.lastName = in.readUTF();

			if (recordVersion < 107)
			{
				in.readUTF();
			}
			currentAccount.email = in.readUTF();

			sessionOpen = in.readBoolean();
			avatarsVisible = in.readBoolean();
			
			// Version 101 stored these two flags inverted.
			if (recordVersion == 101)
			{
			    sessionOpen = !sessionOpen;
			    avatarsVisible = !avatarsVisible;
			}
			
			statusMode = in.readInt();

			// Old stores kept (login, status text) pairs, and only the current login's text is
			// taken.
			if (recordVersion < 107)
			{
				int count = in.readInt();
				while (count-- > 0)
				{
					if (in.readUTF().equals(currentAccount.login))
					{
						currentAccount.statusText = in.readUTF();
						continue;
					}
					in.readUTF();
				}
			}

			if (recordVersion < 107)
			{
	            in.readLong();
			}
			pollInterval = in.readInt();
			pollMode = in.readInt();

			if (recordVersion < 107)
			{
				in.readUTF();
				in.readUTF();
				in.readBoolean();
			}

			customListEnabled = in.readBoolean();
			currentAccount.mobileNumber = in.readUTF();

			short groupCount = in.readShort();
			// groupCount pairs, read as twice as many strings.
			for (int i = 0; i < groupCount << 1; i++)
			{
				groupList.addElement(in.readUTF());
			}

			settingsCrc = in.readLong();
			settingsTimestamp = in.readLong();
			
            currentAccount.statusText = in.readUTF();
            // Blank status text is kept as null.
            if (isBlank(currentAccount.statusText))
            {
            	currentAccount.statusText = null;
            }
            currentAccount.extraFlags = in.readInt();
		}
		catch (Exception e)
		{
		}
	}

	private static String buildRecordKey(String name, byte[] bytes)
	{
		// Cuts the name to 22 - login length characters, then adds "|" and the hex of the data's
		// last four bytes. With the "_<login>" suffix from saveRecordStream the store name stays
		// within 32 characters: for login "bob", 19 + 1 + 8 + 4 = 32. data must hold at least four
		// bytes.
		return new StringBuffer().append(truncateLeft(name, 23 - (currentAccount.login.length() + 1))).append("|")
			.append(
					Integer.toHexString(
							((0xFF & bytes[bytes.length - 4]) << 24)
							+ ((0xFF & bytes[bytes.length - 3]) << 16)
							+ ((0xFF & bytes[bytes.length - 2]) << 8)
							+ (0xFF & bytes[bytes.length - 1])
							))
			.toString();
	}

	public static void installSkin(String name, long lastUpdate, byte[] bytes) throws javax.microedition.rms.RecordStoreFullException
	{
		String storeKey = buildRecordKey(name, bytes);

		// An equal key means the same name and tail bytes are already stored, so that skin is just
		// selected.
		for (int i = 0; i < installedSkins.size() / 3; i++)
		{
			if (storeKey.equals(installedSkins.elementAt(i * 3 + 1)))
			{
				selectedSkin = i;
				return;
			}
		}

		try
		{
			saveRecordBytes(storeKey, bytes);

			installedSkins.addElement(name);
			installedSkins.addElement(storeKey);
			installedSkins.addElement(Long.toString(lastUpdate));

			// Selects the new triple: six entries before the append give size 9, and (9 - 1) / 3 =
			// 2.
			selectedSkin = (installedSkins.size() - 1) / 3;
		}
		catch (Exception e)
		{
			// A failed save leaves no partial store behind, and the exception is passed on.
			deleteStore(storeKey);
			throw e;
		}
	}
	
	public static int getStoreLimit()
	{
		// Storage mode 1 allows 2 MiB; any other mode gives 0.
		if (storageMode == 1)
		{
			return 2 * 1024 * 1024;
		}
		
		return 0;
	}

	/**
	 * Find free space of the record store.
	 * @return Available size in bytes.
	 */
	public static int getFreeSpace()
	{
		int size = 0;
		RecordStore recordStore = null;

		try
		{
			// Opens "a" with create true only to ask for the available space, then deletes "a"
			// again. It returns 0 when the store can't be opened.
			size = (recordStore = RecordStore.openRecordStore("a", true)).getSizeAvailable();
		}
		catch (Exception ignored)
		{
		}

		closeStore(recordStore);
		deleteStore("a");

		return size;
	}

	public static void closeStore(RecordStore recordStore)
	{
		// A null store throws inside and the exception is ignored, so callers can pass the result
		// of a failed open.
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception ignored)
		{
		}
	}
	
    private static byte[] readFirstRecord(RecordStore store) 
    {
		byte[] data = null;
		// Returns the first record in enumeration order, or null for an empty store or on error.
		try 
		{
			RecordEnumeration recs;
			if ((recs = store.enumerateRecords(null, null, true)).hasNextElement())
			{
				data = recs.nextRecord();
			}
			recs.destroy();
		}
		catch (Exception e)
		{
		}
	    return data;
	}
	
	/**
	 * A missing store is ignored.
	 */
	public static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException ignored)
		{
		}
	}
	
	public static boolean saveRecordBytes(String name, byte[] buffer)
	{
		try
		{
			// Wraps the buffer in a stream for saveRecordStream and returns false on any error,
			// including a null buffer.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).write(buffer);
			return saveRecordStream(name, bytes);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Store byte array in a record store.
	 * 
	 * @param name
	 *            Record store base name; the user login is appended for user stores.
	 * @param bytes
	 *            The data to store.
	 */
	public static boolean saveRecordStream(String name, ByteArrayOutputStream bytes)
	{
		RecordStore recordStore = null;
		// Stores "p", "p0", "s" and "mx" are shared; any other name gets "_<login>" appended, and
		// without a login nothing is written.
		if (!name.equals("p") && !name.equals("p0") && !name.equals("s")
				&& !name.equals("mx"))
		{
			if (isBlank(currentAccount.login))
			{
				return false;
			}
			
			name = new StringBuffer().append(name).append('_').append(currentAccount.login).toString();
		}

		boolean success = false;
		try
		{
			RecordEnumeration records = (recordStore = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, true);
			byte[] data = bytes.toByteArray();
			bytes.close();
			// Only the first record is used: it is overwritten in place, or one is added if the
			// store is empty.
			if (records.hasNextElement())
			{
				int nid = records.nextRecordId();
				
				try
				{
					recordStore.setRecord(nid, data, 0, data.length);
				}
				catch (InvalidRecordIDException irie)
				{
					/* Replace the record if its ID can't be set */
					recordStore.deleteRecord(nid);
					recordStore.addRecord(data, 0, data.length);
				}
			}
			else
			{
				recordStore.addRecord(data, 0, data.length);
			}
			
			records.destroy();
			success = true;
		}
		catch (Exception ignored)
		{
		}
			
		closeStore(recordStore);
		return success;
	}

	private static void writeRecord(int id, DataOutputStream out, String s) throws IOException
	{
		// Every setting is written as int key, type byte, int length, then the value. This string
		// form uses type 10 and a length of writeUTF's two prefix bytes plus the UTF-8 body, which
		// matches what writeUTF writes for text without NUL or characters outside the BMP.
		out.writeInt(id);
		out.writeByte(10);
		out.writeInt(2 + toUtf8Bytes(s).length);
        out.writeUTF(s);
	}

	private static void writeRecord(int id, DataOutputStream out, int s) throws IOException
	{
		// Int form: type 5, length 4.
		out.writeInt(id);
		out.writeByte(5);
		out.writeInt(4);
		out.writeInt(s);
	}
	
	private static void writeRecord(int id, DataOutputStream out, boolean s) throws IOException
	{
		// Boolean form: type 2, length 1.
		out.writeInt(id);
		out.writeByte(2);
		out.writeInt(1);
		out.writeBoolean(s);
	}

	private static void writeRecord(int id, DataOutputStream out, byte s) throws IOException
	{
		// Byte form: type 1, length 1.
		out.writeInt(id);
		out.writeByte(1);
		out.writeInt(1);
		out.writeByte(s);
	}

	private static void writeRecord(int id, DataOutputStream out, byte[] s) throws IOException
	{
		// Raw form: type 12. Nested records and the lock and mute entries use it.
		out.writeInt(id);
		out.writeByte(12);
		out.writeInt(s.length);
		out.write(s);
	}
	
	/**
	 * Apply settings received from the server.
	 * 
	 * @param bytes Serialized field list.
	 */
	public static void applyUpdates(byte[] bytes)
	{
		try
		{
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
			boolean sessionChanged = false;
			DataInputStream in = new DataInputStream(bytesIn);
	
			// Reads key, type and length for each record. The type byte is ignored, and known keys
			// consume their value with typed reads, so a length that doesn't match the value
			// breaks the rest of the parse. Unknown keys are skipped by length.
			while (in.available() > 0)
			{
				int key = in.readInt();
				in.readByte();
				int len = in.readInt();
	
				switch (key)
				{
				// Replaces slotSettings with the received array, whatever its length.
				case 1:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						slotSettings = data;
						continue;
					}
				case 2:
					in.readBoolean();
					continue;
				// The status item of the current login's entry sits three after its login: a login
				// at index 5 puts status at 8. Turning auto login on forces rememberPassword and
				// status 2; otherwise status is 1 or 0 according to rememberPassword.
				case 4:
					{
						autoLogin = in.readBoolean();
						int index = accountRecords.indexOf(currentAccount.login) + 3;
						accountRecords.removeElementAt(index);
						if (autoLogin)
						{
							if (!rememberPassword)
							{
								rememberPassword = true;
							}
							accountRecords.insertElementAt(new Integer(2), index);
							continue;
						}
						accountRecords.insertElementAt(rememberPassword ? new Integer(1) : new Integer(0), index);
						continue;
					}
				// Status 0 without a remembered password; otherwise 1, or 2 when autoLogin is also
				// on.
				case 5:
					{
						rememberPassword = in.readBoolean();
						int index = accountRecords.indexOf(currentAccount.login) + 3;
						accountRecords.removeElementAt(index);
						if (!rememberPassword)
						{
							accountRecords.insertElementAt(new Integer(0), index);
							continue;
						}
						if (!autoLogin)
						{
							accountRecords.insertElementAt(new Integer(1), index);
							continue;
						}
						accountRecords.insertElementAt(new Integer(2), index);
						continue;
					}
				case 6:
					showPresence = in.readBoolean();
					continue;
				case 7:
					showAlerts = in.readBoolean();
					continue;
				case 8:
					muted = in.readBoolean();
					continue;
				case 9:
					altMode = in.readBoolean();
					continue;
				case 10:
					showTimestamps = in.readBoolean();
					continue;
				// Lock and mute payloads are a raw int slot followed by a boolean, not nested
				// records.
				case 11:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						DataInputStream entry;
						int slot = (entry = new DataInputStream(new ByteArrayInputStream(data))).readInt();
						slotLocked[slot] = entry.readBoolean();
						continue;
					}
				case 12:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						DataInputStream entry;
						int slot = (entry = new DataInputStream(new ByteArrayInputStream(data))).readInt();
						slotMuted[slot] = entry.readBoolean();
						continue;
					}
				// Without hasNewFormat the value is read and dropped.
				case 13:
					if (hasNewFormat)
					{
						hideKeyHints = in.readBoolean();
						App.canvas.relayout(true);
						continue;
					}
					in.readBoolean();
					continue;
				case 14:
					in.readBoolean();
					continue;
				case 15:
					if (autoPlayMedia = in.readBoolean())
					{
						App.updateMedia();
					}
					continue;
				case 16:
					chatNotifications = in.readBoolean();
					App.updateStatus();
					continue;
				case 18:
					hasBalance = in.readBoolean();
					continue;
				case 19:
					// sessionChanged triggers the profile fetch after the loop.
					sessionOpen = in.readBoolean();
					sessionChanged = true;
					continue;
				case 20:
					avatarsVisible = in.readBoolean();
					continue;
				case 21:
					savedVolume = in.readByte();
					continue;
				case 22:
					defaultVolume = in.readByte();
					continue;
				case 23:
					recordVersion = in.readByte();
					continue;
				case 24:
					// The one short value; serializeSettings writes it inline with type 4.
					refreshSeconds = in.readShort();
					App.itemScreen.setItemValue(370, refreshSeconds);
					continue;
				case 26:
					historyLimit = in.readInt();
					ItemScreen.initFonts();
					App.setFlag(ItemScreen.fontChangedFlag, true);
					continue;
				case 27:
					lastStatusCode = in.readInt();
					continue;
				case 28:
					currentAccount.level = in.readInt();
					hasBalance = true;
					App.itemScreen.setItemValue(900, currentAccount.level);
					App.session.sendUserCount();
                    App.refreshUi();
					continue;
				case 29:
					{
						// A changed status mode is sent to the server, and the status icon and UI
						// are updated.
						int oldStatusMode = MXit.statusMode;
						MXit.statusMode = in.readInt();
	                    if (oldStatusMode != MXit.statusMode)
	                    {
	                        App.session.sendAction(MXit.statusMode, null);
	                        App.canvas.setStatusIcon(4);
	                        App.reloadUi();
	                    }
						continue;
					}
				case 30:
					lastMessage = in.readUTF();
					continue;
				case 31:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						applyServerRecord(data);
						continue;
					}
				case 34:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						applyContactSlot(data);
						continue;
					}
				case 40:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						applySkinRecord(data);
						continue;
					}
				case 48:
					{
						byte[] data = new byte[len];
						in.readFully(data);
						applyEmoticonPackRecord(data);
						continue;
					}
				default:
					in.readFully(new byte[len]);
					continue;
	    		}
			}
	
			// Once no context download is pending, settingsCrc is set to the CRC of the settings
			// as now applied. The next syncState(false) then sees no change and doesn't send them
			// straight back.
			if (pendingContextDownloads.size() == 0)
			{
				contextPending = false;
				settingsCrc = computeCrc(serializeSettings());
			}
			
			markSettingsDirty();
			
			// Refreshes the settings screen; App.itemScreen is cast to SettingsScreen for fill.
			App.itemScreen.findItemById(133).setChecked(hasBalance);
			((SettingsScreen) App.itemScreen).fill();
	
			// When this update turned the session flag on, posts event 157, fetches the profile
			// and syncs the settings.
			if (sessionOpen && sessionChanged)
			{
				App.post(157, null);
				App.session.fetchProfile(MXit.currentAccount);
				syncState(false);
			}
		}
		catch (Exception ignore)
		{
		}
        
        // Runs even when parsing failed.
        App.canvas.refresh();
	}

	private static void applyEmoticonPackRecord(byte[] input) throws IOException
	{
		String value = "";
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
	
		while (dataIn.available() > 0)
		{
			int key = dataIn.readInt();
			dataIn.readByte();
			int len = dataIn.readInt();
	
			switch (key)
			{
			case 49:
				value = dataIn.readUTF();
				continue;
			case 50:
				dataIn.readUTF();
				continue;
			default:
				dataIn.readFully(new byte[len]);
				continue;
			}
		}
	
		long version;
		// Key 49 carries the file id. Without it the value stays "" and Long.parseLong throws,
		// which ends applyUpdates' loop. A non-zero id stores a placeholder FileContent under that
		// id, records it as pending and requests it from the server.
		if ((version = Long.parseLong(value)) != 0 || version == -1000)
		{
			FileContent file = new FileContent();
			file.temporary = false;
			file.recordId = version;
			FileContent.store(file, file.recordId);
			pendingContextDownloads.addElement(new Long(version));
			App.session.sendRequestPacket(version, 0, 0, "usersettings_context", null);
		}
	}

	private static void applyServerRecord(byte[] input) throws IOException
	{
		// Only keys 32 and 33 are read; the rest are skipped by length.
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
	
		while (dataIn.available() > 0)
		{
			int key = dataIn.readInt();
			dataIn.readByte();
			int len = dataIn.readInt();
	
			switch (key)
			{
			case 32:
				serverHost = dataIn.readUTF();
				continue;
			case 33:
				serverPort = dataIn.readUTF();
				continue;
			default:
				dataIn.readFully(new byte[len]);
				continue;
			}
		}
	}

	private static void applyContactSlot(byte[] input) throws IOException
	{
		int id = -1;
		boolean enabled = false;
		String name = "";
		String secondary = "";
		String tertiary = "";
	
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
	
		while (dataIn.available() > 0)
		{
			int key = dataIn.readInt();
			dataIn.readByte();
			int len = dataIn.readInt();
	
			switch (key)
			{
			case 35:
				id = dataIn.readInt();
				continue;
			case 36:
				enabled = dataIn.readBoolean();
				continue;
			case 37:
				name = dataIn.readUTF();
				continue;
			case 38:
				secondary = dataIn.readUTF();
				continue;
			case 39:
				tertiary = dataIn.readUTF();
				continue;
			default:
				dataIn.readFully(new byte[len]);
				continue;
			}
		}
	
		// Type index 0 is the active account's slot, which this never overwrites.
		if (Contact.getTypeIndex(id) != 0)
		{
			slotEnabled[Contact.getTypeIndex(id)] = enabled;
			slotNames[Contact.getTypeIndex(id)] = name;
			slotSecondaryNames[Contact.getTypeIndex(id)] = secondary;
			slotTertiary[Contact.getTypeIndex(id)] = tertiary;
		}
	}

	private static void applySkinRecord(byte[] input) throws IOException
	{
		String name = "";
		String value = "";
	
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(input));
	
		while (dataIn.available() > 0)
		{
			int key = dataIn.readInt();
			dataIn.readByte();
			int len = dataIn.readInt();
	
			switch (key)
			{
			case 41:
				name = dataIn.readUTF();
				continue;
			case 42:
				dataIn.readUTF();
				continue;
			case 43:
				value = dataIn.readUTF();
				continue;
			case 44:
				dataIn.readUTF();
				continue;
			default:
				dataIn.readFully(new byte[len]);
				continue;
			}
		}
	
		long version;
		// Key 43 holds the skin's last update as text and key 41 its name. For an installed name,
		// only the stored update value is replaced when it differs. A new name is requested as a
		// context download, like an emoticon pack.
		if ((version = Long.parseLong(value)) != 0)
		{
			if (installedSkins.contains(name))
			{
				int index = installedSkins.indexOf(name);
				if (version != Long.parseLong((String)installedSkins.elementAt(index + 2)))
				{
					installedSkins.removeElementAt(index + 2);
					installedSkins.insertElementAt(Long.toString(version), index + 2);
				}
				
				return;
			}
			
			FileContent file = new FileContent();
			file.temporary = false;
			file.recordId = version;
			file.name = name;
			FileContent.store(file, file.recordId);
			pendingContextDownloads.addElement(new Long(version));
			App.session.sendRequestPacket(version, 0, 0, "usersettings_context", null);
		}
	}

	public static void syncSettings()
	{
		syncState(false);
	}

	/**
	 * Send settings to the server.
	 * @param force If FALSE, only send when the settings changed.
	 */
	public static void syncState(boolean force)
	{
		try
		{
			// Serializes the settings and compares their CRC with the last one stored; an
			// unchanged CRC sends nothing unless force is set.
			final byte[] bytes = serializeSettings();
			long crc = computeCrc(bytes);
			if (!force && settingsCrc == crc)
			{
				return;
			}

            settingsCrc = crc;
            markSettingsDirty();

			StringBuffer sb = new StringBuffer();
			// Sent as entry 14, holding the base 64 of the serialized settings.
			App.appendEntry(sb, base64Encode(bytes), 14);
			App.session.sendMessageList(sb, null);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Serializes user settings into a byte array.
	 * 
	 * @return The byte array with all settings.
	 */
	public static byte[] serializeSettings()
	{
		try
		{
			// Writes the records that applyUpdates reads, in a fixed order, because syncState
			// takes its CRC over these bytes. Key 2 is always true, and key 28 appears only when a
			// balance is known.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
	
			writeRecord(1, out, MXit.slotSettings);
			writeRecord(2, out, true);
			writeRecord(4, out, autoLogin);
			writeRecord(5, out, rememberPassword);
			writeRecord(6, out, showPresence);
			writeRecord(7, out, showAlerts);
			writeRecord(8, out, muted);
			writeRecord(9, out, MXit.altMode);
			writeRecord(10, out, MXit.showTimestamps);
			if (hasNewFormat)
			{
				writeRecord(13, out, MXit.hideKeyHints);
			}
			writeRecord(15, out, autoPlayMedia);
			writeRecord(16, out, chatNotifications);
			writeRecord(18, out, hasBalance);
			writeRecord(19, out, MXit.sessionOpen);
			writeRecord(20, out, MXit.avatarsVisible);
			writeRecord(21, out, (byte)savedVolume);
			writeRecord(22, out, (byte)defaultVolume);
			writeRecord(23, out, (byte)recordVersion);
			
			/* Short value */
			short refresh = (short)MXit.refreshSeconds;
			// Key 24 is the only short value; writeRecord has no short form, so it is written
			// inline with type 4.
			out.writeInt(24);
			out.writeByte(4);
			out.writeInt(2);
			out.writeShort(refresh);
			
			writeRecord(26, out, MXit.historyLimit);
			writeRecord(27, out, MXit.lastStatusCode);
			if (hasBalance)
			{
				writeRecord(28, out, currentAccount.level);
			}
			writeRecord(29, out, MXit.statusMode);
			writeRecord(30, out, MXit.lastMessage);
			{
				// Server host and port travel nested inside record 31.
				ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
				DataOutputStream entry = new DataOutputStream(entryBytes);
				writeRecord(32, entry, serverHost);
				writeRecord(33, entry, serverPort);
				writeRecord(31, out, entryBytes.toByteArray());
			}
	
			final int numSlots = MXit.slotNames.length;
			// Each of slots 4 to 7 that has a name becomes a record 34 holding type code, flag and
			// three names.
			for (int i = 4; i < numSlots; i++)
			{
				if (!isBlank(slotNames[i]))
				{
					ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
					DataOutputStream entry = new DataOutputStream(entryBytes);
					writeRecord(35, entry, Contact.getTypeCode(i));
					writeRecord(36, entry, MXit.slotEnabled[i]);
					writeRecord(37, entry, slotNames[i]);
					writeRecord(38, entry, slotSecondaryNames[i]);
					writeRecord(39, entry, slotTertiary[i]);
					writeRecord(34, out, entryBytes.toByteArray());
				}
			}
	
			// The selected skin is sent as record 40 when its stored update value is zero or more.
			if (MXit.selectedSkin != -1)
			{
				String name = (String)installedSkins.elementAt(selectedSkin * 3);
				String storeKey = (String)installedSkins.elementAt(selectedSkin * 3 + 1);
				String lastUpdate = (String)installedSkins.elementAt(selectedSkin * 3 + 2);
	
				if (Long.parseLong(lastUpdate) > 0 || Long.parseLong(lastUpdate) == 0)
				{
					ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
					DataOutputStream entry = new DataOutputStream(entryBytes);
					writeRecord(41, entry, name);
					writeRecord(42, entry, storeKey);
					writeRecord(43, entry, lastUpdate);
					writeRecord(40, out, entryBytes.toByteArray());
				}
			}
			
			// Each emoticon pack other than the default one, with a positive file id, becomes a
			// record 48.
			for (int i = 0; i < EmoticonPack.packs.size(); i++)
			{
				EmoticonPack pack = (EmoticonPack)EmoticonPack.packs.elementAt(i);
				if (!"DefaultPack".equals(pack.name) && pack.fileId > 0)
				{
					ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
					DataOutputStream entry = new DataOutputStream(entryBytes);
					writeRecord(50, entry, pack.name);
					writeRecord(49, entry, Long.toString(pack.fileId));
					writeRecord(48, out, entryBytes.toByteArray());
				}
			}
			
			// Lock and mute for slots 0 to 2, each a raw int slot and boolean inside a record 11
			// or 12.
			for (int i = 0; i < 3; i++)
			{
				ByteArrayOutputStream lockBytes = new ByteArrayOutputStream();
				DataOutputStream lockEntry;
				(lockEntry = new DataOutputStream(lockBytes)).writeInt(i);
				lockEntry.writeBoolean(slotLocked[i]);
				writeRecord(11, out, lockBytes.toByteArray());
				
				ByteArrayOutputStream muteBytes = new ByteArrayOutputStream();
				DataOutputStream muteEntry;
				(muteEntry = new DataOutputStream(muteBytes)).writeInt(i);
				muteEntry.writeBoolean(slotMuted[i]);
				writeRecord(12, out, muteBytes.toByteArray());
			}
			
			return bytes.toByteArray();
		}
		catch (Throwable error)
		{
			// rethrowUnchecked always throws; the throw keyword here only satisfies the compiler.
			throw rethrowUnchecked(error);
		}
	}

	/**
	 * Take Integer and store it in a Character Array.
	 * @param v Integer to store.
	 * @param dest Character Array to store Integer in.
	 * @param position Starting position in Character Array.
	 */
	public static void putInt(int v, char[] dest, int position)
	{
		// Splits v into its high and low 16-bit halves: 0x12345678 gives chars 0x1234 then 0x5678.
		dest[position] = (char)(0xffff & (v >>> 16));
		dest[position + 1] = (char)(0xffff & v);
	}

	/**
	 * Take a Integer value out of a character Array.
	 * @param src Character Array to get Integer value from.
	 * @param position Starting position in Character Array.
	 * @return Retrieved Integer
	 */
	public static int getInt(char[] src, int position)
	{
		// Inverse of putInt.
		return ((0xffff & src[position]) << 16) + (0xffff & src[position + 1]);
	}

	/**
	 * Compare two sequences of characters on given offsets and length.
	 * @param src1 The first sequence of characters.
	 * @param position1 Starting position in first sequence.
	 * @param src2 The second sequence of characters.
	 * @param position2 Starting position in second sequence.
	 * @param count The amount of characters to compare.
	 * @return boolean True if sequences are equal, FALSE otherwise.
	 */
	public static boolean regionEquals(char[] src1, int position1, char[] src2,
			int position2, int count)
	{
		// No range checks: an index past either array throws.
		for (int i = 0; i < count; i++)
		{
			if (src1[position1 + i] != src2[position2 + i])
			{
				return false;
			}
		}

		return true;
	}
	
	public static void periodicFlush()
	{
		// Settings wait three seconds after their first pending change, and the roster is saved
		// along with them. Avatars and the "mx" state are saved whenever their flags are set.
		if (settingsPending && lastSettingsChange + 3000 < System.currentTimeMillis())
		{
			saveAll();
			if (contactsDirty)
			{
				contactsDirty = false;
				saveRosterCache();
			}
		}
		
		if (avatarsDirty)
		{
			avatarsDirty = false;
			saveAvatars(false);
		}
		
		if (stateDirty)
		{
			saveState();
		}
	}
    
	/** The roster or the own profile changed. */
	public static void contactsChanged()
	{
		contactsDirty = true;
		markSettingsDirty();
	}
	
	/** Avatars changed and are to be stored (saveAvatars). */
	public static void setAvatarsChanged(boolean changed)
	{
		avatarsDirty = changed;
	}
	
	public static void savePictureCache()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Stored as a count plus strings in "pc_<login>", which loadPictureCache reads back
			// whole.
			out.writeInt(pictureCache.size());
			for (int i = 0; i < pictureCache.size(); i++)
			{
				out.writeUTF((String)pictureCache.elementAt(i));
			}
			saveRecordStream("pc", bytes);
		}
		catch (Exception ignored)
		{
		}
	}
	
	private static void loadPictureCache()
	{
		// Starts empty; a missing store or a read error keeps the entries read so far.
		pictureCache = new Vector();
		try
		{
			DataInputStream in = openInputStore(new StringBuffer().append("pc_").append(currentAccount.login).toString());
			for (int i = in.readInt(); i > 0; i--)
			{
				pictureCache.addElement(in.readUTF());
			}
			in.close();
		}
		catch (Exception ignored)
		{
		}
	}
	
	public static String getPendingSettings()
	{
		return pendingSettings;
	}
	
	/** Keeps a settings blob from the server until ServerSession.applySettings applies it. */
	public static void setPendingSettings(String settings)
	{
		pendingSettings = settings == null ? "" : settings;
		noPendingSettings = isBlank(pendingSettings);
	}
	
	/**
	 * A signed server command (ServerCommand.failsSignature) is the CRC of the session key (login reply
	 * record 2, field 3), the command text and the login name the server signed us in as (field 1).
	 */
	public static String signaturePrefix()
	{
		return ServerSession.sessionKey == null ? "" : ServerSession.sessionKey;
	}
	
	public static String signatureSuffix()
	{
		return currentAccount.login;
	}
	
	/** Undoes escapeText: a backslash is dropped and the character after it kept. */
	public static String unescape(String s)
	{
		// a\_b gives a_b, and a trailing lone backslash is kept as it is.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/** Whether UTF-8 decoding failed: bad bytes decode to U+FFFD. */
	public static boolean isDecodeError(String s)
	{
		return s == null || s.indexOf(0xFFFD) != -1;
	}
	
	/** Whether a non-empty text ends a sentence: a newline, or '.', '?' or '!' and then spaces. */
	public static boolean endsSentence(String text)
	{
		// The text must not be empty. A final '.', '?' or '!' counts only with at least one space
		// after it: "Hi. " is true and "Hi." false.
		int i = text.length() - 1;
		if (text.charAt(i) == '\n')
		{
			return true;
		}
		while (i > 0 && text.charAt(i) == ' ')
		{
			i--;
		}
		return i < text.length() - 1 && ".?!".indexOf(text.charAt(i)) != -1;
	}
	
	/** Sets a contact's chat-list indicator: 0 for a file offer, 3 for a received file. */
	public static void setIndicator(Contact contact, int state)
	{
		contact.indicator = state;
	}
	
    public static boolean setAvatarId(Contact contact, String avatarId, boolean forced)
    {
    	boolean updated = false;
    	
        synchronized (Contact.contacts)
        {
            // A removed avatar clears the images, saves a change record and, for the own account,
            // asks for a refresh. A new id, or a forced request while the large image is missing,
            // updates the id and, during a session, queues a request. Anything else changes
            // nothing.
            if (avatarId == null && contact.avatarId != null)
            {
            	contact.clearAvatars();
            	saveAvatars(true);
            	if (contact == MXit.currentAccount)
                {
                    App.session.sendRefresh();
                }
            }
            else if (avatarId != null 
            		&& (!equalsIgnoreCaseStr(avatarId, contact.avatarId)
            				|| forced && contact.avatars[1] == null))
            {
                updated = true;
                contact.avatarId = avatarId;
                
                if (sessionOpen)
                {
                    Object[] info = new Object[] {contact.login, avatarId};
                    // Forced requests go to the large queue, which asks for the icon and the
                    // 96-pixel image; all others go to the small one.
                    if (forced)
                    {
                        synchronized (largeAvatarRequests)
                        {
                            largeAvatarRequests.addElement(info);
                        }
                    }
                    else
                    {
                        synchronized (smallAvatarRequests)
                        {
                            smallAvatarRequests.addElement(info);
                        }
                    }
                }                
            }
        }
        
        // true only when the id was updated.
        return updated;
    }
	
	public static void startBackgroundWork()
	{
		// Each call starts a new thread on the instance, and run does the one job chosen by the
		// flags set beforehand.
		new Thread(instance).start();
	}
	
    private static void sendAvatarRequests(Vector requests, boolean large)
    {
        // Sends at most one large or ten small requests per call, taken from the front of the
        // queue and removed. Each asks for the icon size, and large ones also for 96.
        int count = Math.min(requests.size(), large ? 1 : 10); 
        if (count > 0)
        {
            String[] logins = new String[count];
            String[] avatarIds = new String[count];
            int[][] sizes = new int[count][large ? 2 : 1];
            for (int i = 0; i < count; i++)
            {
				Object[] info = (Object[])requests.firstElement();
                logins[i] = (String)info[0];
                avatarIds[i] = (String)info[1];
                sizes[i][0] = ItemScreen.iconSize;
                
                if (large)
                {
                    sizes[i][1] = 96;
                }
                
                requests.removeElement(info);
            }
            
            App.session.sendImages(logins, avatarIds, sizes);
        }
    }
	
    public final void run()
    {
    	try
    	{
	    	// Jobs are checked in this order: vibration queue, avatar requests, exit, then the
	    	// resource install when App.state is 2. The first match runs and the method returns.
	    	if (vibrationQueueActive)
	    	{
				// Each entry is removed after it has run, and param[0] picks one of the ten
				// patterns below.
				while (!vibrationQueue.isEmpty())
				{
					int[] param = (int[])vibrationQueue.firstElement();
					if (!altMode
							&& (param[2] == 0 || !MXit.slotMuted[param[1]]))
					{
						// Each pattern is a list of {units of 50 ms, pause in ms} steps.
						int notificationPatterns[][][] =
							{
								{{6, 500}, {6, 1000}, {6, 500}, {6, 0}},
								{{6, 500}, {1, 500}, {6, 500}, {1, 0}},
								{{1, 500}, {1, 1000}, {1, 500}, {1, 0}},
								{{1, 100}, {1, 200}, {4, 200}, {1, 100}, {1, 200}, {20, 200}, {1, 100}, {1, 200}, {4, 0}},
								{{1, 100}, {1, 200}, {1, 200}, {1, 1000}, {4, 500}, {4, 500}, {4, 500}, {4, 0}},
								{{50, 0}},
								{{2, 400}, {2, 400}, {2, 800}, {8, 800}, {8, 800}, {2, 400}, {2, 400}, {2, 0}},
								{{10, 800}, {10, 800}, {10, 800}, {10, 800}, {10, 800}, {10, 0}},
								{{6, 600}, {1, 600}, {6, 600}, {10, 600}, {1, 600}, {2, 600}, {1, 600}, {1, 0}},
								{{1, 500}, {2, 500}, {4, 500}, {6, 500}, {8, 500}, {12, 0}}
							};

						MXit.vibratePattern(notificationPatterns[param[0]], param);
					}

					vibrationQueue.removeElementAt(0);
				}
				
				vibrationQueueActive = false;
				return;
	    	}
	    	
	    	if (sendingAvatarRequests)
	    	{
	    	    synchronized (largeAvatarRequests)
	    	    {
	    	        sendAvatarRequests(largeAvatarRequests, true);
	    	    }
	    	    
	    	    synchronized (smallAvatarRequests)
	    	    {
	    	        sendAvatarRequests(smallAvatarRequests, false);
	    	    }
	    	    
	    	    sendingAvatarRequests = false;
	    	    return;
	    	}
	    	
	    	if (App.exiting)
	    	{
	    		App.canvas.close();
	    		return;
	    	}
	    	
	    	if (App.state == 2)
	    	{
				// Uses string 132 once strings are loaded, else the descriptor "rstr" text.
				App.showAlert(stringTable != null && getStringById(132) != null ? getStringById(132) : MXit.getAppProperty("rstr", "Installing"), App.currentScreen(), false);
				
	    		/* Download language resources */
	    		Object response[] = App.session.fetchUrl(new StringBuffer().append(MXit.getAppProperty("r", "")).append("?type=lang&").append(replaceAll(buildQueryString(true, 1), ";", "&")).toString(), true);
				// response holds name, data and status, and the status becomes lastErrorCode until
				// the checks below replace it.
				lastErrorCode = Integer.valueOf(response[2].toString()).intValue();
				
				// A ".mxl" reply carries a long CRC, an ignored int, a length and the data, and
				// the data is saved as "p0" only when its CRC matches. Codes: 0 saved, -1 save
				// failed, -2 CRC mismatch, -3 malformed, -11 wrong reply.
				if (response[0] != null && response[1] != null && ((String)response[0]).endsWith(".mxl"))
				{
					try
					{
						byte[] packet = (byte[])response[1];
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
						long crcCheck = in.readLong();
						in.readInt();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						
						lastErrorCode = MXit.computeCrc(data) == crcCheck ? (MXit.saveRecordBytes("p0", data) ? 0 : -1) : -2;
					}
					catch (Exception e)
					{
						lastErrorCode = -3;
					}
				}
				else
				{
					lastErrorCode = -11;
				}
	    		
	    		/* Download skin resources */
	    		if (lastErrorCode == 0)
	    		{
	    			if (!App.canvas.screenReady)
	    			{
	                    App.canvas.retries = 0;
	    			}
	    			Object[] skinResponse;
	    			// Skin step: a ".mxs" reply is saved as "s", giving 0, or -4 when saving
	    			// fails; anything else gives -6. On success, "p" records the client tag with
	    			// screen category "X".
	    			if ((lastErrorCode = (skinResponse = App.session.fetchUrl(new StringBuffer().append(MXit.getAppProperty("r", "")).append("?type=skin").append("&").append(replaceAll(buildQueryString(true, 2), ";", "&")).toString(), true))[0] != null && skinResponse[1] != null && ((String)skinResponse[0]).endsWith(".mxs") ? (MXit.saveRecordBytes("s", (byte[])skinResponse[1]) ? 0 : -4) : -6) == 0)
	    			{
	    				MXit.saveRecordBytes("p", MXit.buildClientTag(true).getBytes());
	    			}
	    		}
	    		
	    		// Success moves App.state to 1. Otherwise an error form offers Exit and Help, and
	    		// codes -1 and -4 show the free-space message.
	    		if (lastErrorCode == 0)
	    		{
					App.state = 1;
	    		}
	    		else
	    		{
	    			MXit.errorPage = 5;
					Form dialog = new Form("ChatApp");
					dialog.append(
							new StringBuffer()
									.append(lastErrorCode != -4 && lastErrorCode != -1 
									        ? "Connection failure." 
									        : "Not enough free space available. You can try to delete some applications.")
									.append(" Please select 'Help' for more information. [Error code ")
									.append(lastErrorCode).append("]").toString());
					dialog.addCommand(new javax.microedition.lcdui.Command("Exit", javax.microedition.lcdui.Command.EXIT, 0));
					dialog.addCommand(new javax.microedition.lcdui.Command("Help", javax.microedition.lcdui.Command.HELP, 1));
					dialog.setCommandListener(this);
					Display.getDisplay(this).setCurrent(dialog);
	    		}
	    		
				// busy is cleared either way, so commandAction handles the dialog's commands.
				App.busy = false;
	    	}
    	}
    	catch (Exception e)
    	{
    	}
    }

	public static void alertForSlot(int slotId, int slot)
	{
		// Vibrates if the slot's flag is set, and plays its tone if it has one.
		playSound(isSlotFlagSet(slotId, slot), getSlotValue(slotId, slot));
	}
    
	public static boolean hasServiceEndpoint()
	{
		if (!isBlank(MXit.getAppProperty("m", "")))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check if profile information is still missing.
	 * @return TRUE if a profile field is missing, FALSE otherwise.
	 */
	public static boolean isProfileIncomplete()
	{
		// Counts only once a token and an active name exist.
		if (hasPid() && !isBlank(getActiveName())
			&& (isBlank(contactKeyA) || isBlank(contactKeyB) || isBlank(contactKeyC) || isBlank(contactKeyD)
			        || isBlank(countryCode) || isBlank(ipPrefix) || isBlank(localeCode)))
		{
			return true;
		}
		
		return false;
	}
	
    /**
     * Get the UTF-8 representation of the input text, falling back to the
     * default encoding.
     * @param input Input string.
     * @return UTF-8 bytes.
     */
    public static byte[] toUtf8Bytes(String input)
    {
        try
        {
            // Falls back to the default charset when UTF-8 is unsupported or gives no bytes for
            // non-empty text.
            byte[] bytes = input.getBytes("UTF-8");
            
            if (input.length() != 0 && bytes.length == 0)
            {
                bytes = input.getBytes();
            }
            
            return bytes;
        }
        catch (Exception e)
        {
            return input.getBytes();
        }
    }
    
    /**
     * Decode a UTF-8 byte array, falling back to the default encoding.
     * @param input Input byte array.
     * @return String, decoded from UTF-8.
     */
    public static String decodeUtf8(byte[] input)
    {
    	return decodeUtf8Range(input, 0, input.length);
    }

    /**
     * Decode a range from a UTF-8 byte array, falling back to the default
     * encoding.
     * @param input Input byte array.
     * @param offset Offset in array to start from.
     * @param length Number of bytes to decode.
     * @return String, decoded from UTF-8.
     */
    public static String decodeUtf8Range(byte[] input, int offset, int length)
    {
        try
        {
        	// Malformed bytes decode to U+FFFD, which isDecodeError looks for.
        	return new String(input, offset, length, "UTF-8");
        }
        catch (Exception e)
        {
        	return new String(input, offset, length);
        }
    }

    /**
     * Ask the platform to handle a URL.
     * @return 1 if the MIDlet must exit first, 0 otherwise, 2 on error.
     */
    public static int openPlatformUrl(String link)
    {
    	try
    	{
    		// platformRequest returns true when the MIDlet has to exit before the platform can
    		// handle the link.
    		if (instance.platformRequest(link))
    		{
    			return 1;
    		}
    		
    		return 0;
    	}
    	catch (Exception e)
    	{
    		return 2;
    	}
    }
    
    public static boolean isAllDigits(String s)
    {
    	// An empty string counts as all digits.
    	for (int i = 0; i < s.length(); i++)
    	{
    		char c;
    		if ((c = s.charAt(i)) < '0' || c > '9')
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }

	/**
	 * Validate domain name.
	 * @return -1 if domain is allowed, otherwise the error code.
	 */
	public static int validateDomain(String text)
	{
		// Allows length 3 to 63 and only lowercase letters, digits and dots. '_' is treated as '.'
		// first, so "a__b" fails as a doubled period. The end check before the loop keeps charAt(i
		// + 1) in range.
		if (text.length() < 3 || text.length() > 63)
		{
			return 1146;
		}

		text = text.replace('_', '.');
		if (text.startsWith(".") || text.endsWith("."))
		{
			/* First or last character equals '.' */
			return 1147;
		}

		for (int i = 0; i < text.length(); i++)
		{
			char character;

			if (((character = text.charAt(i)) < '0' || character > '9')
				&& (character < 'a' || character > 'z')
				&& character != '.')
			{
				/* Invalid character */
				return 1148;
			}
				
			if (character == '.' && text.charAt(i + 1) == '.')
			{
				/* Sequential period */
				return 1149;
			}
		}

		return -1;
	}
	
	public static boolean isLowVariance(String text)
	{
		int diff = 0;
		
		// Sums the squared differences of neighbouring characters and compares the sum with the
		// length: "1212" gives 3 ≤ 4, true; "1919" gives 192, false.
		for (int i = 0; i < text.length() - 1; i++)
		{
			int step = Math.abs(text.charAt(i) - '0' - (text.charAt(i + 1) - '0'));
			diff += step * step;
		}

		if (diff <= text.length())
		{
			return true;
		}
		
		return false;
	}
	
	public final void commandAction(javax.microedition.lcdui.Command cmd, Displayable display)
    {
		try
		{
			// Commands are ignored while the installer is busy.
			if (App.busy)
			{
				return;
			}
			
			App.clearInput();
			
			int id = cmd.getCommandType();
			if (id == javax.microedition.lcdui.Command.EXIT)
			{
				notifyDestroyed();
			}
			else if (id == javax.microedition.lcdui.Command.HELP && "Help".equals(cmd.getLabel()))
			{
				// The Help command of the install error dialog opens the help page with the error
				// report, then quits.
				MXit.openPlatformUrl(new StringBuffer().append("http://www.chatapp.example/wap/")
					.append(buildErrorReportUrl()).toString());
				notifyDestroyed();
			}
			else
			{
				/* Clear the TextBox of the chat screen when going back */
				if (id == javax.microedition.lcdui.Command.BACK && display != null
						&& display instanceof TextBox
						&& App.currentScreen().kind == 108)
				{
					((TextBox)display).setChars(null, 0, 0);
				}
				
				// List's implicit select command is mapped to ScreenCommand.selectCommand, and
				// every other command is cast to ScreenCommand.
				App.currentScreen().dispatchCommand(cmd == List.SELECT_COMMAND ? ScreenCommand.selectCommand : (ScreenCommand)cmd);	
			}
		}
		catch (Exception e)
		{
		}
	}
    
    /**
     * Build error report query with specific error information.
     * @return Query string, URL-encoded unless the error page is 5.
     */
    public static String buildErrorReportUrl()
    {
        // Fields are separated by ';'. Error page 5, the install dialog, returns them as they are;
        // other pages URL-encode the whole string, separators included.
        String report = new StringBuffer()
        	.append("?id=jerr;ver=")
        	.append(MXit.getAppProperty("MIDlet-Version", ""))
        	.append(";loc=")
        	.append(MXit.getLocale())
        	.append(";cat=")
        	.append("X")
        	.append(";p=")
        	.append(MXit.getPlatformCode())
        	.append(";m=")
        	.append(MXit.getActiveName())
        	.append(";cc=")
        	.append(MXit.getCellCodeSetting())
            .append(";pa=")
            .append(MXit.errorPage)
            .append(";ec=")
            .append(MXit.lastErrorCode)
        	.append(";pid=")
        	.append(MXit.getPid())
        	.append(";seq=")
        	.append(MXit.getAppProperty("seq", "")).toString();
        
        if (MXit.errorPage == 5)
        {
        	return report;
        }
        
		return urlEncode(report, 0);
    }
	
	/**
	 * Truncate the provided text to fit in the specified width based on the specified font
	 */
	public static String truncateToWidth(String text, int textWidth, Font font, int maxWidth)
	{
		// textWidth is the width the caller already knows. Integer.MAX_VALUE means unknown, and
		// then the font measures the text.
		if (text == null)
		{
			return "";
		}
        
		if (maxWidth <= 0 || text.length() <= 0 || textWidth <= maxWidth
		    || (textWidth == Integer.MAX_VALUE && font.stringWidth(text) <= maxWidth))
		{
			return text;
		}

		char[] c = text.toCharArray();
		int last;
		// Starts from the number of 'W' widths that fit, then grows last while the prefix plus
		// ".." still fits; the decrement afterwards drops the character that overflowed.
		if ((last = maxWidth / font.charWidth('W')) >= c.length)
		{
			last = c.length - 1;
		}
		
		int suffixWidth = font.stringWidth("..");
		while (font.charsWidth(c, 0, last) + suffixWidth <= maxWidth && last++ < c.length)
		{
		}

		return new StringBuffer().append(new String(c, 0, --last).trim()).append("..").toString();
	}

	/**
	 * Truncate the provided text to fit in the specified width based on the specified font
	 */
	public static String truncateToWidthDefault(String text, Font font, int maxWidth)
	{
		return truncateToWidth(text, Integer.MAX_VALUE, font, maxWidth);
	}

	public static String shortenText(String s, int shortenLength)
	{
		String shortened;
		// Text longer than shortenLength is cut to that length, loses three more characters and
		// gets ".. " added: "Hello world" with 8 gives "Hello.. ".
		if ((shortened = s.substring(0, Math.min(s.length(), shortenLength))).length() < s.length())
		{
			shortened = new StringBuffer().append(shortened.substring(0, shortened.length() - 3).trim()).append("..").append(" ").toString();
		}
        
        return shortened;
	}
	
	public static void saveAvatars(boolean accountFile)
	{
		RecordStore avatarStore = null;
		boolean changed = false;
        
		try
		{
			// Uses store "ac" for avatar data or "acnew" for change records, suffixed with the
			// login or, without one, the active name.
			String fileName = accountFile ? "acnew" : "ac";
			avatarStore = RecordStore.openRecordStore(isBlank(MXit.currentAccount.login)
					? new StringBuffer().append(fileName).append('_').append(MXit.getActiveName()).toString()
					: new StringBuffer().append(fileName).append('_').append(MXit.currentAccount.login).toString(), true);

			synchronized (Contact.contacts)
			{
				int size = Contact.getContactCount();
				for (int i = 0; i < size; i++)
				{
					Contact c;
					// Only dirty contacts are written, and their flag is cleared first.
					if ((c = (Contact)Contact.contacts.elementAt(i)).dirty)
					{
						c.dirty = false;
						if (c.avatarId != null)
						{
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bytes);
	                        
	                        // The own account stores two images, the icon and the 96-pixel one;
	                        // every other contact stores only the icon.
	                        int numAvatars = c == MXit.currentAccount ? 2 : 1;
	                        out.writeInt(numAvatars);
	                        for (int avatarIndex = 0; avatarIndex < numAvatars; avatarIndex++)
	                        {
	                            out.writeUTF(c.login);
	                            out.writeUTF(c.avatarId);
	                            out.writeUTF("");
	                            out.writeByte(0);
	                            out.writeInt(0);
	                            out.writeInt(0);
	                            
	                            // Image size code
	                            out.writeInt(avatarIndex == 0 ? ItemScreen.iconSize : 96);
	                            
	                            if (c.avatarData[avatarIndex] != null)
	                            {
	                            	out.writeInt(c.avatarData[avatarIndex].length);
	                            	out.write(c.avatarData[avatarIndex]);
	                            }
	                            else
	                            {
	                            	out.writeInt(0);
	                            }
	                            
								// The own icon is also kept in avatarBytes so saveState can store
								// it in "mx"; changed then sets stateDirty.
								if (c == MXit.currentAccount && avatarIndex == 0 && c.avatarData[avatarIndex] != null)
								{
	                            	String key;
									if (isBlank(c.login))
									{
		                            	key = MXit.getActiveName();
									}
									else
									{
		                            	key = c.login;
									}
			                        avatarBytes.remove(key);
			                        avatarBytes.put(key, c.avatarData[avatarIndex]);
			                        changed = true;
								}
	                        }
	
							byte[] data = bytes.toByteArray();
							// Records are appended, never replaced.
							avatarStore.addRecord(data, 0, data.length);
						}
						else if (accountFile)
						{
							/* Record the removal of the avatar */
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							DataOutputStream out;
							(out = new DataOutputStream(bytes)).writeInt(-1);
							out.writeUTF(c.login);
							byte[] data = bytes.toByteArray();
							avatarStore.addRecord(data, 0, data.length);
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure ends the session, which saves the settings and exits it.
			MXit.endSession(false);
		}
		closeStore(avatarStore);
        if (changed)
        {
        	stateDirty = true;
        }
	}

    /**
     * End the avatar session and store the settings.
     * @param verbose Selects the notification message.
     */
    public static void endSession(boolean verbose)
    {
        // sessionOpen is cleared before saving, so the saved value is false.
        sessionOpen = false;
        saveAll();
        
        App.exitSession(verbose ? 1141 : 1142, null, false); 
    }
    
    /**
     * Convert bytes to an Image instance.
     * @param bytes Input byte array.
     * @return Image instance.
     */
    public static Image createImage(byte[] bytes)
    {
        // null gives null; invalid image data throws from Image.createImage.
        if (bytes == null)
        {
            return null;
        }
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Convert byte array to Image instance, and also scale if necessary. 
     * @param bytes Input byte array.
     * @return Image instance.
     */
    public static Image createScaledImage(byte[] bytes)
    {
        Image image = createImage(bytes);
        // Scales the image to fit the font of style (0, 2) unless skipImageScaling is set.
        if (!MXit.skipImageScaling && image != null)
        {
            return ItemScreen.fitToFont(image, Palette.resolveStyle(0, 2).font);
        }
        return image;
    }

	/**
	 * Get the status text to display, or a default text for the status mode.
	 */
	public static String getTextOrDefault(int statusMode, String statusText, int maxWidth, Font font)
	{
		String text;
		// Without status text, modes 1, 2 and 4 get their own string ids, and every other mode
		// uses the text of mode 0.
		if (statusText == null)
		{
			int stringId;
	
			if (statusMode == 0)
			{
				stringId = 369;
			}
			else if (statusMode == 1)
			{
				stringId = 365;
			}
			else if (statusMode == 2)
			{
				stringId = 366;
			}
			else if (statusMode == 4)
			{
				stringId = 368;
			}
			else
			{
				stringId = 369;
			}
	
			text = getStringById(stringId);
		}
		else
		{
			text = statusText;
		}
	
		return truncateToWidthDefault(text, font, maxWidth);
	}

	private static boolean containsString(String[] strings, String searchString)
	{
		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i].equals(searchString))
			{
				return true;
			}
		}
		
		return false;
	}

	public static void setCurrentStatusText(String text)
	{
		// Newlines become spaces because recentStatusText separates its entries with '\n'.
		String newStatus = isBlank(text) ? null : text.replace('\n', ' ');
		
		MXit.currentAccount.statusText = newStatus;	
		if (newStatus != null)
		{
			boolean add = true;
			boolean listEmpty = isBlank(recentStatusText);
			String[] statusTexts = splitText(recentStatusText, '\n');
			
			if (!listEmpty)
			{
				// A text already in the list is neither added again nor moved.
				add = !containsString(statusTexts, newStatus);
			}
			
			if (add)
			{
				/* Keep at most five entries */
				if (statusTexts.length >= 5)
				{
					// A full list drops its last, oldest entry before the new one goes in front:
					// adding "f" to a, b, c, d, e gives f, a, b, c, d.
					recentStatusText = recentStatusText.substring(0, recentStatusText.lastIndexOf('\n'));
				}
				
				recentStatusText = new StringBuffer().append(newStatus).append(listEmpty ? "" : new StringBuffer().append('\n').append(recentStatusText).toString()).toString();
			}
	    }
		
		refreshStatusLabel();
	}

	/**
	 * Update the status label with the current status text.
	 */
	public static void refreshStatusLabel()
	{
		FormItem item;
		// The label is the item just after id 80, and a null status shows string 82.
		if ((item = App.itemScreen.getItemAt(App.itemScreen.indexOfId(80) + 1)) != null)
		{
			item.setText(MXit.currentAccount.statusText == null ? MXit.getStringById(82) : MXit.currentAccount.statusText);
		}
	}
	
	public static void loadStoredAvatars(boolean fromStoredList)
	{
		synchronized (Contact.contacts)
		{
			RecordStore store = null;
			String storeName;
			// A name ending in "_" means there is no login, and then nothing is loaded.
			if (!(storeName = fromStoredList ? (hasRecordStore ? "ac" : new StringBuffer().append("ac_").append(MXit.currentAccount.login).toString()) : (hasRecordStore ? "acnew" : new StringBuffer().append("acnew_").append(MXit.currentAccount.login).toString())).endsWith("_"))
			{
				try
				{
					int nextId;
					// Assumes the records hold consecutive ids ending at getNextRecordID() - 1,
					// and replays each one through ServerResponse.handleContactUpdate; the legacy
					// store is opened without create.
					for (int i = (nextId = (store = RecordStore.openRecordStore(storeName, !hasRecordStore)).getNextRecordID()) - store.getNumRecords(); i < nextId; i++)
					{
						new ServerResponse().handleContactUpdate(new DataInputStream(new ByteArrayInputStream(store.getRecord(i))), false);
					}
				}
				catch (Exception e)
				{
				}
				
				closeStore(store);
			}
		}
	}
	
	public static void setCurrentAccount(Contact account)
	{
		// Ignored unless accounts exist or App.state is 4.
		if (MXit.hasAccounts() || App.state == 4)
		{
			currentAccount = account;
			applyAccountSettings();
		}
	}

	public static void selectFirstAccount()
	{
    	// Takes the login and name from the first entry of accountRecords.
    	currentAccount.login = (String)accountRecords.elementAt(0);
    	currentAccount.nickname = (String)accountRecords.elementAt(1);
		applyAccountSettings();
	}

	private static void applyAccountSettings()
	{
		// Order matters: stored fields are cleared and reloaded first, then autoLogin,
		// rememberPassword and channelMode are overridden from the selected entry (status 2 sets
		// both flags, 1 only remember, 0 neither).
		clearAccountFields();
		loadAccountState();
		int status;
		MXit.autoLogin = (status = ((Integer)accountRecords.elementAt(selectedIndex * 5 + 3)).intValue()) == 2;
		MXit.rememberPassword = status != 0;
		channelMode = ((Integer)accountRecords.elementAt(selectedIndex * 5 + 4)).intValue();
		applyDefaults();
		// Account-specific pictures, emoticons and skin load after the settings.
		loadPictureCache();
		EmoticonPack.loadAll();
		// the account's chosen skin over the base one
		ItemScreen.loadSkin(true);
		ItemScreen.applySkin();
	    ServerSession.accountLoaded = true;
	}

	public static boolean hasAccounts()
	{
		return MXit.accountCount > 0;
	}

	public static boolean isSingleAccount()
	{
		return MXit.accountCount == 1;
	}
	
	public static boolean hasMultipleAccounts()
	{
		return MXit.accountCount > 1;
	}
	
	public static void resetSession()
	{
		// Forgets the login and token, and leaves the roster holding only the new, empty own
		// contact.
		MXit.settingsPending = false;
		MXit.userToken = "";
		currentAccount = new Contact(0, "", "", "", 0, 1000, null);
		clearAccountFields();
		setActiveName("");
		setActiveSecondary("");
		Contact.contacts.removeAllElements();
		Contact.contacts.addElement(MXit.currentAccount);
		MXit.sessionClosed = false;
		MXit.resourcesLoaded = false;
		App.events.removeElement(ScreenCommand.REFRESH_CONTACTS);
		App.rosterLoaded = false;
        MXit.selectedSkin = -1;
	}

	public static void resetAllSettings()
	{
		// Restores the defaults of the stored settings; it does not clear slot names or
		// accountRecords.
		MXit.historyLimit = 8;
		App.busyCount = 0;
		Palette.release();
		new Palette(ItemScreen.defaultSkin);
		MXit.refreshSeconds = 600;
		MXit.storageMode = 0;
        MXit.lastStatusCode = -1;
		statusMode = 1;
        MXit.sessionOpen = false;
        MXit.avatarsVisible = true;

		MXit.lastUrl = null;
		MXit.rememberPassword = true;
		MXit.autoPlayMedia = true;
		MXit.clientId = "";
		MXit.userToken = "";
		MXit.serverHost = "";
		MXit.serverPort = "";
		if (hasNewFormat)
		{
			MXit.hideKeyHints = false;
		}

		MXit.contactKeyA = "";
		MXit.contactKeyB = "";
		MXit.contactKeyC = "";
		MXit.contactKeyD = "";
		MXit.countryCode = "";
		MXit.cellCode = "";
		MXit.networkPrefix = "";
		MXit.ipPrefix = "";
		MXit.localeCode = "";
		MXit.lastLoginTime = -1;
		MXit.showAlerts = false;

		MXit.installedSkins = new Vector();
		MXit.groupList = new Vector();

		MXit.sessionState = 0;
		MXit.settingsCrc = 0;
		MXit.muted = false;
		MXit.altMode = false; 
		MXit.showTimestamps = false;
		MXit.clearChatOnExit = false;
		MXit.lastSyncTime = 0;
		MXit.versionMinor = 0;
        MXit.freeSmsLimited = false;
		MXit.lastMessage = "";
		MXit.chatNotifications = false;
		MXit.customListEnabled = true;
		MXit.notifyQuiet = false;

		MXit.selectedSkin = -1;
		MXit.blockedList = new Vector();
		
		selectedSlot = 1;
		hasBalance = false;
		loggedIn = false;
		slotEnabled[0] = false;
		ServerSession.accountLoaded = false;
		lastErrorCode = 0;
		MXit.defaultVolume = 80;
		MXit.currentVolume = 80;
		MessageLog.entries = new Vector();
		showPresence = true;
	}

	private static void clearAccountFields()
	{
		currentAccount.birthDate = "";
		currentAccount.mobileNumber = "";
		currentAccount.email = "";
		currentAccount.lastName = "";
		currentAccount.firstName = "";
		MXit.selectedSlot = 1;
		MXit.hasBalance = false;
	}

	private static boolean hasStoredSession()
	{
        RecordStore recordStore = null;
        try
        {
        	// Opening without create succeeds only when the store without user suffix exists, and
        	// hasRecordStore keeps the answer.
        	recordStore = RecordStore.openRecordStore("a", false);
            hasRecordStore = true;
        }
        catch (Exception e)
        {
            hasRecordStore = false;
        }
        
        closeStore(recordStore);
        
		return MXit.hasRecordStore;
	}

	public static void removeAccount(String username)
	{
        if (hasAccounts())
        {            
            // accountCount drops before the checks, so selectedIndex is pulled back when it now
            // points past the last account.
            MXit.accountCount--;
            if (MXit.accountRecords.contains(username))
            {
                int remIndex = MXit.accountRecords.indexOf(username);
                
                if (MXit.selectedIndex >= MXit.accountCount)
                {
                    MXit.selectedIndex = Math.max(0, MXit.selectedIndex - 1);
                }

                for (int i = 0; i < 5; i++)
                {
                    // Removes five items starting at the login's index.
                    MXit.accountRecords.removeElementAt(remIndex);
                }
            }
            
            if (avatarBytes.containsKey(username))
            {
            	avatarBytes.remove(username);
            }

            String recordStores[] = RecordStore.listRecordStores();
            for (int i = 0; recordStores != null && i < recordStores.length; i++)
            {
        		// Deletes each record store whose name after the first '_' equals the username:
        		// "rc_bob" matches "bob", and a name without '_' is compared whole.
        		if (recordStores[i].substring(recordStores[i].indexOf('_') + 1).equals(username))
        		{
        			try
        			{
	            		RecordStore.deleteRecordStore(recordStores[i]);
        			}
        			catch (RecordStoreException e)
        			{
        			}
        		}
            }
            // Saves "mx" so the shorter list persists.
            MXit.saveState();
        }
	}

	public static void buildAccountRecords()
	{
		// Migration to per-login stores: the store without suffix is deleted and a single account
		// entry is built with status 2.
		deleteStore("a");
		accountRecords.removeAllElements();
		accountRecords.addElement(MXit.currentAccount.login);
		accountRecords.addElement(getActiveName());
		accountRecords.addElement(getActiveSecondary());
		accountRecords.addElement(new Integer(2));
		accountRecords.addElement(new Integer(channelMode));

		if (installedSkins.size() > 1)
		{
			/* Rename the stored files to the new key */
			for (int index = 1; index < installedSkins.size(); index += 3)
			{
				String original;
				// Each skin store is saved again under a key that buildRecordKey builds from the
				// name part of its old key and the data, and the old store is deleted.
				byte[] data = readStoreBytes(original = (String)installedSkins.elementAt(index));
				String newKey = buildRecordKey(splitText(original, '|')[0].trim(), data);

				deleteStore(original);
				saveRecordBytes(newKey, data);

				installedSkins.removeElementAt(index);
				installedSkins.insertElementAt(newKey, index);
			}
		}
		
		/* Move the emoticon store to a per-user store */
		RecordStore cemoStore = null;
		Vector emoList = new Vector();

		try
		{
			// Records are copied from the highest id down, assuming consecutive ids, so the new
			// store gets them in reverse order.
			int oldStoreSize = (cemoStore = RecordStore.openRecordStore("cemostore", false)).getNumRecords();
			int nextRecordID = cemoStore.getNextRecordID();
			for (int itemId = 0; itemId < oldStoreSize; itemId++)
			{
				nextRecordID--;
				byte[] record;
				if ((record = cemoStore.getRecord(nextRecordID)) != null)
				{
					emoList.addElement(record);
				}
			}
			
			closeStore(cemoStore);
			deleteStore("cemostore");

			// The new store is named "cemostore_" plus the login, or plus the active name when
			// there is no login.
			cemoStore = RecordStore.openRecordStore(new StringBuffer()
				.append("cemostore_").append(isBlank(MXit.currentAccount.login) ? MXit.getActiveName() : MXit.currentAccount.login).toString(), true);

			for (int itemId = 0; itemId < emoList.size(); itemId++)
			{
				byte[] emoRecord = (byte[])emoList.elementAt(itemId);
				cemoStore.addRecord(emoRecord, 0, emoRecord.length);
			}
			
			if (MXit.blockedList.size() > 0 && cemoStore != null)
			{
				// Saving again through saveRecordBytes adds the login suffix, and the store
				// without suffix is then deleted.
				saveRecordBytes("plas2.png", readStoreBytes("plas2.png"));
				MXit.deleteStore("plas2.png");
			}
		}
		catch (Exception ignore)
		{
		}

		closeStore(cemoStore);
	}

	/**
	 * Get the status of the selected account.
	 * @return Status.
	 */
	public static int getCurrentStatus()
	{
		// Status item of the selected entry: 2 for auto login, 1 for remember, 0 for neither.
		return ((Integer)accountRecords.elementAt(selectedIndex * 5 + 3)).intValue();
	}

	/**
	 * Get the secondary name of the selected account.
	 */
	public static String getSelectedSecondary()
	{
		return (String)accountRecords.elementAt(selectedIndex * 5 + 2);
	}

	/**
	 * Set the secondary name of the selected account.
	 * @param text Value to set.
	 */
	public static void setSelectedSecondary(String text)
	{
		// Replaces the item only when it differs; setSelectedName below does the same for the name
		// item.
		if (!((String)accountRecords.elementAt(selectedIndex * 5 + 2)).equals(text))
		{
			accountRecords.removeElementAt(selectedIndex * 5 + 2);
			accountRecords.insertElementAt(text, selectedIndex * 5 + 2);
		}
	}

	/**
	 * Set the name of the selected account.
	 * 
	 * @param text
	 *            Name to set.
	 */
	public static void setSelectedName(String text)
	{
		if (!((String)accountRecords.elementAt(selectedIndex * 5 + 1)).equals(text))
		{
			accountRecords.removeElementAt(selectedIndex * 5 + 1);
			accountRecords.insertElementAt(text, selectedIndex * 5 + 1);
		}
	}

	/** Rethrows the error without declaring it. */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T is unchecked. Callers get T inferred as RuntimeException, so a checked
		// exception passes through without being declared.
		throw (T)thrown;
	}
}
