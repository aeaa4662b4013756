/*
 * Serves a Java Web Start launch file on GET and, on POST, runs a text command protocol through
 * which clients drive receivers on serial ports, stream their audio, record WAV files and handle
 * files and logins. doPost reads one '#'-terminated command, finds or creates the Connection named
 * by the From header and dispatches by prefix; replies are newline-terminated lines. A port's main
 * Session is stored under the bare port name, listener sessions under port plus connection ID.
 * Opening a port or audio keeps the request's response stream and loops until a close request, the
 * heartbeat thread or a write error raises a closing flag.
 */
package com.dradaren.PCRServer;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * One servlet instance holds all state in the fields and maps below; request threads, the serial
 * event thread, the heartbeat thread and short-lived reporting threads all read them, and the
 * synchronized methods lock this instance.
 */
public class PCRServer extends HttpServlet {

    /**
     * Shown in the JNLP title, sent in announcements, and compared with the directory server's
     * reply in getVersion to decide whether a newer release is advertised.
     */
    private final String version = "2.2";
    /**
     * Sent only as one field of the announcement record.
     */
    private final String build = "20130501-0";
    /**
     * Polling interval in milliseconds for every wait loop that watches a closing flag, so a close
     * request is noticed within about 200 ms.
     */
    private final long loop = 200;

    /**
     * Read from the client jar by readSiteID; when it stays empty, init returns before the
     * heartbeat starts, so server.conf is never loaded and PORTS stays empty.
     */
    private String siteID = "";
    /**
     * Highest level that log writes; messages with a larger level are dropped. Set from LOGLEVEL
     * and reset to 0 by each getConfig, so by default only level 0 lines, those from ghost, reach
     * the log file.
     */
    private int loglevel = 0;
    /**
     * When non-empty, sendAudio generates SINE, SQUARE, TRIANGLE or NOISE samples instead of
     * reading the sound line; any other non-empty value produces silence.
     */
    private String waveform = "";
    /**
     * Pipe-separated receiver commands from INIT, each sent with CRLF after the fixed start-up
     * sequence in openPort.
     */
    private String init = "";
    /**
     * When false, openPort keeps the port open even if the receiver never echoes the probe reply.
     */
    private boolean checkreceiver = true;
    /**
     * Holds VERSION plus the newer release string once getVersion finds one; openPortListen sends
     * it once and openPort resends it every minute.
     */
    private String newversion = "";
    /**
     * Result of the last announce or update request, true when the reply began with OK; while
     * false the heartbeat announces again on every pass.
     */
    private boolean pcronlinecontacted = false;
    private Thread heartbeat;

    /**
     * Server parameters from WEB-INF/server.conf. Many keys carry the client level as suffix, e.g.
     * SHARE1 or SCHEDULE2, and getParam turns a missing key into an empty string.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Keyed by the request's From header, so every request carrying the same header value shares
     * one Connection and its current Session.
     */
    private HashMap<String, Connection> connections = new HashMap<String, Connection>();
    /**
     * Keyed by client ID: _local for requests from the server's own address, a hex cookie value
     * for other anonymous callers, or a user name after USERLOGIN.
     */
    private HashMap<String, Client> clients = new HashMap<String, Client>();
    /**
     * Main sessions live under the port name alone and listener sessions under port name plus
     * connection ID, e.g. COM1 and COM1abc; entries are never removed.
     */
    private HashMap<String, Session> sessions = new HashMap<String, Session>();

    /**
     * Per-caller state kept between requests. client is the identity whose level and parameters
     * apply and can be swapped by USERLOGIN; origclient is the identity USERLOGOUT restores.
     * session starts as an unregistered placeholder until a port is opened or listened to.
     */
    private class Connection {

        private String connectionID;
        private Client client;
        private Client origclient;
        private Session session;
        /**
         * Bit 0, set through the DEBUG command, echoes commands and replies back to the caller as
         * DEBUG lines.
         */
        private int debugLevel;
        /**
         * Captured from the first request only; compared with localAddr to tell local from remote
         * callers, and used in log lines and listener notices.
         */
        private String remoteAddr;
        private String localAddr;
        /**
         * localPort, scheme, serverName and contextPath rebuild add-on URLs in getAddons.
         */
        private int localPort;
        private String scheme;
        private String serverName;
        private String contextPath;
    }

    /**
     * Access identity shared by every connection with the same ID. level selects which
     * level-suffixed server parameters apply; the timer fields and schedule are refreshed from
     * those parameters by getClientSchedule; params mirror the client's client.conf.
     */
    private class Client {

        private String clientID;
        private int level;
        /**
         * Start in milliseconds of the current timer window, set in openPort; 0 means no window
         * has started, which isAllowedNow treats as unrestricted.
         */
        private long t_in;
        private boolean timer;
        /**
         * Length in milliseconds of the allowed phase of the timer cycle; timeroff is the denied
         * phase that follows it.
         */
        private long timeron;
        private long timeroff;
        /**
         * Schedule entries from SCHEDULE<level>, or null when that parameter is empty.
         */
        private String[] schedule;
        private HashMap<String, String> params;
    }

    /**
     * State of one port use. A main session owns the serial port, the sound line and any open WAV
     * file; a listener session only holds response streams that receive copies of the main
     * session's data and audio. dataOut and audioOut are the streams of the long-lived requests,
     * and the closing flags are the handshake that ends them.
     */
    private class Session {

        private Connection connection;
        /**
         * True only for the session that opened the serial port; the forwarding loops skip it when
         * copying to listeners.
         */
        private boolean mainsession;
        private String port;
        private BufferedOutputStream dataOut;
        private BufferedOutputStream audioOut;
        /**
         * Raised to ask the loop owning dataOut to finish; that loop resets it to false when done,
         * which the close methods wait for. closingaudio plays the same role for audio.
         */
        private boolean closingdata;
        private boolean closingaudio;
        private SerialPort serialport;
        private InputStream p_in;
        private OutputStream p_out;
        private String device;
        private int samplerate;
        private int bits;
        private int buffersize;
        private boolean compression;
        private int compressionbits;
        private TargetDataLine line;
        /**
         * recording gates writes to wav; recordtime counts seconds of audio written.
         */
        private boolean recording;
        private float recordtime;
        /**
         * usesquelch and usevsc decide whether squelch and vsc, parsed from receiver replies, must
         * be true for audio to be recorded.
         */
        private boolean usesquelch;
        private boolean squelch;
        private boolean usevsc;
        private boolean vsc;
        private long frequency;
        private RandomAccessFile wav;
        /**
         * Consecutive heartbeat passes in which the session looked orphaned.
         */
        private int orphancount;
    }

    @Override
    public void init() {

        this.siteID = this.readSiteID();

        // An empty site ID, from a missing jar, a missing marker or a read error, leaves the
        // servlet answering requests without configuration or heartbeat.
        if (this.siteID.isEmpty()) {
            return;
        }

        // start heartbeat thread
        this.heartbeat = new Heartbeat();
        this.heartbeat.start();
    }

    @Override
    public void destroy() {

        // stop heartbeat
        if (this.heartbeat != null) {
            // The heartbeat checks the interrupt flag each pass and leaves when its 5-second sleep
            // is interrupted.
            this.heartbeat.interrupt();
        }
    }

    /**
     * Returns a JNLP descriptor whose codebase is this server's root, listing the client jar,
     * fixed libraries and every .jar in the webapp's addons directory, and passing the codebase
     * plus '/' to the client as its only argument.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = response.getWriter();

        // get the codebase
        String codebase = request.getRequestURL().toString();
        codebase = codebase.substring(0, codebase.length() - request.getRequestURI().length());

        // get the list of addons
        File dir = new File(this.getServletContext().getRealPath("/") + "addons");
        String addons = "";
        // FileFilter matches the whole file name against the regex, so only names ending in .jar
        // become jar elements, one per line.
        for (String f : dir.list(new FileFilter(".*\\.jar"))) {
            addons += "    <jar href=\"addons/" + f + "\"/>\n";
        }

        // set the response headers
        response.setContentType("application/x-java-jnlp-file");
        response.setHeader("content-disposition", "inline; filename=\"PCRClient.jnlp\"");

        // send the jnlp file of the client
        out.println("<!-- PCR Server -->");
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        out.println("<jnlp codebase=\"" + codebase + "\">");
        out.println("  <information>");
        out.println("    <title>PCR AnyWhere " + this.version + "</title>");
        out.println("    <vendor>PCR AnyWhere</vendor>");
        out.println("    <icon href=splash.gif kind=splash />");
        out.println("    <description>PCR AnyWhere</description>");
        out.println("    <description kind=\"short\">PCR AnyWhere</description>");
        out.println("  </information>");
        out.println("  <resources>");
        out.println("    <j2se version=\"1.6+\"/>");
        out.println("    <jar href=\"PCRClient.jar\" main=\"true\"/>");
        out.println("    <jar href=\"lib/appframework-1.0.3.jar\"/>");
        out.println("    <jar href=\"lib/swing-worker-1.1.jar\"/>");
        out.println("    <jar href=\"lib/javaws.jar\"/>");
        out.println("    <jar href=\"lib/pcrlib.jar\"/>");
        if (!addons.isEmpty()) {
            // The final newline is cut because println adds its own.
            out.println(addons.substring(0, addons.length() - 1));
        }
        out.println("  </resources>");
        out.println("  <application-desc main-class=\"pcrclient.PCRClientApp\">");
        out.println("\t  <argument>" + codebase + "/</argument>");
        out.println("  </application-desc>");
        out.println("</jnlp>");
        out.close();
    }

    /**
     * Each POST carries one command. Most handlers reply and return, but OPENPORT, OPENPORTLISTEN,
     * OPENAUDIO and OPENAUDIOLISTEN block this request thread and keep writing to its response
     * stream until the matching close arrives in another request; the stream is closed only when
     * the handler returns.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // get or create the connection instance
        Connection conn = this.getConnection(request, response);

        // read the stream
        BufferedInputStream in = null;
        String s;
        try {
            // The reply uses the same content type as the request body.
            response.setContentType(request.getContentType());
            in = new BufferedInputStream(request.getInputStream());
            // readStream stops at the first '#', so the command excludes the terminator; on a read
            // failure the request returns without any reply.
            s = this.readStream(in);
            in.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
            in.close();
            return;
        }

        // create the output stream
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(response.getOutputStream());
        } catch (Throwable ex) {
            ex.printStackTrace();
            return;
        }

        // output command
        if ((conn.debugLevel & 1) > 0) {
            // With bit 0 of debugLevel set, the received command is echoed back as a DEBUG line
            // before the reply.
            this.debug(out, "--> " + s);
        }

        // process commands

        if (s.startsWith("GETPORTS")) {
            this.getPorts(out, conn);
        } else if (s.startsWith("CHECKPORT")) {
            // Arguments follow the prefix directly, and the substring offset equals the prefix
            // length, e.g. CHECKPORTCOM1 yields COM1.
            this.checkPort(out, conn, s.substring(9));
        } else if (s.startsWith("OPENPORTLISTEN")) {
            this.log(out, conn, 1, s);
            // startsWith matching makes order matter: each LISTEN form is tested before its
            // shorter prefix, otherwise OPENPORTLISTENCOM1 would reach openPort with the argument
            // LISTENCOM1.
            this.openPortListen(out, conn, s.substring(14));
        } else if (s.startsWith("OPENPORT")) {
            this.log(out, conn, 1, s);
            this.openPort(out, conn, s.substring(8));
        } else if (s.startsWith("CLOSEPORTLISTEN")) {
            this.log(out, conn, 1, s);
            this.closePortListen(out, conn);
        } else if (s.startsWith("CLOSEPORT")) {
            this.log(out, conn, 1, s);
            this.closePort(out, conn);
        } else if (s.startsWith("CLOSEFORCE")) {
            this.log(out, conn, 1, s);
            this.closeForce(out, conn, s.substring(10));
        } else if (s.startsWith("OPENAUDIOLISTEN")) {
            this.log(out, conn, 2, s);
            this.openAudioListen(out, conn);
        } else if (s.startsWith("OPENAUDIO")) {
            this.log(out, conn, 2, s);
            this.openAudio(out, conn, s.substring(9));
        } else if (s.startsWith("CLOSEAUDIOLISTEN")) {
            this.log(out, conn, 2, s);
            this.closeAudioListen(out, conn);
        } else if (s.startsWith("CLOSEAUDIO")) {
            this.log(out, conn, 2, s);
            this.closeAudio(out, conn);
        } else if (s.startsWith("SENDPARAMS")) {
            this.log(out, conn, 2, s);
            this.sendParams(out, conn, s.substring(10));
        } else if (s.startsWith("LOADCONFIG")) {
            this.loadConfig(out, conn, s.substring(10));
        } else if (s.startsWith("RECORDSTART")) {
            this.log(out, conn, 2, s);
            this.recordStart(out, conn);
        } else if (s.startsWith("RECORDSTOP")) {
            this.log(out, conn, 2, s);
            this.recordStop(out, conn);
        } else if (s.startsWith("RECORDPAUSE")) {
            this.log(out, conn, 2, s);
            this.recordPause(out, conn);
        } else if (s.startsWith("RECORDRESUME")) {
            this.log(out, conn, 2, s);
            this.recordResume(out, conn);
        } else if (s.startsWith("FILELIST")) {
            this.log(out, conn, 2, s);
            this.fileList(out, conn, s.substring(8));
        } else if (s.startsWith("FILEDELETE")) {
            this.log(out, conn, 2, s);
            this.fileDelete(out, conn, s.substring(10));
        } else if (s.startsWith("FILECOPYTOTEMP")) {
            this.log(out, conn, 2, s);
            this.fileCopyToTemp(out, conn, s.substring(14));
        } else if (s.startsWith("FILECOPYFROMTEMP")) {
            this.log(out, conn, 2, s);
            this.fileCopyFromTemp(out, conn, s.substring(16));
        } else if (s.startsWith("FILEDOWNLOAD")) {
            this.log(out, conn, 2, s);
            this.fileDownload(out, conn, s.substring(12));
        } else if (s.startsWith("GETADDONS")) {
            this.getAddons(out, conn, s.substring(9));
        } else if (s.startsWith("USERLOGIN")) {
            // credentials are not written to the log
            this.log(out, conn, 2, "USERLOGIN");
            // The log line above carries only the command name; the argument has the form
            // user|password.
            this.userLogin(out, conn, s.substring(9));
        } else if (s.startsWith("USERLOGOUT")) {
            this.log(out, conn, 2, s);
            this.userLogout(out, conn);
        } else if (s.startsWith("USERCREATE")) {
            this.log(out, conn, 2, "USERCREATE");
            this.userCreate(out, conn, s.substring(10));
        } else if (s.startsWith("USERCHANGEPASSWORD")) {
            this.log(out, conn, 2, "USERCHANGEPASSWORD");
            this.userChangePassword(out, conn, s.substring(18));
        } else if (s.startsWith("DEBUG")) {
            this.log(out, conn, 2, s);
            this.setDebugLevel(out, conn, s.substring(5));
        } else if (s.startsWith("GHOST")) {
            this.log(out, conn, 2, s);
            this.ghost(out, conn);
        } else {
            // Any unmatched text is logged at level 3 and written unchanged to the receiver
            // through processCommand.
            this.log(out, conn, 3, s);
            this.processCommand(out, conn, s);
        }

        // close the output stream
        out.close();
    }

    /**
     * Missing names yield an empty string rather than null, so callers test isEmpty to apply
     * defaults, e.g. a missing SHARE1 counts as true in checkPort.
     */
    private String getParam(String paramName) {

        if (this.params.containsKey(paramName)) {
            return this.params.get(paramName);
        } else {
            return "";
        }
    }

