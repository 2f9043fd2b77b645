/*
 * Runs the client's connection to the server. Other code queues requests through the send methods
 * and enqueue, and a worker thread started by start() takes them in priority order through
 * nextRequest. The worker writes them as separate HTTP requests (transportMode 1, in run) or as
 * length-framed text over a socket (modes 2 and 3, in runLoop). Socket requests wait in
 * inFlightQueue until readResponse matches a reply; in mode 3 a separate thread reads, and in mode
 * 2 the worker reads itself. Parsed replies reach handleResponse, which updates contacts and
 * settings, while pollAll drives timeouts, heartbeats, stall checks, reconnects and mode switches
 * for the sessions in the static sessions list; besides the main session, findSession creates
 * extra socket sessions on other ports of the server host, one per port.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class ServerSession
implements Runnable
{
    /**
     * Interval in ms between HTTP heartbeats. checkHeartbeat multiplies it by 1.5 with integer
     * shifts after each heartbeat, up to 900000, and sets it back to 7000 when its switch check
     * runs: 7000, 10500, 15750, 23625, 35437, so the fifth value is the first at or above 30000.
     */
    public static int retryDelay = 7000;
    /**
     * Least time in ms without a write before an idle socket session queues a type 1000 request;
     * checkHeartbeat uses max(50000, pollInterval). reconnect sets it back to defaultPollInterval
     * for the main session.
     */
    public static int pollInterval = 50000;
    public static int defaultPollInterval = 50000;
    /**
     * reconnect assigns defaultPollInterval to it together with MXit.pollInterval.
     */
    public static int timeout = 300000;
    /**
     * Both are set at the start of each connect try. openConnection measures the 30 s limit of a
     * try from connectStartTime, isTimedOut measures it from lastActivityTime while state is 1,
     * and resetTimer restarts both.
     */
    private long connectStartTime;
    private long lastActivityTime;
    /**
     * Connection state as used here: 1 from the start of a connect until it opens or times out, 3
     * once the streams are open, 0 after a timeout or a deliberate stop, 5 when the stream broke
     * (pollAll then reconnects), 6 when an extra session was stopped for inactivity (pollAll skips
     * it, findSession restarts it).
     */
    public int state;
    /**
     * applyModeChange acts on it once defaultAddress names the other kind of transport, and
     * nextRequest shows altAddress on the status line while it is set.
     */
    public boolean modeChangePending;
    public String defaultAddress = "";
    public String altAddress;
    /**
     * Host address from the login reply, set in handleResponse. connectToPort swaps its port to
     * reach extra sessions, and an http address replaces the HTTP URL on every attempt in run.
     */
    public static String serverAddress;
    /**
     * Set by reconnect. While set, nextRequest uses the reconnect timeout, checkStalled and the
     * socket branch of checkHeartbeat skip their checks, and runLoop does not mark a broken stream
     * as state 5.
     */
    public boolean reconnecting;
    public int reconnectCount;
    /**
     * Lets the first HTTP-to-socket switch go ahead before any socket has ever opened; later
     * switches need MXit.socketEverOpened.
     */
    private boolean attemptedSwitch;
    /**
     * Bit 1 is set when the socket connect failed (runLoop), bit 2 when every HTTP attempt failed
     * before sign-in (run). When both are set, value 3, showPlatformRequest stops the session and
     * alerts the user.
     */
    private int failFlags = 0;
    /**
     * 1 sends each request as its own HTTP exchange on the worker thread. 2 uses one socket with
     * the worker both writing and reading. 3 uses a socket with a separate reader thread and makes
     * the worker wait for each reply. applyModeChange also handles 0.
     */
    public int transportMode;
    /**
     * 0 for the main session, whose URLs come from MXit's contact keys; 1 for an extra session
     * made by connectToPort.
     */
    public int connectType;
    private String httpUrl;
    private String socketUrl;
    /**
     * Port of an extra session; findSession matches it against Contact.sessionId and unregister
     * posts it with event 218.
     */
    private int sessionId;
    public int bytesReceived;
    public int bytesSent;
    public int readCount;
    public int writeCount;
    /**
     * Sent in the HTTP s= parameter. sendStatus and sendSessionInit set it to 1, and run adds 1
     * after each HTTP request, whether its attempts succeeded or not.
     */
    private int sequenceNumber;
    /**
     * Time of the last request taken or chunk written; checkHeartbeat uses it for the socket
     * keepalive and the 10-minute idle stop.
     */
    private long lastWriteTime = System.currentTimeMillis();
    /**
     * Time the last reply header or HTTP response arrived, also reset when a request enters an
     * empty queue; checkStalled measures reply timeouts from it and checkHeartbeat the HTTP
     * heartbeat delay.
     */
    private long lastReadTime = System.currentTimeMillis();
    /**
     * Time a type 2 request was last written or queued by setPaused; while signing out,
     * checkStalled stops the session 5 s after it.
     */
    private long lastRequestTime = 0L;
    public boolean paused;
    /** From setPaused until its request is written (over HTTP: answered): AppCanvas.close waits for it. */
    public boolean pauseUnsent;
    private Thread workerThread;
    private Thread readerThread;
    private boolean stopped;
    public static boolean enabled = true;
    public static boolean offlineNotified;
    private StreamConnection streamConnection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Requests waiting to be written, ordered by enqueue. Its monitor is where the worker waits in
     * nextRequest and where enqueue and stop() wake it.
     */
    public Vector pendingQueue = new Vector();
    /**
     * Requests written but not yet answered, oldest first. readResponse passes the head to
     * parseFrom to match the reply, and in mode 3 the worker waits on this monitor until the
     * reader notifies.
     */
    private Vector inFlightQueue = new Vector(2);
    /**
     * Reply timeout checked by checkStalled: 120000 for ordinary requests, 60000 for special ones
     * or while reconnecting before sign-in, or the value of a server connect notice.
     */
    private long timeoutMs = 120000L;
    public static Vector sessions = new Vector();
    /**
     * 0 when idle, 1 while checkHeartbeat waits for the answer to its type 2 request, 2 once
     * handleResponse has seen a cm 2 reply.
     */
    public static int pollState;
    /** Session key from the login reply (record 2, field 3). It is also the command signature prefix. */
    public static String sessionKey;
    /** Server commands are obeyed without checking their signature (ServerCommand.failsSignature). */
    public static boolean trustedMode;
    /** An account's settings are loaded (MXit.applyAccountSettings); cleared by MXit.resetAllSettings. */
    public static boolean accountLoaded;
    /** closed[currentIndex] is set when the server ends this session (cm 27 packet kind 3). */
    public boolean[] closed = new boolean[1];
    /**
     * Index into closed that handleResponse checks for cm 27; the array has one element, so only 0
     * fits.
     */
    public int currentIndex;

    /**
     * Sorts an address by its prefix: one starting with http becomes the HTTP URL, any other the
     * socket URL. A blank address changes nothing, so when run() applies clientId and then
     * defaultAddress, the second wins only if it is not blank.
     */
    private void setAddress(String address)
    {
        if (!MXit.isBlank(address))
        {
            if (address.startsWith("http"))
                this.httpUrl = address;
            else
                this.socketUrl = address;
        }
    }

    private boolean connectToPort(int port)
    {
        this.connectType = 1;
        this.sessionId = port;
        int offset = serverAddress.lastIndexOf(':');
        if (offset != -1)
        {
            setAddress(new StringBuffer().append(serverAddress.substring(0, offset + 1)).append(port).toString());
            this.transportMode = App.session.transportMode;
            // The mode follows the main session's, but HTTP (1) becomes a socket mode, 3 with
            // MXit.supportsTones and 2 without, since the extra session reaches its port by
            // socket.
            this.transportMode = this.transportMode == 1 ? (MXit.supportsTones ? 3 : 2) : this.transportMode;
            start();
            return true;
        }
        return false;
    }

    /**
     * Each call starts a new worker thread running run(); the session is added to sessions only
     * once. Without MXit.hasPid() or with enabled cleared nothing starts, and stopped keeps its
     * value.
     */
    public final void start()
    {
        // The main session takes its URLs afresh from MXit's contact keys on each start; run() may
        // then replace them from clientId and defaultAddress.
        if (this.connectType == 0)
        {
            this.socketUrl = MXit.contactKeyA;
            this.httpUrl = MXit.contactKeyC;
        }
        if ((!MXit.hasPid()) || (!enabled))
            return;
        this.stopped = false;
        if (this.connectType == 0)
            MXit.sessionWorkerRunning = true;
        synchronized (sessions)
        {
            if (!sessions.contains(this))
                sessions.addElement(this);
        }
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    /**
     * Snapshot of all unanswered requests: in-flight ones first, then queued ones in queue order.
     * Each queue is copied under its own lock, one after the other. Returns null, not an empty
     * array, when both are empty.
     */
    public final ServerResponse[] getPendingRequests()
    {
        Vector list = new Vector();
        ServerResponse[] array = null;
        synchronized (this.inFlightQueue)
        {
            for (int i = 0; (!this.inFlightQueue.isEmpty()) && (i < this.inFlightQueue.size()); i++)
                list.addElement(this.inFlightQueue.elementAt(i));
        }
        synchronized (this.pendingQueue)
        {
            for (int i = 0; (!this.pendingQueue.isEmpty()) && (i < this.pendingQueue.size()); i++)
                list.addElement(this.pendingQueue.elementAt(i));
        }
        if (!list.isEmpty())
        {
            array = new ServerResponse[list.size()];
            list.copyInto(array);
        }
        return array;
    }

    /**
     * Removes and returns the head of pendingQueue, waiting for one in modes 1 and 3. It returns
     * null when the queue is empty in mode 2 or when stopped, and for a kind 14 request while
     * MXit.sessionOpen is false, which then stays at the head. It also sets timeoutMs for the
     * request and, before sign-in, the status text.
     */
    private ServerResponse nextRequest()
            throws InterruptedException
    {
        ServerResponse obj = null;
        synchronized (this.pendingQueue)
        {
            // Mode 2 never waits here, because the same thread must keep calling readResponse. An
            // empty queue then returns null at once. Nor does a stopped session: stop() may have
            // notified before this thread came here, and it would then wait on past a restart.
            if ((this.pendingQueue.isEmpty()) && (this.transportMode != 2) && (!this.stopped))
                this.pendingQueue.wait();
            if (!this.pendingQueue.isEmpty())
            {
                obj = (ServerResponse)this.pendingQueue.firstElement();
                // A type 201 request, which enqueue places at the front, goes out as type 34;
                // handleResponse lowers MXit.pendingMessageCount on the cm 34 reply.
                if (obj.type == 201)
                    obj.type = 34;
                if (obj.kind == 14)
                    if (!MXit.sessionOpen)
                        return null;
                this.timeoutMs = 120000L;
                if (obj.isSpecial())
                {
                    if (!MXit.loggedIn)
                    {
                        // With a mode change pending the status shows altAddress, or string 106
                        // when it is null; otherwise string 104 for a type 1 request and 102 for
                        // the others.
                        String text = this.modeChangePending ?
                                (this.altAddress != null ?
                                        this.altAddress : MXit.getStringById(106)) :
                                MXit.getStringById(obj.type == 1 ?
                                        104 : 102);
                        App.canvas.showStatusText(text, App.events);
                    }
                    this.timeoutMs = 60000L;
                }
                // Reconnecting overrides the values above: 120000 ms once signed in, 60000 ms
                // before.
                if (this.reconnecting)
                    this.timeoutMs = (MXit.loggedIn ? 120000L : 60000L);
                this.pendingQueue.removeElementAt(0);
            }
        }
        if (obj != null)
        {
            // Only the mode 3 worker waits 250 ms before each request it hands out; the HTTP and
            // mode 2 paths go on at once.
            if ((this.transportMode == 3) && (Thread.currentThread() == this.workerThread))
                MXit.sleepMs(250L);
            this.lastWriteTime = System.currentTimeMillis();
        }
        return obj;
    }

    /**
     * Ends this session's threads: stopped ends the loops in run and runLoop, the two notifies
     * free a worker waiting in nextRequest or for a reply, and the streams are closed ten times,
     * 300 ms apart, while App.processEvents keeps events going. The caller is held about 3 s. The
     * main session also shows itself offline.
     */
    public final void stop()
    {
        this.stopped = true;
        if (this.connectType == 0)
        {
            MXit.sessionWorkerRunning = false;
            // offline until the server tells the presence again, its row's icon too
            MXit.currentAccount.state = 0;
            App.contactList.refresh(4);
            App.setConnectionState(1);
        }
        synchronized (this.inFlightQueue)
        {
            this.inFlightQueue.notify();
        }
        synchronized (this.pendingQueue)
        {
            this.pendingQueue.notify();
        }
        // Each round closes whatever streams the fields hold at that moment and clears the fields.
        for (int i = 10; i > 0; i--)
        {
            MXit.sleepMs(300L);
            App.processEvents();
            closeStreams();
        }
    }

    /**
     * Only sets stopped on each registered session. Unlike stop() it neither wakes waiting threads
     * nor closes streams, so a thread waiting in nextRequest or for a reply stays there until
     * another notify.
     */
    public static void stopAll()
    {
        synchronized (sessions)
        {
            for (int i = 0; i < sessions.size(); i++)
            {
                ServerSession obj = (ServerSession)sessions.elementAt(i);
                obj.stopped = true;
            }
        }
    }

    /**
     * Opens the socket, with up to 4 tries for the main session and 2 for an extra one, each with
     * a 30 s window from its own start. On success it opens both streams, starts the reader in
     * mode 3 and returns true. On failure state stays 1, so isTimedOut reports it later.
     */
    private boolean openConnection()
    {
        int i = 0;
        while (i++ < (this.connectType == 0 ? 4 : 2))
        {
            try
            {
                MXit.lastErrorCode = -8;
                // Tries 3 and 4 move to MXit.contactKeyB unless the URL is clientId,
                // defaultAddress or serverAddress, which are kept through all tries.
                if (i > 2)
                    if ((!this.socketUrl.equals(MXit.clientId)) &&
                            (!this.socketUrl.equals(this.defaultAddress)) &&
                            (!this.socketUrl.equals(serverAddress)))
                        this.socketUrl = MXit.contactKeyB;
                this.connectStartTime = (this.lastActivityTime = System.currentTimeMillis());
                this.state = 1;
                if (!MXit.loggedIn)
                    App.canvas.showStatusMessage(101, App.events);
                this.streamConnection = (StreamConnection)Connector.open(this.socketUrl, 3, true);
                MXit.socketEverOpened = true;
                MXit.connectTimeouts = 0;
                // A connect that took over 28 s counts as failed even though it opened: started at
                // 0 and done at 29 s gives 30000 - 2000 = 28000, less than 29000.
                if (this.connectStartTime + 30000L - 2000L >= System.currentTimeMillis())
                {
                    this.state = 3;
                    this.outputStream = this.streamConnection.openOutputStream();
                    this.inputStream = this.streamConnection.openInputStream();
                    // The reader thread runs this same object's run(); runLoop tells the two apart
                    // by comparing Thread.currentThread() with workerThread and readerThread.
                    if (this.transportMode == 3)
                    {
                        this.readerThread = new Thread(this);
                        this.readerThread.start();
                    }
                    // For an extra session a successful reconnect ends the reconnecting state here
                    // and is counted; this method leaves the flag as it is for the main session.
                    if ((this.connectType == 1) && (this.reconnecting))
                    {
                        this.reconnecting = false;
                        this.reconnectCount += 1;
                    }
                    return true;
                }
                return false;
            }
            catch (SecurityException e)
            {
                // Permission to connect was refused: error 1135 is shown and no further try is
                // made.
                MXit.lastErrorCode = -800;
                App.showError(1135, App.currentScreen(), true);
                return false;
            }
            catch (Exception e)
            {
                MXit.lastErrorCode = -800;
                // Gives up once this try has run past its 30 s; otherwise it waits 1 s and tries
                // again.
                if (this.connectStartTime + 30000L < System.currentTimeMillis())
                    return false;
                if (i < 4)
                    MXit.sleepMs(1000L);
                // After the fourth failed try lastActivityTime is moved back by 29999 ms, so
                // isTimedOut reports the timeout about 1 ms later instead of 30 s later.
                if (i == 4)
                {
                    this.lastActivityTime -= 29999L;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reports, once per hung connect, that a connect has gone 30 s without progress: state goes to
     * 0, so the next call returns false. The timeout counts toward MXit.connectTimeouts only if no
     * socket has ever opened, outside a reconnect, and before sign-in.
     */
    public final boolean isTimedOut()
    {
        if ((this.state == 1) && (this.lastActivityTime + 30000L < System.currentTimeMillis()))
        {
            this.state = 0;
            if ((!MXit.socketEverOpened) && (!this.reconnecting) && (!MXit.loggedIn))
                MXit.connectTimeouts++;
            return true;
        }
        return false;
    }

    /**
     * Restarts the 30 s connect window, and only while a connect is in progress.
     */
    public final void resetTimer()
    {
        if (this.state == 1)
            this.connectStartTime = (this.lastActivityTime = System.currentTimeMillis());
    }

    /**
     * Stops the session and tells the user: string 1102 with $N replaced by a platform-request
     * command, inside which $N is replaced again by MXit.buildErrorReportUrl(). offlineNotified is
     * set before the alert.
     */
    private void showPlatformRequest()
    {
        MXit.saveAll();
        stop();
        offlineNotified = true;
        App.showAlert(MXit.replaceAll(MXit.getStringById(1102), "$N", MXit.replaceAll(new StringBuffer().append("::op=cmd|type=platreq|selmsg=").append(MXit.getStringById(78)).append("|dest=http%3a//www.chatapp.example/wap/$N").append("|id=1:").toString(), "$N", MXit.buildErrorReportUrl())), null, true);
    }

    /**
     * Reads one framed reply: an ASCII header up to a zero byte, "ln=<n>", then n bytes handed to
     * ServerResponse.parseFrom along with the oldest in-flight request. For "ln=12" the body is 12
     * bytes. A header without "ln=", including an empty one at end of stream, sets state 5 and
     * throws, which ends runLoop. Returns the parsed response type.
     */
    private final int readResponse()
            throws IOException
    {
        // Mode 2 reads on the worker thread, so it must not block: it reads only when more than 4
        // bytes wait, since a full "ln=<n>" header with its zero byte takes at least 5.
        if ((this.transportMode == 2) && (this.inputStream.available() <= 4))
            return 0;

        ServerResponse pending = null;
        ServerResponse response = new ServerResponse(0, null, App.canvas);
        StringBuffer header = new StringBuffer();
        int c;
        while (((c = this.inputStream.read()) != -1) && (c != 0))
        {
            header.append((char)c);
            this.bytesReceived += 1;
        }
        String str = header.toString();
        int length;
        if (str.startsWith("ln="))
        {
            length = Integer.parseInt(str.substring("ln=".length()));
        }
        else
        {
            length = -1;
            this.state = 5;
        }
        if (length == -1)
            throw new IOException();

        this.lastReadTime = System.currentTimeMillis();

        synchronized (this.inFlightQueue)
        {
            if (!this.inFlightQueue.isEmpty())
                pending = (ServerResponse)this.inFlightQueue.firstElement();
        }

        // parseFrom returns true when the reply answers the in-flight request passed to it; only
        // then is that request retired.
        if (response.parseFrom(this.inputStream, length, pending))
        {
            // its reply came: the status note that stood for the request goes, as after an HTTP request
            if ((MXit.loggedIn) && (App.state != 4))
                App.canvas.clearStatus();
            // In mode 2 the worker itself reads, so it drops the answered request here; in mode 3
            // the notify wakes the worker waiting in runLoop, which removes it.
            if (this.transportMode == 2)
                this.inFlightQueue.removeElementAt(0);
            else
                synchronized (this.inFlightQueue)
                {
                    this.inFlightQueue.notify();
                }
        }

        // Each header byte was already counted in the loop above; this adds the body.
        this.bytesReceived += length;
        this.readCount += 1;

        return response.type;
    }

    /**
     * Closes input, output and connection in that order, ignoring any exception, and clears all
     * three fields so that getLocalAddress and later calls see no connection.
     */
    private void closeStreams()
    {
        try
        {
            if (this.inputStream != null)
                this.inputStream.close();
            if (this.outputStream != null)
                this.outputStream.close();
            if (this.streamConnection != null)
                this.streamConnection.close();
        }
        catch (Exception e)
        {
        }
        this.inputStream = null;
        this.outputStream = null;
        this.streamConnection = null;
    }

    /**
     * Entry point of the worker and of the mode 3 reader. Mode 1 serves the whole queue over HTTP
     * here until stopped; the socket modes go to runLoop, after a reconnecting session picks its
     * address.
     */
    public final void run()
    {
        if (this.connectType == 0)
        {
            // clientId first and defaultAddress second, so a non-blank defaultAddress takes the
            // place of clientId for its kind of URL.
            setAddress(MXit.clientId);
            setAddress(this.defaultAddress);
        }
        if (this.transportMode == 1)
        {
            try
            {
                MXit.lastErrorCode = -9;
                while (!this.stopped)
                {
                    // In mode 1 nextRequest waits until a request is queued or stop() notifies.
                    ServerResponse response = nextRequest();
                    if (this.stopped)
                        break;
                    // none while a kind 14 request waits at the head (nextRequest): looked at again shortly
                    if (response == null)
                    {
                        MXit.sleepMs(50L);
                        continue;
                    }
                    int i = 0;
                    // Up to 4 attempts per request. i ends at 5 only when every attempt failed,
                    // because the failing test of i++ < 4 still adds 1; a break on success leaves
                    // it at 4 or below. A SecurityException sets i to 4, so the next test ends the
                    // loop with 5.
                    while (i++ < 4)
                    {
                        try
                        {
                            // Attempts 3 and 4 switch to the hl2 application property, default
                            // MXit.contactKeyD, unless the URL is clientId or defaultAddress. An
                            // http serverAddress then replaces the URL on every attempt.
                            if ((i > 2) && (!this.httpUrl.equals(MXit.clientId)) && (!this.httpUrl.equals(this.defaultAddress)))
                                this.httpUrl = MXit.getAppProperty("hl2", MXit.contactKeyD);
                            if ((serverAddress != null) && (serverAddress.startsWith("http")))
                                this.httpUrl = serverAddress;

                            // The request travels as a query string such as
                            // "?id=<name>&s=<p>%01<seq>&cm=3", with each item's value URL-encoded
                            // by buildMessage. Type 27 items are left out of the URL and go in the
                            // POST body.
                            StringBuffer buffer = new StringBuffer(new StringBuffer().append(this.httpUrl).append("?").toString());
                            buffer.append(buildMessage(response.type, response.type != 27 ? response.items : null, true, '&'));

                            String url = buffer.toString();
                            if (!MXit.loggedIn)
                                App.canvas.showStatusMessage(119, App.events);
                            if (response.type == 2)
                                this.lastRequestTime = System.currentTimeMillis();
                            HttpConnection connection;
                            // Type 27 is posted as an octet stream: writePayload writes the header
                            // bytes and the body in chunks before getResponseCode sends the
                            // request.
                            if (response.type == 27)
                            {
                                connection = (HttpConnection)Connector.open(url, 3, true);
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/octet-stream");
                                this.outputStream = connection.openOutputStream();
                                writePayload(response);
                                this.bytesSent += url.length() + response.getFirstItem().length + response.getSecondItem().length;
                            }
                            else
                            {
                                this.bytesSent += url.length();
                                connection = (HttpConnection)Connector.open(url, 3, true);
                            }
                            this.streamConnection = connection;
                            this.writeCount += 1;
                            // getResponseCode completes the exchange and blocks until the status
                            // line arrives.
                            int responseCode = connection.getResponseCode();
                            this.lastReadTime = System.currentTimeMillis();
                            // A type 2 request counts as delivered once any HTTP status has come
                            // back for it.
                            this.pauseUnsent = this.pauseUnsent && (response.type != 2);
                            // A non-200 status is kept as -9000 minus the code, for example -9404
                            // for 404, and the request is tried again; after the fourth attempt
                            // the response gets code -2.
                            if (responseCode != 200)
                            {
                                MXit.lastErrorCode = (-9000 - responseCode);
                                if (i == 4)
                                    response.setCode(-2);
                                continue;
                            }
                            // HttpConnection.getLength is -1 when the server sends no length; that
                            // value goes to parseFrom as it is.
                            int length = (int)connection.getLength();
                            this.inputStream = connection.openInputStream();
                            response.parseFrom(this.inputStream, length, (ServerResponse)null);
                            this.bytesReceived += length;
                            this.readCount += 1;
                        }
                        catch (SecurityException e)
                        {
                            i = 4;
                            MXit.lastErrorCode = -90;
                            continue;
                        }
                        catch (Exception e)
                        {
                            MXit.lastErrorCode = -900;
                            MXit.sleepMs(1000L);
                            continue;
                        }
                        break;
                    }
                    // The sequence advances once per request, after all its attempts, successful
                    // or not.
                    this.sequenceNumber += 1;
                    // A file request gets its chat entry marked with string 439; any other request
                    // clears the status line once signed in and not signing out.
                    if (response.owner instanceof FileContent)
                    {
                        FileContent file = (FileContent)response.owner;
                        ContactSession.setFileStatus(file, new StringBuffer().append(file.name).append(MXit.getStringById(439)).toString());
                        App.refresh();
                    }
                    else if ((MXit.loggedIn) && (App.state != 4))
                    {
                        App.canvas.clearStatus();
                    }
                    closeStreams();
                    // every attempt failed
                    if (i > 4)
                    {
                        // Before sign-in, total failure counts as HTTP failing: with the socket
                        // also failed earlier the user gets the platform alert, otherwise the
                        // session moves to socket mode and reconnects, and this thread returns.
                        if (!MXit.loggedIn)
                        {
                            this.failFlags |= 2;
                            if (this.failFlags == 3)
                            {
                                showPlatformRequest();
                                continue;
                            }
                            this.transportMode = (MXit.supportsTones ? 3 : 2);
                            reconnect();
                            return;
                        }
                        // Signed in and already reconnecting: the session stops and the user sees
                        // prompt 1123; stop() has set stopped, so the loop ends.
                        if (this.reconnecting)
                        {
                            stop();
                            this.reconnecting = false;
                            if (!MXit.loggedIn)
                                offlineNotified = true;
                            if (MXit.loggedIn)
                            {
                                App.canvas.showPrompt(MXit.getStringById(1123), null, false, null, true, 5);
                                continue;
                            }
                            App.showError(1102, null, true);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
            }

            // checkHeartbeat waits for this null to know that the HTTP worker has ended.
            this.workerThread = null;

            return;
        }
        // A reconnecting main session goes to serverAddress when one is known; an extra session
        // keeps its socket URL.
        if (this.reconnecting)
        {
            setAddress((serverAddress != null) && (this.connectType != 1) ? serverAddress : this.socketUrl);
        }

        runLoop();
    }

    /**
     * Builds the request text: "id=<name>", for HTTP an s= parameter, "cm=<type>", then the items,
     * joined by separator. Over a socket the separator is the zero byte and nothing is
     * URL-encoded, so a heartbeat reads "id=n\0cm=17". Types 1 and 11 also get their laddr value
     * replaced by this connection's local address.
     */
    private String buildMessage(int type, Vector items, boolean urlEncode, char separator)
    {
        StringBuffer buffer = new StringBuffer(new StringBuffer().append("id=").append(MXit.getActiveName()).toString());
        if (this.transportMode == 1)
        {
            buffer.append(new StringBuffer().append(separator).append("s=").toString());
            // The s= value is ServerResponse.pollInterval, a \001 (%01 when encoded) and the
            // sequence, except for types 1 and 11, which send only the sequence, as in "s=1".
            if ((type != 1) && (type != 11) && (this.transportMode == 1))
            {
                buffer.append(ServerResponse.pollInterval);
                if (urlEncode)
                    buffer.append("%01");
                else
                    buffer.append('\001');
            }
            buffer.append(this.sequenceNumber);
        }
        buffer.append(new StringBuffer().append(separator).append("cm=").append(type).toString());
        if (items != null)
        {
            // Over a socket only "ms=" is written for type 27, and runLoop writes the header and
            // body bytes right after the text. The encoded HTTP form would append both as strings,
            // but run passes type 27 without items.
            if (type == 27)
            {
                buffer.append(new StringBuffer().append(separator).append("ms=").toString());
                if ((this.transportMode == 1) && (urlEncode))
                {
                    buffer.append(MXit.urlEncode(new String((byte[])items.elementAt(0)), 0));
                    byte[] body;
                    if ((body = (byte[])items.elementAt(1)).length > 0)
                        buffer.append(MXit.urlEncode(new String(body), 0));
                }
            }
            else
            {
                Enumeration elements = items.elements();
                while (elements.hasMoreElements())
                {
                    buffer.append(separator);
                    String str = (String)elements.nextElement();
                    // Only the text after the first '=' goes through MXit.urlEncode, so the key
                    // stays as it is: for "ms=a b" the index passed is 3.
                    if ((this.transportMode == 1) && (urlEncode))
                    {
                        int start = str.indexOf('=') + 1;
                        str = new StringBuffer().append(str.substring(0, start)).append(MXit.urlEncode(str, start)).toString();
                    }
                    buffer.append(str);
                }
            }
        }
        if ((type == 1) || (type == 11))
            return replaceParam("laddr", getLocalAddress(), buffer.toString(), ';');
        return buffer.toString();
    }

    /**
     * Replaces the value after name= up to the next ';' or the end: name laddr, value "h:5" and
     * text "a=1;laddr=x;b=2" give "a=1;laddr=h:5;b=2". Text without the key, or any exception,
     * returns the text unchanged.
     */
    private static String replaceParam(String name, String value, String text, char separator)
    {
        try
        {
            String key = new StringBuffer().append(name).append('=').toString();
            int i;
            if ((i = text.indexOf(key)) == -1)
                return text;
            int j = text.indexOf(';', i + key.length());
            if (j == -1)
                j = text.length();
            StringBuffer buffer = new StringBuffer(text);
            buffer.delete(i + key.length(), j);
            buffer.insert(i + key.length(), value);
            return buffer.toString();
        }
        catch (Exception e)
        {
        }
        return text;
    }

    /**
     * Queues a request by priority and wakes the worker; requests with null items are dropped. An
     * empty queue takes it at index 0 and restarts the reply clock. Special requests go to the
     * front, replacing a special one already there, and 201 and 58 go to the front. Type 2 goes
     * after the leading 201 and 58 requests, so [201, 58, 10] becomes [201, 58, 2, 10]; all others
     * go to the end.
     */
    public final synchronized void enqueue(ServerResponse request)
    {
        synchronized (this.pendingQueue)
        {
            if (request.items != null)
            {
                int index;
                if ((index = this.pendingQueue.size()) == 0)
                {
                    this.lastReadTime = System.currentTimeMillis();
                }
                else if (request.isSpecial())
                {
                    index = 0;
                    if (((ServerResponse)this.pendingQueue.firstElement()).isSpecial())
                        this.pendingQueue.removeElement(this.pendingQueue.firstElement());
                }
                else if ((request.type == 201) || (request.type == 58))
                {
                    index = 0;
                }
                else if (request.type == 2)
                {
                    // queued behind the leading 201 and 58 requests
                    for (index = 0; (index < this.pendingQueue.size())
                            && ((((ServerResponse)this.pendingQueue.elementAt(index)).type == 201) || (((ServerResponse)this.pendingQueue.elementAt(index)).type == 58)); index++)
                    {
                    }
                }

                this.pendingQueue.insertElementAt(request, index);
                // MXit.pendingMessageCount counts queued message requests; handleResponse lowers
                // it on cm 10 and 34 replies.
                if ((request.type == 10) || (request.type == 34) || (request.type == 201))
                    MXit.pendingMessageCount++;

                // Queuing a special request starts a new worker when MXit.sessionWorkerRunning is false.
                if ((request.isSpecial()) && (!MXit.sessionWorkerRunning))
                    start();
                this.pendingQueue.notify();
            }
        }
    }

    /**
     * Wraps the message as the single item "ms=<message>". A null message gives an empty item
     * list, which enqueue still accepts, unlike null items.
     */
    private void enqueueMessage(int type, String message, Object owner)
    {
        Vector items = new Vector(3);
        if (message != null)
            items.addElement(new StringBuffer().append("ms=").append(message).toString());
        enqueue(new ServerResponse(type, items, owner));
    }

    /**
     * Queues the type 1 request, whose reply handleResponse treats as a login, with the third
     * field "0" when hidden or signed in and "1" otherwise. Nothing is sent while App.state is 4,
     * and the sequence restarts at 1.
     */
    public final void sendStatus()
    {
        if (App.state == 4)
            return;
        Vector items = new Vector(3);
        String str = (App.hidden) || (MXit.loggedIn) ? "0" : "1";
        items.addElement(new StringBuffer().append("ms=").append(MXit.getCellId()).append('\001').append(MXit.buildClientTag(false)).append('\001').append(str).append('\001').append(MXit.buildQueryString(false, 0)).append('\001').append(MXit.getUserId()).append('\001').append(MXit.getCapabilityMask()).append('\001').append(MXit.getDefaultCountry()).append('\001').append(MXit.getLocale()).append('\001').append(150000).append('\001').append(62).append('\001').append(MXit.settingsTimestamp).toString());
        if (!MXit.blockedList.isEmpty())
        {
            StringBuffer buffer = new StringBuffer(1);
            buffer.append("cr=");
            // MXit.blockedList holds three elements per entry and only the first of each goes out,
            // joined by \001: six elements give indices 0 and 3, "cr=a\001d", with no separator
            // after the last.
            for (int i = 0; i < MXit.blockedList.size(); i += 3)
            {
                buffer.append((String)MXit.blockedList.elementAt(i));
                if (i < MXit.blockedList.size() - 3)
                {
                    buffer.append('\001');
                }
            }
            items.addElement(buffer.toString());
        }
        this.sequenceNumber = 1;
        enqueue(new ServerResponse(1, items, null));
    }

    /**
     * Records the flag here and queues a type 2 request with "ms=0" whatever the flag is;
     * pauseUnsent stays set until a writer has sent it.
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
        // checkStalled gives the request 5 s from now to go out
        this.lastRequestTime = System.currentTimeMillis();
        this.pauseUnsent = true;
        enqueueMessage(2, "0", null);
    }

    /**
     * Type 52 with login, address and the contact's string form, separated by \001; the contact is
     * the request's owner.
     */
    public final void sendContactEvent(Contact contact)
    {
        App.canvas.showStatusMessage(77, App.events);
        enqueueMessage(52, new StringBuffer().append(contact.login).append('\001').append(contact.address).append('\001').append(contact).toString(), contact);
        App.canvas.refreshView();
    }

    public final void sendContactUpdate(Contact contact, String text)
    {
        if (contact == null)
            return;
        enqueueMessage(55, new StringBuffer().append(contact.login).append('\001').append(text).toString(), contact);
    }

    /**
     * Privileged contacts send their original address, or an empty one when it is blank; others
     * send their current address.
     */
    public final void sendPresence(Contact contact)
    {
        String address = contact.isPrivileged() ? MXit.isBlank(contact.originalAddress) ? "" : contact.originalAddress : contact.address;
        enqueueMessage(5, new StringBuffer().append(address).append('\001').append(contact.login).append('\001').append(contact).toString(), contact);
    }

    /**
     * Type 6 fields: original address (empty if blank), login, the contact as a string, its kind,
     * then the text.
     */
    public final void sendContactDetails(Contact contact, String text)
    {
        String str = MXit.isBlank(contact.originalAddress) ? "" : contact.originalAddress;
        enqueueMessage(6, new StringBuffer().append(str).append('\001').append(contact.login).append('\001').append(contact).append('\001').append(contact.kind).append('\001').append(text).toString(), contact);
    }

    public final void sendContactRemove(Contact contact)
    {
        // its chat leaves the open chats: the strip finds each tab's contact
        if (contact.hasSession())
            App.chatList.removeItem(contact.getSession());
        App.canvas.showStatusMessage(77, App.events);
        enqueueMessage(8, contact.login, contact);
    }

    private static String encryptPayload(String text, String key, int flags)
    {
        try
        {
            // Bit 0x10 encrypts with the given key and bit 0x20 with the auth key, in that order.
            // Either bit adds the marker prefix. On failure null is returned, and nothing is sent.
            if ((flags & 0x10) != 0)
                text = MXit.aesCryptString(true, key, text);
            if ((flags & 0x20) != 0)
                text = MXit.aesCryptString(true, MXit.getAuthKey(), text);
            if ((flags & 0x30) != 0)
                text = new StringBuffer().append("<mxitencrypted ver=\"5.2\"/>").append(text).toString();
        }
        catch (Exception e)
        {
            App.showError(1121, App.currentScreen(), false);
            return null;
        }
        return text;
    }

    public static void sendEncrypted(Contact contact, String text, int type)
    {
        sendEncryptedWithFlags(contact, text, type, contact.encryptionKey, contact.statusFlags);
    }

    /**
     * Marks the contact and queues a type 10 message. With ServerResponse.featureEnabled and bit
     * 0x10 set, a second copy is queued first: flags 0x10 become 0x120, with 0x10 cleared and
     * 0x100 and 0x20 set, so that copy is encrypted with the auth key only and the recursion stops
     * there.
     */
    public static void sendEncryptedWithFlags(Contact contact, String text, int type, String key, int flags)
    {
        contact.pendingLoad = true;
        if ((ServerResponse.featureEnabled) && ((flags & 0x10) != 0))
            sendEncryptedWithFlags(contact, text, type, key, flags & 0xFFFFFFEF | 0x120);
        String body = encryptPayload(text, key, flags);
        // a text that could not be encrypted is not sent
        if (body == null)
            return;
        // The plain text, not the encrypted body, is kept as the request's owner.
        findSession(contact).enqueueMessage(10, new StringBuffer().append(contact.login).append('\001').append(body).append('\001').append(type).append('\001').append(Integer.toString(flags)).toString(), text);
    }

    /** Asks for the whole roster again (cm 3); it comes back as roster records. */
    public final void sendRosterRequest()
    {
        enqueueMessage(3, null, null);
    }

    public final void sendHeartbeat()
    {
        enqueueMessage(17, null, null);
    }

    /**
     * Type 11 request, handled like type 1 in handleResponse; it restarts the sequence at 1. The
     * gender field is followed by two \001, which leaves an empty field before the query string.
     */
    public final void sendSessionInit(int mode, String text)
    {
        this.sequenceNumber = 1;
        enqueueMessage(11, new StringBuffer().append(MXit.getCellId()).append('\001').append(MXit.buildClientTag(false)).append('\001').append(150000).append('\001').append(text).append(new StringBuffer().append('\001').append(MXit.currentAccount.birthDate).append('\001').append(MXit.currentAccount.gender).append('\001').toString()).append('\001').append(MXit.buildQueryString(false, 0)).append('\001').append(MXit.getUserId()).append('\001').append(MXit.getCapabilityMask()).append('\001').append(MXit.getDefaultCountry()).append('\001').append(MXit.getLocale()).append('\001').append(62).append('\001').toString(), null);
    }

    /**
     * The id goes in as the owner; handleResponse reads it back on the cm 54 reply to enable that
     * slot.
     */
    public final void sendAttachment(String first, String second, String third, int value, int id)
    {
        App.canvas.showStatusMessage(77, App.events);
        enqueueMessage(54, new StringBuffer().append(first).append('\001').append(second).append('\001').append(third).append('\001').append(value).toString(), new Integer(id));
    }

    public final void sendFriendRequest(String name, int value, int id)
    {
        enqueueMessage(56, new StringBuffer().append(name).append('\001').append(value).toString(), new Integer(id));
    }

    /**
     * The entry count is (separators + 3) / 3 in integer division, one per three fields:
     * "a\001b\001c\001d\001e\001f" has five separators, and 8 / 3 = 2.
     */
    public final void sendMessageList(StringBuffer list, Object owner)
    {
        int j = 3;
        for (int i = 0; i < list.length(); i++)
            if (list.charAt(i) == '\001')
                j++;
        enqueueMessage(58, new StringBuffer().append(MXit.getCellId()).append('\001').append(j / 3).append('\001').append(list.toString()).toString(), owner);
    }

    public final void sendRefresh()
    {
        sendFile(new FileContent());
    }

    /**
     * Type 57 asks for one attribute of the given login, here the settings path; handleResponse
     * passes the cm 57 reply to processProperties.
     */
    public final void fetchSettings(String login)
    {
        enqueueMessage(57, new StringBuffer().append(login).append('\001').append(Integer.toString(1)).append('\001').append("/client/settings").toString(), null);
    }

    public final void fetchFullName(Contact contact)
    {
        enqueueMessage(57, new StringBuffer().append(contact.login).append('\001').append(Integer.toString(1)).append('\001').append("fullname").toString(), null);
    }

    /**
     * Asks for a contact's profile attributes: 12 for the own account, which adds prevstatusmsgs
     * and lastmodified, and 11 for others, which add lastseen. The count equals the number of
     * names listed after it.
     */
    public final void fetchProfile(Contact contact)
    {
        String lastSeen = contact == MXit.currentAccount ? "" : "lastseen\001";
        enqueueMessage(57, new StringBuffer().append(contact.login).append('\001').append("").append(contact == MXit.currentAccount ? 12 : 11).append("").append('\001').append("fullname").append('\001').append("birthdate").append('\001').append("gender").append('\001').append("statusmsg").append('\001').append(contact == MXit.currentAccount ? "prevstatusmsgs\001" : "").append("avatarid").append('\001').append("firstname").append('\001').append("lastname").append('\001').append(contact == MXit.currentAccount ? "lastmodified\001" : "").append("email").append('\001').append("flags").append('\001').append(lastSeen).append("mobilenumber").toString(), null);
    }

    /**
     * Writes a type 27 request's header bytes, then its body in chunks, flushing after each: 100
     * bytes with a 100 ms pause when MXit.supportsAac, 1000 bytes otherwise. A failed chunk is
     * retried after 2000 ms plus 25 ms per earlier failure in a row; the 22nd failure in a row, or
     * a stop, throws RuntimeException.
     */
    private void writePayload(ServerResponse request)
            throws IOException, InterruptedException
    {
        byte[] payload = request.getFirstItem();
        this.outputStream.write(payload);
        this.bytesSent += payload.length;
        if ((payload = request.getSecondItem()).length > 0)
        {
            this.bytesSent += payload.length;
            int total = payload.length;
            int offset = 0;
            int lastPercent = 0;
            int retries = 0;
            // Over a socket the send buffer (SocketConnection.SNDBUF, option 4) is raised to at
            // least 4096 bytes; if the platform refuses, the error is ignored.
            if ((this.transportMode != 1) && (!MXit.supportsMp3))
                try
                {
                    SocketConnection socket;
                    if ((socket = (SocketConnection)this.streamConnection).getSocketOption((byte)4) < 4096)
                        socket.setSocketOption((byte)4, 4096);
                }
                catch (Throwable e)
                {
                }
            // The progress bars come from cacheHandle, which sendMessage fills; only a request
            // with a non-empty body reaches this line.
            char[][] progressTargets = (char[][])((FileContent)request.owner).cacheHandle;
            int chunk;
            this.outputStream.flush();
            while (offset < total)
            {
                if (!this.stopped)
                {
                    chunk = Math.min(total - offset, MXit.supportsAac ? (0x64 << 1 >> 1) : (0x3E8 << 1 >> 1));
                    this.lastWriteTime = System.currentTimeMillis();
                    try
                    {
                        this.outputStream.write(payload, offset, chunk);
                        this.outputStream.flush();
                        if (MXit.supportsAac)
                            MXit.sleepMs(100L);
                        offset += chunk;
                        // Progress moves only when the rounded percentage rises: a 2500-byte body
                        // in 1000-byte chunks reports 40, 80 and 100.
                        if (MXit.divideRounded(offset * 100, payload.length) > lastPercent)
                        {
                            for (int n = 0; n < progressTargets.length; n++)
                                ContactSession.updateProgress(offset, progressTargets[n]);
                            lastPercent = MXit.divideRounded(offset * 100, payload.length);
                            App.updateProgress();
                        }
                        retries = 0;
                    }
                    catch (IOException e)
                    {
                        Thread.sleep(2000 + retries * 25);
                        if (retries++ > 20)
                            throw new RuntimeException("");
                        this.outputStream.flush();
                    }
                }
                else
                {
                    // Stopped meanwhile (stop() closes the streams): the whole send is aborted.
                    throw new RuntimeException("");
                }
            }
        }
    }

    private void sendRaw(byte[] header, byte[] body, Object owner)
    {
        sendRawWithCallback(header, body, owner, null);
    }

    /**
     * A type 27 request carries two byte arrays, header and body; a null body becomes an empty
     * array, so writePayload skips it. The request's kind is the header's first byte, and the
     * handler travels in extra.
     */
    private void sendRawWithCallback(byte[] header, byte[] body, Object owner, CommandHandler handler)
    {
        Vector items = new Vector(3);
        items.addElement(header);
        items.addElement(body == null ? new byte[0] : body);
        ServerResponse request = new ServerResponse(27, items, owner);
        request.kind = header[0];
        request.extra = handler;
        enqueue(request);
    }

    public static void sendRequest(long id, int offset, int length, CommandHandler handler, Contact contact)
            throws IOException
    {
        findSession(contact).sendRequestPacket(id, offset, length, null, handler);
    }

    /**
     * Kind 8 packet: after the kind byte an int length, then the fields; 16 = 8 (long id) + 4
     * (offset) + 4 (length).
     */
    public final void sendRequestPacket(long id, int offset, int length, Object owner, CommandHandler handler)
            throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(bytes)).writeByte(8);
        output.writeInt(16);
        output.writeLong(id);
        output.writeInt(offset);
        output.writeInt(length);
        sendRawWithCallback(bytes.toByteArray(), null, owner, handler);
    }

    /**
     * Kind 9: length 9 = 8 (long id) + 1 (value byte). A null file sends on the main session.
     */
    public static void sendCommand(long id, int value, FileContent file)
            throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(bytes)).writeByte(9);
        output.writeInt(9);
        output.writeLong(id);
        output.writeByte(value);
        findSession(file == null ? null : file.owner).sendRaw(bytes.toByteArray(), null, null);
    }

    /**
     * Kind 7: the length covers the long id, one byte and the empty string written with writeUTF.
     */
    public static void sendAck(FileContent file, int value)
            throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(bytes)).writeByte(7);
        output.writeInt(9 + MXit.lengthPrefixed(""));
        output.writeLong(file.recordId);
        output.writeByte(1);
        output.writeUTF("");
        findSession(file.owner).sendRaw(bytes.toByteArray(), null, null);
    }

    /**
     * Sends a file as a kind 10 packet whose body is file.data, after adding it to the owner's
     * chat with a progress bar for writePayload. It returns false when the file is too large or
     * anything throws, as when neither an owner nor recipients exist.
     */
    public static boolean sendMessage(FileContent file)
    {
        if (!isWithinSizeLimit(file))
        {
            return false;
        }
        else
        {
            try
            {
                Contact[] recipients = App.getRecipients(file);
                // A loaded file without recipients goes to its owner and the first contact with
                // flag 8192.
                if ((file.loaded) && (recipients == null))
                    recipients = new Contact[] { file.owner, Contact.getFirstByFlags(8192) };
                // The file shows in the chat with a progress bar that writePayload moves.
                if (file.owner == null)
                    file.owner = recipients[0];
                ContactSession chat = file.owner.getSession();
                chat.addEntry(file.owner, new ChatMessage(file), 1, -1);
                file.cacheHandle = new char[][] { chat.createProgress(102, file.name, 0, file.getSize(), -1) };
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(bytes)).writeByte(10);
                int i = 0;
                int j;
                if (recipients == null)
                {
                    i = MXit.lengthPrefixed(file.owner.login);
                }
                else
                {
                    for (j = 0; j < recipients.length; j++)
                        i += MXit.lengthPrefixed(recipients[j].login);
                }
                // The length covers the logins, 4 for the size int and 2 for the count short, the
                // three strings, 4 for the trailing int, and the file size, since the body follows
                // the header in the same packet.
                output.writeInt(i + 6 + MXit.lengthPrefixed(file.name) + MXit.lengthPrefixed(file.mimeType) + MXit.lengthPrefixed(file.title) + 4 + file.getSize());
                output.writeInt(file.getSize());
                if (recipients == null)
                {
                    output.writeShort(1);
                    output.writeUTF(file.owner.login);
                }
                else
                {
                    output.writeShort(recipients.length);
                    for (j = 0; j < recipients.length; j++)
                        output.writeUTF(recipients[j].login);
                }
                output.writeUTF(file.name);
                output.writeUTF(file.mimeType);
                output.writeUTF(file.title);
                output.writeInt(0);
                findSession(file.owner).sendRaw(bytes.toByteArray(), file.data, file);
            }
            catch (Exception e)
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Null data always passes. Otherwise more than 150000 bytes is refused with an alert and, on
     * touch devices, more than 64000 with an error: 70000 bytes fails on touch devices only.
     */
    private static boolean isWithinSizeLimit(FileContent file)
    {
        if (file.data == null)
            return true;
        int size;
        if ((size = file.data.length) > 150000)
        {
            App.showAlert(App.formatText(1070, Integer.toString(150000)), null, false);
            return false;
        }
        if ((MXit.hasTouch) && (size > 64000))
        {
            App.showError(1064, null, false);
            return false;
        }
        return true;
    }

    public static void sendRemove(FileContent file, Contact contact)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(11);
            // Kind 11: length 10 = 8 (long id) + 2 (count short), plus the login string.
            output.writeInt(10 + MXit.lengthPrefixed(contact.login));
            output.writeLong(file.recordId);
            output.writeShort(1);
            output.writeUTF(contact.login);
            findSession(contact).sendRaw(bytes.toByteArray(), null, file);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Kind 13 with the file data inside the header, not as a body: length 16 = 8 (long) + 4 (size)
     * + 4 (int), plus the data. Returns false when the file is too large or on an exception.
     */
    public final boolean sendFile(FileContent file)
    {
        if (!isWithinSizeLimit(file))
            return false;
        try
        {
            App.showStatus(1072, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(13);
            int i = file.data == null ? 0 : file.data.length;
            output.writeInt(8 + 8 + i);
            output.writeLong(0L);
            output.writeInt(i);
            output.writeInt(0);
            if (i > 0)
                output.write(file.data);
            sendRaw(bytes.toByteArray(), null, file);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Kind 14: a count, then per image its name, label, the format string, one byte, a short count
     * and 4 bytes per int value; size adds these up, starting at 4 for the count. Exceptions are
     * dropped.
     */
    public final void sendImages(String[] names, String[] labels, int[][] values)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(14);
            int size = 4;
            for (int j = 0; j < names.length; j++)
                size += MXit.lengthPrefixed(names[j]) + MXit.lengthPrefixed(labels[j]) + MXit.lengthPrefixed("PNG") + 1 + 2 + (values[j].length << 2);
            output.writeInt(size);
            output.writeInt(names.length);
            for (int j = 0; j < names.length; j++)
            {
                output.writeUTF(names[j]);
                output.writeUTF(labels[j]);
                output.writeUTF("png");
                output.write(8);
                output.writeShort(values[j].length);
                for (int k = 0; k < values[j].length; k++)
                    output.writeInt(values[j][k]);
            }
            sendRaw(bytes.toByteArray(), null, null);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Gives the count and the logins, each followed by its nickname when asked, joined by \001:
     * two contacts give "2\001a\001A\001b\001B", and none gives "0".
     */
    private static String buildWireList(Vector contacts, boolean withNicknames)
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(contacts.size());
        if (!contacts.isEmpty())
        {
            buffer.append('\001');
            for (int i = 0; i < contacts.size(); i++)
            {
                Contact contact = (Contact)contacts.elementAt(i);
                buffer.append(contact.login);
                if (withNicknames)
                    buffer.append(new StringBuffer().append('\001').append(contact.nickname).toString());
                if (i < contacts.size() - 1)
                    buffer.append('\001');
            }
        }
        return buffer.toString();
    }

    public final void sendGroupMembers(Contact contact, String name, Vector members)
    {
        enqueueMessage(29, new StringBuffer().append(name).append('\001').append(buildWireList(members, true)).toString(), contact);
    }

    public final void sendGroupMemberUpdate(Contact contact, boolean flag, Vector members)
    {
        enqueueMessage(30, new StringBuffer().append("0").append('\001').append(buildWireList(members, true)).toString(), contact);
    }

    public final void sendCommandText(String text)
    {
        enqueueMessage(31, text, null);
    }

    public final void sendAction(int action, Object owner)
    {
        enqueueMessage(60, Integer.toString(action), owner);
    }

    public final void sendStatusUpdate(Object owner)
    {
        enqueueMessage(61, new StringBuffer().append(MXit.currentAccount.stateText == null ? "" : MXit.currentAccount.stateText).append('\001').append(MXit.recentStatusText).toString(), owner);
    }

    public final void sendAvatarRequest(Contact contact)
    {
        enqueueMessage(33, contact.login, contact);
    }

    /**
     * The same double send as sendEncryptedWithFlags, with command as the request type; the fields
     * are target, the contact list without nicknames, the text, its type and the flags.
     */
    public final void sendRichMessage(String target, Vector contacts, String text, int type, String key, int command, int flags)
    {
        if ((ServerResponse.featureEnabled) && ((flags & 0x10) != 0))
            sendRichMessage(target, contacts, text, type, key, command, flags & 0xFFFFFFEF | 0x120);
        if ((text = encryptPayload(text, key, flags)) == null)
            return;
        enqueueMessage(command, new StringBuffer().append(target).append('\001').append(buildWireList(contacts, false)).append('\001').append(text).append('\001').append(type).append('\001').append(Integer.toString(flags)).toString(), null);
    }

    public final void sendGroupInviteText(String first, String second, int value)
    {
        enqueueMessage(35, new StringBuffer().append(first).append('\001').append(second).append('\001').append(value).toString(), null);
    }

    public final void sendUserCount()
    {
        enqueueMessage(41, Integer.toString(MXit.currentAccount.level), new Integer(MXit.currentAccount.level));
    }

    /**
     * Keeps a session alive; it does nothing while signing out or without a main worker. Over HTTP
     * a type 17 heartbeat goes out when requests wait or retryDelay has passed since the last
     * reply, and the delay grows by half each time; an idle HTTP session may switch to a socket.
     * An idle socket session queues type 1000 keepalives, and an extra one stops after 10 minutes.
     */
    private final void checkHeartbeat()
    {
        if ((App.state == 4) || (!MXit.sessionWorkerRunning))
            return;
        long now = System.currentTimeMillis();
        if (this.transportMode == 1)
        {
            // Any queued request also sends a heartbeat and grows the delay, however recent the
            // last reply was.
            if ((!this.pendingQueue.isEmpty()) || (now - this.lastReadTime > retryDelay))
            {
                sendHeartbeat();
                retryDelay = Math.min(retryDelay * 3 >> 1, 900000);
                return;
            }
            // MXit.connectTimeouts counts connection timeouts from isTimedOut and is cleared by a
            // successful open. Ten or more allows the switch even when channelMode is 1.
            if ((this.pendingQueue.isEmpty()) && (retryDelay >= 30000) && ((MXit.channelMode != 1) || (MXit.connectTimeouts >= 10)))
            {
                // leave HTTP polling for a socket connection
                if ((MXit.socketEverOpened) || (!this.attemptedSwitch))
                {
                    // The type 2 request goes out and up to 10 s are given for its reply. Then the
                    // HTTP worker is stopped and awaited until run clears workerThread, the mode
                    // becomes a socket mode, and a type 1 status is queued for it.
                    this.attemptedSwitch = true;
                    long started = System.currentTimeMillis();
                    setPaused(false);
                    pollState = 1;
                    // handleResponse sets pollState 2 on the cm 2 reply; after 10 s the switch
                    // goes on without it.
                    while ((pollState != 2) && (started + 10000L >= System.currentTimeMillis()))
                        MXit.sleepMs(1000L);
                    pollState = 0;
                    this.stopped = true;
                    synchronized (this.pendingQueue)
                    {
                        this.pendingQueue.notify();
                    }
                    while (this.workerThread != null)
                        MXit.sleepMs(100L);
                    MXit.sessionWorkerRunning = false;
                    this.transportMode = (MXit.supportsTones ? 3 : 2);
                    resetTimer();
                    sendStatus();
                }
                retryDelay = 7000;
            }
        }
        else if ((this.pendingQueue.isEmpty()) && (!this.reconnecting) && (this.inFlightQueue.isEmpty()))
        {
            // Keepalive after max(50000, pollInterval) ms without a write: 30000 gives 50000,
            // 80000 gives 80000.
            if (now - this.lastWriteTime >= Math.max(50000, pollInterval))
                enqueueMessage(1000, null, null);
            // An extra session with no read or no write for 600000 ms (10 minutes) becomes state 6
            // and stops; findSession restarts it when a contact needs it.
            if ((this.connectType == 1) && ((now - this.lastReadTime > 600000L) || (now - this.lastWriteTime > 600000L)))
            {
                this.state = 6;
                stop();
            }
        }
    }

    /**
     * Runs once per pending change: an HTTP default address in mode 0 gives mode 1, a socket
     * default in mode 1 gives mode 3 or 2. In any other case the flag is cleared and nothing
     * stops.
     */
    private final void applyModeChange()
    {
        if (!this.modeChangePending)
            return;
        this.modeChangePending = false;
        if ((this.defaultAddress.startsWith("http")) && (this.transportMode == 0))
            this.transportMode = 1;
        else if ((this.defaultAddress.startsWith("socket")) && (this.transportMode == 1))
            this.transportMode = (MXit.supportsTones ? 3 : 2);
        else
            return;
        stop();
    }

    /**
     * Two checks. While signing out, the session is stopped 5 s after its last type 2 request.
     * Otherwise a request in flight with no read for timeoutMs starts a reconnect, for example 60
     * s for a special request before sign-in.
     */
    private final void checkStalled()
    {
        long now = System.currentTimeMillis();
        if ((App.state == 4) && (now - this.lastRequestTime > 5000L))
        {
            stop();
            // The reader that ended on the closed stream has set state 5; a session stopped on
            // purpose is not reconnected by pollAll.
            this.state = 0;
            App.canvas.onDisconnect();
            return;
        }
        if ((now - this.lastReadTime > this.timeoutMs) && (!this.reconnecting))
            if (!this.inFlightQueue.isEmpty())
                reconnect();
    }

    /**
     * Starts over after a lost connection, on the caller's thread: the oldest in-flight request
     * returns to the front of the queue, the rest of the in-flight queue is dropped, the session
     * stops (about 3 s) and waits 3000 to 4999 ms more. Then the main session queues a new status
     * and an extra session starts again, unless reconnecting was cleared meanwhile.
     */
    public final void reconnect()
    {
        ServerResponse obj = null;
        synchronized (this.inFlightQueue)
        {
            if (!this.inFlightQueue.isEmpty())
                obj = (ServerResponse)this.inFlightQueue.firstElement();
            this.inFlightQueue.removeAllElements();
        }
        this.reconnecting = true;
        stop();
        // The main session returns to its default poll interval; MXit.pollMode counts how often
        // this happened while MXit.pollInterval already held the default, and restarts at 0
        // otherwise.
        if ((this.connectType == 0) && (defaultPollInterval != pollInterval))
        {
            pollInterval = defaultPollInterval;
            if (defaultPollInterval == MXit.pollInterval)
                MXit.pollMode += 1;
            else
                MXit.pollMode = 0;
            timeout = MXit.pollInterval = defaultPollInterval;
            MXit.markSettingsDirty();
        }
        if (obj != null)
            synchronized (this.pendingQueue)
            {
                // A kind 10 file send is not resent: its chat entry is marked with string 439
                // instead.
                if ((obj.type == 27) && (obj.kind == 10) && (obj.owner instanceof FileContent))
                {
                    FileContent file = (FileContent)obj.owner;
                    ContactSession.setFileStatus(file, new StringBuffer().append(file.name).append(MXit.getStringById(439)).toString());
                }
                else if (!this.pendingQueue.contains(obj))
                    this.pendingQueue.insertElementAt(obj, 0);
            }
        // 3000 plus the absolute remainder of a clock-seeded random int divided by 2000, so 3000
        // to 4999 ms.
        MXit.sleepMs((long)(3000 + Math.abs(new Random(System.currentTimeMillis()).nextInt() % 2000)));
        if (this.reconnecting)
            if (this.connectType == 0)
                sendStatus();
            else
                start();
    }

    /**
     * Gives "<address>:<port>" of the socket, or "0" when there is no connection or it is not a
     * SocketConnection, as in HTTP mode.
     */
    public final String getLocalAddress()
    {
        try
        {
            return new StringBuffer().append(((SocketConnection)this.streamConnection).getLocalAddress()).append(":").append(((SocketConnection)this.streamConnection).getLocalPort()).toString();
        }
        catch (Exception e)
        {
        }
        return "0";
    }

    /**
     * Removes an extra session whose connect failed and posts event 218 with its port.
     */
    private synchronized void unregister()
    {
        App.post(218, new Integer(this.sessionId));
        synchronized (sessions)
        {
            sessions.removeElement(this);
        }
    }

    /**
     * True once the socket connect has failed (bit 1); findSession then sends the contact's
     * traffic over the main session.
     */
    public final synchronized boolean isFailed()
    {
        if ((this.failFlags & 0x1) != 0)
            return true;
        return false;
    }

    /**
     * The socket loop shared by the worker and, in mode 3, the reader. The worker first opens the
     * connection; then every 50 ms it writes the next request framed as "ln=<n>\0<text>" and in
     * mode 3 waits until the reader answers it. The reader, and in mode 2 the worker itself, calls
     * readResponse with 200 ms pauses around it. Any exception ends both threads and leaves state
     * 5 for pollAll.
     */
    private void runLoop()
    {
        if ((Thread.currentThread() == this.workerThread) && (!openConnection()))
        {
            // A failed open sets bit 1; with bit 2 also set before sign-in the platform alert
            // follows. An extra session then removes itself from sessions.
            this.failFlags |= 1;
            if (!MXit.loggedIn)
                if (this.failFlags == 3)
                    showPlatformRequest();
            if (this.connectType == 1)
                unregister();
            return;
        }
        // MXit.channelMode records the main session's mode once a socket is open; checkHeartbeat
        // reads it.
        MXit.channelMode = App.session.transportMode;
        MXit.markSettingsDirty();
        MXit.lastErrorCode = -8000;
        try
        {
            while (!this.stopped)
            {
                MXit.sleepMs(50L);
                if (Thread.currentThread() == this.workerThread)
                {
                    ServerResponse response = nextRequest();
                    if ((!this.stopped) && (response != null))
                    {
                        synchronized (this.inFlightQueue)
                        {
                            int type = response.type;
                            Vector items = response.items;
                            String message = buildMessage(type, items, false, '\000');
                            StringBuffer buffer = new StringBuffer("ln=");
                            // The length is in bytes: the UTF-8 size of the text, or for type 27
                            // the text's length plus the header and body bytes written after it.
                            // "id=a\0cm=17" gives "ln=10\0id=a\0cm=17".
                            if (type == 27)
                                buffer.append(message.length() + ((byte[])items.elementAt(0)).length + ((byte[])items.elementAt(1)).length);
                            else
                                buffer.append(MXit.toUtf8Bytes(message).length);
                            buffer.append(new StringBuffer().append('\000').append(message).toString());
                            String str = buffer.toString();

                            // The request enters inFlightQueue before it is written and under the
                            // same lock, so the reader, which needs that lock to look at the head,
                            // finds it there.
                            this.inFlightQueue.addElement(response);
                            this.bytesSent += str.length();
                            this.writeCount += 1;
                            if (response.type == 2)
                                this.lastRequestTime = System.currentTimeMillis();
                            this.outputStream.write(MXit.toUtf8Bytes(str));
                            if (response.type == 27)
                                writePayload(response);
                            this.outputStream.flush();
                            this.pauseUnsent = this.pauseUnsent && (response.type != 2);
                            this.lastWriteTime = System.currentTimeMillis();
                            if (this.transportMode == 3)
                            {
                                // Waits with the lock released; the reader's notify after a
                                // matching reply, or stop(), wakes it, and the head is then
                                // removed.
                                this.inFlightQueue.wait();
                                // Woken by stop(), not by a reply: the unanswered request goes back to
                                // the head of the queue, to be sent again or kept by saveUserStore.
                                if ((this.stopped) && (!this.inFlightQueue.isEmpty()))
                                    this.pendingQueue.insertElementAt(this.inFlightQueue.firstElement(), 0);
                                if (!this.inFlightQueue.isEmpty())
                                    this.inFlightQueue.removeElementAt(0);
                            }
                        }
                    }
                }
                // The mode 3 reader and the mode 2 worker both read here, so the mode 2 worker
                // alternates one write and one read per round.
                if ((Thread.currentThread() == this.readerThread) || (this.transportMode == 2))
                {
                    MXit.sleepMs(200L);
                    readResponse();
                    MXit.sleepMs(200L);
                }
            }
            return;
        }
        catch (Exception e)
        {
            MXit.lastErrorCode = -80000;
            this.stopped = true;
            // The mode 3 worker closes the input so that the reader's blocked read ends with an
            // exception, then waits for the reader to finish. The reader and the mode 2 worker
            // wake any waiter instead.
            if ((Thread.currentThread() == this.workerThread) && (this.transportMode == 3))
            {
                try
                {
                    this.inputStream.close();
                }
                catch (Exception e2)
                {
                }
                try
                {
                    this.readerThread.join();
                }
                catch (Exception e2)
                {
                }
            }
            else
            {
                synchronized (this.inFlightQueue)
                {
                    this.inFlightQueue.notify();
                }
                synchronized (this.pendingQueue)
                {
                    this.pendingQueue.notify();
                }
            }
            // State 5 tells pollAll to reconnect, except when a reconnect is already under way or
            // the session was stopped for inactivity.
            if ((!this.reconnecting) && (this.state != 6))
                this.state = 5;
        }
    }

    /**
     * Fetches a URL by GET with up to 4 attempts; a 302 follows the Location header, at most 3
     * times, and each redirect uses an attempt. Returns [content-disposition, body bytes or null,
     * code as text]: "0" when a body was read, the HTTP status otherwise, "-7" if no status
     * arrived. A refused permission ends the attempts at once.
     */
    public final Object[] fetchUrl(String url, boolean addSequence)
    {
        int redirects = 0;
        Object[] result = new Object[3];
        byte[] data = null;
        int attempt = 0;
        DataInputStream input = null;
        HttpConnection connection = null;
        int code = -7;
        while (attempt++ < 4)
        {
            boolean denied = false;
            try
            {
                this.bytesSent += url.length();
                this.writeCount += 1;
                // addSequence appends seq, clientid and a timestamp; a redirect turns it off, so
                // the Location URL is used as given.
                connection = (HttpConnection)Connector.open(new StringBuffer().append(url).append(addSequence ? new StringBuffer().append("&seq=").append(MXit.getSeq()).append("&clientid=").append("JM").append("&ts=").append(System.currentTimeMillis()).toString() : "").toString(), 3, true);
                code = connection.getResponseCode();
                if (code == 200)
                {
                    result[0] = connection.getHeaderField("content-disposition");
                    int available = (input = connection.openDataInputStream()).available();
                    int length;
                    if ((length = (int)connection.getLength()) > 0)
                    {
                        code = 0;
                        // read in chunks, growing the buffer only as data arrives
                        boolean showChunks = (available != 0) && (available != length);
                        // The progress bar shows only when available() is neither 0 nor the whole
                        // length. Reading goes in 1000-byte blocks, so 2500 bytes take 1000, 1000
                        // and 500. A body cut short makes readFully throw, which counts as a
                        // failed attempt.
                        if ((showChunks) && (App.showProgress))
                            App.canvas.startProgress(length);
                        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 4096));
                        byte[] block = new byte[1000];
                        int chunk;
                        for (int offset = 0; offset < length; offset += chunk)
                        {
                            chunk = Math.min(block.length, length - offset);
                            input.readFully(block, 0, chunk);
                            body.write(block, 0, chunk);
                            if ((showChunks) && (App.showProgress))
                            {
                                App.canvas.advanceProgress(chunk);
                                App.refresh();
                            }
                        }
                        if (showChunks)
                            App.canvas.serviceRepaints();
                        data = body.toByteArray();
                        this.bytesReceived += length;
                        this.readCount += 1;
                    }
                    // A 200 ends the loop even without a length, leaving the body null and the
                    // code 200.
                    attempt = 4;
                }
                else if (code == 302)
                {
                    redirects++;
                    if (redirects > 3)
                    {
                        attempt = 4;
                    }
                    else
                    {
                        String location;
                        if ((location = connection.getHeaderField("Location")) == null)
                        {
                            attempt = 4;
                        }
                        else
                        {
                            addSequence = false;
                            url = location;
                        }
                    }
                }
            }
            catch (SecurityException e)
            {
                denied = true;
            }
            catch (Exception e)
            {
                data = null;
                if (attempt < 4)
                    MXit.sleepMs(1000L);
            }
            finally
            {
                try
                {
                    if (input != null)
                        input.close();
                    if (connection != null)
                        connection.close();
                }
                catch (Exception e)
                {
                    // A failure to close ends the attempts.
                    attempt = 4;
                }
            }
            if (denied)
                break;
        }

        // The progress display is reset afterwards, even when it was never started.
        if (App.showProgress)
        {
            App.canvas.progressState = 1;
            App.canvas.redrawState = 1;
            App.canvas.repaint();
            App.canvas.serviceRepaints();
            MXit.sleepMs(25L);
        }
        result[1] = data;
        result[2] = Integer.toString(code);
        return result;
    }

    /**
     * Type 44 to add, 45 to remove: name, count, each login, then the note if not blank, joined by
     * \001. The owner is the logins joined by ", ", for example "a, b", or null when the list is
     * empty.
     */
    public final void sendGroupInvite(boolean add, String name, Vector contacts, String note)
    {
        String logins = contacts.isEmpty() ? null : "";
        String message = new StringBuffer().append(name).append('\001').append(contacts.size()).toString();
        for (int i = 0; i < contacts.size(); i++)
        {
            Contact contact = (Contact)contacts.elementAt(i);
            message = new StringBuffer().append(message).append('\001').append(contact.login).toString();
            logins = new StringBuffer().append(logins).append(contact.login).toString();
            if (i < contacts.size() - 1)
                logins = new StringBuffer().append(logins).append(", ").toString();
        }
        if (!MXit.isBlank(note))
            message = new StringBuffer().append(message).append('\001').append(note).toString();
        enqueueMessage(add ? 44 : 45, message, logins);
    }

    /**
     * Checks every registered session except those in state 6. The list is copied under the lock
     * first, because reconnect and stop hold the caller for seconds. Socket sessions get the
     * connect timeout, stall and broken-stream checks; all of them get heartbeats and pending mode
     * changes.
     */
    public static void pollAll()
    {
        Vector active = new Vector();
        synchronized (sessions)
        {
            for (int j = 0; j < sessions.size(); j++)
            {
                ServerSession session = (ServerSession)sessions.elementAt(j);
                if (session.state != 6)
                    active.addElement(session);
            }
        }
        for (int i = 0; i < active.size(); i++)
        {
            ServerSession session = (ServerSession)active.elementAt(i);
            if (session.transportMode != 1)
            {
                // A connect that failed or hangs is tried again, unless the session was stopped. After
                // ten such failures before a sign-in, the default session goes over HTTP.
                if ((session.isTimedOut()) && (!session.stopped))
                {
                    if ((session.connectType == 0) && (MXit.connectTimeouts >= 10))
                        session.transportMode = 1;
                    session.start();
                }
                session.checkStalled();
                // A broken stream reconnects, though not while signing out; reconnect runs on this
                // thread and holds it 6 s or more.
                if ((session.state == 5) && (App.state != 4))
                {
                    session.state = 0;
                    session.reconnect();
                }
            }
            session.checkHeartbeat();
            session.applyModeChange();
        }
    }

    /**
     * Picks the session for a contact's traffic. A contact with no sessionId, or any contact while
     * the main session uses HTTP, goes to the main session. A matching session that failed is
     * dropped from the contact, and one stopped for inactivity starts again. With no match a new
     * session connects to the contact's port, or the main session is used when that cannot start.
     */
    private static ServerSession findSession(Contact contact)
    {
        if ((contact != null) && (contact.sessionId != 0) && (App.session.transportMode != 1))
        {
            synchronized (sessions)
            {
                for (int i = 0; i < sessions.size(); i++)
                {
                    ServerSession session = (ServerSession)sessions.elementAt(i);
                    if (session.sessionId == contact.sessionId)
                    {
                        if (session.isFailed())
                        {
                            contact.sessionId = 0;
                            return App.session;
                        }
                        if (session.state == 6)
                        {
                            session.state = 0;
                            session.start();
                        }
                        return session;
                    }
                }
                ServerSession created;
                if ((created = new ServerSession()).connectToPort(contact.sessionId))
                    return created;
            }
            return App.session;
        }
        return App.session;
    }

    /**
     * Takes each reply that ServerResponse.parseFrom has read (one call per reply in a frame),
     * hands it to the parser for its cm and passes the result on to the model.
     */
    public final void handleResponse(ServerResponse response)
    {
        // cm is the reply's command number, taken from subtype.
        int cm = response.subtype;
        // a reply while signing out belongs to the account signing out, not to the next one (at Exit,
        // the account is the same at the next start)
        if ((App.state == 4) && (!App.exiting))
            return;
        // checkHeartbeat waits for the reply to its type 2 request before leaving HTTP.
        if ((cm == 2) && (pollState == 1))
            pollState = 2;
        // A refused request shows its error, except for types 2, 17 and 1000, which setPaused,
        // sendHeartbeat and checkHeartbeat send.
        if (!response.ok)
        {
            if ((cm != 2) && (cm != 17) && (cm != 1000))
                App.showAlert(response.getErrorMessage(), null, false);
            if ((cm == 1) || (cm == 11))
            {
                // a refused sign-in leaves no token to sign in by itself at the next start
                MXit.userToken = "";
                MXit.saveAll();
                App.setConnectionState(1);
            }
            return;
        }
        // Replies without fields are ignored, except cm 27, whose case uses no fields.
        if ((response.fields == null) && (cm != 27))
            return;
        switch (cm)
        {
        case 1:
        case 11:
            // processLogin reads the login reply; a non-blank server host from it becomes
            // serverAddress, used by extra sessions and, when it is an http address, by every HTTP
            // attempt.
            response.processLogin();
            if (!MXit.isBlank(ServerResponse.serverHost))
                serverAddress = ServerResponse.serverHost;
            MXit.loggedIn = true;
            // the messages left unsent when the program last ended (AppCanvas.shutdown)
            Vector unsent = ServerResponse.loadUserStore();
            // The store is deleted right after loading, so those messages are queued only once.
            MXit.deleteStore("usm_" + MXit.currentAccount.login);
            for (int i = 0; i < unsent.size(); i++)
                enqueue((ServerResponse)unsent.elementAt(i));
            // a login is Online to the server: the presence and mood kept here go to it
            sendAction(MXit.statusMode, null);
            sendUserCount();
            // Record 2, field 7 is the server's settings time. A change fetches the settings.
            long stamp = response.getLastModified();
            if ((MXit.settingsSyncEnabled) && (stamp != MXit.lastSyncTime))
            {
                MXit.lastSyncTime = stamp;
                MXit.markSettingsDirty();
                fetchSettings(MXit.currentAccount.login);
            }
            App.setConnectionState(2);
            break;
        // Roster and group replies add or update contacts; cm 7 and 200 carry presence only.
        case 3:
        case 29:
        case 30:
            mergeContacts(response.parseContacts(), false);
            break;
        case 7:
        case 200:
            mergeContacts(response.parseContacts(), true);
            break;
        case 51:
            // invitations, in the parseSearchResults layout
            mergeContacts(response.parseSearchResults(), false);
            break;
        case 9:
            ChatMessage message = response.parseEntry();
            if ((message != null) && (message.owner != null))
                message.owner.deliver(message);
            break;
        case 57:
            // Property replies need more than one field; the owner screen, when it is an
            // ItemScreen, takes the result.
            if (response.fields.length > 1)
                response.processProperties(response.owner instanceof ItemScreen ? (ItemScreen)response.owner : null);
            break;
        case 58:
            MXit.lastSyncTime = response.getLastModified();
            MXit.currentAccount.extraFlags = response.getFlags();
            MXit.markSettingsDirty();
            break;
        case 8:
        case 55:
            Contact.removeContact(response.getOwnerContact(), true);
            MXit.contactsChanged();
            App.refresh();
            break;
        case 54:
            // the other network's account is accepted: its slot counts as enabled
            MXit.setSlotEnabled(((Integer)response.owner).intValue(), true);
            break;
        // The count is not lowered below 0.
        case 10:
        case 34:
            if (MXit.pendingMessageCount > 0)
                MXit.pendingMessageCount--;
            break;
        case 27:
            // The flag is cleared before stop(), so a later cm 27 reply does not stop the session
            // again.
            if (this.closed[this.currentIndex])
            {
                this.closed[this.currentIndex] = false;
                stop();
            }
            break;
        }
    }

    /**
     * Roster records update the contact of the same login or are added. Presence records only
     * change its state, mood, status text and avatar id.
     */
    private static void mergeContacts(Vector list, boolean presence)
    {
        // The whole merge holds the Contact.contacts lock; sorting and the refresh come after it.
        synchronized (Contact.contacts)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Contact update = (Contact)list.elementAt(i);
                Contact contact = Contact.findByLogin(update.login);
                if (contact == null)
                {
                    if (!presence)
                        Contact.addContact(update, false);
                }
                else if (presence)
                {
                    // stale records whether the presence state changed.
                    contact.stale = contact.state != update.state;
                    contact.state = update.state;
                    // the own mood and status text are the ones set here (record 28, setCurrentStatusText):
                    // the echo of an earlier request would bring back the old ones
                    if (contact != MXit.currentAccount)
                    {
                        contact.level = update.level;
                        contact.stateText = update.stateText;
                    }
                    MXit.setAvatarId(contact, update.pictureId, false);
                }
                else
                {
                    // A roster record replaces the contact's data, and the kind is set through
                    // setKind.
                    contact.copyFrom(update);
                    contact.setKind(update.kind);
                }
            }
        }
        Contact.sortAll();
        App.rosterLoaded = true;
        // Only roster changes reach MXit.contactsChanged; the roster counts as loaded either way.
        if (!presence)
            MXit.contactsChanged();
        App.contactList.refresh(4);
        App.refresh();
    }

    /**
     * A connect notice from the server (cm 27 packet kind 2): its text becomes the status line and
     * its timeout the reply timeout.
     */
    public final void onConnectEvent(String text, int timeout, int result, int sequence)
    {
        if (!MXit.isBlank(text))
            App.canvas.showStatusText(text, App.events);
        // A timeout of 0 or less keeps the current one.
        if (timeout > 0)
            this.timeoutMs = timeout;
    }

    /**
     * Applies the settings blob held by MXit.setPendingSettings once no context download is
     * outstanding. ServerResponse calls it when the last download has arrived.
     */
    public final void applySettings()
    {
        String settings = MXit.getPendingSettings();
        if ((MXit.pendingContextDownloads.isEmpty()) && (!MXit.isBlank(settings)))
        {
            // Cleared before applying, so the blob is applied only once; it is base64-decoded
            // first.
            MXit.setPendingSettings(null);
            MXit.applyUpdates(MXit.base64Decode(settings));
        }
    }

    /**
     * Appends one block per registered session: the URL of its current mode, the sizes of both
     * queues and the mode. raddr and rc are written as fixed empty and zero values.
     */
    public static void dumpState(StringBuffer output)
    {
        synchronized (sessions)
        {
            for (int i = 0; i < sessions.size(); i++)
            {
                ServerSession session = (ServerSession)sessions.elementAt(i);
                output.append(new StringBuffer().append("\n*").append(MXit.escapeText(session.transportMode == 1 ? session.httpUrl : session.socketUrl)).append("*").append("\npenq: ").append(session.pendingQueue.size()).append(" procq: ").append(session.inFlightQueue.size()).append("\nraddr: ").append("").append("\nrc: ").append(0).append("\nct: ").append(session.transportMode).append("").append("\n").toString());
            }
        }
    }
}
