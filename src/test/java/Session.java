import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Test side of a run: the stand-in server and the clients, each in its own JVM on this machine's
 * loopback. A client is a ClientDriver process, driven one command at a time.
 */
public class Session implements AutoCloseable
{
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
		String http = "http://127.0.0.1:1";
		if (withServer)
		{
			Process p = start("chatserver.ChatServer", "0");
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			http = "http://" + line.split(" ")[2];
		}
		File f = File.createTempFile("chatapp", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("MIDlet-1: ChatApp,,MXit\nMIDlet-Name: ChatApp\nMIDlet-Vendor: ChatApp\nMIDlet-Version: 1.0.0\n"
			+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\ncapd: 0\nloc: en\n"
			+ "r: " + http + "/res\nm: " + http + "/signin\nhl2: " + http + "/chat\n");
		w.close();
		jad = f.getPath();
	}

	final File home = java.nio.file.Files.createTempDirectory("chatapp").toFile();

	Process start(String main, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		java.util.Collections.addAll(command, "java", "-Duser.home=" + home, "-cp", CLASSPATH, main);
		java.util.Collections.addAll(command, args);
		ProcessBuilder b = new ProcessBuilder(command);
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
		for (Process p : processes)
			p.destroyForcibly();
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
			for (String line; (line = out.readLine()) != null;)
				if (line.startsWith("@@ "))
					return line.substring(3);
				else
					printed.append(line).append('\n');
			return null;
		}

		/** Asks until the answer matches the pattern (within 20 seconds) and returns it. */
		public String await(String command, String regex) throws Exception
		{
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			String last = null;
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
				if ((last = ask(command)) != null && p.matcher(last).find())
					return last;
			fail(command + " never matched " + regex + "; last: " + last);
			return null;
		}

		public void key(int... codes) throws Exception
		{
			for (int code : codes)
				ask("key " + code);
		}

		public boolean exited() throws Exception
		{
			return process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
	}
}