    /**
     * Finds the Connection for the From header or builds one on first sight, fixing its addresses
     * and client identity from that first request; later requests with the same header reuse them
     * unchanged.
     */
    private Connection getConnection(HttpServletRequest request, HttpServletResponse response) {

        String connectionID = request.getHeader("From");

        Connection connection = this.connections.get(connectionID);

        if (connection == null) {

            connection = new Connection();

            connection.connectionID = connectionID;
            // A placeholder Session that is not stored in sessions; its null streams make port and
            // audio commands fail until OPENPORT or OPENPORTLISTEN installs a registered session.
            connection.session = new Session();
            connection.debugLevel = 0;

            connection.localAddr = request.getLocalAddr();
            connection.remoteAddr = request.getRemoteAddr();
            connection.localPort = request.getLocalPort();
            connection.scheme = request.getScheme();
            connection.serverName = request.getServerName();
            connection.contextPath = request.getContextPath();

            this.connections.put(connectionID, connection);

            // get the client id
            String clientID = "_local";
            // Requests whose remote address equals the local address all share the _local client;
            // other callers get a random 64-bit hex ID unless they send a matching cookie.
            if (!request.getLocalAddr().equals(request.getRemoteAddr())) {
                // remote access
                String cookieName = "DradaRen";
                clientID = new BigInteger(64, new SecureRandom()).toString(16);
                if (request.getCookies() != null) {
                    for (javax.servlet.http.Cookie cookie : request.getCookies()) {
                        // Only values made of lowercase hex digits are accepted; any other value
                        // leaves the fresh random ID in place. When several cookies match, the
                        // last one wins.
                        if (cookieName.equals(cookie.getName()) && cookie.getValue() != null && cookie.getValue().matches("[0-9a-f]+")) {
                            clientID = cookie.getValue();
                        }
                    }
                }

                if (!clientID.equals("_local")) {
                    // write cookie
                    javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(cookieName, clientID);
                    // Cookie lifetime in seconds: 60*60*24*365 = 31,536,000, one year, renewed
                    // whenever a new Connection is built.
                    cookie.setMaxAge(60 * 60 * 24 * 365);
                    response.addCookie(cookie);
                }
            }

            // set client instance
            connection.client = this.getClient(clientID);
            connection.origclient = this.getClient(clientID);
        }
        return connection;
    }

    /**
     * Returns the shared Client for an ID, creating and registering it with level 0, no timer and
     * empty parameters on first use.
     */
    private Client getClient(String clientID) {

        Client client = this.clients.get(clientID);

        if (client == null) {
            client = new Client();

            client.clientID = clientID;
            client.level = 0;
            client.t_in = 0;
            client.timer = false;
            client.timeron = 0;
            client.timeroff = 0;
            client.schedule = null;
            client.params = new HashMap<String, String>();

            this.clients.put(clientID, client);
        }

        return client;
    }

    private Session getSession(String port, String connectionID) {

        // The key is the plain concatenation, so getSession(port, "") addresses the main session
        // and getSession("", "") a blank entry under the empty key.
        Session session = this.sessions.get(port + connectionID);

        if (session == null) {
            session = new Session();

            session.connection = null;
            session.mainsession = false;
            session.port = port;
            session.dataOut = null;
            session.audioOut = null;
            session.closingdata = false;
            session.closingaudio = false;
            session.serialport = null;
            session.p_in = null;
            session.p_out = null;
            session.line = null;
            session.device = "";
            session.samplerate = 0;
            session.bits = 0;
            session.buffersize = 0;
            session.compression = false;
            session.compressionbits = 0;
            session.recording = false;
            session.recordtime = 0.0f;
            session.usesquelch = false;
            session.squelch = false;
            session.usevsc = false;
            session.vsc = false;
            session.frequency = 0;
            session.wav = null;
            session.orphancount = 0;

            this.sessions.put(port + connectionID, session);
        }

        return session;
    }

