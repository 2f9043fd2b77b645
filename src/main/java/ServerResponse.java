import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses server responses and keeps queued responses in the persistent store.
 */
public final class ServerResponse {
    public static long pollInterval;
    public static boolean featureEnabled, restricted;

    private static long serverTimeBase;
    public static long timeOffset;
    private static String loginName;
    public static String serverHost;

	public boolean ok;
    private int errorCode;
	private String errorMessage;
	public String[] fields;
	public int type, subtype, kind;
	public Vector items;
	public Object owner;
    public CommandHandler extra;
    // the file last offered to each login (handleMemberNotice)
    private static java.util.Hashtable offered = new java.util.Hashtable();

    // responses that still have to be written to the "urm" store
    public static Vector unsent = new Vector();

	public ServerResponse() { initFields(0, null, null); }
	public ServerResponse(int type, Vector items, Object owner) {
		initFields(type, items, owner);
	}

	private void initFields(int type, Vector items, Object owner) {
		this.ok           = true;
		this.errorCode    = 0;
		this.errorMessage = "";
		this.type         = type;
		this.items        = items;
		this.owner        = owner;
        this.kind         = 0;
	}

	final private String getField(int responseNum, int fieldNum) {
        try {
            return MXit.splitText(fields[responseNum], (char)0x01)[fieldNum];
        } catch (Exception ignored) { return ""; }
    }
	final private int getIntField(int responseNum, int fieldNum) {
        try {
            return Integer.parseInt(MXit.splitText(fields[responseNum], (char)0x01)[fieldNum]);
        } catch (Exception ignored) { return 0; }
    }
    final private boolean getBoolField(int responseNum, int fieldNum) {
        try {
            return getField(responseNum, fieldNum).equals("1");
        } catch (Exception ignored) { return false; }
    }

	final public void processLogin() {
		pollInterval   = getIntField(1, 0);
		featureEnabled = getBoolField(2, 6);
		restricted     = getIntField(2, 5) >= 2;
		getBoolField(3, 0);

		ServerSession.sessionKey = getField(2, 3);
		serverTimeBase = getIntField(2, 2);
        timeOffset     = System.currentTimeMillis() / 1000L - serverTimeBase;

		serverHost     = getField(2, 8);

		loginName = getField(2, 1);
		if (MXit.isBlank(loginName)) loginName = MXit.currentAccount.login;
		MXit.currentAccount.login = loginName;

		long defaultStamp = parseLong(2, 9);
        if ((MXit.settingsTimestamp != defaultStamp) && App.rosterLoaded) {
		    synchronized (Contact.contacts) {
			    Contact.contacts.removeAllElements();
			    Contact.contacts.addElement(MXit.currentAccount);
		    }
		    // and the stored list, which would else come back at the next start
		    MXit.deleteStore("rc_" + MXit.currentAccount.login);
		    MXit.contactsReset = true;
			App.rosterLoaded = false;
		}
        MXit.settingsTimestamp = defaultStamp;
	}

