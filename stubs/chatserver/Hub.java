/*
 * Stand-in chat server for ChatApp: the chat service itself. It keeps every user's state in memory
 * and answers each request with exactly one reply of the request's own cm.
 *
 * Reply layout: <cm> \0 <code>[\1 msg] {\0 <record>} with fields of a record joined by \1. cm 27 replies
 * are "27\0<code>\0" followed by binary packets {byte kind, int length, payload}. Pushes go in frames of
 * their own (over HTTP they wait for the cm 17 poll, joined after its reply by \2):
 *   3   roster records   group \1 login \1 nickname \1 presence \1 kind \1 mood \1 \1 role \1 statusText \1 0
 *   7   presence         login \1 presence \1 mood \1 \1 statusMessage \1 avatarId
 *   9   message          from \1 unixSeconds \1 msgType \1 label \1 flags \0 body  (label = sender in a room)
 *   51  invitations      login \1 nickname \1 kind \1 \1 message \1 message
 *   27  kind 6 file offer: long id, UTF from, int size, UTF name, UTF mime, long ms, UTF title, UTF "", int flags 0x1010
 *       kind 10/11 to its sender once a recipient took (result of kind 9) or rejected (kind 7) it
 * Presence: 0 offline, 1 online, 2 away, 4 busy (cm 60; a first login sets 1). Rooms are contacts of kind 9;
 * a room's record has its members' logins, joined by ",", as its status text, and comes again to each member
 * when they change. A member removed by another gets "8\0 0\0 <room>", as the reply to one who leaves.
 * Stand-in mechanisms for tests and trials: a user whose login starts with "bot" is a service, listed
 * as kind 8 by whoever adds it; in a message a service sends, a command "::op=cmd|...|id=?:" gets for "?" the
 * signature the recipient checks: CRC-32 of its session key (login reply record 2 field 3), the text
 * between "::" and "|id=", and its login. cm 54 (name, password, "", type 2/3/18/25 = MSN, Yahoo,
 * GTalk, Facebook) lists that network's gateway contact as a service (kind 8; the client tells the network
 * by its login); cm 6 with that type as its kind then lists a contact on that network under that kind, and
 * messages to it are taken for the gateway; cm 56 (name, type) drops the gateway and the network's contacts.
 * Encrypted messages (flags 0x10 contact key, 0x20 account key) keep their body; the recipient gets 0x40
 * or 0x80 added, which asks its client to answer encrypted the same way.
 */
package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

final class Hub
{
	interface Link
	{
		void push(byte[] body);
	}

	static final class Request
	{
		String name;
		int cm;
		final List<String> items = new ArrayList<>();
		byte[] bin;
		Link link;

		/** The fields of the ms= item, split on \1 (at least one, possibly empty). */
		String[] ms()
		{
			for (String item : items)
				if (item.startsWith("ms="))
					return item.substring(3).split("\u0001", -1);
			return new String[] { "" };
		}

		String item(String key)
		{
			for (String item : items)
				if (item.startsWith(key + "="))
					return item.substring(key.length() + 1);
			return null;
		}

		/** id=..\0cm=..\0items..; for cm 27 everything after "ms=" is the binary packet. */
		static Request parse(byte[] b)
		{
			Request r = new Request();
			for (int p = 0, e; p < b.length; p = e + 1)
			{
				if (r.cm == 27 && p + 3 <= b.length && b[p] == 'm' && b[p + 1] == 's' && b[p + 2] == '=')
				{
					r.bin = Arrays.copyOfRange(b, p + 3, b.length);
					break;
				}
				for (e = p; e < b.length && b[e] != 0; e++)
				{
				}
				String item = new String(b, p, e - p, StandardCharsets.UTF_8);
				if (item.startsWith("id="))
					r.name = item.substring(3);
				else if (item.startsWith("cm="))
					r.cm = ChatServer.parse(item.substring(3), 0);
				else
					r.items.add(item);
			}
			return r;
		}
	}

	static final class HttpLink implements Link
	{
		final List<byte[]> queue = new ArrayList<>();

		public synchronized void push(byte[] body) { queue.add(body); }