    /**
     * Appends one line to the day's log file when level is within loglevel. The line is the
     * millisecond timestamp, a space and the remote address padded to 40 characters, then the
     * text; e.g. a 23-character timestamp, a space and a 13-character address get 3 spaces of
     * padding.
     */
    private void log(BufferedOutputStream out, Connection conn, int level, Object text) {

        if (this.loglevel < level) {
            return;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String line = dateFormat.format(new java.util.Date()) + " ";
        line += conn.remoteAddr;
        while (line.length() < 40) {
            line += " ";
        }
        line += String.valueOf(text);

        // write the file
        File dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/logs");
        if (!dir.exists()) {
            dir.mkdir();
        }
        dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        // One file per calendar day, log_yyyy_MM_dd.txt, opened in append mode for every line.
        String filename = this.getServletContext().getRealPath("/") + "WEB-INF/logs/log_" + dateFormat.format(new java.util.Date()) + ".txt";
        try {
            BufferedWriter f_out = new BufferedWriter(new FileWriter(filename, true));
            f_out.write(line + "\r\n");
            f_out.close();
        } catch (IOException ex) {
            // A failed write is reported to the caller's stream as a DEBUG line instead of being
            // thrown.
            this.debug(out, "*** ERROR in log(): " + ex.getMessage());
        }
    }

    /**
     * Returns the PORTS parameter unchanged; elsewhere it is split on '|' into port names.
     */
    private synchronized void getPorts(BufferedOutputStream out, Connection conn) {

        // return the configured ports

        this.returnData(out, conn, this.getParam("PORTS"));
    }

    /**
     * Answers FREE, BUSY or LISTEN<n> for a port. Remote callers whose level forbids sharing
     * always get BUSY; otherwise, when timer and schedule allow access, a port without a main
     * session is probed by opening it, and an occupied port is offered for listening when the
     * caller's level allows it.
     */
    private synchronized void checkPort(BufferedOutputStream out, Connection conn, String port) {

        // SHARE<level> and LISTEN<level> default to true when absent; e.g. a level 1 client reads
        // SHARE1 and LISTEN1.
        boolean share = this.getParam("SHARE" + conn.client.level).isEmpty() ? true : Boolean.valueOf(this.getParam("SHARE" + conn.client.level));
        boolean listen = this.getParam("LISTEN" + conn.client.level).isEmpty() ? true : Boolean.valueOf(this.getParam("LISTEN" + conn.client.level));
        // isAllowedNow also reloads this client's timer and schedule from the server parameters.
        boolean isallowednow = this.isAllowedNow(out, conn);

        Session session = this.getSession(port, "");

        if (!share && !conn.localAddr.equals(conn.remoteAddr)) {
            this.returnData(out, conn, "BUSY");
        } else if (isallowednow) {
            if (session.dataOut == null) {
                if (this.isPortFree(out, conn, port)) {
                    this.returnData(out, conn, "FREE");
                } else {
                    this.returnData(out, conn, "BUSY");
                }
            } else {
                if (listen) {
                    // n is the level of the client that holds the main session, e.g. LISTEN2 when
                    // a level-2 user holds the port.
                    this.returnData(out, conn, "LISTEN" + session.connection.client.level);
                } else {
                    this.returnData(out, conn, "BUSY");
                }
            }
        } else {
            this.returnData(out, conn, "BUSY");
        }
    }

    /**
     * Runs for the whole life of a main session on the request thread that sent OPENPORT. It
     * claims the port's main session, opens and initialises the serial port, registers ReceiveData
     * to forward receiver output, replies OK, then polls every loop milliseconds for schedule,
     * record counter and version notices until closingdata is raised; afterwards it saves client
     * parameters, tells listeners to close, powers off and releases the port.
     */
    private void openPort(BufferedOutputStream out, Connection conn, String port) {

        Session session = this.getSession(port, "");

        // check if there is an active session on the port
        if (session.dataOut != null) {
            // Only one main session per port; a second OPENPORT gets ERROR while the first
            // request's stream is still registered.
            this.debug(out, "*** ERROR in openPort(): Port is open");
            this.returnData(out, conn, "ERROR");
            return;
        }

        // Claiming the session and pointing conn.session at it must precede any writeData call,
        // because writeData and sendData reach the port and the stream through conn.session.
        session.connection = conn;
        session.mainsession = true;
        session.port = port;
        session.dataOut = out;
        session.closingdata = false;
        session.orphancount = 0;
        conn.session = session;

        // open the serial port
        boolean free = false;
        // Up to 10 open attempts, each with a 1000 ms open timeout and a random 0-200 ms pause
        // after a failure, so a port held briefly elsewhere can still be obtained.
        for (int i = 0; i < 10; i++) {
            try {
                CommPortIdentifier portID = CommPortIdentifier.getPortIdentifier(port);
                session.serialport = (SerialPort) portID.open(this.getClass().getName(), 1000);
                free = true;
                break;
            } catch (Throwable ex) {
                this.sleepn((long) (200.0 * Math.random()));
            }
        }
        // On failure the claim is undone and conn gets a fresh unregistered Session, so the
        // connection no longer refers to this port.
        if (!free) {
            this.debug(out, "*** ERROR 0 in openPort(): Port not available");
            session.dataOut = null;
            session.connection = null;
            conn.session = new Session();
            if (session.serialport != null) {
                session.serialport.close();
            }
            this.returnData(out, conn, "ERROR");
            return;
        }

        // init communication with the receiver
        try {
            // The port is first set to 9600 baud to send two commands, then its streams are closed
            // and it is reconfigured at 38400 baud; all later traffic uses the 38400 setting.
            session.serialport.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            session.serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            session.serialport.setRTS(true);
            session.serialport.setDTR(true);
            session.serialport.enableReceiveTimeout(100);
            session.p_in = session.serialport.getInputStream();
            session.p_out = session.serialport.getOutputStream();

            this.writeData(out, conn, "H101\r\n");
            this.sleepn(20);
            this.writeData(out, conn, "G105\r\n");
            this.sleepn(20);

            session.p_out.close();
            session.p_in.close();

            session.serialport.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            session.serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            session.serialport.setRTS(true);
            session.serialport.setDTR(true);
            session.serialport.enableReceiveTimeout(100);
            session.p_in = session.serialport.getInputStream();
            session.p_out = session.serialport.getOutputStream();
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR 1 in openPort(): " + ex.getMessage());
            session.dataOut = null;
            session.connection = null;
            conn.session = new Session();
            // Each cleanup call has its own try because either stream may still be null when the
            // failure came before it was obtained.
            try {
                session.p_out.flush();
            } catch (Throwable ex2) {
            }
            try {
                session.p_out.close();
            } catch (Throwable ex2) {
            }
            try {
                session.p_in.close();
            } catch (Throwable ex2) {
            }
            session.serialport.close();
            this.returnData(out, conn, "ERROR");
            return;
        }

        // try to communicate with receiver at power on
        boolean ok = false;
        String received = "";
        // Up to 10 rounds of writing the probe and reading after 20 ms; replies accumulate across
        // rounds, so an echo split over two reads still contains H101 and counts as success.
        for (int i = 0; i < 10; i++) {
            this.writeData(out, conn, "H101\r\nH1?\r\n");
            this.sleepn(20);
            received += this.readData(out, conn);
            if (received.contains("H101")) {
                ok = true;
                break;
            }
        }

        // Disconnect
        if (!ok && this.checkreceiver) {
            // Without an echo the port is released, unless CHECKRECEIVER=false, in which case the
            // session continues regardless.
            this.debug(out, "*** ERROR in openPort(): Cannot power on");
            session.dataOut = null;
            session.connection = null;
            conn.session = new Session();
            try {
                session.p_out.flush();
            } catch (Throwable ex2) {
            }
            try {
                session.p_out.close();
            } catch (Throwable ex2) {
            }
            try {
                session.p_in.close();
            } catch (Throwable ex2) {
            }
            session.serialport.close();
            this.returnData(out, conn, "ERROR");
            return;
        }

        // send commands
        this.writeData(out, conn, "GD?\r\n");
        // A fixed command sequence is written before the INIT commands; each writeData returns OK
        // or ERROR, and those results are not checked here.
        this.writeData(out, conn, "G301\r\n");
        this.writeData(out, conn, "J4000\r\n");
        this.writeData(out, conn, "J41FF\r\n");
        this.writeData(out, conn, "J5000\r\n");
        this.writeData(out, conn, "J5100\r\n");
        this.writeData(out, conn, "J4700\r\n");
        this.writeData(out, conn, "J4D00\r\n");
        this.writeData(out, conn, "LD82000\r\n");
        this.writeData(out, conn, "JA101\r\n");
        this.writeData(out, conn, "JA001\r\n");
        this.sleepn(50);

        // init
        if (!this.init.isEmpty()) {
            // INIT is split on '|' and CRLF is appended to each piece, e.g. INIT=A|B sends A then
            // B, each on its own line.
            for (String c : this.init.split("\\|")) {
                this.writeData(out, conn, c + "\r\n");
            }
        }

        // register the receiving listener
        try {
            // readData served the probe above; from here on, incoming bytes are delivered to
            // ReceiveData on the serial library's event thread instead.
            session.serialport.addEventListener(new ReceiveData(out, conn));
        } catch (TooManyListenersException ex) {
            this.debug(out, "*** ERROR 3 in openPort(): " + ex.getMessage());
            session.dataOut = null;
            session.connection = null;
            conn.session = new Session();
            try {
                session.p_in.close();
            } catch (Throwable ex2) {
            }
            try {
                session.p_out.close();
            } catch (Throwable ex2) {
            }
            session.serialport.close();
            this.returnData(out, conn, "ERROR");
            return;
        }
        // Data-available notification is switched on only after the listener is registered, so no
        // event fires without a handler.
        session.serialport.notifyOnDataAvailable(true);

        // return to client
        this.returnData(out, conn, "OK");

        // Both calls start background threads: one reports the new port status to the directory
        // server, the other asks it for a newer release.
        this.pcrOnLineUpdate();
        this.getVersion(out, conn);

        // load timer and schedule settings
        this.getClientSchedule(out, conn);

        // min holds the last whole minute, epoch milliseconds divided by 60000, in which the
        // version notice was sent.
        int min = 0;

        // A new timer window starts only when the previous one has fully elapsed; e.g. with
        // TIMERON 30 and TIMEROFF 10 minutes, opening 41 minutes after t_in resets t_in to now,
        // while reopening after 35 minutes stays in the denied phase.
        long t = new java.util.Date().getTime();
        if (t - conn.client.t_in > conn.client.timeron + conn.client.timeroff) {
            conn.client.t_in = t;
        }

        // -1 never equals a truncated record time, so the first pass while recording always sends
        // a counter.
        int recordtime = -1;

        // wait until the session is closed
        session.closingdata = false;
        while (!session.closingdata) {

            // check if is allowed to access the port now
            if (!this.isAllowedNow(out, conn)) {
                // While access is denied, CLOSE is pushed on every pass until the client's close
                // raises closingdata, after which sendData writes nothing.
                this.sendData(out, conn, "CLOSE");
            }

            // send record timer
            if (conn.session.recording) {
                // recordtime is truncated to whole seconds, so RECORDCOUNTER goes out at most once
                // per recorded second; e.g. 3.01 s and 3.96 s both map to 3 and send it once.
                int rt = (int) conn.session.recordtime;
                if (recordtime != rt) {
                    recordtime = rt;
                    this.sendData(out, conn, "RECORDCOUNTER" + rt);
                }
            }

            // check new version
            if (!this.newversion.isEmpty()) {
                // Each new minute number triggers one repeat of the version notice, so a pending
                // notice is resent about once a minute.
                int currmin = (int) (new java.util.Date().getTime() / 60000);
                if (currmin != min) {
                    min = currmin;
                    this.sendData(out, conn, this.newversion);
                }
            }

            this.sleepn(this.loop);
        }

        // save client configuration
        this.saveClientConfig(out, conn);

        // close passive sessions
        for (Session ss : this.sessions.values()) {
            // Listener sessions of the same port receive CLOSE through their own data streams,
            // which ends their openPortListen loops.
            if (ss.port.equals(session.port) & !ss.mainsession && ss.dataOut != null) {
                this.sendData(out, ss.connection, "CLOSE");
            }
        }

        // power off
        this.writeData(out, conn, "H100\r\n");
        this.sleepn(20);
        // Power-off, listener removal and stream closing are separated by 20 ms pauses, and the
        // listener is removed before its input stream is closed.
        session.serialport.removeEventListener();
        this.sleepn(20);

        // clear
        try {
            session.p_in.close();
            session.p_out.flush();
            session.p_out.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        session.serialport.close();
        // Clearing dataOut frees the port for checkPort and OPENPORT, and resetting closingdata to
        // false is the signal closePort waits for.
        session.dataOut = null;
        session.closingdata = false;
    }

    /**
     * Serial event handler for a main session: forwards each chunk of receiver output to the
     * session's own client and to every listener of the same port, and updates the squelch and vsc
     * flags from status replies found in the text.
     */
    private class ReceiveData implements SerialPortEventListener {

        BufferedOutputStream out = null;
        Connection conn = null;
        /**
         * One reusable 1024-byte buffer; each event reads at most that many bytes.
         */
        byte[] b = new byte[1024];

        public ReceiveData(BufferedOutputStream out, Connection conn) {
            this.conn = conn;
            this.out = out;
        }

        @Override
        public void serialEvent(SerialPortEvent e) {
            if (e.getEventType() != SerialPortEvent.DATA_AVAILABLE) {
                return;
            }

            int nread;
            try {
                // Reads through conn.session at event time, which is the main session installed by
                // openPort.
                nread = this.conn.session.p_in.read(b);
            } catch (IOException ex) {
                PCRServer.this.debug(this.out, "*** ERROR in ReceiveData.serialEvent(): " + ex.getMessage());
                // A read error sends CLOSE to the client, whose close request then ends the
                // openPort loop.
                PCRServer.this.sendData(this.out, this.conn, "CLOSE");
                return;
            }

            if (nread > 0) {

                String s = new String(b, 0, nread);

                // remove line breaks
                s = s.replace("\n", "");
                // CR and LF are removed, so several replies in one chunk reach the client as one
                // line.
                s = s.replace("\r", "");

                // send data to client
                PCRServer.this.sendData(this.out, this.conn, s);

                // send data to listeners
                for (Session ss : PCRServer.this.sessions.values()) {
                    // Listener sessions are recognised by the same port name, mainsession false
                    // and an open data stream.
                    if (ss.port.equals(this.conn.session.port) & !ss.mainsession && ss.dataOut != null) {
                        PCRServer.this.sendData(this.out, ss.connection, s);
                    }
                }

                // update squelch and vsc statuses
                int p = 0;
                // Each I0 followed by two hex digits is a status value: bit 0 sets squelch and a
                // clear bit 2 sets vsc. E.g. I001 gives 1, squelch true and vsc true; I005 gives
                // 5, squelch true and vsc false. When fewer than two digits follow or they are not
                // hex, the scan skips past I0 and continues.
                while ((p = s.indexOf("I0")) > -1) {
                    try {
                        int sValue = Integer.parseInt(s.substring(p + 2, p + 4), 16);
                        this.conn.session.squelch = (sValue & 1) != 0;
                        this.conn.session.vsc = (sValue & 4) == 0;
                        s = s.substring(p + 4);
                    } catch (Throwable ex) {
                        s = s.substring(p + 2);
                    }
                }
            }
        }
    }

    /**
     * Ends the caller's main session: raises closingdata and waits up to 3000 ms, polling every
     * loop milliseconds, for openPort to finish its shutdown and reset the flag. The session
     * fields are cleared either way and the new status is reported to the directory server.
     */
    private void closePort(BufferedOutputStream out, Connection conn) {

        // wait for sender and listener threads to close
        if (!conn.session.closingdata) {
            // If closingdata was already raised, e.g. by a write error, no wait happens.
            conn.session.closingdata = true;
            long t0 = new java.util.Date().getTime() + 3000;
            while (conn.session.closingdata && new java.util.Date().getTime() < t0) {
                this.sleepn(this.loop);
            }
        }
        // Clearing dataOut here also frees the port when the openPort loop did not finish within
        // the 3 seconds.
        conn.session.connection = null;
        conn.session.dataOut = null;
        conn.session.closingdata = false;
        this.returnData(out, conn, "OK");
        this.pcrOnLineUpdate();
    }

    /**
     * Asks the current holder of a port's main session to close by pushing CLOSE over that
     * session's data stream; replies OK at once without waiting for the holder to react.
     */
    private void closeForce(BufferedOutputStream out, Connection conn, String port) {
        Session mainsession = this.getSession(port, "");
        if (mainsession.connection != null) {
            this.sendData(mainsession.dataOut, mainsession.connection, "CLOSE");
        }
        this.returnData(out, conn, "OK");
    }

    /**
     * Runs for the life of a listener session on the request thread that sent OPENPORTLISTEN. It
     * registers a session under port plus connection ID, replies OK, announces the listener's
     * address to the main client, sleeps until closingdata is raised, then announces its
     * departure.
     */
    private void openPortListen(BufferedOutputStream out, Connection conn, String port) {

        Session session = this.getSession(port, conn.connectionID);
        Session mainsession = this.getSession(port, "");

        // check if there is an active session on the port
        if (mainsession.dataOut == null) {
            // Listening needs an open main session on the port, and each connection may listen to
            // a given port only once at a time.
            this.debug(out, "*** ERROR in openPortListen(): No main session");
            this.returnData(out, conn, "ERROR");
            return;
        }
        if (session.dataOut != null) {
            this.debug(out, "*** ERROR in openPortListen(): Duplicated listening session");
            this.returnData(out, conn, "ERROR");
            return;
        }

        session.connection = conn;
        session.mainsession = false;
        session.port = port;
        session.dataOut = out;
        session.closingdata = false;
        session.orphancount = 0;
        // From here conn.session is the listener session, so openAudioListen and closePortListen
        // on this connection act on it.
        conn.session = session;

        // return to client
        this.returnData(out, conn, "OK");

        // check new version
        if (!this.newversion.isEmpty()) {
            this.sendData(out, conn, this.newversion);
        }

        // send LISTENERON | client IP to the client of the main session
        Connection mainconn = this.getSession(session.port, "").connection;
        this.sendData(out, mainconn, "LISTENERON" + conn.remoteAddr);

        // wait until the session is closed
        session.closingdata = false;
        while (!session.closingdata) {
            this.sleepn(this.loop);
        }

        // send LISTENEROFF | client IP to the client of the main session
        this.sendData(out, mainconn, "LISTENEROFF" + conn.remoteAddr);

        session.dataOut = null;
        session.closingdata = false;
    }

    private void closePortListen(BufferedOutputStream out, Connection conn) {

        // wait for sender and listener threads to close
        if (!conn.session.closingdata) {
            conn.session.closingdata = true;
            long t0 = new java.util.Date().getTime() + 3000;
            while (conn.session.closingdata && new java.util.Date().getTime() < t0) {
                this.sleepn(this.loop);
            }
        }
        conn.session.connection = null;
        // The connection is pointed at the blank session stored under the empty key, detaching it
        // from the port.
        conn.session = this.getSession("", "");
        conn.session.dataOut = null;
        conn.session.closingdata = false;
        this.returnData(out, conn, "OK");
    }

    /**
     * Runs for the life of an audio stream on the request thread that sent OPENAUDIO. The argument
     * is device|samplerate|bits|buffersize|compression|compressionbits, e.g.
     * 0:Mic|8000|16|512|true|4. After replying OK it streams in sendAudio until closingaudio is
     * raised, then closes the line and resets the flags that closeAudio waits for.
     */
    private void openAudio(BufferedOutputStream out, Connection conn, String deviceconfig) {

        // check if there is an active session for audio on the port
        if (conn.session.audioOut != null) {
            this.debug(out, "*** ERROR in openAudio(): Device is open");
            this.returnData(out, conn, "ERROR");
            return;
        }

        // check if there is an data session on the port
        if (conn.session.dataOut == null) {
            // Audio is tied to the caller's open data session, so OPENPORT must come first on this
            // connection.
            this.debug(out, "*** ERROR in openAudio(): Port has not been opened");
            this.returnData(out, conn, "ERROR");
            return;
        }

        String[] aConfig = deviceconfig.split("\\|");
        if (aConfig.length != 6) {
            this.debug(out, "*** ERROR in openAudio(): Bad command");
            this.returnData(out, conn, "ERROR");
            return;
        }

        conn.session.device = aConfig[0];
        conn.session.samplerate = Integer.valueOf(aConfig[1]);
        conn.session.bits = Integer.valueOf(aConfig[2]);
        conn.session.buffersize = Integer.valueOf(aConfig[3]);
        conn.session.compression = Boolean.valueOf(aConfig[4]);
        conn.session.compressionbits = Integer.valueOf(aConfig[5]);

        // open the selected audio device
        if (conn.session.device.isEmpty()) {
            // An empty device name opens no line; sendAudio then only waits for the close request
            // and sends no audio.
            conn.session.line = null;
        } else {
            // calculate mixer number
            int n = conn.session.device.indexOf(":");
            // The name needs at least one character before ':', and that prefix is an index into
            // the Java Sound mixer list, e.g. 2:Line selects mixer 2.
            if (n < 1) {
                this.debug(out, "*** ERROR in openAudio(): Bad device name format");
                this.returnData(out, conn, "ERROR");
                return;
            }

            // init mixer
            Mixer.Info[] arrayMixers = AudioSystem.getMixerInfo();
            int devicenum = Integer.valueOf(conn.session.device.substring(0, n));
            if (devicenum >= arrayMixers.length) {
                this.debug(out, "*** ERROR in openAudio(): Bad device number");
                this.returnData(out, conn, "ERROR");
                return;
            }

            Mixer.Info mixer = arrayMixers[devicenum];

            // open line
            AudioFormat audioFormat = new AudioFormat(conn.session.samplerate, conn.session.bits, 1, true, true);
            // Mono, signed, big-endian samples at the requested rate and bit depth; sendAudio and
            // writeAudioChunk rely on this byte order.
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
            try {
                conn.session.line = (TargetDataLine) AudioSystem.getMixer(mixer).getLine(info);
                // The line buffer in bytes is buffersize samples times bits/8, e.g. 512 samples at
                // 16 bits give 1024 bytes.
                conn.session.line.open(audioFormat, conn.session.buffersize * conn.session.bits / 8);
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR in openAudio(): " + ex.getMessage());
                this.returnData(out, conn, "ERROR");
                return;
            }
        }

        // set the audio session in session
        conn.session.audioOut = out;
        // audioOut is set only after the line is open, so a failure above leaves the session
        // without an audio stream.
        conn.session.closingaudio = false;

        // return to client
        this.returnData(out, conn, "OK");
        this.sendAudio(out, conn);

        if (conn.session.line != null) {
            conn.session.line.close();
        }
        conn.session.audioOut = null;
        conn.session.closingaudio = false;
    }

    /**
     * Capture-and-send loop: each pass fills one block of buffersize samples from the line or the
     * test generator, appends it to the WAV file when recording conditions hold, optionally
     * compresses it, and writes it to the session's own audio stream and to every listener of the
     * port. It returns when closingaudio is raised or a read or owner write fails.
     */
    private void sendAudio(BufferedOutputStream out, Connection conn) {

        if (conn.session.line == null) {
            this.sendAudioNull(out, conn);
            return;
        }

        // Raw block size in bytes: buffersize samples times bits/8.
        int bufferSize = conn.session.buffersize * conn.session.bits / 8;
        byte[] b = new byte[bufferSize];

        // create encoded buffer
        int ebufferSize;
        // A compressed block holds 4 header bytes, the first sample verbatim, then buffersize-1
        // codes of compressionbits each, rounded up to whole bytes; e.g. 16 bits, 4-bit codes and
        // 512 samples give 4 + 2 + ceil(511*4/8) = 262 bytes instead of 1024.
        if (conn.session.compression) {
            // byte 0 : 'J'
            // byte 1 : 'C'
            // byte 2 : bits
            // byte 3 : compression bits
            // byte 4 to bits/8 : first sample
            // end of the buffer: compressed remaining samples
            ebufferSize = 4 + conn.session.bits / 8         // headers and first sample
                    + (int) Math.ceil((conn.session.buffersize - 1) * conn.session.compressionbits / 8.0);
        } else {
            ebufferSize = bufferSize;
        }
        byte[] eb = new byte[ebufferSize];
        // Seconds of audio per block, e.g. 512/8000 = 0.064 s, added to recordtime for every
        // recorded block.
        float inctime = (float) conn.session.buffersize / conn.session.samplerate;
        // k1 scales ln(1+|diff|) so the largest possible difference, 2^bits - 1, maps to 2^(cb-1)
        // - 1; e.g. 16 bits and 4-bit codes give k1 = 7 / ln 65535, about 0.631. k2 = 2^(cb-1),
        // here 8, is the zero point that lets a signed magnitude fit in cb unsigned bits.
        double k1 = (Math.pow(2, conn.session.compressionbits - 1) - 1) / Math.log(Math.pow(2, conn.session.bits) - 1);
        int k2 = (int) Math.pow(2, conn.session.compressionbits - 1);

        // send audio
        int iSample;
        AudioInputStream as = new AudioInputStream(conn.session.line);
        conn.session.line.flush();
        // Data already buffered in the line is flushed before start, so the first block comes from
        // capture after this point.
        conn.session.line.start();
        while (!conn.session.closingaudio) {

            // read data from the microphone
            if (this.waveform.isEmpty()) {
                // The inner loop keeps reading until the buffer is full, since one read may return
                // fewer bytes than asked.
                try {
                    // read data from the microphone
                    for (int n = 0; n < bufferSize; n += as.read(b, n, bufferSize - n)) {
                    }

                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR 0 in sendAudio.run(): " + ex.getMessage());
                    conn.session.closingaudio = true;
                    conn.session.closingdata = true;
                    return;
                }
            } else {

                // generate test sound
                double max = conn.session.bits == 8 ? 127.5 : 32767.5;
                for (int i = 0; i < conn.session.buffersize; i++) {
                    double dSample;
                    if (this.waveform.equals("SINE")) {
                        dSample = -max * Math.sin(Math.PI * i / 32) - 0.5;
                    } else if (this.waveform.equals("SQUARE")) {
                        dSample = -max * Math.signum(Math.sin(Math.PI * i / 32)) - 0.5;
                    } else if (this.waveform.equals("TRIANGLE")) {
                        // Triangle: (i mod 64)/16 runs from 0 to under 4; values over 3 drop by 4
                        // and values over 1 fold as 2 - x, giving a ramp through -1..1, e.g. i=16
                        // gives 1, i=32 gives 0 and i=48 gives -1.
                        dSample = (double) (i % 64) / 16;
                        if (dSample > 3) {
                            dSample -= 4;
                        } else if (dSample > 1) {
                            dSample = 2 - dSample;
                        }
                        dSample = max * dSample - 0.5;
                    } else if (this.waveform.equals("NOISE")) {
                        dSample = max * (1 - 2 * Math.random());
                    } else {
                        dSample = 0;
                    }
                    iSample = (int) Math.round(dSample);
                    // Generated samples are stored like captured ones: one signed byte, or two
                    // bytes with the high byte first.
                    if (conn.session.bits == 8) {
                        b[i] = (byte) iSample;
                    } else {
                        b[2 * i] = (byte) (iSample >> 8);
                        b[2 * i + 1] = (byte) (iSample & 0xff);
                    }
                }
            }

            // write audio chunk to the WAV file
            if (conn.session.recording && (conn.session.squelch || !conn.session.usesquelch) && (conn.session.vsc || !conn.session.usevsc)) {
                // A block is recorded only while recording is on and, where usesquelch or usevsc
                // is set, squelch or vsc respectively is true; recordtime then grows by one block
                // length.
                this.writeAudioChunk(out, conn, b);
                conn.session.recordtime += inctime;
            }

            // encode b
            if (conn.session.compression) {
                // Header: the letters J and C, then bit depth and code width, so a decoder can
                // rebuild the sample size and code size from the block alone.
                eb[0] = 'J';
                eb[1] = 'C';
                eb[2] = (byte) conn.session.bits;
                eb[3] = (byte) conn.session.compressionbits;

                double dSample;
                int lSample;
                int diff;
                int sign;

                int epos;
                int bSample;
                // The first sample is copied verbatim and becomes the reference bSample for the
                // difference codes.
                if (conn.session.bits == 8) {
                    bSample = b[0];
                    eb[4] = b[0];
                    epos = 5;
                } else {
                    bSample = (b[0] << 8) | (b[1] & 0xff);
                    eb[4] = b[0];
                    eb[5] = b[1];
                    epos = 6;
                }
                int bitCount = 0;
                int c = 0;
                for (int i = 1; i < conn.session.buffersize; i++) {
                    if (conn.session.bits == 8) {
                        iSample = b[i];
                    } else {
                        iSample = (b[2 * i] << 8) | (b[2 * i + 1] & 0xff);
                    }
                    // Each sample is coded as its difference from the reconstructed previous value
                    // rather than the true one, so quantisation error does not build up along the
                    // block.
                    diff = iSample - bSample;
                    sign = (int) Math.signum(diff);

                    diff = Math.abs(diff);
                    // Log quantisation: l = round(k1 * ln(1 + |diff|)), then bSample advances by
                    // what a decoder rebuilds, sign * (e^(l/k1) - 1). E.g. k1 about 0.631 and diff
                    // 100 give l = round(2.91) = 3 and a rebuilt step of about 115.
                    dSample = k1 * Math.log1p(diff);
                    lSample = (int) Math.round(dSample);
                    dSample = sign * Math.expm1(lSample / k1);
                    bSample += (int) Math.round(dSample);

                    // Code = k2 + sign*l, so with 4-bit codes a zero difference is 8, the largest
                    // positive 15 and the largest negative 1; e.g. l = 3 upward is 11, binary
                    // 1011. The code is then left-aligned at bit 15.
                    lSample = k2 + sign * lSample;
                    lSample <<= 16 - conn.session.compressionbits;

                    // Codes are packed most significant bit first into consecutive bytes; a full
                    // byte is stored just before the next bit is added.
                    for (int j = 0; j < conn.session.compressionbits; j++) {
                        if (bitCount > 7) {
                            eb[epos++] = (byte) c;
                            bitCount = 0;
                            c = 0;
                        }
                        c <<= 1;
                        c |= (lSample & 0x8000) >>> 15;
                        lSample <<= 1;
                        bitCount++;
                    }
                }

                // The last, possibly partial byte is left-aligned, with zeros in its low bits.
                eb[epos] = (byte) (c << (8 - bitCount));
            } else {
                System.arraycopy(b, 0, eb, 0, bufferSize);
            }

            // send data to client
            if (!conn.session.closingaudio && conn.session.audioOut != null) {
                // A failure on the owner's stream stops the loop and raises both closing flags so
                // the blocked requests end.
                try {
                    conn.session.audioOut.write(eb);
                    conn.session.audioOut.flush();
                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR 1 in sendAudio: " + ex.getMessage());
                    conn.session.closingaudio = true;
                    conn.session.closingdata = true;
                    return;
                }
            }

            // send data to listeners
            for (Session ss : this.sessions.values()) {
                // A failing listener is only marked closing; the owner's stream keeps going.
                if (ss.port.equals(conn.session.port) & !ss.mainsession && ss.audioOut != null && !ss.closingaudio) {
                    try {
                        ss.audioOut.write(eb);
                        ss.audioOut.flush();
                    } catch (Throwable ex) {
                        this.debug(out, "*** ERROR 2 in sendAudio(): " + ex.getMessage());
                        ss.closingaudio = true;
                        ss.closingdata = true;
                    }
                }
            }
        }
    }

    /**
     * With no sound line there is nothing to send; the request simply blocks until closeAudio
     * raises closingaudio.
     */
    private void sendAudioNull(BufferedOutputStream out, Connection conn) {

        // wait for sender and listener threads to close
        while (!conn.session.closingaudio) {
            this.sleepn(this.loop);
        }
    }

    /**
     * Same handshake as closePort, for audio: raise closingaudio, wait up to 3 seconds for
     * openAudio to reset it, then clear regardless.
     */
    private void closeAudio(BufferedOutputStream out, Connection conn) {

        // wait for sender and listener threads to close
        if (!conn.session.closingaudio) {
            conn.session.closingaudio = true;
            long t0 = new java.util.Date().getTime() + 3000;
            while (conn.session.closingaudio && new java.util.Date().getTime() < t0) {
                this.sleepn(this.loop);
            }
        }
        conn.session.audioOut = null;
        conn.session.closingaudio = false;
        this.returnData(out, conn, "OK");
    }

    /**
     * Registers this request's stream on the caller's current session, normally the listener
     * session from openPortListen, where the main session's sendAudio finds it, then blocks until
     * closingaudio is raised.
     */
    private void openAudioListen(BufferedOutputStream out, Connection conn) {

        // set audio out for listener
        conn.session.audioOut = out;

        // return to client
        this.returnData(out, conn, "OK");

        // wait for sender and listener threads to close
        conn.session.closingaudio = false;
        while (!conn.session.closingaudio) {
            this.sleepn(this.loop);
        }
        conn.session.audioOut = null;
        conn.session.closingaudio = false;
    }

    private void closeAudioListen(BufferedOutputStream out, Connection conn) {

        // wait for sender and listener threads to close
        if (!conn.session.closingaudio) {
            conn.session.closingaudio = true;
            long t0 = new java.util.Date().getTime() + 3000;
            while (conn.session.closingaudio && new java.util.Date().getTime() < t0) {
                this.sleepn(this.loop);
            }
        }
        conn.session.audioOut = null;
        conn.session.closingaudio = false;
        this.returnData(out, conn, "OK");
    }

    /**
     * Applies client settings sent as NAME=VALUE entries joined by ||. Each entry is first relayed
     * to the port's listeners as PARAM:NAME=VALUE, then stored in the caller's client parameters,
     * where an empty value after '=' deletes the name; finally client.conf is rewritten.
     */
    private void sendParams(BufferedOutputStream out, Connection conn, String l) {

        String[] p = l.split("\\|\\|");

        // send parameters to the listeners
        for (Session ss : this.sessions.values()) {
            if (ss.port.equals(conn.session.port) & !ss.mainsession && ss.dataOut != null) {
                for (String param : p) {
                    this.sendData(out, ss.connection, "PARAM:" + param);
                }
            }
        }

        // set server and client parameters
        for (String param : p) {
            // Each entry is expected to contain '='; the name is everything before the first one.
            int n = param.indexOf("=");
            String paramName = param.substring(0, n);
            String paramValue;
            if (n == param.length() - 1) {
                paramValue = "";
                conn.client.params.remove(paramName);
            } else {
                paramValue = param.substring(n + 1);
                conn.client.params.put(paramName, paramValue);
            }

            // check parameters of interest
            if (paramName.contains("RECORDUSESQUELCH")) {
                // Names are matched by substring, so e.g. PORT1.FREQUENCY sets the session
                // frequency used in WAV file names; RECORDUSESQUELCH is tested before VSC.
                conn.session.usesquelch = Boolean.valueOf(paramValue);
            } else if (paramName.contains("VSC")) {
                conn.session.usevsc = Boolean.valueOf(paramValue);
            } else if (paramName.contains("FREQUENCY")) {
                conn.session.frequency = Long.valueOf(paramValue);
            }
        }

        this.saveClientConfig(out, conn);

        this.returnData(out, conn, "OK");
    }

    /**
     * Rewrites client.conf in the client's directory from the in-memory parameters, one NAME=VALUE
     * per CRLF line in HashMap order, creating directories on demand. Errors go to the caller as a
     * DEBUG line.
     */
    private synchronized void saveClientConfig(BufferedOutputStream out, Connection conn) {

        try {
            // check the clients dir
            File dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients");
            if (!dir.exists()) {
                dir.mkdir();
            }

            // check the client dir
            dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID);
            if (!dir.exists()) {
                dir.mkdir();
            }

            // save client configuration
            BufferedWriter f_out = new BufferedWriter(new FileWriter(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID + "/client.conf"));
            Iterator<String> it = conn.client.params.keySet().iterator();
            while (it.hasNext()) {
                String paramName = it.next();
                String paramValue = conn.client.params.get(paramName);
                f_out.write(paramName + "=" + paramValue + "\r\n");
            }
            f_out.close();
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in saveClientConfig(): " + ex.getMessage());
        }
    }

    /**
     * Sends the configuration a client should apply as PARAM: lines on this request's stream, then
     * OK. Server parameters come first, then lines of the relevant client.conf; names containing
     * .FREQUENCY, .BAND, .FILTER or .EQUSLIDER are held back in lparams and sent last, server ones
     * before client ones, so client values arrive after server values.
     */
    private synchronized void loadConfig(BufferedOutputStream out, Connection conn, String listen) {

        String filename;
        BufferedReader f_in = null;
        String l, lparams, paramName, paramValue;
        int n;

        // send server parameters (except band/freq/filter/eqslider)
        lparams = "";
        for (String pName : this.params.keySet()) {
            String pValue = this.params.get(pName);
            l = pName + "=" + pValue;
            if (pName.contains("FREQUENCY")) {
                // Any parameter name containing FREQUENCY updates the session frequency; the last
                // one seen wins, and client.conf is read after server.conf.
                conn.session.frequency = Long.valueOf(pValue);
            }
            if (pName.indexOf(".FREQUENCY") <= -1 && pName.indexOf(".BAND") <= -1 && pName.indexOf(".FILTER") <= -1 && pName.indexOf(".EQUSLIDER") <= -1) {
                this.returnData(out, conn, "PARAM:" + l);
            } else {
                lparams += l + "||";
            }
        }

        // client configuration - get and set client params
        Client client;
        // An empty argument means the caller owns the port, so its client parameters are cleared
        // and rebuilt from its file. Any other argument means a listener, which reads the file of
        // the main session's client without storing it.
        if (listen.isEmpty()) {
            // active session
            client = conn.client;
            client.params.clear();
        } else {
            // listening session
            client = this.getSession(conn.session.port, "").connection.client;
        }
        filename = this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + client.clientID + "/client.conf";
        if (new File(filename).exists()) {
            try {
                f_in = new BufferedReader(new FileReader(filename));
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR 3 in loadConfig(): " + ex.getMessage());
                this.returnData(out, conn, "ERROR");
                return;
            }

            while (true) {
                try {
                    l = f_in.readLine();
                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR 4 in loadConfig(): " + ex.getMessage());
                    try {
                        f_in.close();
                    } catch (Throwable ex2) {
                    }
                    this.returnData(out, conn, "ERROR");
                    return;
                }

                if (l == null) {
                    break;
                }

                // ** starts a comment: at position 0 the whole line is dropped, later it truncates
                // the line; lines without '=' are then ignored.
                n = l.indexOf("**");
                if (n == 0) {
                    l = "";
                } else if (n > 0) {
                    l = l.substring(0, n);
                }

                if (!l.isEmpty()) {
                    n = l.indexOf("=");
                    if (n > -1) {
                        paramName = l.substring(0, n);
                        paramValue = l.substring(n + 1);

                        if (listen.isEmpty()) {
                            client.params.put(paramName, paramValue);
                        }

                        if (paramName.contains("FREQUENCY")) {
                            conn.session.frequency = Long.valueOf(paramValue);
                        }

                        if (paramName.indexOf(".FREQUENCY") > -1 || paramName.indexOf(".BAND") > -1 || paramName.indexOf(".FILTER") > -1 || paramName.indexOf(".EQUSLIDER") > -1) {
                            lparams += l + "||";
                        } else {
                            this.returnData(out, conn, "PARAM:" + l);
                        }
                    }
                }
            }

            try {
                f_in.close();
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR 5 in loadConfig(): " + ex.getMessage());
                this.returnData(out, conn, "ERROR");
                return;
            }
        }

        // send band/freq/filter/eqslider data read from server.conf and client.conf
        if (!lparams.isEmpty()) {
            // The held-back entries were joined with || and are split again here into one PARAM:
            // line each.
            for (String param : lparams.split("\\|\\|")) {
                this.returnData(out, conn, "PARAM:" + param);
            }
        }

        this.returnData(out, conn, "OK");
    }

    /**
     * Reloads params from WEB-INF/server.conf with the same ** comment and NAME=VALUE rules as
     * client.conf and picks out WAVEFORM, INIT, LOGLEVEL and CHECKRECEIVER. If the file cannot be
     * opened, params stays empty and the heartbeat tries again on its next pass.
     */
    private void getConfig() {

        this.params.clear();

        String filename = this.getServletContext().getRealPath("/") + "/WEB-INF/server.conf";

        BufferedReader f_in;
        try {
            f_in = new BufferedReader(new FileReader(filename));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return;
        }

        // loglevel and waveform revert to defaults when their keys are absent; init and
        // checkreceiver keep their previous values.
        this.loglevel = 0;
        this.waveform = "";

        String l;
        int n;
        String paramName, paramValue;
        while (true) {
            try {
                // read line
                l = f_in.readLine();
            } catch (Throwable ex) {
                ex.printStackTrace();
                try {
                    f_in.close();
                } catch (Throwable ex2) {
                }
                return;
            }
            if (l == null) {
                try {
                    f_in.close();
                } catch (Throwable ex) {
                }
                return;
            }

            n = l.indexOf("**");
            if (n == 0) {
                l = "";
            } else if (n > 0) {
                l = l.substring(0, n);
            }

            if (!l.isEmpty()) {
                n = l.indexOf("=");
                if (n > -1) {
                    paramName = l.substring(0, n);
                    paramValue = l.substring(n + 1);

                    // set parameter
                    this.params.put(paramName, paramValue);

                    // check audio debug parameters
                    if (paramName.equals("WAVEFORM")) {
                        this.waveform = paramValue;
                    } else if (paramName.equals("INIT")) {
                        this.init = paramValue;
                    } else if (paramName.equals("LOGLEVEL")) {
                        this.loglevel = Integer.valueOf(paramValue);
                    } else if (paramName.equals("CHECKRECEIVER")) {
                        this.checkreceiver = Boolean.valueOf(paramValue);
                    }
                }
            }
        }
    }

    /**
     * Opens a new WAV file in the client's directory and writes a 44-byte PCM header with both
     * size fields 0, filled in later by recordStop. The name is the start time as
     * yyyy.MM.dd_HH.mm.ss, then the session frequency with digit groups joined by dots, e.g.
     * 145500000 becomes 145.500.000.
     */
    private void recordStart(BufferedOutputStream out, Connection conn) {

        // check the clients dir
        File dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients");
        if (!dir.exists()) {
            dir.mkdir();
        }

        // check the client dir
        dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID);
        if (!dir.exists()) {
            dir.mkdir();
        }

        String WavName = this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID + "/";
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,##0");
        // Grouping separators of the default locale, comma or space, are turned into dots.
        WavName += dateFormat.format(new java.util.Date()) + "_" + decimalFormat.format(conn.session.frequency).replace(",", ".").replace(" ", ".") + ".wav";

        try {
            // open the file
            conn.session.wav = new RandomAccessFile(new File(WavName), "rw");

            // write the header
            conn.session.wav.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, so every numeric field goes through the
            // little-endian helpers except the zero placeholders, which read the same either way.
            conn.session.wav.writeInt(0);
            conn.session.wav.writeBytes("WAVE");
            conn.session.wav.writeBytes("fmt ");
            conn.session.wav.writeInt(littleEndianInteger(16));
            conn.session.wav.writeShort(littleEndianShort(1));
            conn.session.wav.writeShort(littleEndianShort(1));
            // Mono PCM fields: sample rate, byte rate = rate * bits/8, block align = bits/8, then
            // bits; e.g. 8000 Hz at 16 bits gives 16000 and 2. They use the rate and bits from the
            // last OPENAUDIO.
            conn.session.wav.writeInt(littleEndianInteger(conn.session.samplerate));
            conn.session.wav.writeInt(littleEndianInteger(conn.session.samplerate * conn.session.bits / 8));
            conn.session.wav.writeShort(littleEndianShort(conn.session.bits / 8));
            conn.session.wav.writeShort(littleEndianShort(conn.session.bits));
            conn.session.wav.writeBytes("data");
            conn.session.wav.writeInt(0);

        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in recordStart(): " + ex.getMessage());
            this.returnData(out, conn, "ERROR");
            return;
        }

        conn.session.recordtime = 0;
        conn.session.recording = true;

        this.returnData(out, conn, "OK");
    }

