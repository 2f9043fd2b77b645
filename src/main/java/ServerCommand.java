/*
 * Parses, runs and answers server commands written as '|' separated key=value text. parse maps
 * each known key through the keywords table to an integer slot and stores its raw value in a
 * Hashtable; getParam percent-decodes the value on every read, and appendParam encodes it again on
 * output. execute acts on the command index by clearing messages, opening a platform URL or
 * sending an SMS, and records an error code. It then updates the contact's session and sends the
 * encoded reply through ServerSession. A contact must already be set, by setContact or an earlier
 * execute, before execute runs with null, as onCommand does.
 */
import java.util.Hashtable;

/**
 * A command built from '|' separated key=value pairs.
 */
public final class ServerCommand implements CommandHandler {

	// modes
	static final int MODE_INTERNAL = 0;

	/**
	 * Keyed by Integer slot indexes and created on the first setParam; values are stored still
	 * percent-encoded.
	 */
	private Hashtable params;

	private Contact contact;

	/**
	 * Index in keywords of the type value; 0 when the value is unknown.
	 */
	public int command;

	/**
	 * Mode taken from the first chunk; execute and encodeCommand only act when it equals
	 * MODE_INTERNAL.
	 */
	private int type;

	private ServerCommand(int mode)
	{
		this.type = mode;
	}

	public ServerCommand(int i, String command)
	{
		this(MODE_INTERNAL);

		// retrieve index per supported command type
		this.command = indexOfKey(command);
		setParam(PARAM_TYPE, command);
	}

	/**
	 * Linear search that returns the first match, so unknown text and "cmd" both give 0.
	 */
	private static final int indexOfKey(String value)
	{
		for (int i = 0; i < keywords.length; i++)
		{
			if (keywords[i].equals(value))
			{
				return i;
			}
		}
		return PARAM_NONE;
	}

	/**
	 * Each PARAM_ constant is the index of its key in keywords (keywords[23] is "type",
	 * keywords[22] is "nm"), so the table order must not change.
	 */
	private final static int PARAM_NONE = 0;

	private final static int PARAM_CLEAR = 1;

	private final static int PARAM_REPLY = 2;

	private final static int PARAM_PLATFORM_REQUEST_URL = 3;

	private final static int PARAM_AUTO = 7;

	private final static int PARAM_ERROR_CODE = 9;

	private final static int PARAM_DESTINATION = 10;
	private final static int PARAM_MESSAGE = 11;
	private final static int PARAM_SCREEN_ID = 12;
	private final static int PARAM_REPLY_MESSAGE = 15;
	private final static int PARAM_NATIVE_SMS = 20;
	private final static int PARAM_NICK = 22;
	private final static int PARAM_TYPE = 23;
	private final static int PARAM_DISPLAY_MESSAGE = 24;
	private final static int PARAM_REPLY_RESULT = 25;

	private static String[] keywords = { "cmd", "clear", "reply", "platreq", "initialsend", "selc", "clearmsgscreen",
			"auto", "noshow", "err", "dest", "msg", "id", "enabled", "selmsg", "replymsg", "hdng", "filt", "true",
			"false", "sendsms", "op", "nm", "type", "displaymsg", "res", "ct", "src", "sid", "dat", "crc", "algn",
			"flow", "w", "h", "xo", "yo", "fw", "fh", "t", "layer", "col", "colp", "row", "sel", "d", "al", "sl", "s",
			"ds", "seli", "selm", "v", "bhvr", "menu", "alert", "text", "string", "choice", "date", "gauge", "list",
			"state", "form", "popup", "lbl", "txt", "max", "constr", "elem", "mode", "init", "help", "url", "urlres",
			"pw", "cap", "autoshow",
	};