	/**
	 * Applies an incoming properties list to the matching contact.
	 *
	 * @param screen profile screen to update, or <code>null</code>
	 **/
	public final void processProperties(ItemScreen screen) {
		String[] props     = MXit.splitText(fields[1], (char)0x01);
		String userLogin   = props[0];
		ItemScreen curPage = App.currentScreen();

		synchronized (Contact.contacts) {
			Contact contact = Contact.findByLogin(userLogin);
			if (contact == null) return;

			final boolean isMe = contact == MXit.currentAccount;
			for (int p = 2; p < props.length; p++) {
				String pName = props[p];
				if (p + 2 < props.length) {
					boolean f1 = !MXit.isBlank(props[p + 1]);
					boolean f2 = (screen != null) && (MXit.parseIntOrDefault(props[p + 2], 1) == 1);

					if      ("statusmsg".equals(pName) && !f2) {
						String stateText = (!f1) ? null :
							MXit.truncateLeft(getField(1, ++p), 255).replace('\n', ' ');
						contact.stateText = stateText;
						if (isMe) MXit.setCurrentStatusText(contact.stateText);
					}
					else if ("gender".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "gender", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.gender = getIntField(1, ++p);
					}
					else if ("fullname".equals(pName) && f1) {
						if (isMe) {
							if (f2) {
								applyProfileChange(screen, "fullname", getField(1, ++p), getField(1, p + 2));
								continue;
							}
							contact.nickname = getField(1, ++p);
						} else contact.fullName = getField(1, ++p);
					}
					else if ("prevstatusmsgs".equals(pName) && isMe) {
						MXit.recentStatusText = getField(1, ++p);
					}
					else if ("lastmodified".equals(pName) && f1 && isMe) {
						MXit.lastSyncTime = parseLong(1, ++p);
					}
					else if ("birthdate".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "birthdate", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.birthDate = getField(1, ++p);
					}
					else if ("firstname".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "firstname", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.firstName = getField(1, ++p);
					}
					else if ("lastname".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "lastname", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.lastName = getField(1, ++p);
					}
					else if ("email".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "email", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.email = getField(1, ++p);
					}
					else if ("flags".equals(pName) && f1) {
						contact.extraFlags = getIntField(1, ++p);
					}
					else if ("mobilenumber".equals(pName) && f1) {
						if (isMe && f2) {
							applyProfileChange(screen, "mobilenumber", getField(1, ++p), getField(1, p + 2));
							continue;
						}
						contact.mobileNumber = getField(1, ++p);
					}
					else if ("lastseen".equals(pName)) {
						contact.lastSeen = parseLong(1, ++p);
					}
					else if ("avatarid".equals(pName)) {
						String newAid = (!f1) ? null :
							getField(1, ++p).toUpperCase();

						if (MXit.setAvatarId(contact, newAid, true) && isMe) {
							App.repaint();
						}
					}
					else {
						if (!MXit.settingsSyncEnabled || !"/client/settings".equals(pName)) continue;
						curPage.handleCommand(new ScreenCommand((short) 198, getField(1, ++p)));
					}
					p++;
				}
			}
			if (screen == null) {
				if (curPage.kind == 104) {
					ScreenCommand event = new ScreenCommand((short) 187);
					event.data = contact;
					ItemScreen.broadcast(187, event);
				} else if (isMe && (curPage.kind == 12)) {
					curPage.handleCommand(new ScreenCommand((short) 16));
				} else App.refresh();
			} else App.refresh();
            if (isMe) {
				App.updateOwnProfile(contact);
				MXit.contactsChanged();
			}
		}
	}

    private static void applyProfileChange(ItemScreen screen, String lbl, String newValue, String pop) {
        if (screen != null) {
            FormItem item = screen.findItem(lbl, 2);
            if (item != null) {
                if (item.value instanceof MultiTapTextField) {
                    ((MultiTapTextField) item.value).pristine = false;
                    item.setText(newValue);
                }
                item.setEditable(true);
                screen.state = 3;
                screen.data = (screen.data == null) ? pop : null;
            }
        }
    }

	/**
	 * Parse a response containing contacts
	 */
	public final Vector parseContacts() {
		Vector newContacts = new Vector();
		String[] fcontact;
		for (int i = 1; i < fields.length; i++) {
			if (MXit.isBlank(fields[i])) continue;
			fcontact = MXit.splitText(fields[i], (char)0x01);
			try {
				Contact ct = new Contact();
				if ((subtype != 7) && (subtype != 200)) {
					ct.address = fcontact[0];
					ct.login   = fcontact[1];
					ct.nickname = fcontact[2];
					ct.state = Byte.parseByte(fcontact[3]);
					ct.score = ct.state;
					ct.setKind(Byte.parseByte(fcontact[4]));
					ct.level = Byte.parseByte(fcontact[5]);
					ct.role = fcontact[7].charAt(0);
					// a group's status text lists its members' logins
					if ((fcontact.length > 8) && (ct.isPrivileged() || ct.isConference())) {
						ct.statusText = fcontact[8];
					}
					if (fcontact.length > 9) {
						ct.detail = MXit.parseIntOrDefault(fcontact[9], 0);
					}
					ct.parseLogin();
					// a service whose login names a network's gateway takes that gateway's kind
					ct.resolveGatewayKind();
					if (owner instanceof Contact) {
						ct.groupId = ((Contact) owner).groupId;
                        MXit.contactsChanged();
					}
					if (ct.isPrivileged()) {
						ct.ensureSystemContact();
					}
				} else {
					ct.login  = fcontact[0];
					ct.state = Byte.parseByte(fcontact[1]);
					ct.level = Byte.parseByte(fcontact[2]);
					if (!MXit.isBlank(fcontact[4]))
						ct.stateText = fcontact[4];
					ct.pictureId = (MXit.isBlank(fcontact[5])) ? null : fcontact[5].toUpperCase();
					ct.timestamp = 9223372036768375807L;
					ct.nickname  = "";
					ct.address   = "";
				}
				newContacts.addElement(ct);
			}
			catch (Exception ignored) { }
		}
		return newContacts;
	}