    /**
     * Finishes a recording: stops further blocks, then patches the RIFF size at offset 4 with
     * length - 8 and the data size at offset 40 with length - 44; e.g. a 16044-byte file gets
     * 16036 and 16000. If no file is open, the null reference lands in the catch and ERROR is
     * returned.
     */
    private void recordStop(BufferedOutputStream out, Connection conn) {
        conn.session.recording = false;
        conn.session.recordtime = 0;
        try {
            // update the header
            conn.session.wav.seek(4);
            conn.session.wav.writeInt(this.littleEndianInteger((int) (conn.session.wav.length() - 8)));
            conn.session.wav.seek(40);
            conn.session.wav.writeInt(this.littleEndianInteger((int) (conn.session.wav.length() - 44)));

            // close the file
            conn.session.wav.close();

        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in recordStop(): " + ex.getMessage());
            this.returnData(out, conn, "ERROR");
            return;
        }
        this.returnData(out, conn, "OK");
    }

    /**
     * Pause and resume only toggle recording; the file stays open and recordtime keeps counting
     * from where it stopped.
     */
    private void recordPause(BufferedOutputStream out, Connection conn) {
        conn.session.recording = false;
        this.returnData(out, conn, "OK");
    }

    private void recordResume(BufferedOutputStream out, Connection conn) {
        conn.session.recording = true;
        this.returnData(out, conn, "OK");
    }

