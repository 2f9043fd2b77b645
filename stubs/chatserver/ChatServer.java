/*
 * Stand-in chat server for ChatApp: a small, in-memory server that answers the client's own requests
 * on 127.0.0.1 only. It is no part of the MIDlet (the jar leaves package chatserver out).
 *
 * Start:   java -cp target/classes chatserver.ChatServer [httpPort [socketPort [clientSocketPort]]]
 *          (defaults 8090 and 8091; port 0 takes a free port; the ports in use are printed on one line,
 *          "ChatServer http 127.0.0.1:<port> socket 127.0.0.1:<port>"; clientSocketPort, where given, is
 *          the socket address handed to clients instead, e.g. a proxy's in front of socketPort)
 *
 * HTTP (http://127.0.0.1:<httpPort>):
 *   /res?type=lang&...      language pack .mxl: long CRC32(data), int 0, int length, data, where data is
 *                           int count, then {short id, UTF text} per string (from lang.txt)
 *   /res?type=skin&...      skin .mxs (magic MXS\1, then the TLV tree Palette reads)
 *   /res?type=emo&mlh=<h>&sc=<code>   one emoticon, .mxf: magic MXF\1, then element 97 holding 12 code,
 *                           12 description, 2 columns, 2 rows, 2 frame delay (ms), 4 PNG bytes (as Emoticon reads)
 *   /res?type=file&id=<id>  the file a client sent (cm 27 kind 10) under that id, as it was sent
 *   /signin?login=<name>    sign-in service (the descriptor's "m"). Answers text/plain, one key=value a line:
 *                             userToken=<2 hex digits: length of id><id><16 hex digits tail>   (id = name, lowercased)
 *                             contactKeyA=socket://127.0.0.1:<socketPort>   socket address
 *                             contactKeyB=socket://127.0.0.1:<socketPort>   socket fallback
 *                             contactKeyC=http://127.0.0.1:<httpPort>/chat  HTTP transport address
 *                             contactKeyD=http://127.0.0.1:<httpPort>/chat  HTTP fallback
 *                             countryCode=1
 *                             ipPrefix=00,+
 *                             localeCode=en
 *                           The same name always gets the same token while the server runs. A blank or
 *                           over-long name gets HTTP 400. The password is not part of this exchange: it
 *                           arrives with cm 11, made by MXit.getEncryptedSecondary() with the token's tail.
 *   /chat?id=..&s=..&cm=..&ms=..   HTTP transport (GET; POST with the binary packet as body for cm 27).
 *                           Pushes wait for the next cm 17 poll.
 * Socket (127.0.0.1:<socketPort>): frames "ln=<N>\0<N bytes>" both ways; see Hub for the requests.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ChatServer
{
	static String socketUrl, httpUrl;

	public static void main(String[] args) throws Exception
	{
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : (httpPort == 0 ? 0 : httpPort + 1);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		final ServerSocket listener = new ServerSocket(socketPort, 50, lo);
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		socketUrl = "socket://127.0.0.1:" + (args.length > 2 ? args[2] : listener.getLocalPort());
		httpUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		final Hub hub = new Hub();
		http.createContext("/res", ex -> resource(ex, hub));
		http.createContext("/signin", ex -> signIn(ex, hub));
		http.createContext("/chat", ex -> chat(ex, hub));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("ChatServer http 127.0.0.1:" + http.getAddress().getPort() + " socket 127.0.0.1:" + listener.getLocalPort());
		while (true)
		{
			final Socket s = listener.accept();
			new Thread(() -> serve(s, hub)).start();
		}
	}

	// ---- socket transport

	static final class SocketLink implements Hub.Link
	{
		private final OutputStream out;
		private final List<byte[]> held = new ArrayList<>();
		private boolean busy;

		SocketLink(OutputStream out) { this.out = out; }

		// While a request is being answered, pushes wait, so the reply is the next frame the client reads.
		public synchronized void push(byte[] body)
		{
			if (busy)
				held.add(body);
			else
				write(body);
		}

		synchronized void begin() { busy = true; }

		synchronized void finish(byte[] reply)
		{
			write(reply);
			busy = false;
			for (byte[] b : held)
				write(b);
			held.clear();
		}

		private void write(byte[] body)
		{
			try
			{
				out.write(("ln=" + body.length + "\0").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			}
			catch (IOException e)
			{
				// the reading thread notices the closed socket
			}
		}
	}

	private static void serve(Socket s, Hub hub)
	{
		SocketLink link = null;
		try
		{
			InputStream in = s.getInputStream();
			link = new SocketLink(s.getOutputStream());
			byte[] frame;
			while ((frame = readFrame(in)) != null)
			{
				Hub.Request r = Hub.Request.parse(frame);
				if (r.cm == 27 && r.bin != null && r.bin.length >= 5)
				{
					// "ln=" counts the text in chars, not UTF-8 bytes: the packet's own length decides.
					int need = 5 + readInt(r.bin, 1) - r.bin.length;
					if (need > 0)
						r.bin = concat(r.bin, readFully(in, need));
				}
				r.link = link;
				link.begin();
				link.finish(hub.handle(r));
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			hub.dropLink(link);
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static byte[] readFrame(InputStream in) throws IOException
	{
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) > 0)
			head.append((char)c);
		if (c == -1)
			return null;
		if (!head.toString().startsWith("ln="))
			throw new IOException("bad frame header " + head);
		return readFully(in, Integer.parseInt(head.substring(3)));
	}

	private static byte[] readFully(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		for (int off = 0, k; off < n; off += k)
			if ((k = in.read(b, off, n - off)) < 0)
				throw new IOException("short frame");
		return b;
	}

	static int readInt(byte[] b, int p)
	{
		return ((b[p] & 255) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// ---- HTTP

	private static void resource(HttpExchange ex, Hub hub) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String type = q.get("type");
		byte[] file = "file".equals(type) ? hub.file(parse(q.get("id"), 0)) : null;
		if ("lang".equals(type))
			answer(ex, 200, Assets.languagePack(), "lang.mxl");
		else if ("skin".equals(type))
			answer(ex, 200, Assets.skin(), "default.mxs");
		else if ("emo".equals(type) && q.get("sc") != null)
			answer(ex, 200, Assets.emoticon(q.get("sc"), parse(q.get("mlh"), 16)), "emo.mxf");
		else if (file != null)
			answer(ex, 200, file, "file");
		else
			answer(ex, 404, "unknown resource\n".getBytes(StandardCharsets.UTF_8), null);
	}

	private static void signIn(HttpExchange ex, Hub hub) throws IOException
	{
		String name = query(ex.getRequestURI().getRawQuery()).get("login");
		String token = hub.signIn(name);
		if (token == null)
		{
			answer(ex, 400, "login missing or too long\n".getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		String body = "userToken=" + token + "\ncontactKeyA=" + socketUrl + "\ncontactKeyB=" + socketUrl
				+ "\ncontactKeyC=" + httpUrl + "/chat\ncontactKeyD=" + httpUrl + "/chat\ncountryCode=1\nipPrefix=00,+\nlocaleCode=en\n";
		answer(ex, 200, body.getBytes(StandardCharsets.UTF_8), null);
	}

	private static void chat(HttpExchange ex, Hub hub) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		Hub.Request r = new Hub.Request();
		r.name = q.remove("id");
		q.remove("s");
		r.cm = parse(q.remove("cm"), 0);
		for (Map.Entry<String, String> e : q.entrySet())
			r.items.add(e.getKey() + "=" + e.getValue());
		if (r.cm == 27)
			r.bin = readAll(ex.getRequestBody());
		r.link = hub.httpLink(r.name);
		answer(ex, 200, hub.handle(r), null);
	}

	private static void answer(HttpExchange ex, int status, byte[] body, String fileName) throws IOException
	{
		if (fileName != null)
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
		ex.getResponseHeaders().set("Content-Type", fileName == null && status == 200 ? "text/plain; charset=utf-8" : "application/octet-stream");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Query parameters in order; %xx decoded as UTF-8 bytes, '+' kept (the client encodes '+' itself). */
	static Map<String, String> query(String raw)
	{
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null)
			for (String part : raw.split("&"))
			{
				int eq = part.indexOf('=');
				if (eq > 0)
					m.put(part.substring(0, eq), decode(part.substring(eq + 1)));
			}
		return m;
	}

	private static String decode(String s)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] raw = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++)
		{
			int hex = raw[i] == '%' && i + 2 < raw.length ? parse16(new String(raw, i + 1, 2, StandardCharsets.US_ASCII)) : -1;
			b.write(hex < 0 ? raw[i] : hex);
			i += hex < 0 ? 0 : 2;
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static int parse16(String s)
	{
		try
		{
			return Integer.parseInt(s, 16);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	static int parse(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}
}