		/** The poll reply with the queued pushes after it; at most one cm 27, which must come last. */
		synchronized byte[] drain(byte[] reply)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(reply, 0, reply.length);
			byte[] binary = null;
			for (int i = 0; i < queue.size(); i++)
			{
				byte[] b = queue.get(i);
				boolean is27 = b[0] == '2' && b[1] == '7' && b[2] == 0;
				if (is27 && binary != null)
					continue;
				queue.remove(i--);
				if (is27)
					binary = b;
				else
				{
					out.write(2);
					out.write(b, 0, b.length);
				}
			}
			if (binary != null)
			{
				out.write(2);
				out.write(binary, 0, binary.length);
			}
			return out.toByteArray();
		}
	}

	static final class Entry
	{
		String login, group = "", nick;
		int kind;
		boolean accepted;
	}

	static final class User
	{
		final String name;
		String tail, secret, key, status = "", avatarId = "";
		Link link;
		int presence, mood;
		byte[] avatar;
		long lastModified, lastSeen;
		/** Sent at login; changed when an entry leaves the roster or the invitations, so that a phone drops its cached list. */
		long rosterStamp = System.currentTimeMillis();
		final LinkedList<String> previous = new LinkedList<>();
		final Map<String, String> props = new HashMap<>();
		final Map<String, Entry> roster = new LinkedHashMap<>();
		final Map<String, String> invites = new LinkedHashMap<>();
		final Set<String> blocked = new HashSet<>();
		final List<byte[]> inbox = new ArrayList<>();
		final Map<String, String> gateways = new HashMap<>();

		User(String name) { this.name = name; }

		boolean online() { return link != null; }
	}

	static final class Room
	{
		final String login, name;
		final Map<String, String> members = new LinkedHashMap<>();

		Room(String login, String name)
		{
			this.login = login;
			this.name = name;
		}
	}

	static final class Stored
	{
		long id;
		String from, name, mime, title;
		byte[] data;
	}

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Room> rooms = new HashMap<>();
	private final Map<Long, Stored> files = new HashMap<>();
	private final Map<String, HttpLink> httpLinks = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextFile = 1000;
	private int nextRoom;

	// ---- entry points

	synchronized String signIn(String name)
	{
		if (name == null || name.trim().isEmpty() || name.length() > 200)
			return null;
		User u = user(name.trim().toLowerCase(), true);
		if (u.tail == null)
			u.tail = String.format("%016x", random.nextLong());
		return String.format("%02x", u.name.length()) + u.name + u.tail;
	}

	synchronized HttpLink httpLink(String name)
	{
		return httpLinks.computeIfAbsent(name == null ? "" : name.toLowerCase(), k -> new HttpLink());
	}

	/** A socket closed: its user goes offline. */
	synchronized void dropLink(Link link)
	{
		for (User u : users.values())
			if (u.link == link && link != null)
				goOffline(u);
	}

	synchronized byte[] handle(Request r)
	{
		int cm = r.cm;
		User u = user(r.name, false);
		try
		{
			if (cm == 1 || cm == 11)
				return login(r, cm == 11);
			if (cm == 1000)
				return reply(cm, 0, null);
			if (cm == 17)
			{
				byte[] ok = reply(17, 0, null);
				return u != null && r.link instanceof HttpLink ? ((HttpLink)r.link).drain(ok) : ok;
			}
			if (u == null || !u.online())
				return reply(cm, 2, "Not signed in");
			String[] f = r.ms();
			switch (cm)
			{
				case 2:
					goOffline(u);
					return reply(cm, 0, null);
				case 3:
					return reply(cm, 0, null, rosterRecords(u, null));
				case 9:
					flushInbox(u);
					return reply(17, 0, null);
				case 51:
					return reply(cm, 0, null, inviteRecords(u));
				case 5:
					return rename(u, f);
				case 6:
					return invite(u, f);
				case 8:
					return remove(u, f[0].toLowerCase());
				case 52:
					return accept(u, f);
				case 55:
					return reject(u, f[0].toLowerCase());
				case 10:
					return message(u, cm, f[0].toLowerCase(), Arrays.copyOfRange(f, 1, f.length));
				case 34:
					return multiMessage(u, f);
				case 29:
					return createRoom(u, f);
				case 30:
				case 44:
				case 45:
					return members(u, cm, f);
				case 33:
					return avatarNotice(u, f[0].toLowerCase());
				case 41:
					u.mood = ChatServer.parse(f[0], 0);
					presenceChanged(u);
					return reply(cm, 0, null);
				case 60:
					u.presence = ChatServer.parse(f[0], 1);
					presenceChanged(u);
					return reply(cm, 0, null);
				case 61:
					setStatus(u, f[0]);
					return reply(cm, 0, null);
				case 57:
					return properties(u, f);
				case 58:
					return setProperties(u, f);
				case 54:
				case 56:
					return gateway(u, cm, f[0], f[cm == 54 ? 3 : 1]);
				case 27:
					return binary(u, r.bin);
				default:
					return reply(cm, 1, "Not supported by the stand-in server");
			}
		}
		catch (RuntimeException | IOException e)
		{
			return reply(cm, 1, "Bad request: " + e);
		}
	}

	// ---- sign-in, presence

	private User user(String name, boolean create)
	{
		if (name == null)
			return null;
		name = name.toLowerCase();
		User u = users.get(name);
		if (u == null && create)
			users.put(name, u = new User(name));
		return u;
	}

	/** cm 11 fields: cell, tag, 150000, secret, birthdate, gender, "", query, id, caps, country, locale, 62; cm 1 has visibility at 2. */
	private byte[] login(Request r, boolean register)
	{
		String[] f = r.ms();
		if (r.name == null || r.name.trim().isEmpty())
			return reply(r.cm, 3, "Missing login name");
		User u = user(r.name, true);
		if (register)
		{
			String secret = f.length > 3 ? f[3] : "";
			if (u.secret == null)
			{
				u.secret = secret;
				if (f.length > 5)
				{
					u.props.put("birthdate", f[4]);
					u.props.put("gender", f[5]);
				}
			}
			else if (!u.secret.equals(secret))
				return reply(r.cm, 3, "Wrong password");
		}
		String blocked = r.item("cr");
		if (blocked != null)
			u.blocked.addAll(Arrays.asList(blocked.toLowerCase().split("\u0001")));
		u.link = r.link;
		// cm 1 field 2 is "1" on a first login and "0" on a re-login (ServerSession.sendStatus while logged
		// in, e.g. a reconnect) or a hidden start: then the presence set before stays.
		if (register || f.length < 3 || !"0".equals(f[2]) || u.presence == 0)
			u.presence = 1;
		String session = Integer.toString(random.nextInt(Integer.MAX_VALUE));
		String key = u.key = String.format("%08x", random.nextInt());
		byte[] ok = reply(r.cm, 0, null, session, rec("", u.name, now(), key, "", 0, 0, u.lastModified, ChatServer.socketUrl, u.rosterStamp), "0");
		// These wait behind the reply (socket) or for the first poll (HTTP).
		List<String> roster = rosterRecords(u, null);
		if (!roster.isEmpty())
			u.link.push(reply(3, 0, null, roster));
		List<String> invites = inviteRecords(u);
		if (!invites.isEmpty())
			u.link.push(reply(51, 0, null, invites));
		flushInbox(u);
		presenceChanged(u);
		return ok;
	}

	private void goOffline(User u)
	{
		u.link = null;
		u.lastSeen = System.currentTimeMillis();
		presenceChanged(u);
	}

	private int presenceOf(User u) { return u.online() ? u.presence : 0; }

	/** Tells every online user who has u accepted in the roster, and u itself. */
	private void presenceChanged(User u)
	{
		byte[] p = reply(7, 0, null, rec(u.name, presenceOf(u), u.mood, "", u.status, u.avatarId));
		for (User w : users.values())
		{
			Entry e = w.roster.get(u.name);
			if (w.online() && (w == u || e != null && e.accepted && u.roster.containsKey(w.name)))
				w.link.push(p);
		}
	}

	private void setStatus(User u, String status)
	{
		if (!status.equals(u.status) && !u.status.isEmpty())
		{
			u.previous.addFirst(u.status);
			if (u.previous.size() > 5)
				u.previous.removeLast();
		}
		u.status = status;
		presenceChanged(u);
	}

	private void deliver(User to, byte[] push)
	{
		if (to.online())
			to.link.push(push);
		else
			to.inbox.add(push);
	}

	private void flushInbox(User u)
	{
		for (byte[] b : u.inbox)
			u.link.push(b);
		u.inbox.clear();
	}

	// ---- contacts

	private List<String> rosterRecords(User u, String only)
	{
		List<String> out = new ArrayList<>();
		for (Entry e : u.roster.values())
		{
			if (only != null && !only.equals(e.login))
				continue;
			User c = users.get(e.login);
			Room room = rooms.get(e.login);
			int presence = c == null ? 1 : (e.accepted && c.roster.containsKey(u.name) ? presenceOf(c) : 0);
			String status = c != null ? c.status : room != null ? String.join(",", room.members.keySet()) : "";
			out.add(rec(e.group, e.login, e.nick, presence, e.kind, c == null ? 0 : c.mood, "", "N", status, 0));
		}
		return out;
	}

	private List<String> inviteRecords(User u)
	{
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, String> i : u.invites.entrySet())
		{
			User from = users.get(i.getKey());
			String nick = from == null || from.props.get("fullname") == null ? i.getKey() : from.props.get("fullname");
			out.add(rec(i.getKey(), nick, 0, "", i.getValue(), i.getValue()));
		}
		return out;
	}

	private Entry addEntry(User u, String login, String group, String nick, int kind)
	{
		Entry e = u.roster.get(login);
		if (e == null)
			u.roster.put(login, e = new Entry());
		e.login = login;
		e.group = group == null ? "" : group;
		e.nick = nick == null || nick.isEmpty() ? login : nick;
		e.kind = kind;
		return e;
	}

	private void pushRoster(User u, String login)
	{
		if (u.online())
			u.link.push(reply(3, 0, null, rosterRecords(u, login)));
	}

	/** cm 5: group, login, nickname. */
	private byte[] rename(User u, String[] f)
	{
		Entry e = u.roster.get(f[1].toLowerCase());
		if (e == null)
			return reply(5, 1, "Not in your contact list");
		e.group = f[0];
		if (f.length > 2 && !f[2].isEmpty())
			e.nick = f[2];
		return reply(5, 0, null);
	}

	/** cm 6: group, login, nickname, kind, invitation text. */
	private byte[] invite(User u, String[] f)
	{
		String login = f[1].toLowerCase();
		User c = users.get(login);
		String kind = f.length > 3 ? f[3] : "0";
		if (u.gateways.containsKey(kind))
		{
			// a contact on another network, reached through its gateway
			addEntry(u, login, f[0], f.length > 2 ? f[2] : login, ChatServer.parse(kind, 0)).accepted = true;
			pushRoster(u, login);
			return reply(6, 0, null);
		}
		if (c == null || c == u)
			return reply(6, 1, "No such user: " + f[1]);
		Entry e = addEntry(u, login, f[0], f.length > 2 ? f[2] : login, login.startsWith("bot") ? 8 : 0);
		e.accepted = true;
		if (c.roster.containsKey(u.name))
			c.roster.get(u.name).accepted = true;
		else if (!c.blocked.contains(u.name))
		{
			c.invites.put(u.name, f.length > 4 ? f[4] : "");
			if (c.online())
				c.link.push(reply(51, 0, null, inviteRecords(c)));
		}
		pushRoster(u, login);
		if (c.roster.containsKey(u.name))
			pushRoster(c, u.name);
		return reply(6, 0, null);
	}

	/** cm 52: login, group, nickname. */
	private byte[] accept(User u, String[] f)
	{
		String login = f[0].toLowerCase();
		User c = users.get(login);
		if (u.invites.remove(login) == null || c == null)
			return reply(52, 1, "No invitation from " + f[0]);
		addEntry(u, login, f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : login, 0).accepted = true;
		pushRoster(u, login);
		pushRoster(c, u.name);
		return reply(52, 0, null);
	}

	/** cm 55: login, text. The invitation goes, and so does the inviter's entry for this user. */
	private byte[] reject(User u, String login)
	{
		if (u.invites.remove(login) == null)
			return reply(55, 1, "No invitation from " + login);
		u.rosterStamp = System.currentTimeMillis();
		User c = users.get(login);
		if (c != null && c.roster.remove(u.name) != null)
			c.rosterStamp = u.rosterStamp;
		return reply(55, 0, null);
	}

	/** cm 8: login (a user or a room). */
	private byte[] remove(User u, String login)
	{
		if (u.roster.remove(login) == null)
			return reply(8, 1, "Not in your contact list");
		u.rosterStamp = System.currentTimeMillis();
		Room room = rooms.get(login);
		if (room != null)
		{
			room.members.remove(u.name);
			pushRoom(room);
		}
		return reply(8, 0, null);
	}

	// ---- messages and rooms

	/** rest = body (may hold \1), msgType, flags; sent on unchanged. */
	private byte[] message(User u, int cm, String to, String[] rest)
	{
		int n = rest.length;
		String body = String.join("\u0001", Arrays.copyOfRange(rest, 0, Math.max(1, n - 2)));
		String type = n > 2 ? rest[n - 2] : "1";
		int f = n > 2 ? ChatServer.parse(rest[n - 1], 0) : 0;
		String flags = Integer.toString(f | (f & 0x30) << 2);
		Room room = rooms.get(to);
		if (room != null)
		{
			if (!room.members.containsKey(u.name))
				return reply(cm, 1, "You are not in this group");
			for (String m : room.members.keySet())
				if (!m.equals(u.name))
					deliver(users.get(m), reply(9, 0, null, rec(room.login, now(), type, u.name, flags), sign(u, users.get(m), body)));
			return reply(cm, 0, null);
		}
		User c = users.get(to);
		Entry e = u.roster.get(to);
		if (c == null && e != null && u.gateways.containsKey(String.valueOf(e.kind)))
			return reply(cm, 0, null);
		if (c == null)
			return reply(cm, 1, "No such user: " + to);
		if (!c.blocked.contains(u.name))
			deliver(c, reply(9, 0, null, rec(u.name, now(), type, "", flags), sign(u, c, body)));
		return reply(cm, 0, null);
	}

	/** cm 34: target, count, login*, body, msgType, flags. */
	private byte[] multiMessage(User u, String[] f)
	{
		int count = ChatServer.parse(f[1], 0);
		String[] rest = Arrays.copyOfRange(f, 2 + count, f.length);
		if (count == 0)
			return message(u, 34, f[0].toLowerCase(), rest);
		for (int i = 0; i < count; i++)
		{
			byte[] r = message(u, 34, f[2 + i].toLowerCase(), rest);
			if (r[3] != '0')
				return r;
		}
		return reply(34, 0, null);
	}

	/** In a service's message, fills each "|id=?:" of a command with the signature for the recipient (see the top). */
	private static String sign(User from, User to, String body)
	{
		if (!from.name.startsWith("bot"))
			return body;
		for (int i = body.indexOf("|id=?:"), s; i >= 0; i = body.indexOf("|id=?:", i + 1))
			if ((s = body.lastIndexOf("::", i)) >= 0)
			{
				String cmd = body.substring(s + 2, body.indexOf("id=", s) - 1);
				body = body.substring(0, i + 4) + crc((to.key + cmd + to.name).getBytes(StandardCharsets.UTF_8)) + body.substring(i + 5);
			}
		return body;
	}

	/** cm 54 registers an account of another network (type 2, 3, 18 or 25), cm 56 drops it. */
	private byte[] gateway(User u, int cm, String name, String type)
	{
		int i = Arrays.asList("2", "3", "18", "25").indexOf(type);
		if (i < 0)
			return reply(cm, 1, "No such network: " + type);
		String[] nets = { "msn", "yahoo", "gtalk", "facebook" };
		String login = nets[i] + "_gateway@gateways";
		if (cm == 54)
		{
			u.gateways.put(type, name);
			addEntry(u, login, "", nets[i], 8).accepted = true;
			pushRoster(u, login);
		}
		else
		{
			u.gateways.remove(type);
			u.roster.remove(login);
			u.roster.values().removeIf(e -> type.equals(String.valueOf(e.kind)));
		}
		return reply(cm, 0, null);
	}

	/** cm 29: room name, count, (login, nickname)*. Answers with the new room's roster record. */
	private byte[] createRoom(User u, String[] f)
	{
		Room room = new Room("room" + (++nextRoom) + "@groups", f[0]);
		rooms.put(room.login, room);
		room.members.put(u.name, u.name);
		int count = ChatServer.parse(f.length > 1 ? f[1] : "0", 0);
		for (int i = 0; i < count && 3 + 2 * i < f.length; i++)
			join(room, f[2 + 2 * i].toLowerCase());
		join(room, u.name);
		pushRoom(room);
		return reply(29, 0, null, rosterRecords(u, room.login));
	}

	private void join(Room room, String login)
	{
		User m = users.get(login);
		if (m == null)
			return;
		room.members.put(login, login);
		addEntry(m, room.login, "", room.name, 9).accepted = true;
	}

	/** Each member gets the room's record again: its status field lists the members. */
	private void pushRoom(Room room)
	{
		for (String m : room.members.keySet())
			pushRoster(users.get(m), room.login);
	}

	/** cm 30: room, count, (login, nickname)*; cm 44/45: room, count, login*, [note]. */
	private byte[] members(User u, int cm, String[] f)
	{
		Room room = rooms.get(f[0].toLowerCase());
		if (room == null || !room.members.containsKey(u.name))
			return reply(cm, 1, "No such group: " + f[0]);
		int count = ChatServer.parse(f.length > 1 ? f[1] : "0", 0);
		int step = cm == 30 ? 2 : 1;
		for (int i = 0; i < count && 2 + step * i < f.length; i++)
		{
			String login = f[2 + step * i].toLowerCase();
			if (cm == 45)
			{
				room.members.remove(login);
				User m = users.get(login);
				if (m != null && m.roster.remove(room.login) != null)
					deliver(m, reply(8, 0, null, room.login));
			}
			else
				join(room, login);
		}
		pushRoom(room);
		return reply(cm, 0, null);
	}

	// ---- profiles

	/** cm 33: login. Answers, then sends that contact's presence with its avatar id. */
	private byte[] avatarNotice(User u, String login)
	{
		User c = users.get(login);
		if (c == null)
			return reply(33, 1, "No such user: " + login);
		u.link.push(reply(7, 0, null, rec(c.name, presenceOf(c), c.mood, "", c.status, c.avatarId)));
		return reply(33, 0, null);
	}

	/** cm 57: login, count, name* -> login \1 count \1 {name \1 value \1 0}*. */
	private byte[] properties(User u, String[] f)
	{
		User c = users.get(f[0].toLowerCase());
		if (c == null)
			return reply(57, 1, "No such user: " + f[0]);
		StringBuilder sb = new StringBuilder(c.name).append('\u0001').append(f.length - 2);
		for (int i = 2; i < f.length; i++)
			sb.append('\u0001').append(f[i]).append('\u0001').append(property(c, f[i])).append('\u0001').append('0');
		return reply(57, 0, null, sb.toString());
	}

	private String property(User c, String name)
	{
		switch (name)
		{
			case "statusmsg":
				return c.status;
			case "prevstatusmsgs":
				return String.join("\n", c.previous);
			case "avatarid":
				return c.avatarId;
			case "lastmodified":
				return Long.toString(c.lastModified);
			case "lastseen":
				return Long.toString(c.online() ? System.currentTimeMillis() : c.lastSeen);
			case "fullname":
				return c.props.containsKey(name) ? c.props.get(name) : c.name;
			case "flags":
				return c.props.containsKey(name) ? c.props.get(name) : "0";
			default:
				return c.props.containsKey(name) ? c.props.get(name) : "";
		}
	}

	/** cm 58: cellId, count, {name, type, value}* -> lastModified. */
	private byte[] setProperties(User u, String[] f)
	{
		int count = ChatServer.parse(f.length > 1 ? f[1] : "0", 0);
		for (int i = 0; i < count && 4 + 3 * i < f.length; i++)
		{
			String name = f[2 + 3 * i], value = f[4 + 3 * i];
			if ("statusmsg".equals(name))
				setStatus(u, value);
			else
				u.props.put(name, value);
		}
		u.lastModified = System.currentTimeMillis();
		return reply(58, 0, null, Long.toString(u.lastModified));
	}

	// ---- cm 27: files and avatars

	private byte[] binary(User u, byte[] bin) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
		int kind = in.readUnsignedByte();
		in.readInt();
		switch (kind)
		{
			case 7:
			case 9:
			{
				// a rejected offer / result of a download: long id, byte status; its sender is told
				// {short 1, UTF login, int status, UTF ""} as kind 11 (declined) or kind 10 (status 0: delivered)
				Stored s = files.get(in.readLong());
				int status = in.readByte();
				User from = s == null ? null : users.get(s.from);
				if (from != null)
				{
					Packet p = new Packet();
					p.writeShort(1);
					p.writeUTF(u.name);
					p.writeInt(kind == 7 ? 0 : status);
					p.writeUTF("");
					deliver(from, binaryReply(kind == 7 ? 11 : 10, p));
				}
				return binaryReply(0, null);
			}
			case 8:
			{
				long id = in.readLong();
				int offset = in.readInt(), length = in.readInt();
				Stored s = files.get(id);
				if (s == null || offset < 0 || offset > s.data.length)
					return reply(27, 1, "No such file");
				byte[] part = Arrays.copyOfRange(bound(u, s.data), offset, length <= 0 ? s.data.length : Math.min(s.data.length, offset + length));
				Packet p = new Packet();
				p.writeLong(id);
				p.writeInt(offset);
				p.writeInt(part.length);
				p.writeInt((int)crc(part));
				p.write(part);
				return binaryReply(8, p);
			}
			case 10:
			{
				int size = in.readInt();
				String[] to = new String[in.readShort()];
				for (int i = 0; i < to.length; i++)
					to[i] = in.readUTF().toLowerCase();
				Stored s = new Stored();
				s.from = u.name;
				s.name = in.readUTF();
				s.mime = in.readUTF();
				s.title = in.readUTF();
				in.readInt();
				s.data = new byte[size];
				in.readFully(s.data);
				s.id = ++nextFile;
				files.put(s.id, s);
				return offer(u, s, to, 10);
			}
			case 11:
			{
				Stored s = files.get(in.readLong());
				String[] to = new String[in.readShort()];
				for (int i = 0; i < to.length; i++)
					to[i] = in.readUTF().toLowerCase();
				if (s == null)
					return reply(27, 1, "No such file");
				// the client reads a kind 11 result as "declined"; a forward is answered like a send
				return offer(u, s, to, 10);
			}
			case 13:
			{
				in.readLong();
				byte[] data = new byte[in.readInt()];
				in.readInt();
				in.readFully(data);
				u.avatar = data.length == 0 ? null : data;
				u.avatarId = data.length == 0 ? "" : String.format("%08X", crc(data));
				presenceChanged(u);
				return binaryReply(0, null);
			}
			case 14:
			{
				int n = in.readInt();
				Packet p = new Packet();
				List<Object[]> out = new ArrayList<>();
				for (int i = 0; i < n; i++)
				{
					String login = in.readUTF().toLowerCase();
					in.readUTF();
					in.readUTF();
					in.readByte();
					int[] sizes = new int[in.readShort()];
					for (int k = 0; k < sizes.length; k++)
						sizes[k] = in.readInt();
					User c = users.get(login);
					for (int size : sizes)
						out.add(new Object[] { login, c == null ? "" : c.avatarId, size, Assets.avatar(c == null ? null : c.avatar, size) });
				}
				p.writeInt(out.size());
				for (Object[] a : out)
				{
					byte[] img = (byte[])a[3];
					p.writeUTF((String)a[0]);
					p.writeUTF((String)a[1]);
					p.writeUTF("png");
					p.writeByte(8);
					p.writeInt(0);
					p.writeInt(0);
					p.writeInt((Integer)a[2]);
					p.writeInt(img.length);
					p.write(img);
				}
				return binaryReply(14, p);
			}
			default:
				return reply(27, 1, "Not supported by the stand-in server");
		}
	}

	/** The data of the file sent under that id, or null. */
	synchronized byte[] file(long id)
	{
		Stored s = files.get(id);
		return s == null ? null : s.data;
	}

	/** Offers a stored file to users and rooms; the reply lists a status for each recipient. */
	private byte[] offer(User u, Stored s, String[] to, int kind) throws IOException
	{
		Packet p = new Packet();
		p.writeShort(to.length);
		for (String login : to)
		{
			Room room = rooms.get(login);
			User c = users.get(login);
			int status = 0;
			if (room != null && room.members.containsKey(u.name))
			{
				for (String m : room.members.keySet())
					if (!m.equals(u.name))
						deliver(users.get(m), offerPush(s, room.login));
			}
			else if (c != null && c != u)
			{
				if (!c.blocked.contains(u.name))
					deliver(c, offerPush(s, u.name));
			}
			else
				status = 1;
			p.writeUTF(login);
			p.writeInt(status);
			p.writeUTF(status == 0 ? "" : "No such user");
		}
		return binaryReply(kind, p);
	}

	private byte[] offerPush(Stored s, String from) throws IOException
	{
		Packet p = new Packet();
		p.writeLong(s.id);
		p.writeUTF(from);
		p.writeInt(s.data.length);
		p.writeUTF(s.name);
		p.writeUTF(s.mime);
		p.writeLong(System.currentTimeMillis());
		p.writeUTF(s.title);
		p.writeUTF("");
		// flags: the chat offers Save (a bit of 0x5c) and Forward (a bit of 0x1c01) once it arrived
		p.writeInt(0x1010);
		return binaryReply(6, p);
	}

	/**
	 * A skin (MXS\1) carries in its last four bytes a CRC32 of the user's pid (token without its
	 * two length digits), the skin without those bytes, and the login: it is bound to u here.
	 */
	private static byte[] bound(User u, byte[] data)
	{
		if (data.length < 8 || data[0] != 'M' || data[1] != 'X' || data[2] != 'S' || data[3] != 1)
			return data;
		CRC32 c = new CRC32();
		c.update((u.name + u.tail).getBytes(StandardCharsets.UTF_8));
		c.update(data, 0, data.length - 4);
		c.update(u.name.getBytes(StandardCharsets.UTF_8));
		byte[] b = data.clone();
		int v = (int)c.getValue();
		for (int i = 0; i < 4; i++)
			b[b.length - 4 + i] = (byte)(v >> (24 - 8 * i));
		return b;
	}

	// ---- encoding

	static final class Packet extends DataOutputStream
	{
		Packet() { super(new ByteArrayOutputStream()); }

		byte[] bytes() { return ((ByteArrayOutputStream)out).toByteArray(); }
	}

	/** "27\0 0\0" and, unless p is null, one packet {kind, int length, payload}. */
	private static byte[] binaryReply(int kind, Packet p) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("27\u00000\u0000".getBytes(StandardCharsets.US_ASCII));
		if (p != null)
		{
			byte[] payload = p.bytes();
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(kind);
			d.writeInt(payload.length);
			d.write(payload);
		}
		return out.toByteArray();
	}

	static byte[] reply(int cm, int code, String msg, Object... records)
	{
		StringBuilder sb = new StringBuilder().append(cm).append('\0').append(code);
		if (msg != null)
			sb.append('\u0001').append(msg);
		for (Object r : records)
			if (r instanceof List)
				for (Object x : (List<?>)r)
					sb.append('\0').append(x);
			else
				sb.append('\0').append(r);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	static String rec(Object... fields)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			sb.append(i == 0 ? "" : "\u0001").append(fields[i]);
		return sb.toString();
	}

	static long crc(byte[] data)
	{
		CRC32 c = new CRC32();
		c.update(data);
		return c.getValue();
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000L;
	}
}