    /**
     * Converts a captured block to WAV sample order: 8-bit signed values become unsigned by adding
     * 128, e.g. -128 to 0 and 0 to 128, and 16-bit big-endian pairs are byte-swapped to
     * little-endian. Returns 0 on success and -1 after reporting a write error.
     */
    private int writeAudioChunk(BufferedOutputStream out, Connection conn, byte[] b) {

        byte[] wb = new byte[b.length];
        for (int i = 0; i < wb.length; i++) {
            wb[i] = 0;
        }
        if (conn.session.bits == 8) {
            for (int i = 0; i < b.length; i++) {
                wb[i] = (byte) (b[i] + 128);
            }
        } else {
            for (int i = 0; i < b.length; i += 2) {
                wb[i] = b[i + 1];
                wb[i + 1] = b[i];
            }
        }
        try {
            conn.session.wav.write(wb);
            return 0;
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in writeAudioChunk(): " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Swaps the two low bytes so that writeShort, which writes big-endian, puts them on disk in
     * little-endian order; e.g. 16 (0x0010) becomes 0x1000 and is written as the bytes 0x10, 0x00.
     */
    private short littleEndianShort(int x) {
        short r;
        r = (short) (x << 8);
        r += (short) (x >> 8);
        return r;
    }

    /**
     * Reverses the four bytes for writeInt; e.g. 8000 = 0x00001F40 becomes 0x401F0000 and is
     * written as 40 1F 00 00.
     */
    private int littleEndianInteger(int x) {
        int r;
        r = (x & 0xff) << 24;
        r += (x & 0xff00) << 8;
        r += (x & 0xff0000) >> 8;
        r += (x & 0xff000000) >> 24;
        return r;
    }

    // rejects names that could point outside the target directory
    private boolean isSafeFileName(String filename) {
        // E.g. a.wav passes, while ../x, sub/x and sub\x are refused.
        return !filename.contains("..") && !filename.contains("/") && !filename.contains("\\");
    }

    // rejects values that would break the line format of users.conf
    private boolean isSafeUserField(String value) {
        // '|' separates the three fields and CR or LF end a line as userLogin reads them; empty
        // values pass.
        return !value.contains("|") && !value.contains("\r") && !value.contains("\n");
    }

    /**
     * Lists the caller's files whose whole name matches the regex argument, e.g. .*\.wav, leaving
     * out client.conf. The reply is OK immediately followed by the names joined by '|', e.g.
     * OKa.wav|b.wav, or just OK when nothing matches or the directory does not exist.
     */
    private void fileList(BufferedOutputStream out, Connection conn, String filter) {

        File dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID);
        String l = "OK";
        for (String f : dir.exists() ? dir.list(new FileFilter(filter)) : new String[0]) {
            if (!f.equals("client.conf")) {
                l += f + "|";
            }
        }
        if (l.endsWith("|")) {
            l = l.substring(0, l.length() - 1);
        }
        this.returnData(out, conn, l);
    }

    private void fileDelete(BufferedOutputStream out, Connection conn, String filename) {

        if (!this.isSafeFileName(filename)) {
            this.returnData(out, conn, "Servlet Error: FileDelete");
            return;
        }

        // Deletion is limited to a plain name inside the caller's own client directory.
        File file = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID + "/" + filename);

        if (file.delete()) {
            this.returnData(out, conn, "OK");
        } else {
            this.returnData(out, conn, "Servlet Error: FileDelete");
        }
    }

    /**
     * Replies OK followed by one full URL per add-on file whose name matches the regex argument,
     * each ending in '|'; the :port part is left out when the local port is 80.
     */
    private void getAddons(BufferedOutputStream out, Connection conn, String filter) {

        File dir = new File(this.getServletContext().getRealPath("/addons"));
        String[] files = new String[0];
        try {
            files = dir.list(new FileFilter(filter));
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in getAddons(): " + ex.getMessage());
            this.returnData(out, conn, "ERROR");
        }

        String l = "OK";
        for (String f : files) {
            String url;
            if (conn.localPort == 80) {
                url = conn.scheme + "://" + conn.serverName + conn.contextPath + "/addons/" + f;
            } else {
                url = conn.scheme + "://" + conn.serverName + ":" + conn.localPort + conn.contextPath + "/addons/" + f;
            }
            l += url + "|";
        }

        this.returnData(out, conn, l);
    }

    /**
     * Copies a file from the caller's directory under WEB-INF into the webapp's temp directory,
     * where fileDownload reads it, then deletes temp files last modified more than 24 hours ago,
     * 86,400,000 ms.
     */
    private void fileCopyToTemp(BufferedOutputStream out, Connection conn, String filename) {

        if (!this.isSafeFileName(filename)) {
            this.debug(out, "*** ERROR in fileCopyToTemp(): Bad file name");
            this.returnData(out, conn, "ERROR");
            return;
        }

        // check the temp dir
        File dir = new File(this.getServletContext().getRealPath("/") + "temp");
        if (!dir.exists()) {
            dir.mkdir();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID + "/" + filename).getChannel();
            destination = new FileOutputStream(this.getServletContext().getRealPath("/") + "temp/" + filename).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in fileCopyToTemp(): " + ex.getMessage());
            this.returnData(out, conn, "ERROR");
            try {
                source.close();
                destination.close();
            } catch (Throwable ex2) {
            }
            return;
        }
        try {
            source.close();
        } catch (IOException ex) {
            this.debug(out, "*** ERROR in fileCopyToTemp(): " + ex.getMessage());
        }
        try {
            destination.close();
        } catch (IOException ex) {
            this.debug(out, "*** ERROR in fileCopyToTemp(): " + ex.getMessage());
        }

