import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Test side of a run: the stand-in server and the clients, each in its own JVM on this machine's
 * loopback. A client is a ClientDriver process, driven one command at a time.
 */
public class Session implements AutoCloseable
{
	/**
	 * Each child JVM gets the test's own classpath, so the server and ClientDriver classes load
	 * there too.
	 */
	static final String CLASSPATH = System.getProperty("java.class.path");

	final List<Process> processes = new ArrayList<Process>();
	String jad;

	/** Starts the stand-in server on free ports and writes a descriptor that points at it. */
	public Session() throws Exception
	{
		this(true);
	}

	public Session(boolean withServer) throws Exception
	{
		this(withServer, false);
	}

	/** The clients' socket link to the server, where proxied. */
	Proxy proxy;

	public Session(boolean withServer, boolean proxied) throws Exception
	{
		this(withServer, proxied, 0);
	}

	/** capd: the device capability bits that the descriptor gives the clients. */
	public Session(boolean withServer, boolean proxied, long capd) throws Exception
	{
		// Without a server, the descriptor points at a loopback address no process of this session
		// serves. StartTest.failedInstallShowsErrorForm relies on that failure.
		String http = "http://127.0.0.1:1";
		if (withServer)
		{
			proxy = proxied ? new Proxy() : null;
			Process p = proxied ? start("chatserver.ChatServer", "0", "0", Integer.toString(proxy.port)) : start("chatserver.ChatServer", "0");
			// This blocks until the server prints its first line. If the server ends first,
			// readLine gives null and the constructor throws a NullPointerException. The third
			// word is the HTTP host:port. When proxied, the fifth word past its first 10
			// characters is the socket port.
			String[] line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().split(" ");
			http = "http://" + line[2];
			if (proxied)
			{
				proxy.target = Integer.parseInt(line[4].substring(10));
				// target must be set before up(), since every accepted link connects to it at
				// once.
				proxy.up();
			}
		}
		File f = File.createTempFile("chatapp", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// r, m and hl2 all name the one HTTP address. capd is written as a decimal long.
		w.write("MIDlet-1: ChatApp,,MXit\nMIDlet-Name: ChatApp\nMIDlet-Vendor: ChatApp\nMIDlet-Version: 1.0.0\n"
			+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\ncapd: " + capd + "\nloc: en\n"
			+ "r: " + http + "/res\nm: " + http + "/signin\nhl2: " + http + "/chat\n");
		w.close();
		jad = f.getPath();
	}

	/**
	 * Instance initializers run before any constructor body, so home is already set when the
	 * constructor calls start(). All processes share it, which is how client(name) keeps its
	 * stores across restarts.
	 */
	final File home = java.nio.file.Files.createTempDirectory("chatapp").toFile();

	Process start(String main, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		java.util.Collections.addAll(command, "java", "-Duser.home=" + home, "-cp", CLASSPATH, main);
		java.util.Collections.addAll(command, args);
		ProcessBuilder b = new ProcessBuilder(command);
		// Only stderr goes to the log, appended across runs. stdout stays the command channel that
		// Client and the constructor read.
		b.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/clients.log")));
		Process p = b.start();
		processes.add(p);
		return p;
	}

	/** A client started with its own, empty record stores, lost when it ends. */
	public Client client() throws Exception
	{
		return new Client(start("ClientDriver", jad));
	}

	/** The phone called name: its record stores are kept across its restarts within this session. */
	public Client client(String name) throws Exception
	{
		return new Client(start("ClientDriver", jad, name));
	}

	public void close()
	{
		// Processes are killed without waiting for them to end.
		for (Process p : processes)
			p.destroyForcibly();
		if (proxy != null)
			proxy.down();
	}

	/**
	 * A loopback proxy in front of the server's socket port: down() cuts its links and refuses new ones
	 * until up(); while mute, what the clients send is dropped. A link the client closes stays open to
	 * the server, so the server learns of a client's end only from what it sent.
	 */
	static class Proxy
	{
		ServerSocket listener;
		final int port;
		int target;
		final List<Socket> links = new java.util.concurrent.CopyOnWriteArrayList<Socket>();
		volatile boolean mute;

		Proxy() throws IOException
		{
			// Binding port 0 picks a free port. It is then kept, so every later up() listens on
			// the same port the descriptor gave the clients.
			listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			port = listener.getLocalPort();
		}

		void up() throws IOException
		{
			if (listener.isClosed())
			{
				listener = new ServerSocket();
				// Reuse must be set before bind, or rebinding the just-closed port may fail while
				// old connections linger.
				listener.setReuseAddress(true);
				listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			}
			// The thread holds its own listener. down() closing it makes accept throw and ends
			// this thread, and a later up() starts a new one.
			final ServerSocket l = listener;
			new Thread(() -> {
				try
				{
					while (true)
					{
						// Each accepted client gets its own new connection to the server, pumped
						// in each direction by a separate thread.
						Socket c = l.accept(), s = new Socket(InetAddress.getLoopbackAddress(), target);
						links.add(c);
						links.add(s);
						pump(c, s, true);
						pump(s, c, false);
					}
				}
				catch (IOException e)
				{
				}
			}).start();
		}

		void down()
		{
			try
			{
				listener.close();
				for (Socket s : links)
					s.close();
			}
			catch (IOException e)
			{
			}
			// links is a copy-on-write list, so the accept thread may add to it while this loop
			// closes sockets.
			links.clear();
		}

		void pump(final Socket from, final Socket to, final boolean fromClient)
		{
			new Thread(() -> {
				byte[] b = new byte[4096];
				try
				{
					// read returns -1 at end of stream, ending the loop without closing to. The
					// client's closing thus never reaches the server. mute drops only the
					// client-to-server direction.
					for (int n; (n = from.getInputStream().read(b)) > 0;)
						if (!fromClient || !mute)
							to.getOutputStream().write(b, 0, n);
				}
				catch (IOException e)
				{
				}
			}).start();
		}
	}

	/** Stops or resumes the stand-in server's process (SIGSTOP, SIGCONT): it keeps its state, and the connections stay open. */
	void server(String signal) throws Exception
	{
		// This signals the first process started, which is the server only when the session was
		// built with one. It needs a kill command on the path.
		new ProcessBuilder("kill", "-" + signal, Long.toString(processes.get(0).pid())).start().waitFor();
	}

	/** a adds the user name; that user's phone b accepts, then a's list shows the contact. */
	static void befriend(Session.Client a, Session.Client b, String aName, String name) throws Exception
	{
		a.ask("menu Add contact");
		a.ask("type " + name);
		a.ask("menu Done");
		b.await("screen", ";" + aName + ";");
		b.ask("select " + aName);
		b.key(-5);
		b.await("screen", "invites you");
		b.ask("menu Accept");
		a.await("contact " + name, "^[^|]*\\|[^|]*\\|1\\|");
	}

	/** From the open chat: Send file, into the file system's folder c, and that file sent. */
	static void sendFile(Session.Client c, String name) throws Exception
	{
		c.ask("menu Send file");
		c.await("screen", "^/\\|48\\|");
		c.ask("select c");
		c.key(-5);
		c.await("screen", ";" + name + ";");
		c.ask("select " + name);
		c.ask("menu Send");
	}

	public static class Client
	{
		final Process process;
		final BufferedReader out;
		final PrintWriter in;

		Client(Process p)
		{
			process = p;
			out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			in = new PrintWriter(new OutputStreamWriter(p.getOutputStream()), true);
		}

		/** What the client printed besides its answers (e.g. the SMS stand-in's lines). */
		public final StringBuffer printed = new StringBuffer();

		public String ask(String command) throws Exception
		{
			in.println(command);
			// Lines without the "@@ " prefix are kept in printed. Only the first prefixed line
			// answers the command.
			for (String line; (line = out.readLine()) != null;)
				if (line.startsWith("@@ "))
					return line.substring(3);
				else
					printed.append(line).append('\n');
			// null means the client's output ended, as when its process has exited.
			return null;
		}

		/** Asks until the answer matches the pattern (within 20 seconds) and returns it. */
		public String await(String command, String regex) throws Exception
		{
			return await(command, regex, 20);
		}

		public String await(String command, String regex, int seconds) throws Exception
		{
			// DOTALL lets . span the newlines within an answer. find() matches anywhere, hence the
			// ^ anchors in callers' patterns.
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			String last = null;
			// Polls every 100 ms. A null answer from an ended client does not stop it early, so
			// the full timeout passes.
			for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(100))
				if ((last = ask(command)) != null && p.matcher(last).find())
					return last;
			// fail throws, so the return below is never reached.
			fail(command + " never matched " + regex + "; last: " + last);
			return null;
		}

		public void key(int... codes) throws Exception
		{
			for (int code : codes)
				ask("key " + code);
		}

		/** Whether the painted canvas (driver command shot) has a pixel of that RGB colour. */
		public boolean shows(int rgb) throws Exception
		{
			File shot = File.createTempFile("shot", ".png");
			shot.deleteOnExit();
			ask("shot " + shot);
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(shot);
			int[] all = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
			// The alpha byte is masked off, so only the RGB value is compared.
			return java.util.Arrays.stream(all).anyMatch(p -> (p & 0xFFFFFF) == rgb);
		}

		public boolean exited() throws Exception
		{
			// Waits at most 10 seconds. false means the process is still running.
			return process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}
}