	/**
	 * Parses a command from '|' separated key=value pairs, returning null if it is malformed.
	 */
	public static ServerCommand parse(String s)
	{
		try
		{
			String[] chunks = MXit.splitText(s, '|');
			// The first chunk must contain '='; without one, splitKeyValue returns a single
			// element and [1] throws, so parse returns null.
			ServerCommand command = new ServerCommand(indexOfKey(splitKeyValue(chunks[0])[1]));
			if (command.type == MODE_INTERNAL)
			{
				for (int i = 1; i < chunks.length; i++)
				{
					String[] pair = splitKeyValue(chunks[i]);
					int key = indexOfKey(pair[0]);
					if (key == PARAM_TYPE)
					{
						// "type=clear" sets command to 1 and is also stored below under slot 23.
						command.command = indexOfKey(pair[1]);
					}
					// Unknown keys and "cmd" map to 0 and are dropped; a known key without '='
					// throws on pair[1] and makes the whole parse fail.
					if (key != PARAM_NONE)
					{
						command.setParam(key, pair[1]);
					}
				}
			}
			return command;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final boolean failsSignature(String command)
	{
		// Trusted mode and reply commands always pass.
		if (ServerSession.trustedMode || this.command == PARAM_REPLY)
		{
			return false;
		}

		try
		{
			// Signs the text up to the separator before "id=": for "type=clear|id=123" that is
			// "type=clear". A missing "id=", or one at the start, makes substring throw.
			String data = new StringBuffer().append(MXit.signaturePrefix()).append(command.substring(0, command.indexOf("id=") - 1)).append(MXit.signatureSuffix()).toString();
			long c = MXit.computeCrc(data.getBytes());
			// The decoded id parameter must parse as a long equal to the CRC; a missing id throws
			// and counts as a failure.
			if (c == Long.parseLong(getParam(PARAM_SCREEN_ID)))
			{
				return false;
			}
		}

		catch (Exception e)
		{
		}
		return true;
	}

	public final void setError(int value)
	{
		setParam(PARAM_ERROR_CODE, Integer.toString(value));
	}

	public final boolean hasError()
	{
		// Any nonzero parsed error code counts as an error; a missing code defaults to 0.
		return MXit.parseIntOrDefault(getParam(PARAM_ERROR_CODE), 0) != 0;
	}

	public final boolean execute(Contact c)
	{
		boolean exit = false;

		if (type == ServerCommand.MODE_INTERNAL)
		{
			if (c != null)
			{
				// A null argument keeps the contact stored earlier.
				contact = c;
			}

			if (!hasError())
			{
				switch (command)
				{
					case PARAM_CLEAR:

						contact.getSession().clearMessages();
						break;
					case PARAM_REPLY:

						break;
					case PARAM_PLATFORM_REQUEST_URL:
						try
						{
							// The confirmation path sets exit, telling the caller a screen is now
							// shown.
							if (MXit.openPlatformUrl(getParam(PARAM_DESTINATION)) == 1 && !ServerSession.trustedMode)
							{
								App.showConfirm(contact.getSession(), MXit.getStringById(1045), new ScreenCommand(343, 4, 3, (short)1));

								exit = true;
							}
							else
							{
								App.device.setCurrent(null);
							}
						}
						catch (Exception e)
						{
							setError(6);
						}

						if (ServerSession.trustedMode)
						{
							// Trusted mode leaves here, skipping the session update and the reply
							// below.
							return exit;
						}
						break;

					case PARAM_NATIVE_SMS:
						/*
						 * Show success or error page directly from request thread
						 */
						if (MXit.hasWirelessMessaging)
						{
							if (MXit.hasWirelessMessaging)
							{
								// Stays 0 on success; a SecurityException gives 2 and any other
								// failure gives 1, and the result is then stored as the error
								// code.
								int result = 0;
								
								try
								{
									TlvReader.sendSms(getParam(PARAM_DESTINATION), getParam(PARAM_MESSAGE));

									App.canvas.serviceRepaints();

									// show a confirmation only when no custom text was specified
									if (getParam(PARAM_DISPLAY_MESSAGE) == null)
									{
										setParam(PARAM_DISPLAY_MESSAGE, "SMS sent successfully");
									}
								}

								catch (java.lang.SecurityException e)
								{
									// sending was not permitted
									result = 2;
								}
								catch (Exception e)
								{
									result = 1;
								}
								App.showResult(result, null, false);
								setParam(PARAM_ERROR_CODE, Integer.toString(result));

							}
							// Without wireless messaging the break is skipped, so control falls
							// into default and records error 8.
							break;
						}

					default:
						// no command facility for this ui
						setError(8);
						break;
				}
			}

			// Auto commands without a nick end here, before any session change or reply.
			if (!hasNick() && isParamTrue(PARAM_AUTO))
			{
				return false;
			}

			if (contact.getSession().isReplyPending())
			{
				contact.getSession().completeReply();
			}
			else if (getParam(PARAM_DISPLAY_MESSAGE) == null)
			{
				if (getParam(PARAM_REPLY_MESSAGE) != null)
				{
					contact.getSession().addText(contact, getParam(PARAM_REPLY_MESSAGE), 1);
				}
			}
			if (getParam(PARAM_DISPLAY_MESSAGE) != null)
			{
				contact.getSession().addMessage(contact, new ChatMessage(contact, getParam(PARAM_DISPLAY_MESSAGE)), 4);
			}
			// The reply is sent even when an error code was set above.
			ServerSession.sendEncrypted(contact, encodeCommand(this), hasNick() ? 7 : 1);
		}

		return exit;
	}

	private static String encodeCommand(ServerCommand command)
	{
		StringBuffer header = new StringBuffer();
		if (command.type == ServerCommand.MODE_INTERNAL)
		{
			if (command.command == PARAM_REPLY)
			{
				// as received, like every param: it is decoded when read
				command.setParam(PARAM_REPLY_RESULT, (String)command.params.get(new Integer(PARAM_REPLY_MESSAGE)));
			}
			if (command.hasNick())
			{
				// fill in err if not present
				String p = command.getParam(PARAM_ERROR_CODE);
				// Commands with a nick always report an err field, which is 0 when nothing failed.
				if (p == null)
				{
					command.setParam(PARAM_ERROR_CODE, Integer.toString(0));
				}
				// encode params
				command.appendParam(header, keywords[ServerCommand.PARAM_TYPE], command.getParam(PARAM_TYPE));
				command.appendParam(header, keywords[ServerCommand.PARAM_NICK], command.getParam(PARAM_NICK));
				command.appendParam(header, keywords[ServerCommand.PARAM_REPLY_RESULT], command.getParam(PARAM_REPLY_RESULT));
				command.appendParam(header, keywords[ServerCommand.PARAM_ERROR_CODE], command.getParam(PARAM_ERROR_CODE));
			}
			else if (command.getParam(PARAM_REPLY_MESSAGE) != null)
			{
				// Without a nick, the decoded reply text is sent with no key or encoding.
				header.append(command.getParam(PARAM_REPLY_MESSAGE));
			}
		}

		return header.toString();
	}

	/** Encode the parameter as an escaped value */
	private void appendParam(StringBuffer buffer, String key, String s)
	{
		if (s != null)
		{
			// True for every internal command, so those always get '|' separators and key=
			// prefixes.
			boolean inlineEncode = hasNick() || type == ServerCommand.MODE_INTERNAL;
			// No separator goes at the start of the buffer or after a newline.
			if (buffer.length() != 0 && buffer.charAt(buffer.length() - 1) != '\n')
			{
				buffer.append(inlineEncode ? '|' : ' ');
			}
			// Encode the key=value pair
			if (inlineEncode)
			{
				buffer.append(new StringBuffer().append(key).append('=').toString());
			}
			buffer.append(MXit.percentEncode(s, 0, "\n|=;%,"));
		}
	}

	public final void setParam(int p, String value)
	{
		if (params == null)
		{
			params = new Hashtable();
		}

		// disable null param values
		if (value != null)
		{
			// Null values are ignored, so an earlier value for the same slot is kept.
			params.put(new Integer(p), value);
		}
	}

	public final boolean hasNick()
	{
		return (getParam(PARAM_NICK) != null);
	}

	public final void onCommand(ScreenCommand command)
	{
		// Only the platform URL command reacts to id 42; id 31 runs the command again with the
		// stored contact.
		if (command.id == 42 && this.command == PARAM_PLATFORM_REQUEST_URL)
		{
			App.canvas.shutdown(true);
		}
		else if (command.id == 31)
		{
			execute(null);
		}
	}

	public final void setContact(Contact c)
	{
		contact = c;
	}

	public final boolean isParamTrue(int p)
	{
		// Matches only the exact decoded text "true".
		return getParam(p) != null && getParam(p).equals("true");
	}

	public final String getParam(int p)
	{
		if (params == null)
		{
			return null;
		}
		
		// A missing key gives null, because urlDecode catches the exception raised by null input
		// and returns null.
		return urlDecode((String)params.get(new Integer(p)));
	}

	/**
	 * Get the raw value of parameter 45, whatever the argument.
	 */
	public final String getRawParam(int p)
	{
		if (params == null)
		{
			return null;
		}
		return (String)params.get(new Integer(45));
	}

	public final int getIntParam(int p, int defaultV)
	{
		return MXit.parseIntOrDefault(getParam(p), defaultV);
	}

	private final static String[] splitKeyValue(String chunk)
	{
		int eqIdx = chunk.indexOf('=');
		if (eqIdx == -1)
		{
			return new String[] { chunk };
		}
		// Splits at the first '=' only, so "dest=a=b" yields "dest" and "a=b".
		return new String[] { chunk.substring(0, eqIdx), chunk.substring(eqIdx + 1) };
	}

	public static String urlDecode(String v)
	{
		try
		{
			int i = v.indexOf('%');
			if (i == -1)
			{
				return v;
			}

			int last = 0;

			StringBuffer buffer = new StringBuffer();

			while (i != -1)
			{
				// append regular characters directly to string buffer
				if (i > last)
				{
					buffer.append(v.substring(last, i));
				}

				try
				{
					// interpret next 2 parameter chars as hex digits
					buffer.append((char)Integer.parseInt(v.substring(i + 1, i + 3), 16));

					// parsed two chars
					last = i + 3;
				}
				catch (Exception e)
				{
					// character unknown, keep the percent sign
					buffer.append('%');

					// parsed one char
					last = i + 1;
				}

				// next parser
				i = v.indexOf("%", last);
			}

			// append any remaining text
			if (last < v.length())
			{
				buffer.append(v.substring(last));
			}
			
			return buffer.toString();
		}
		catch (Exception e)
		{
		}

		return null;
	}
}