        String[] files = new String[0];
        try {
            files = dir.list();
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in fileGetUrl(): " + ex.getMessage());
        }

        for (String f : files) {
            File ff = new File(this.getServletContext().getRealPath("/") + "temp/" + f);
            if (new java.util.Date().getTime() - ff.lastModified() > 24 * 60 * 60 * 1000) {
                ff.delete();
            }
        }

        this.returnData(out, conn, "OK");
    }

    /**
     * The reverse of fileCopyToTemp: brings a file from temp into the caller's client directory,
     * then applies the same 24-hour cleanup to temp.
     */
    private void fileCopyFromTemp(BufferedOutputStream out, Connection conn, String filename) {

        if (!this.isSafeFileName(filename)) {
            this.debug(out, "*** ERROR in fileCopyFromTemp(): Bad file name");
            this.returnData(out, conn, "ERROR");
            return;
        }

        // check the client dir
        File dir = new File(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID);
        if (!dir.exists()) {
            dir.mkdir();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(this.getServletContext().getRealPath("/") + "temp/" + filename).getChannel();
            destination = new FileOutputStream(this.getServletContext().getRealPath("/") + "WEB-INF/clients/" + conn.client.clientID + "/" + filename).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in fileCopyFromTemp(): " + ex.getMessage());
            this.returnData(out, conn, "ERROR");
            try {
                source.close();
                destination.close();
            } catch (Throwable ex2) {
            }
            return;
        }
        try {
            source.close();
        } catch (IOException ex) {
            this.debug(out, "*** ERROR in fileCopyFromTemp(): " + ex.getMessage());
        }
        try {
            destination.close();
        } catch (IOException ex) {
            this.debug(out, "*** ERROR in fileCopyFromTemp(): " + ex.getMessage());
        }

        // delete files older that one day
        dir = new File(this.getServletContext().getRealPath("/") + "temp");
        String[] files = new String[0];
        try {
            files = dir.list();
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in fileGetUrl(): " + ex.getMessage());
        }

        for (String f : files) {
            File ff = new File(this.getServletContext().getRealPath("/") + "temp/" + f);
            if (new java.util.Date().getTime() - ff.lastModified() > 24 * 60 * 60 * 1000) {
                ff.delete();
            }
        }

        this.returnData(out, conn, "OK");
    }

    /**
     * Streams the raw bytes of a temp file onto this response with no OK and no trailing newline;
     * a refused name or a read error produces only a DEBUG line.
     */
    private void fileDownload(BufferedOutputStream out, Connection conn, String filename) {
        BufferedInputStream f_in = null;

        if (!this.isSafeFileName(filename)) {
            this.debug(out, "*** ERROR 0 in fileDownload(): Bad file name");
            return;
        }

        try {
            f_in = new BufferedInputStream(new FileInputStream(new File(this.getServletContext().getRealPath("/") + "/temp/" + filename)));
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR 0 in fileDownload(): " + ex.getMessage());
            return;
        }

        try {
            int n;
            while ((n = f_in.read()) != -1) {
                out.write(n);
            }
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR 1 in fileDownload(): " + ex.getMessage());
            try {
                f_in.close();
            } catch (IOException ex2) {
            }
            return;
        }

        try {
            f_in.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Checks user|password against users.conf lines of the form name|password|level. On a match
     * the connection's client becomes the Client registered under the user name, with the level
     * from the file, and the previous client goes to origclient; the reply is OK plus the level,
     * e.g. OK1. No match or no file gives INVALID.
     */
    private void userLogin(BufferedOutputStream out, Connection conn, String s) {

        int n = s.indexOf("|");
        if (n > -1) {

            String username = s.substring(0, n);
            String password = s.substring(n + 1);

            String filename = this.getServletContext().getRealPath("/") + "WEB-INF/users.conf";
            if (!new File(filename).exists()) {
                this.returnData(out, conn, "INVALID");
            } else {
                BufferedReader f_in = null;
                try {
                    f_in = new BufferedReader(new FileReader(filename));
                    String l;
                    while ((l = f_in.readLine()) != null) {
                        String[] userdata = l.split("\\|");
                        if (userdata.length == 3 && userdata[0].equals(username) && userdata[1].equals(password)) {
                            Client client = this.getClient(username);
                            // The level picks which level-suffixed server parameters, such as
                            // SHARE, LISTEN, TIMER and SCHEDULE, apply from now on.
                            client.level = Integer.valueOf(userdata[2]);
                            conn.origclient = conn.client;
                            conn.client = client;
                            this.returnData(out, conn, "OK" + userdata[2]);
                            f_in.close();
                            return;
                        }
                    }
                    f_in.close();
                    this.returnData(out, conn, "INVALID");
                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR 0 in userLogin(): " + ex.getMessage());
                    try {
                        f_in.close();
                    } catch (IOException ex2) {
                        this.debug(out, "*** ERROR 1 in userLogin(): " + ex.getMessage());
                    }
                    this.returnData(out, conn, "ERROR");
                }
            }
        } else {
            this.returnData(out, conn, "Servlet Error: Login (Bad command)");
        }
    }

    private void userLogout(BufferedOutputStream out, Connection conn) {
        conn.client = conn.origclient;
        this.returnData(out, conn, "OK");
    }

    /**
     * Adds name|password|0 to users.conf, refusing separators and path characters, since after
     * login the name is also a client directory name. The file is rebuilt from its well-formed
     * three-field lines plus the new one, so other lines are dropped; an existing name gives
     * USEREXISTS.
     */
    private void userCreate(BufferedOutputStream out, Connection conn, String s) {
        String username = "";
        String password = "";

        int pos = s.indexOf("|");
        if (pos > -1) {
            username = s.substring(0, pos);
            password = s.substring(pos + 1);

            if (!this.isSafeUserField(username) || !this.isSafeUserField(password) || !this.isSafeFileName(username)) {
                this.returnData(out, conn, "Servlet Error: New User (Bad command)");
                return;
            }

            // read users
            String filename = this.getServletContext().getRealPath("/") + "WEB-INF/users.conf";
            String users = "";
            if (new File(filename).exists()) {
                BufferedReader f_in = null;
                try {
                    f_in = new BufferedReader(new FileReader(filename));
                    String l;
                    while ((l = f_in.readLine()) != null) {
                        String[] userdata = l.split("\\|");
                        if (userdata.length == 3) {
                            if (userdata[0].equals(username)) {
                                f_in.close();
                                this.returnData(out, conn, "USEREXISTS");
                                return;
                            }
                            users += l + "\r\n";
                        }
                    }
                    f_in.close();
                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR 0 in userCreate(): " + ex.getMessage());
                    try {
                        f_in.close();
                    } catch (IOException ex2) {
                        this.debug(out, "*** ERROR in 1 userCreate(): " + ex.getMessage());
                    }
                    this.returnData(out, conn, "ERROR");
                    return;
                }
            }

            // write users.conf
            BufferedWriter f_out = null;
            try {
                f_out = new BufferedWriter(new FileWriter(this.getServletContext().getRealPath("/") + "WEB-INF/users.conf"));
                f_out.write(users);
                f_out.write(username + "|" + password + "|0\r\n");
                f_out.close();

                this.returnData(out, conn, "OK");

            } catch (Throwable ex) {
                this.debug(out, "*** ERROR 0 in userLogin(): " + ex.getMessage());
                try {
                    f_out.close();
                } catch (IOException ex2) {
                    this.debug(out, "*** ERROR 1 in userLogin(): " + ex.getMessage());
                }
                this.returnData(out, conn, "ERROR");
            }
        } else {
            this.returnData(out, conn, "Servlet Error: New User (Bad command)");
        }
    }

    /**
     * Changes the password of the user logged in on this connection. The request is refused unless
     * a login has replaced the original client and the named user is that client. users.conf is
     * rebuilt from its three-field lines with the new password on the matching line; levels and
     * order are kept.
     */
    private void userChangePassword(BufferedOutputStream out, Connection conn, String s) {
        String username = "";
        String password = "";

        int pos = s.indexOf("|");
        if (pos > -1) {
            username = s.substring(0, pos);
            password = s.substring(pos + 1);

            if (!this.isSafeUserField(username) || !this.isSafeUserField(password)) {
                this.returnData(out, conn, "Servlet Error: Change Password (Bad command)");
                return;
            }

            // only the user logged in on this connection changes its password
            if (conn.client == conn.origclient || !conn.client.clientID.equals(username)) {
                this.debug(out, "*** ERROR in userChangePassword(): Not logged in");
                this.returnData(out, conn, "ERROR");
                return;
            }

            // read users
            String filename = this.getServletContext().getRealPath("/") + "WEB-INF/users.conf";
            String users = "";
            if (new File(filename).exists()) {
                BufferedReader f_in = null;
                try {
                    f_in = new BufferedReader(new FileReader(filename));
                    String l;
                    while ((l = f_in.readLine()) != null) {
                        String[] userdata = l.split("\\|");
                        if (userdata.length == 3) {
                            if (userdata[0].equals(username)) {
                                users += userdata[0] + "|" + password + "|" + userdata[2] + "\r\n";
                            } else {
                                users += l + "\r\n";
                            }
                        }
                    }
                    f_in.close();
                } catch (Throwable ex) {
                    this.debug(out, "*** ERROR in 0 userChangePassword(): " + ex.getMessage());
                    try {
                        f_in.close();
                    } catch (IOException ex2) {
                        this.debug(out, "*** ERROR in 1 userChangePassword(): " + ex.getMessage());
                    }
                    this.returnData(out, conn, "ERROR");
                    return;
                }
            }

            // write users.conf
            BufferedWriter f_out = null;
            try {
                f_out = new BufferedWriter(new FileWriter(this.getServletContext().getRealPath("/") + "WEB-INF/users.conf"));
                f_out.write(users);
                f_out.close();

                this.returnData(out, conn, "OK");
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR in 0 userChangePassword(): " + ex.getMessage());
                try {
                    f_out.close();
                } catch (IOException ex2) {
                    this.debug(out, "*** ERROR 1 in userChangePassword(): " + ex.getMessage());
                }
                this.returnData(out, conn, "ERROR");
            }
        } else {
            this.returnData(out, conn, "Servlet Error: Change Password (Bad command)");
        }
    }

    /**
     * Writes a reply line to this request's own stream; a null stream means nothing is sent. A
     * write failure raises both closing flags of the connection's session.
     */
    private void returnData(BufferedOutputStream out, Connection conn, String data) {
        if (out != null) {
            try {
                if ((conn.debugLevel & 1) > 0) {
                    this.debug(out, "<-- " + data);
                }
                this.writeStream(out, data);
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR in returnData(): " + ex.getMessage());
                conn.session.closingdata = true;
                conn.session.closingaudio = true;
            }
        }
    }

    /**
     * Pushes a line on the long-lived data stream of conn's current session, which may belong to
     * another request than out; out only receives DEBUG lines. Nothing is sent while the session
     * is closing or has no stream, and a failed write raises both closing flags, which ends the
     * blocked loops.
     */
    private void sendData(BufferedOutputStream out, Connection conn, String data) {
        if (!conn.session.closingdata && conn.session.dataOut != null) {
            try {
                if ((conn.debugLevel & 1) > 0) {
                    this.debug(out, "<-- " + data);
                }
                this.writeStream(conn.session.dataOut, data);
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR in sendData(): " + ex.getMessage());
                conn.session.closingdata = true;
                conn.session.closingaudio = true;
            }
        }
    }

    /**
     * Passes a raw command to the receiver and replies OK or ERROR for the write alone; the
     * receiver's answer arrives later on the data stream through ReceiveData.
     */
    private void processCommand(BufferedOutputStream out, Connection conn, String command) {

        if (conn.session.dataOut != null) {
            this.returnData(out, conn, this.writeData(out, conn, command));
        } else {
            this.debug(out, "*** ERROR in processCommand(): Port is closed");
            this.returnData(out, conn, "ERROR");
        }
    }

    /**
     * Synchronized on the servlet, so commands from concurrent requests reach the serial port
     * whole; text is encoded with the platform default charset.
     */
    private synchronized String writeData(BufferedOutputStream out, Connection conn, String data) {

        try {
            conn.session.p_out.write(data.getBytes());
            conn.session.p_out.flush();
            return "OK";
        } catch (Throwable ex) {
            this.debug(out, "*** ERROR in writeData(): " + ex.getMessage());
            return "ERROR";
        }
    }

    /**
     * Single read of up to 1024 bytes with line breaks removed; returns an empty string when no
     * bytes came and ERROR on an I/O error.
     */
    private synchronized String readData(BufferedOutputStream out, Connection conn) {
        byte[] b = new byte[1024];
        int nread;

        try {
            nread = conn.session.p_in.read(b);
        } catch (IOException ex) {
            this.debug(out, "*** ERROR in readData(): " + ex.getMessage());
            return "ERROR";
        }

        if (nread > 0) {
            String s = new String(b, 0, nread);

            // remove line breaks
            s = s.replace("\n", "");
            s = s.replace("\r", "");
            return s;
        } else {
            return "";
        }
    }

    /**
     * Accepts names that match the regex as a whole through String.matches, so .*\.jar accepts
     * a.jar but jar alone does not.
     */
    private class FileFilter implements FilenameFilter {

        String regex = "";

        public FileFilter(String regex) {
            this.regex = regex;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.matches(regex));
        }
    }

    /**
     * Decides from timer and schedule whether this client may use a port now. First the off phase
     * of the timer denies access. Then SCHEDULEMODE<level>=ALLOW turns the schedule entries into
     * allowed windows, so outside them, and with no schedule at all, access is denied; any other
     * mode makes them denied windows.
     */
    private boolean isAllowedNow(BufferedOutputStream out, Connection conn) {

        Client client = conn.client;

        this.getClientSchedule(out, conn);

        // check timer
        long dt = new java.util.Date().getTime() - client.t_in;
        // With TIMER<level> true, access is denied while the time since t_in lies in (timeron,
        // timeron + timeroff]; e.g. with 30 and 10 minutes, 35 minutes after t_in is denied and 41
        // minutes is allowed again.
        if (client.timer && client.t_in > 0 && dt > client.timeron && dt <= client.timeron + client.timeroff) {
            return false;
        }

        // deny is true in ALLOW mode, so a matching entry returns true and no match returns false;
        // in any other mode the results flip.
        boolean deny = this.getParam("SCHEDULEMODE" + conn.client.level).equals("ALLOW");

        // check schedule
        if (client.schedule == null) {
            return !deny;
        } else {
            Calendar now = Calendar.getInstance();
            String day = "";
            // Days are numbered 1 for Monday through 7 for Sunday.
            switch (now.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    day = "7";
                    break;
                case Calendar.MONDAY:
                    day = "1";
                    break;
                case Calendar.TUESDAY:
                    day = "2";
                    break;
                case Calendar.WEDNESDAY:
                    day = "3";
                    break;
                case Calendar.THURSDAY:
                    day = "4";
                    break;
                case Calendar.FRIDAY:
                    day = "5";
                    break;
                case Calendar.SATURDAY:
                    day = "6";
                    break;
            }

            String hour = String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", now.get(Calendar.MINUTE));
            for (String s : client.schedule) {
                // Entries look like 08:00-17:30 12345: characters 0-4 are the start, 6-10 the end,
                // and from 12 on the day digits. Zero-padded times compare correctly as strings,
                // and both ends are inclusive, so 17:30 still matches.
                if (s.substring(12).indexOf(day) > -1 && s.substring(0, 5).compareTo(hour) <= 0 && s.substring(6, 11).compareTo(hour) >= 0) {
                    return deny;
                }
            }
            return !deny;
        }
    }

    /**
     * Probes a port by opening and at once closing it, with the same 10 tries and random back-off
     * as openPort; every failed try also sends a DEBUG line to the caller.
     */
    private boolean isPortFree(BufferedOutputStream out, Connection conn, String port) {

        boolean free = false;
        for (int i = 0; i < 10; i++) {
            try {
                CommPortIdentifier portID = CommPortIdentifier.getPortIdentifier(port);
                SerialPort serialport = (SerialPort) portID.open(this.getClass().getName(), 1000);
                serialport.close();
                free = true;
                break;
            } catch (Throwable ex) {
                this.debug(out, "*** ERROR in isPortFree(): " + ex.getMessage());
                this.sleepn((long) (200.0 * Math.random()));
            }
        }
        return free;
    }

    /**
     * Refreshes the client's timer and schedule from the server parameters of its level, so
     * configuration reloads and level changes from login take effect at the next check.
     */
    private void getClientSchedule(BufferedOutputStream out, Connection conn) {

        Client client = conn.client;

        // set timer parameters
        client.timer = this.getParam("TIMER" + client.level).equals("true");
        // Minutes become milliseconds; the "0" prefix turns a missing value into 0, e.g. "15"
        // becomes "015", 15 minutes, 900,000 ms.
        client.timeron = 60000 * Integer.valueOf("0" + this.getParam("TIMERON" + client.level).trim());
        client.timeroff = 60000 * Integer.valueOf("0" + this.getParam("TIMEROFF" + client.level).trim());

        // set schedule
        String sSchedule = this.getParam("SCHEDULE" + client.level);

        if (sSchedule.isEmpty()) {
            client.schedule = null;
        } else {

            // split individual schedules
            String[] aSchedule = sSchedule.split("\\|");

            // split drops trailing empty strings, so a value made only of '|' yields an empty
            // array and no schedule.
            if (aSchedule.length > 0) {
                client.schedule = aSchedule;
            } else {
                client.schedule = null;
            }
        }
    }

    /**
     * Every protocol line ends with one '\n' and is flushed at once; synchronized on the servlet
     * so lines from request threads, the serial event thread and background threads do not
     * interleave.
     */
    private synchronized void writeStream(BufferedOutputStream out, String s) throws IOException {

        byte[] sb = s.getBytes();
        byte[] b = new byte[sb.length + 1];
        System.arraycopy(sb, 0, b, 0, sb.length);
        b[sb.length] = '\n';
        out.write(b);
        out.flush();
    }

    /**
     * Reads at most 1024 bytes, stopping at end of stream or at the first '#', which is consumed
     * but not returned; e.g. GETPORTS#extra gives GETPORTS and leaves extra unread.
     */
    private String readStream(BufferedInputStream in) throws IOException {

        byte[] b = new byte[1024];
        int i;
        int c;
        for (i = 0; i < 1024; i++) {
            c = in.read();
            if (c == -1 || c == '#') {
                break;
            }
            b[i] = (byte) c;
        }

        return new String(b, 0, i);
    }

    private void setDebugLevel(BufferedOutputStream out, Connection conn, String s) {
        // Any integer is accepted and only bit 0 is tested, e.g. DEBUG1 turns echoing on and
        // DEBUG0 turns it off.
        conn.debugLevel = Integer.valueOf(s);
        this.returnData(out, conn, "OK");
    }

    private void debug(BufferedOutputStream out, Object s) {

        try {
            // Line breaks are stripped so a multi-line message stays one protocol line.
            this.writeStream(out, "DEBUG" + String.valueOf(s).replace("\r", "").replace("\n", ""));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void sleepn(long n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            // The interrupt flag is restored so the heartbeat loop, which also calls sleepn, still
            // sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes a level-0 dump of all sessions, connections, clients and server parameters to the
     * log, then sends CLOSE to every session with a data stream, waits 5 seconds and, for each
     * session, writes the power-off command and closes its port; sessions without a port fail
     * quietly in the catch.
     */
    private void ghost(BufferedOutputStream out, Connection conn) {

        // Level 0 entries pass log's filter whenever LOGLEVEL is not negative.
        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "*** GHOST DEBUG");

        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "--- Sessions");
        for (String k : this.sessions.keySet()) {
            this.log(out, conn, 0, "");
            this.log(out, conn, 0, "sessions.KEY:" + k);
            if (this.sessions.get(k).connection == null) {
                this.log(out, conn, 0, "sessions.connection:null");
            } else {
                this.log(out, conn, 0, "sessions.connection.connectionID:" + this.sessions.get(k).connection.connectionID);
            }
            this.log(out, conn, 0, "sessions.mainsession:" + this.sessions.get(k).mainsession);
            this.log(out, conn, 0, "sessions.port:" + this.sessions.get(k).port);
            this.log(out, conn, 0, "sessions.dataOut:" + this.sessions.get(k).dataOut);
            this.log(out, conn, 0, "sessions.audioOut:" + this.sessions.get(k).audioOut);
            this.log(out, conn, 0, "sessions.closingdata:" + this.sessions.get(k).closingdata);
            this.log(out, conn, 0, "sessions.closingaudio:" + this.sessions.get(k).closingaudio);
            this.log(out, conn, 0, "sessions.serialport:" + this.sessions.get(k).serialport);
            this.log(out, conn, 0, "sessions.p_in:" + this.sessions.get(k).p_in);
            this.log(out, conn, 0, "sessions.p_out:" + this.sessions.get(k).p_out);
            this.log(out, conn, 0, "sessions.device:" + this.sessions.get(k).device);
            this.log(out, conn, 0, "sessions.samplerate:" + this.sessions.get(k).samplerate);
            this.log(out, conn, 0, "sessions.bits:" + this.sessions.get(k).bits);
            this.log(out, conn, 0, "sessions.buffersize:" + this.sessions.get(k).buffersize);
            this.log(out, conn, 0, "sessions.closingdata:" + this.sessions.get(k).closingdata);
            this.log(out, conn, 0, "sessions.compression:" + this.sessions.get(k).compression);
            this.log(out, conn, 0, "sessions.compressionbits:" + this.sessions.get(k).compressionbits);
            this.log(out, conn, 0, "sessions.line:" + this.sessions.get(k).line);
            this.log(out, conn, 0, "sessions.recording:" + this.sessions.get(k).recording);
            this.log(out, conn, 0, "sessions.recordtime:" + this.sessions.get(k).recordtime);
            this.log(out, conn, 0, "sessions.usesquelch:" + this.sessions.get(k).usesquelch);
            this.log(out, conn, 0, "sessions.squelch:" + this.sessions.get(k).squelch);
            this.log(out, conn, 0, "sessions.usevsc:" + this.sessions.get(k).usevsc);
            this.log(out, conn, 0, "sessions.vsc:" + this.sessions.get(k).vsc);
            this.log(out, conn, 0, "sessions.frequency:" + this.sessions.get(k).frequency);
            this.log(out, conn, 0, "sessions.wav:" + this.sessions.get(k).wav);
        }

        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "--- Connections");
        for (String k : this.connections.keySet()) {
            this.log(out, conn, 0, "");
            this.log(out, conn, 0, "connections.connectionID:" + this.connections.get(k).connectionID);
            if (this.connections.get(k).client == null) {
                this.log(out, conn, 0, "connections.client:null");
            } else {
                this.log(out, conn, 0, "connections.client.clientID:" + this.connections.get(k).client.clientID);
            }
            if (this.connections.get(k).origclient == null) {
                this.log(out, conn, 0, "connections.origclient:null");
            } else {
                this.log(out, conn, 0, "connections.origclient.clientID:" + this.connections.get(k).origclient.clientID);
            }
            if (this.connections.get(k).session == null) {
                this.log(out, conn, 0, "connections.session:null");
            } else {
                this.log(out, conn, 0, "connections.session.port:" + this.connections.get(k).session.port);
            }
            this.log(out, conn, 0, "connections.debugLevel:" + this.connections.get(k).debugLevel);
            this.log(out, conn, 0, "connections.remoteAddr:" + this.connections.get(k).remoteAddr);
            this.log(out, conn, 0, "connections.localPort:" + this.connections.get(k).localPort);
            this.log(out, conn, 0, "connections.scheme:" + this.connections.get(k).scheme);
            this.log(out, conn, 0, "connections.serverName:" + this.connections.get(k).serverName);
            this.log(out, conn, 0, "connections.contextPath:" + this.connections.get(k).contextPath);
        }

        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "--- Clients");
        for (String k : this.clients.keySet()) {
            this.log(out, conn, 0, "");
            this.log(out, conn, 0, "clients.clientID:" + this.clients.get(k).clientID);
            this.log(out, conn, 0, "clients.level:" + this.clients.get(k).level);
            this.log(out, conn, 0, "clients.timer:" + this.clients.get(k).timer);
            this.log(out, conn, 0, "clients.timeron:" + this.clients.get(k).timeron);
            this.log(out, conn, 0, "clients.timeroff:" + this.clients.get(k).timeroff);
            this.log(out, conn, 0, "clients.t_in:" + this.clients.get(k).t_in);
            this.log(out, conn, 0, "clients.schedule:" + this.clients.get(k).schedule);
            for (String p : this.clients.get(k).params.keySet()) {
                this.log(out, conn, 0, "clients.params:" + p + "=" + this.clients.get(k).params.get(p));
            }
        }

        this.log(out, conn, 0, "");
        this.log(out, conn, 0, "--- Server parameters");
        this.log(out, conn, 0, "");
        for (String k : this.params.keySet()) {
            this.log(out, conn, 0, k + "=" + this.params.get(k));
        }

        // close all sessions
        for (String k : this.sessions.keySet()) {
            if (this.sessions.get(k).dataOut != null) {
                this.sendData(this.sessions.get(k).dataOut, this.sessions.get(k).connection, "CLOSE");
            }
        }

        // wait 5 seconds
        this.sleepn(5000);

        for (String k : this.sessions.keySet()) {
            try {
                this.sessions.get(k).p_out.write(("H100\r\n").getBytes());
                this.sessions.get(k).p_out.flush();
                this.sessions.get(k).serialport.close();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Finds the ID slot in the client jar: scans for the marker, reads the 16 bytes after it and
     * returns them when they hold a real ID. A slot of sixteen 'F' characters is overwritten with
     * a random 16-digit hex ID and scanning continues, so every such slot gets the same ID.
     * Returns an empty string when the file is missing or unreadable, or no marker is found.
     */
    private String readSiteID() {

        RandomAccessFile file = null;
        String id = "";
        int c = 0;
        int s = 0;
        long pos;
        byte[] b;
        String fid;
        try {
            // search for the "_31243350" marker in PCRClient.jar
            file = new RandomAccessFile(new File(this.getServletContext().getRealPath("/") + "/PCRClient.jar"), "rw");

            while (c != -1) {

                // s counts marker characters matched so far and any mismatch resets it to 0; after
                // the ninth, pos records the offset just past the marker and the loop ends on its
                // next test.
                for (pos = 0; (((c = file.read()) != -1) & pos == 0);) {
                    if (s == 0 & c == '_') {
                        s++;
                    } else if (s == 1 & c == '3') {
                        s++;
                    } else if (s == 2 & c == '1') {
                        s++;
                    } else if (s == 3 & c == '2') {
                        s++;
                    } else if (s == 4 & c == '4') {
                        s++;
                    } else if (s == 5 & c == '3') {
                        s++;
                    } else if (s == 6 & c == '3') {
                        s++;
                    } else if (s == 7 & c == '5') {
                        s++;
                    } else if (s == 8 & c == '0') {
                        pos = file.getFilePointer();
                    } else {
                        s = 0;
                    }
                }

                if (pos != 0) {
                    b = new byte[16];
                    file.seek(pos);
                    file.read(b);
                    fid = new String(b);
                    if (fid.equals("FFFFFFFFFFFFFFFF")) {
                        if (id.isEmpty()) {
                            // create a 64-bit random hex string
                            SecureRandom random = new SecureRandom();
                            random.setSeed((new java.util.Date()).getTime());
                            // %016x pads the 64-bit number to exactly 16 hex digits, the width of
                            // the slot.
                            id = String.format("%016x", new BigInteger(64, random));
                        }

                        // write the ID into the jar file
                        file.seek(pos);
                        file.write(id.getBytes());
                    } else {
                        id = fid;
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            id = "";
        }
        try {
            file.close();
        } catch (IOException ex) {
        }
        return id;
    }

    /**
     * Background loop that runs every 5 seconds from init until destroy interrupts it.
     */
    private class Heartbeat extends Thread {

        @Override
        public void run() {

            long t = 0, t0 = 0;

            while (!Thread.currentThread().isInterrupted()) {
                // Configuration is loaded on every pass while PORTS is empty, so loading is
                // retried until server.conf defines ports; checkPre22 then rewrites level-less
                // keys in memory.
                if (PCRServer.this.getParam("PORTS").isEmpty()) {
                    // load configuration
                    PCRServer.this.getConfig();

                    // check for pre 2.2 parameters, and change accordingly
                    PCRServer.this.checkPre22();
                }

                // If not contacted PCROnLine yet make one
                if (!PCRServer.this.pcronlinecontacted) {
                    // Announce PCRServer to PCROnLine
                    PCRServer.this.pcrOnLineAnnounce();
                    // An update follows the announce request one second later; both run on their
                    // own threads and both set pcronlinecontacted from their reply.
                    PCRServer.this.sleepn(1000);
                    PCRServer.this.pcrOnLineUpdate();
                }

                // If PCROnLine contacted, make an update every minute
                t = new java.util.Date().getTime();

                // t0 starts at 0, so the first pass qualifies; afterwards updates go out at most
                // once per minute and only with PCRONLINE=true.
                if (t - t0 > 60000) {
                    t0 = t;
                    if (PCRServer.this.pcronlinecontacted && Boolean.parseBoolean(PCRServer.this.getParam("PCRONLINE"))) {
                        PCRServer.this.pcrOnLineUpdate();
                    }
                }

                // Set RTS on open serial ports
                if (PCRServer.this.getParam("RTSALWAYSON").isEmpty() || Boolean.parseBoolean(PCRServer.this.getParam("RTSALWAYSON"))) {
                    // RTS is re-asserted on every session's port unless RTSALWAYSON is set to
                    // something other than true.
                    for (Session ss : PCRServer.this.sessions.values()) {
                        if (ss.serialport != null) {
                            ss.serialport.setRTS(true);
                        }
                    }
                }

                // Check for orphanated sessions (audio or data ports left open after client disconnect) and close them
                for (Session ss : PCRServer.this.sessions.values()) {
                    // A session counts as orphaned when exactly one of dataOut and audioOut is set
                    // and neither closing flag is raised. After two consecutive such passes, 5 s
                    // apart, both streams are dropped and its serial port and sound line closed;
                    // any other state resets the count.
                    if (!ss.closingaudio && !ss.closingdata && ((ss.dataOut == null) ^ (ss.audioOut == null))) {
                        ss.orphancount++;
                    } else {
                        ss.orphancount = 0;
                    }
                    if (ss.orphancount > 1) {
                        ss.audioOut = null;
                        ss.dataOut = null;
                        if (ss.serialport != null) {
                            ss.serialport.close();
                        }
                        if (ss.line != null) {
                            ss.line.close();
                        }
                        ss.orphancount = 0;
                    }
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Starts a thread that sends the site description to the directory server: PUB or PRI, site
     * ID, version, build, OS name, version and architecture, ports and receiver names, plus
     * antenna, station, town, country, operator, email, web page and client link when PCRONLINE is
     * true. Fields are joined by '|' and per-port lists by ';'.
     */
    private void pcrOnLineAnnounce() {
        (new Thread() {
            public void run() {
                if (PCRServer.this.getParam("PORTS").isEmpty()) {
                    return;
                }

                boolean pub = Boolean.parseBoolean(PCRServer.this.getParam("PCRONLINE"));

                String s = "";

                // PUB|PRI
                s = s.concat(pub ? "PUB" : "PRI");

                // Site ID
                s = s.concat("|");
                s = s.concat(PCRServer.this.siteID);

                // PCRServer Version number
                s = s.concat("|");
                s = s.concat(version);

                // PCRServer Build number
                s = s.concat("|");
                s = s.concat(build);

                // PC System Info
                s = s.concat("|");
                s = s.concat(System.getProperty("os.name"));
                s = s.concat("|");
                s = s.concat(System.getProperty("os.version"));
                s = s.concat("|");
                s = s.concat(System.getProperty("os.arch"));

                // Ports
                s = s.concat("|");
                for (String port : PCRServer.this.getParam("PORTS").split("\\|")) {
                    s = s.concat(port);
                    s = s.concat(";");
                }
                // Strips the ';' after the last list item, e.g. ports COM1|COM2 become COM1;COM2.
                if (s.charAt(s.length() - 1) == ';') {
                    s = s.substring(0, s.length() - 1);
                }

                // Receivers names
                s = s.concat("|");
                for (String port : PCRServer.this.getParam("PORTS").split("\\|")) {
                    s = s.concat(PCRServer.this.getParam(port + ".RECEIVER"));
                    s = s.concat(";");
                }
                if (s.charAt(s.length() - 1) == ';') {
                    s = s.substring(0, s.length() - 1);
                }

                if (pub) {
                    // Antenna
                    s = s.concat("|");
                    for (String port : PCRServer.this.getParam("PORTS").split("\\|")) {
                        s = s.concat(PCRServer.this.getParam(port + ".ANTENNA"));
                        s = s.concat(";");
                    }
                    if (s.charAt(s.length() - 1) == ';') {
                        s = s.substring(0, s.length() - 1);
                    }

                    // StationInfo
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("STATION"));

                    // Town
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("TOWN"));

                    // Country
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("COUNTRY"));

                    // OperatorInfo
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("OPERATOR"));

                    // Email
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("EMAIL"));

                    // WebPage
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("WEBPAGE"));

                    // Links to PCRClient
                    s = s.concat("|");
                    s = s.concat(PCRServer.this.getParam("PCRONLINECLIENT"));
                }

                PCRServer.this.pcronlinecontacted = PCRServer.this.pcrOnLineSendRequest(s).startsWith("OK");
            }
        }).start();
    }

    /**
     * Starts a thread that reports the site ID and, when public, each port with a status from the
     * level-0 settings: REGISTERED when SHARE0 is false, FREE without a main session, LISTEN when
     * LISTEN0 allows listening, otherwise BUSY.
     */
    private void pcrOnLineUpdate() {
        (new Thread() {
            public void run() {
                if (PCRServer.this.getParam("PORTS").isEmpty()) {
                    return;
                }

                boolean pub = Boolean.parseBoolean(PCRServer.this.getParam("PCRONLINE"));
                boolean share = PCRServer.this.getParam("SHARE0").isEmpty() ? true : Boolean.parseBoolean(PCRServer.this.getParam("SHARE0"));
                boolean listen = PCRServer.this.getParam("LISTEN0").isEmpty() ? true : Boolean.parseBoolean(PCRServer.this.getParam("LISTEN0"));

                String s = "";

                // PUB|PRI
                s = s.concat(pub ? "PUB" : "PRI");

                // Site ID
                s = s.concat("|");
                s = s.concat(PCRServer.this.siteID);

                // Dynamic data
                if (pub) {
                    // Ports
                    s = s.concat("|");
                    for (String port : PCRServer.this.getParam("PORTS").split("\\|")) {
                        s = s.concat(port);
                        s = s.concat(";");
                    }
                    if (s.charAt(s.length() - 1) == ';') {
                        s = s.substring(0, s.length() - 1);
                    }

                    // Status REGISTERED; FREE; LISTEN; BUSY
                    s = s.concat("|");
                    // getSession registers an empty main session for any port not used yet, which
                    // then reads as FREE.
                    for (String port : PCRServer.this.getParam("PORTS").split("\\|")) {
                        if (!share) {
                            s = s.concat("REGISTERED");
                        } else if (PCRServer.this.getSession(port, "").dataOut == null) {
                            s = s.concat("FREE");
                        } else if (listen) {
                            s = s.concat("LISTEN");
                        } else {
                            s = s.concat("BUSY");
                        }
                        s = s.concat(";");
                    }
                    if (s.charAt(s.length() - 1) == ';') {
                        s = s.substring(0, s.length() - 1);
                    }
                }

                PCRServer.this.pcronlinecontacted = PCRServer.this.pcrOnLineSendRequest(s).startsWith("OK");
            }
        }).start();
    }

    /**
     * Starts a thread that asks the directory server for the current release, sending the site ID
     * and the caller's address. A reply that sorts after version under String.compareTo, e.g. 2.3
     * against 2.2, is stored in newversion and pushed to the caller; an empty reply sorts before
     * it and is ignored.
     */
    private void getVersion(BufferedOutputStream out, Connection conn) {
        (new Thread() {
            public void run() {
                String ver = PCRServer.this.pcrOnLineSendRequest("VER|" + PCRServer.this.siteID + "|" + conn.remoteAddr);

                // remove line breaks
                ver = ver.replace("\r", "");
                ver = ver.replace("\n", "");

                if (ver.compareTo(version) > 0) {
                    PCRServer.this.newversion = "VERSION" + ver;
                    PCRServer.this.sendData(out, conn, "VERSION" + ver);
                }
            }
        }).start();
    }

    /**
     * Sends data to a fixed path under PCRONLINESERVER, or under a built-in default address when
     * that is empty, and returns the text of a single read of at most 1024 reply bytes. Any
     * failure returns an empty string, including an empty reply, where read gives -1 and the
     * String constructor throws.
     */
    private String pcrOnLineSendRequest(String data) {

        InputStream in = null;
        OutputStream out = null;

        int n;
        byte[] b = new byte[1024];

        // Set PCROnLine server
        String urlserver = this.getParam("PCRONLINESERVER");
        if (urlserver.isEmpty()) {
            urlserver = "http://directory-server.example";
        }

        try {

            // Connect to PCROnline
            java.net.URL url = new java.net.URL(urlserver + "/PCROnLine");
            java.net.URLConnection urlconn = url.openConnection();
            urlconn.setDoInput(true);
            urlconn.setDoOutput(true);
            urlconn.setUseCaches(false);
            urlconn.setRequestProperty("Content-Type", "application/octet-stream");

            // Send data to PCROnLine
            out = new BufferedOutputStream(urlconn.getOutputStream());
            out.write(data.getBytes());
            out.flush();
            out.close();

            // Read the reply from PCROnLine
            in = new BufferedInputStream(urlconn.getInputStream());

            n = in.read(b);

            in.close();

            return new String(b, 0, n);

        } catch (Throwable ex) {
            ex.printStackTrace();

            try {
                in.close();
            } catch (Throwable ex2) {
            }
            try {
                out.close();
            } catch (Throwable ex2) {
            }
            return "";
        }
    }

    /**
     * Rewrites level-less keys in memory after each getConfig; server.conf itself is not changed.
     * LISTEN, SHARE, TIMERON and TIMEROFF are copied to their 0, 1 and 2 forms and removed, and
     * REGISTERED=true forces SHARE0=false.
     */
    private void checkPre22() {
        String s;
        s = this.getParam("LISTEN");
        if (!s.isEmpty()) {
            this.params.put("LISTEN0", s);
            this.params.put("LISTEN1", s);
            this.params.put("LISTEN2", s);
            this.params.remove("LISTEN");
        }
        s = this.getParam("SHARE");
        if (!s.isEmpty()) {
            this.params.put("SHARE0", s);
            this.params.put("SHARE1", s);
            this.params.put("SHARE2", s);
            this.params.remove("SHARE");
        }
        if (Boolean.parseBoolean(this.getParam("REGISTERED"))) {
            this.params.put("SHARE0", "false");
            this.params.remove("REGISTERED");
        }
        s = this.getParam("SCHEDULE0");
        // A SCHEDULE<n> holding true or false has the combined timer|schedule form, e.g.
        // true|08:00-17:00 12345 becomes TIMER0=true and SCHEDULE0=08:00-17:00 12345 with
        // SCHEDULEMODE0=DENY; without '|' the whole value is the timer and the schedule is
        // removed.
        if (s.contains("true") || s.contains("false")) {
            this.params.put("SCHEDULEMODE0", "DENY");
            int n = s.indexOf("|");
            if (n > -1) {
                this.params.put("TIMER0", s.substring(0, n));
                this.params.put("SCHEDULE0", s.substring(n + 1));
            } else {
                this.params.put("TIMER0", s);
                this.params.remove("SCHEDULE0");
            }
        }
        s = this.getParam("SCHEDULE1");
        if (s.contains("true") || s.contains("false")) {
            this.params.put("SCHEDULEMODE1", "DENY");
            int n = s.indexOf("|");
            if (n > -1) {
                this.params.put("TIMER1", s.substring(0, n));
                this.params.put("SCHEDULE1", s.substring(n + 1));
            } else {
                this.params.put("TIMER1", s);
                this.params.remove("SCHEDULE1");
            }
        }
        s = this.getParam("SCHEDULE2");
        if (s.contains("true") || s.contains("false")) {
            this.params.put("SCHEDULEMODE2", "DENY");
            int n = s.indexOf("|");
            if (n > -1) {
                this.params.put("TIMER2", s.substring(0, n));
                this.params.put("SCHEDULE2", s.substring(n + 1));
            } else {
                this.params.put("TIMER2", s);
                this.params.remove("SCHEDULE2");
            }
        }
        s = this.getParam("TIMERON");
        if (!s.isEmpty()) {
            this.params.put("TIMERON0", s);
            this.params.put("TIMERON1", s);
            this.params.put("TIMERON2", s);
            this.params.remove("TIMERON");
        }
        s = this.getParam("TIMEROFF");
        if (!s.isEmpty()) {
            this.params.put("TIMEROFF0", s);
            this.params.put("TIMEROFF1", s);
            this.params.put("TIMEROFF2", s);
            this.params.remove("TIMEROFF");
        }
        // Each digit 0, 1 or 2 in BLOCKFREQAPPLIES copies BLOCKFREQMODE and BLOCKFREQLIST to that
        // level's BLOCKFREQMODE<n> and BLOCKFREQ<n>; the three source keys are then removed.
        s = this.getParam("BLOCKFREQAPPLIES");
        if (s.contains("0")) {
            this.params.put("BLOCKFREQMODE0", this.getParam("BLOCKFREQMODE"));
            this.params.put("BLOCKFREQ0", this.getParam("BLOCKFREQLIST"));
        }
        if (s.contains("1")) {
            this.params.put("BLOCKFREQMODE1", this.getParam("BLOCKFREQMODE"));
            this.params.put("BLOCKFREQ1", this.getParam("BLOCKFREQLIST"));
        }
        if (s.contains("2")) {
            this.params.put("BLOCKFREQMODE2", this.getParam("BLOCKFREQMODE"));
            this.params.put("BLOCKFREQ2", this.getParam("BLOCKFREQLIST"));
        }
        this.params.remove("BLOCKFREQAPPLIES");
        this.params.remove("BLOCKFREQMODE");
        this.params.remove("BLOCKFREQLIST");
    }
}