	public final ChatMessage parseEntry() {
		ChatMessage newMessage = null;
		try {
		if (fields.length >= 3) {
			String[] props = MXit.splitText(fields[1], (char)0x01);
			byte status = 1;
			int flags  = 0;
			try {
				flags  = Integer.parseInt(props[1]);
				status = Byte.parseByte(props[2]);
			} catch (Exception ignored) { }
			newMessage = new ChatMessage(Contact.findByLogin(props[0]), flags, status, fields[2]);
            if (props.length >= 5) { // may contain a label and flags
                try {
                    newMessage.label = props[3];
                    newMessage.flags = MXit.isBlank(props[4]) ? 0 : Integer.parseInt(props[4]);
                } catch (Exception ignored) {
                }
            }
		}
		} catch (Exception ignored) { }
		return newMessage;
	}

	public final Vector parseSearchResults() {
		Vector users = new Vector();
		String[] userFields;
		for (int i = 1; i < fields.length; i++) {
			if (MXit.isBlank(fields[i])) continue;
			userFields = MXit.splitText(fields[i], (char)0x01);
			int ctkind = Integer.parseInt(userFields[2]);
			users.addElement(new Contact(0, "", userFields[0], userFields[1], -2, ctkind, userFields[4],
					(14 == ctkind) ? userFields[5] : null));
		}
		return users;
	}

	/** The contact of the request this replies to; for a push, the contact it names. */
	final public Contact getOwnerContact() { return (owner instanceof Contact) ? ((Contact) owner) : fields.length > 1 ? Contact.findByLogin(fields[1]) : null; }

    private void setResult(int code, String msg) {
        errorCode    = code;
        ok           = (code == 0);
        errorMessage = msg;
    }

	public final boolean isSpecial() {
		return ((type == 11) || (type == 1));
	}

	public final void setCode(int code) {
		switch (code) {
			case 0:  setResult(code, ""); break;
			case 40: setResult(code, MXit.getStringById(1101)); break;
			case 99: setResult(0,    ""); break;
			default: setResult(code, MXit.getStringById(1102)); break;
		}
	}

	public final int getErrorCode() { return errorCode; }
	final public String getErrorMessage() { return errorMessage; }

	// Parsing /////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Skip a number of bytes from the input stream
	 */
	private void skipBytes(DataInputStream dis, int len) throws IOException {
		// skipBytes gives 0 at the end of the stream
		int skipped = 1;
		while (len > 0 && skipped > 0) {
			skipped = dis.skipBytes(len);
			bytesRead += skipped;
			len -= skipped;
		}
	}

    private int  byteLimit, bytesRead;
	private void resetLimit(int limit) {
		bytesRead = 0;
		byteLimit = limit;
	}

	/**
	 * Read a null-terminated string from a stream, stopping at the byte limit
	 */
	private String readString(InputStream istream, int limit) throws IOException {
		StringBuffer buffer = new StringBuffer();
		while (true) {
			final int ch = istream.read();
			bytesRead++;
			if ((ch == -1) || (ch == 0)) break;
			buffer.append((char)ch);
			if (bytesRead >= byteLimit) break;
		}
		return buffer.toString();
	}

	/**
	 * Read a single byte from the input stream
	 */
	private int readByte(InputStream istream) throws IOException { bytesRead++; return istream.read(); }

	/**
	 * Ensure that a length read from the stream fits in the bytes still to be read
	 */
	private void checkLength(int len) throws IOException {
		if ((len < 0) || (len > byteLimit - bytesRead)) throw new IOException("Invalid length");
	}

	/**
	 * Read an integer value from the input stream (4 bytes)
	 */
	private int readInt(DataInputStream istream) throws IOException {
		bytesRead += 4;
		return istream.readInt();
	}

	private long readLong(DataInputStream istream) throws IOException {
		bytesRead += 8;
		return istream.readLong();
	}

	private String readUtf(DataInputStream istream) throws IOException {
		String val = istream.readUTF();
		bytesRead += MXit.lengthPrefixed(val);
		return val;
	}

