/*
 * Shared setup for the web-application tests. Once per JVM the static block launches receiver.py
 * on the serial port PORT, and its output collects in received. start copies the web application
 * to a temporary directory, writes server.conf and runs it in an embedded Tomcat on a free port.
 * send, post and Reply speak raw HTTP/1.0 POSTs whose From header names the client. openPort and
 * close keep opened up to date, so stop() can close the sessions that are still open before Tomcat
 * shuts down.
 */
package com.dradaren.PCRServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;

// Runs the web application in an embedded Tomcat 9, with the stand-in receiver on PORT.
abstract class Harness {

    /**
     * The serial port name comes from a system property and is null when that property is unset.
     */
    static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
    static final int DIRECTORY = 18089;
    /**
     * Shared by every test in the JVM, so tests note its length as a mark and search only the
     * output printed after it.
     */
    static final StringBuffer received = new StringBuffer();

    static {
        try {
            Process p = run(received, "python3", "stubs/receiver.py", PORT);
            // Ends the receiver process when the JVM exits, since no test stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // starts a stand-in and, once it has said that it runs, collects what it prints
    static Process run(StringBuffer printed, String... command) throws IOException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the process prints its first line and discards that line, so run returns
        // only once the process is running.
        r.readLine();
        // A daemon thread, so it never keeps the JVM alive; StringBuffer is synchronized, so tests
        // may read while it appends.
        Thread t = new Thread(() -> r.lines().forEach(l -> printed.append(l).append('\n')));
        t.setDaemon(true);
        t.start();
        return p;
    }

    Tomcat tomcat;
    File app;
    int port;
    /**
     * From names whose port is open.
     */
    List<String> opened = new ArrayList<>();
    /**
     * The stream answering the latest OPENAUDIO; each openPort replaces it.
     */
    InputStream audio;

    // deploys a copy of the web application with the stand-in client jar and this server.conf
    void start(String conf) throws Exception {
        app = Files.createTempDirectory("app").toFile();
        Path src = Path.of("src/main/webapp");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = app.toPath().resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Replaces the client jar, into which the server writes its site ID at start-up (see
        // ServerTest).
        Files.copy(Path.of("stubs/webapp/PCRClient.jar"), file("PCRClient.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The PCRONLINESERVER line comes first, then the test's own settings.
        Files.writeString(file("WEB-INF/server.conf").toPath(), "PCRONLINESERVER=http://127.0.0.1:" + DIRECTORY + "\n" + conf + "\n");
        tomcat = new Tomcat();
        tomcat.setBaseDir(app + ".tomcat");
        // Port 0 lets the system choose a free port, which is read back after the start.
        tomcat.setPort(0);
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // getConnector creates the connector if there is none; without it Tomcat would not listen.
        tomcat.getConnector();
        tomcat.addWebapp("", app.getPath());
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
        // Polls up to 50 times, 100 ms apart (about 5 s), until GETPORTS answers something
        // non-blank; it goes on without failing if the answer stays blank.
        for (int i = 0; i < 50 && post("x", "GETPORTS").trim().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterEach
    void stop() throws Exception {
        // Iterates over a copy because close removes each name from opened.
        for (String from : new ArrayList<>(opened)) {
            close(from);
        }
        tomcat.stop();
        tomcat.destroy();
    }

    File file(String name) {
        return new File(app, name);
    }

    // sends one command; the answer streams from the returned input
    InputStream send(String from, String command) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // An answer that stalls for 30 s makes reads throw instead of hanging the test.
        s.setSoTimeout(30000);
        // The command ends with '#'; ISO-8859-1 gives one byte per character, so Content-Length
        // matches what is written.
        byte[] body = (command + "#").getBytes("ISO-8859-1");
        OutputStream o = s.getOutputStream();
        o.write(("POST /PCRServer HTTP/1.0\r\nFrom: " + from + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
        o.write(body);
        o.flush();
        InputStream in = new BufferedInputStream(s.getInputStream());
        // Skips the response headers: n counts consecutive CR and LF bytes and resets on any other
        // byte, so it reaches 4 at the blank line "\r\n\r\n" or stops at end of stream.
        for (int c, n = 0; n < 4 && (c = in.read()) != -1;) {
            n = (c == '\r' || c == '\n') ? n + 1 : 0;
        }
        return in;
    }

    String post(String from, String command) throws IOException {
        // HTTP/1.0 answers end when the server closes the connection, which readAllBytes waits
        // for.
        return new String(this.send(from, command).readAllBytes(), "ISO-8859-1");
    }

    // a long-running answer, read as text as it comes
    class Reply extends Thread {

        final StringBuffer text = new StringBuffer();
        final InputStream in;

        /**
         * Sends at once and starts reading on its own thread; a read error, such as the 30 s
         * timeout, just ends the thread and leaves the text so far.
         */
        Reply(String from, String command) throws IOException {
            in = send(from, command);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                for (int c; (c = in.read()) != -1;) {
                    text.append((char) c);
                }
            } catch (IOException ex) {
            }
        }

        void waitFor(String s) throws Exception {
            // On failure, the message shows everything the answer held.
            waitUntil(() -> text.indexOf(s) > -1, text);
        }
    }

    // opens the port and beside it, as the client does, the audio stream (device "" needs no sound card)
    Reply openPort(String from) throws Exception {
        return openPort(from, "|8000|16|256|false|8");
    }

    /**
     * OPENAUDIO is sent only after OPENPORT has answered OK; the OPENPORT answer stays open, and
     * the receiver's replies keep arriving on it.
     */
    Reply openPort(String from, String audioConfig) throws Exception {
        Reply r = new Reply(from, "OPENPORT" + PORT);
        r.waitFor("OK\n");
        opened.add(from);
        audio = send(from, "OPENAUDIO" + audioConfig);
        assertEquals("OK\n", new String(audio.readNBytes(3)));
        return r;
    }

    String close(String from) throws IOException {
        // The name is removed before posting, so stop() will not try again if a post fails.
        opened.remove(from);
        return post(from, "CLOSEAUDIO") + post(from, "CLOSEPORT");
    }

    static void waitUntil(Callable<Boolean> condition, Object shown) throws Exception {
        // Polls up to 200 times, 100 ms apart (about 20 s), then checks once more and fails,
        // showing shown.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), () -> String.valueOf(shown));
    }

    String log() throws IOException {
        File[] logs = file("WEB-INF/logs").listFiles();
        // Reads the first file the log directory lists, and gives "" when the directory does not
        // exist.
        return logs == null ? "" : Files.readString(logs[0].toPath());
    }
}