	private void readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
		stream.readFully(buffer, offset, length);
		bytesRead += length;
	}

	private void parseResult(String str) {
		String[] command = MXit.splitText(str, (char)0x01);
		int val = Integer.parseInt(command[0]);
		if (command.length > 1) {
            setResult(val, (val == 16) ? command[1] : MXit.unescape(command[1]));
		} else setCode(val);
	}

	/**
	 * Parse a serialised response packet from the input stream into a response set
	 */
	public boolean parseFrom(InputStream stream, int length, ServerResponse request) {
		ByteArrayInputStream ms;
		boolean matched = false;
		resetLimit(length);
        setCode(0);

		// parse multiple responses from the input stream
		try {
		while (bytesRead < byteLimit) {
			subtype  = Integer.parseInt(readString(stream, 0));
			if (type == 0) type = subtype;
			if (!matched && (request != null) &&
					( (type == request.type) || (type == 27 && kind == request.kind) ||
					 ( (type == 17) && ((request.type == 3) || (request.type == 9) || (request.type == 51) || (request.type == 27)))
					)) {
				items = request.items;
				owner = request.owner;
                extra = request.extra;
				matched = true;
			}

			switch (subtype) {
			case 27:
				String apiResponse = readString(stream, 0);
				parseResult(apiResponse);
				byte[]  binData = new byte[byteLimit - bytesRead];
				readBytes(new DataInputStream(stream), binData, 0, binData.length);
				resetLimit(binData.length);
				processCommands(new DataInputStream(new ByteArrayInputStream(binData)), false);
				break;

			default:
				if ((bytesRead < byteLimit)) {
					byte[] data = new byte[byteLimit - bytesRead];
					readBytes(new DataInputStream(stream), data, 0, data.length);

					int pos = 0;
					while (pos < data.length) {
						if (data[pos] == 2) break;
						pos++;
					}
					String header = MXit.decodeUtf8Range(data, 0, pos);
					pos++; // get past header info

					// Set up a byte stream for the middle portion (binary data)
					if (pos < data.length) {
						bytesRead = 0;
						byteLimit = data.length-pos;
						ms = new ByteArrayInputStream(data, pos, byteLimit);
						stream = ms;
					}

					fields = MXit.splitText(header, (char)0);
					parseResult(fields[0]);
				}
				break;
			}
			App.session.handleResponse(this);
		}
		} catch (Exception e) {
			setCode(-1);
		}
		return matched;
	}

	final byte[] getFirstItem() { return (byte[]) items.elementAt(0); }
	final byte[] getSecondItem() { return (byte[]) items.elementAt(1); }

 	private void handleDownload(int dataLen, DataInputStream bstream) throws IOException {
		if (bytesRead < byteLimit) {
			long pktId = 0L;
			ChatMessage message = null;
			FileContent fc = null;
			int messageId = 1105;
			int originator = 0;
		    ContactSession sess = null;
            char[] tp = null;
			int result;
			try {
			if (owner instanceof ChatMessage) message = (ChatMessage) owner;
			pktId = readLong(bstream);
			readInt(bstream);
			int bodyLen = readInt(bstream);
			bodyLen = (bodyLen == 0) ? dataLen - 20 : bodyLen;
			int metaLen = readInt(bstream);

			checkLength(bodyLen);
			byte[] body   = new byte[bodyLen];
			boolean sendGroup = ((fc = FileContent.get(pktId)) != null) && fc.temporary;
			if (sendGroup) {
				int written = 0;
				if (fc != null && fc.owner != null) {
   				    sess = fc.owner.getSession();
                    if (message == null) {
                        tp = ((char[][]) fc.cacheHandle)[0];
                    } else {
   					    originator = ChatMessage.evict(message, true, false, false);
     					tp = sess.createProgress(110, fc.name, 0, bodyLen, originator);
           		    }
					App.serviceRepaints();
				}
				// read in chunks so the progress display can follow
				while (written < bodyLen) {
					int packSize = Math.min(1000, bodyLen - written);
					readBytes(bstream, body, written, packSize);
					written += packSize;
					ContactSession.updateProgress(written, tp);
					App.serviceRepaints();
				}
			} else {
				   readBytes(bstream, body, 0, bodyLen);
			}

			if (extra == null) {
				if ((fc != null) && (fc.owner != null)) {
					fc.detectMimeType(body);
					if (!fc.verifyChecksum(metaLen)) {
						result = 9;
					} else {
						result = 0;
						ContactSession remote = fc.owner.getSession();
						remote.removeProgress(tp);
						ChatMessage m = new ChatMessage(fc);
						remote.addEntry(fc.owner, m, 2, (message == null) ? -1 : originator);
						if ((fc.getSize() != 0) && ((((fc.displayFlags & 0x100) != 0) && App.isShown(remote))
								|| ((fc.displayFlags & 0x200) != 0))
								&& ((messageId = fc.display(remote)) != -1)) {
							result = 8;
						}
					}
				} else if (MXit.settingsSyncEnabled && "usersettings_context".equals(owner)) { // Resource download
					fc.detectMimeType(body);
					if (fc.verifyChecksum(metaLen)) {
						result = 0;
						if ((messageId = fc.display(null)) == -1) {
							MXit.pendingContextDownloads.removeElement(new Long(fc.recordId));
							if (MXit.pendingContextDownloads.size() == 0) {
								MXit.contextPending = false;
								App.session.applySettings();
								MXit.noPendingSettings = MXit.isBlank(MXit.getPendingSettings());
							}
						} else {
							result = 8;
						}
					} else {
						result = 9;
					}
				} else {
					result = 10;
				}
			} else {
				if (fc != null) fc.detectMimeType(body);
				result = 0;
				ScreenCommand.dispatch(new ScreenCommand((short) 84, fc), extra);
			}
			} catch (OutOfMemoryError e) {
				result = 12;
			} catch (Throwable e) {
				result = 11;
				messageId = 1112;
			}
			if (result != 0) {
				FileContent.remove(pktId);
				ItemScreen alt = App.mainScreen;
				if ((fc != null) && (fc.owner != null)) alt = fc.owner.getSession();
				if (sess != null) sess.removeProgress(tp);
				App.showError(messageId, alt, false);
			}
			ServerSession.sendCommand(pktId, result, fc);
		}
	}

	/**
	 * Applies the members' answers to a file offer
	 * @param bstream Binary stream holding the member list
	 * @param rejected whether the offer was rejected
	 */
	private void handleMemberNotice(DataInputStream bstream, boolean rejected) {
		FileContent content;
		Object file = owner;
		// a result pushed once a member answered the offer: the file last offered to that member
		if (!(file instanceof FileContent) && bytesRead + 2 < byteLimit) {
			try { bstream.mark(byteLimit); bstream.readShort(); file = offered.get(bstream.readUTF()); bstream.reset(); } catch (IOException e) { }
		}
		if (file instanceof FileContent && (content = (FileContent) file) != null && content.owner != null) {
			if (errorCode == 0 && bytesRead < byteLimit) {
				String acceptList = "";
				try {
					Contact member;
					int memberStatus;
					String memberId;
					bytesRead += 2;
					short memberCount = bstream.readShort();
					for (int m = 0; m < memberCount; m++) {
						memberId    = readUtf(bstream);
						memberStatus = readInt(bstream);
						readUtf(bstream);
						member = Contact.findByLogin(memberId);
						if (member != null) {
							content.owner = member;
							offered.put(memberId, content);
							if (memberStatus == 0)
								ContactSession.setFileStatus(content, content.name + MXit.getStringById(content.owner.isMucRoom() ? 332 : rejected ? 331 : 330));
							else {
								acceptList += member + ", ";
								ContactSession.setFileStatus(content, content.name + MXit.getStringById(439));
							}
	                    }
					}
					if (!MXit.isBlank(acceptList))
						App.showAlert(MXit.replaceAll(MXit.getStringById(1160), "$N", acceptList.substring(0, acceptList.length() - 2)), null, false);
				} catch (Exception ignored) { }
				if (content.loaded)
					Contact.getFirstByFlags(8192).getSession().addInfo(content.name + " " + MXit.getStringById(332), -1);
				return;
			}
			ContactSession.setFileStatus(content, content.name + MXit.getStringById(439));
		}
	}

	/**
	 * Reads contact avatar updates; a zero count carries a single login whose identity is refreshed
	 * @param bstream Binary stream holding the updates
	 * @param multi marks updated contacts as changed
	 */
	public void handleContactUpdate(DataInputStream bstream, boolean multi) throws IOException {
		try {
		synchronized (Contact.contacts) {
			String cid;
			byte[] tempBuffer; int sz;
			if ((sz = readInt(bstream)) > 0) {
			for (int ct = 0; ct < sz; ct++) {
				Contact member;
				String ctLogin = readUtf(bstream);
				member = Contact.findByLogin(ctLogin);
				if ((member == null)
						&& !App.rosterLoaded && (Contact.getContactCount() == 0)
						&& !MXit.isBlank(MXit.currentAccount.login) && MXit.currentAccount.login.equals(ctLogin))
					member = MXit.currentAccount;

				cid = readUtf(bstream);
				readUtf(bstream);
				readByte(bstream);
				readInt(bstream);
				readInt(bstream);
				int pictureType = readInt(bstream);
				int emblemLen = readInt(bstream);

				checkLength(emblemLen);
				tempBuffer = new byte[emblemLen];
				if (emblemLen > 0)
					readBytes(bstream, tempBuffer, 0, tempBuffer.length);
                while (Runtime.getRuntime().freeMemory() < 70060L && !MXit.canAllocate(70060)) {
                    if (!Contact.releaseImages()) throw new OutOfMemoryError();
                }

				if (member != null) {
					boolean up = (pictureType == ItemScreen.iconSize);
					if ((!cid.equals(member.pictureId)) || (up && member.avatarData[0] == null) || (!up && member.avatarData[1] == null)) {
						if (!cid.equals(member.pictureId)) {
						    // a large picture shown (an open profile) is asked for again under the new id
						    boolean large = up && member.avatars[1] != null;
						    member.avatarData[0] = null;
						    member.avatarData[1] = null;
						    member.avatars[0] = null;
						    member.avatars[1] = null;
						    if (large) MXit.setAvatarId(member, cid, true);
						}
						member.pictureId = cid;
						if (multi)
							member.dirty = true;
						if (emblemLen > 0) {
							if (up) member.avatarData[0] = tempBuffer;
							else if (pictureType == 96) member.avatarData[1] = tempBuffer;
						}
					}
				}
			}
			} else { // as single
				String ctLogin = readUtf(bstream);
				Contact ct = Contact.findByLogin(ctLogin);
				if (ct != null)
					ct.clearAvatars();
			}
		}
		} catch (OutOfMemoryError e) { MXit.lowMemoryMode = true; }
	}

	/**
	 * Process all commands contained within the input stream
	 * @param bstream Binary stream to process command from
	 * @param sync If <code>false</code>, processing stops at a command of code 2
	 * @throws IOException
	 */
	private void processCommands(DataInputStream bstream, boolean sync) throws IOException {
		boolean eol = false;
		while ( (bytesRead < byteLimit) && !eol ) {

			int code = readByte(bstream);
			if (!sync && code == 2) return;
			kind = code;
			int dataLen = readInt(bstream);
			int start = bytesRead;

			switch (kind) {
				case 1: {
					Vector cache = MXit.pictureCache;
					String stamp = readUtf(bstream), login = readUtf(bstream);
					int pictureType = readByte(bstream);
					int picLen = readInt(bstream);
					checkLength(picLen);
					byte[] pic = new byte[picLen];
					readBytes(bstream, pic, 0, pic.length);

					if ((pictureType != 1) && (MXit.isBlank(stamp) || MXit.isBlank(login)
							|| (stamp.length() != 36) || (stamp.indexOf('?') != -1)))
						break;
					String recordKey = login + '_' + MXit.currentAccount.login;
					String v = "0";

					MXit.deleteStore(recordKey);
					if (pictureType == 0) {
						MXit.saveRecordBytes(login, pic);
					} else v = "3";

					int idx = cache.indexOf(login);
					if (idx == -1) {
						cache.addElement(stamp);
						cache.addElement(login);
						cache.addElement(v);
					} else {
							cache.setElementAt(stamp, idx - 1);
							cache.setElementAt(v,     idx + 1);
					}
					MXit.savePictureCache();
					break; }
				case 2: {
					int pkLen = dataLen - 6;
					int secRes = readByte(bstream);
					int timeoutInSecs = readByte(bstream);
					int packetSequence = readInt(bstream);

					checkLength(pkLen);
					byte[] description = new byte[pkLen];
					readBytes(bstream, description, 0, pkLen);
					String connectEvent = MXit.decodeUtf8(description);

                    App.session.onConnectEvent(connectEvent, timeoutInSecs * 1000, secRes, packetSequence);
					break; }
				case 3:
				{
					App.session.closed[App.session.currentIndex] = true;
					break;
				}
				case 6: {
					try {
					if (bytesRead < byteLimit) {
						long pktId = readLong(bstream);
						FileContent fc = new FileContent();
						fc.recordId = pktId;
						Contact remote = fc.owner = Contact.findByLogin(readUtf(bstream));
						fc.storedLength = readInt(bstream);
						fc.name = readUtf(bstream);
						fc.mimeType = readUtf(bstream);
						fc.cacheTime = readLong(bstream);
						fc.title = readUtf(bstream);
						readUtf(bstream);
						fc.displayFlags = readInt(bstream);
						FileContent.store(fc, pktId);
						if (0 != (fc.displayFlags & 2)) {
							remote.getSession().handleCommand(new ScreenCommand((short) 57, fc));
						} else {
							fc.owner.deliver(new ChatMessage(fc));
						}
					}
					} catch (IOException e) { /* Incomplete header info */ }
					break;
				}
				case 8:
                    handleDownload(dataLen, bstream);
                    break;
				case 10:
				case 11:
					handleMemberNotice(bstream, kind == 11);
					break;
				case 14:	{
                    if (MXit.avatarsVisible && (bytesRead < byteLimit)) {
						handleContactUpdate(bstream, true);
						MXit.setAvatarsChanged(true);
                        Contact.loadAvatars();
                        if (App.currentScreen().kind == 104) {
                            ItemScreen.broadcast(187, new ScreenCommand((short) 187));
                        } else App.refresh();
					}
					break;}
				case 126:
					eol = true;
					break;

				default: skipBytes(bstream, dataLen); break; // Skip over unknown descriptor
			} // switch
			int read = bytesRead - start;
			if (bytesRead - start < dataLen) {
				skipBytes(bstream, dataLen - read);
			}
		} // while
	}

	/**
	 * Process all commands contained within the specified data
	 */
	public static void processPacket(byte[] respData) throws IOException {
		if (respData != null) {
			DataInputStream bstream = new DataInputStream(new ByteArrayInputStream(respData));
			ServerResponse resp = new ServerResponse();
			resp.resetLimit(bstream.available());
			resp.processCommands(bstream, true);
		}
	}

	// Persistent store

	public final boolean equals(Object obj) {
		ServerResponse response = (ServerResponse) obj;
		if ((response != null) && (response.type == type) && (response.subtype == subtype) && (response.kind == kind)) {
			if (!sameContent(owner, response.owner) || !sameContent(items, response.items) || !sameContent(fields, response.fields)) return false;
			return true;
		}
		return false;
	}

    private boolean sameContent(Object o1, Object o2) {
	    if ((o1 == null) != (o2 == null)) return false;
	    if ((o1 != null) && (o2 != null)) {
		    if (o1 == null && o2 != null && (o1 == null || o2 != null)) return false;

		    if (o1 instanceof Vector && o2 instanceof Vector) {
			    Vector ov1 = (Vector) o1, ov2 = (Vector) o2;
			    if (ov1.size()  != ov2.size()) return false;
			    for (int i = 0; i < ov1.size(); i++) {
					if (!sameContent(ov1.elementAt(i), ov2.elementAt(i))) return false;
                }
			} else if (o1 instanceof FileContent && o2 instanceof FileContent) {
			    FileContent fc1 = (FileContent) o1, fc2 = (FileContent) o2;
			    if (fc1.owner != fc2.owner || !fc1.name.equals(fc2.name)) return false;
		    } else if (o1 instanceof String && o2 instanceof String) {
			    if (!((String) o1).equals(o2)) return false;
		    } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
			    if (((byte[]) o1).length != ((byte[]) o2).length) return false;
            }
        }
        return true;
    }

	private static byte[] serialize(Object obj) {
		try {
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bstream);
			ServerResponse resp = (ServerResponse) obj;

			os.writeInt(resp.type);
			os.writeInt(resp.subtype);
			os.writeInt(resp.kind);
			if ((resp.type != 27) && (resp.subtype != 27)) {
				if ((resp.type != 10) && (resp.type != 34)) {
					if (resp.subtype == 9) {
						String[] items = resp.fields;
						os.writeInt(items.length);
						for (int i = 0; i < items.length; i++) {
							os.writeUTF(items[i]);
						}
					}
				} else {
					Vector items = resp.items;
					os.writeInt(items.size());
					for (int i = 0; i < items.size(); i++) {
						os.writeUTF((String) items.elementAt(i));
					}
				}
			} else {
				FileContent fc;
				Vector v = resp.items;
				os.writeInt(v.size());
				for (int i = 0; i < v.size(); i++) {
					byte[] d = (byte[]) v.elementAt(i);
					os.writeInt(d.length);
					os.write(d);
				}
				Contact dstContact = (fc = ((FileContent) resp.owner)).owner;

				os.writeUTF(fc.mimeType);
				os.writeUTF(fc.name);
				os.writeLong(fc.recordId);
				os.writeInt(fc.displayFlags);
				os.writeInt(fc.storedLength);

				os.writeUTF(dstContact.login);
				os.writeUTF(dstContact.nickname);
				os.writeUTF(dstContact.address);
                os.writeInt(dstContact.kind);
			}

			return bstream.toByteArray();

		} catch (Exception e) { return null; }
	}

	public static ServerResponse deserialize(DataInputStream istream) {
		ServerResponse response = new ServerResponse();
		try {
			response.type = istream.readInt();
			response.subtype = istream.readInt();
			response.kind = istream.readInt();

			if ((response.type != 27) && (response.subtype != 27)) {
				if (response.subtype == 9) {
					String[] items = new String[istream.readInt()];
					for (int i = 0; i < items.length; i++) {
						items[i] = istream.readUTF();
					}
					response.fields = items;
				} else if ((response.type == 10) || (response.type == 34)) {
					int itemCnt = istream.readInt();
					Vector items = new Vector(itemCnt);
					for (int i = 0; i < itemCnt; i++) {
						items.addElement(istream.readUTF());
					}
					response.items = items;
				}
			} else {
				int itemCnt = istream.readInt();
				Vector items = new Vector(itemCnt);
				FileContent fc = new FileContent();
				Contact dstContact = new Contact();
				for (int i = 0; i < itemCnt; i++) {
					byte[] bin = new byte[istream.readInt()];
					istream.read(bin);
					items.addElement(bin);
					if (response.subtype == 27) fc.data = bin;
					if (i == 1) {
					    fc.data = bin;
					    fc.cacheHandle = new char[][]{ContactSession.createProgressBar(0, bin.length, new Vector())};
					}
				}
				response.items = items;

				fc.mimeType = istream.readUTF();
				fc.name = istream.readUTF();
				fc.recordId = istream.readLong();
				fc.displayFlags = istream.readInt();
				fc.storedLength = istream.readInt();

				dstContact.login = istream.readUTF();
				dstContact.nickname = istream.readUTF();
				dstContact.address = istream.readUTF();
                dstContact.setKind(istream.readInt());

				fc.owner = dstContact;
				response.owner = fc;
				if (response.subtype == 27) {
					FileContent.store(fc, fc.recordId);
					Contact known = Contact.findByLogin(dstContact.login);
					if (known == null) Contact.addContact(dstContact, false); else fc.owner = dstContact = known;
					dstContact.deliver(new ChatMessage(fc));
					response.subtype = 0;
				}
			}
		} catch (Exception e) { }
		return response;
	}

	public final static Vector loadUserStore() {
		Vector store = new Vector();
		try {
		    DataInputStream istream;
		    int count = (istream = MXit.openInputStore("usm_" + MXit.currentAccount.login)).readInt();
			while (--count >= 0) {
				store.addElement(deserialize(istream));
			}
			istream.close();
		} catch (Exception e) {	}
		return store;
	}

	/**
	 * Persistent store of unsent messages for flagged contacts
	 */
	public final static void saveUnsentMessages() {
		if (MXit.pendingMessageCount > 0) {
		synchronized (Contact.contacts) {
			Enumeration contacts = Contact.contacts.elements();
		    while (contacts.hasMoreElements()) {
		        Contact contact = (Contact) contacts.nextElement();
				int msgCount;
		        if (contact.hasSession() && (contact.isAlwaysOnline() || Contact.isP2PKind(contact.kind))
		        		&& (msgCount = contact.getSession().getPendingCount()) > 0) {
		            Vector pendingPackets = ChatMessage.recentFor(msgCount, contact);
			        while (msgCount > 0) {
			            msgCount--;
			            ChatMessage msg = (ChatMessage) pendingPackets.elementAt(msgCount);
			            ServerResponse resp = new ServerResponse();
			            if (msg.kind != 2 && msg.kind != 1) {
			            	if (msg.kind == -1) {
								resp.subtype = 27;
				                resp.owner = msg.item;
				                resp.items = new Vector(1);
				                resp.items.addElement(msg.item.data);
								unsent.addElement(resp);
			            	}
			            	continue;
			            }
						resp.subtype = 9;
		                resp.fields = new String[] {"0", contact.login + '\u0001' + msg.timestamp + '\u0001' + msg.kind + '\u0001' + '\u0001' + msg.flags, msg.toText()};
						unsent.addElement(resp);
			        }
		        }
		    }
		}
		}
		if (!unsent.isEmpty()) {
			try {
			    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			    DataOutputStream os = new DataOutputStream(bstream);
			    os.writeInt(unsent.size());
	    		for (int i = 0; i < unsent.size(); i++)
	                os.write(serialize(unsent.elementAt(i)));
				MXit.saveRecordStream("urm", bstream);
			} catch (Exception e) { }
		}
	}

	/*
	 * Persists the queued list and message responses, skipping direct repeats.
	 */
	public static void saveUserStore() {
		ByteArrayOutputStream bstream;
		DataOutputStream os;

		try {
			ServerResponse[] resps;
			if ((resps = App.session.getPendingRequests()) != null) {
				bstream = new ByteArrayOutputStream();
				os = new DataOutputStream(bstream);
				ServerResponse prevResponse = null;
				int cnt = resps.length;
				Vector removeChaff = new Vector(cnt);
				for (int i = 0; i < cnt; i++) {
					ServerResponse resp = resps[i];
					int type = resp.type;
					int kind = resp.kind;
					if (((type == 27 && (kind == 10 || kind == 11)) || type == 10 || type == 34)
							&& ((prevResponse == null) || !prevResponse.equals(resp))) {
						prevResponse = resps[i];
						removeChaff.addElement(prevResponse);
					}
				}
				cnt = removeChaff.size();
				os.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					os.write(serialize(removeChaff.elementAt(i)));
				}
				MXit.saveRecordStream("usm", bstream);
			}
		} catch (Exception ignored) { }
	}

	private long parseLong(int responseNum, int fieldNum) {
		try {
			return Long.parseLong(getField(responseNum, fieldNum));
		} catch (Exception ignored) { return 0L; }
	}

	public final long getLastModified() {
		if (type == 58) {
			long stamp;
			if ((stamp = parseLong(1, 0)) > 0L) return stamp;
			return MXit.lastSyncTime;
		}
		return parseLong(2, 7);
	}

	public final int getFlags() {
		int flags;
		if ((flags = getIntField(1, 1)) > 0) return flags;
		return MXit.currentAccount.extraFlags;
	}
}
