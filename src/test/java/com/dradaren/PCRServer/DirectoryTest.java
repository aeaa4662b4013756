/*
 * Checks what the servlet tells the directory server and what it passes on from it. directory()
 * launches DirectoryServer.java as a child process with a given latest version and gathers each
 * printed "request -> answer" line into requests. The web application reaches it through the
 * PCRONLINESERVER entry that Harness.start writes, and each test waits for regexes over that log.
 */
package com.dradaren.PCRServer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DirectoryTest extends Harness {

    Process directory;
    StringBuffer requests;

    /**
     * Restarting drops the sites the directory server keeps and starts a fresh log.
     */
    void directory(String latest) throws Exception {
        if (directory != null) {
            stopDirectory();
        }
        requests = new StringBuffer();
        directory = run(requests, "java", "stubs/DirectoryServer.java", "" + DIRECTORY, latest);
    }

    /**
     * Every test calls directory() first, so directory is set by the time this runs after each
     * test.
     */
    @AfterEach
    void stopDirectory() throws Exception {
        directory.destroy();
        directory.waitFor();
    }

    void waitForRequest(String regex) throws Exception {
        // Matches over the whole growing log on each poll, so a regex can span several requests.
        waitUntil(() -> Pattern.compile(regex).matcher(requests).find(), requests);
    }

    @Test
    void siteIsAnnouncedThenUpdated() throws Exception {
        directory("2.2");
        start("PORTS=" + PORT + "\n" + PORT + ".RECEIVER=R8500\n" + PORT + ".ANTENNA=dipole\nPCRONLINE=true\nSTATION=home\nTOWN=Ghent");
        // With PCRONLINE=true the announcement starts with PUB and carries the receiver, antenna,
        // station and town; the update that follows must reuse the same site ID through \1 and
        // report the port as FREE.
        waitForRequest("PUB\\|([0-9a-f]+)\\|2\\.2\\|20130501-0\\|[^|]*\\|[^|]*\\|[^|]*\\|" + PORT + "\\|R8500\\|dipole\\|home\\|Ghent\\|.* -> OK\n"
                + "PUB\\|\\1\\|" + PORT + "\\|FREE -> OK\n");
        stop();
        start("PORTS=" + PORT + "\n" + PORT + ".RECEIVER=R8500");
        // Without PCRONLINE the announcement starts with PRI, and the update carries only the site
        // ID.
        waitForRequest("PRI\\|([0-9a-f]+)\\|2\\.2\\|20130501-0\\|[^|]*\\|[^|]*\\|[^|]*\\|" + PORT + "\\|R8500 -> OK\nPRI\\|\\1 -> OK\n");
    }

    @Test
    void updateShowsThePortStatus() throws Exception {
        directory("2.2");
        start("PORTS=" + PORT + "\nPCRONLINE=true");
        waitForRequest("\\|FREE -> OK\n");
        openPort("a");
        waitForRequest("\\|LISTEN -> OK\n");
        close("a");
        // (.*\n)* allows other requests between the LISTEN update and the later FREE one.
        waitForRequest("\\|LISTEN -> OK\n(.*\n)*.*\\|FREE -> OK\n");
    }

    @Test
    void newVersionIsSentToTheClientAndLaterListeners() throws Exception {
        directory("2.3");
        start("PORTS=" + PORT);
        // A latest version of 2.3 reaches the client's stream as VERSION2.3, and a later listener
        // gets it right after its OK.
        openPort("a").waitFor("VERSION2.3\n");
        new Reply("b", "OPENPORTLISTEN" + PORT).waitFor("OK\nVERSION2.3\n");
        post("b", "CLOSEPORTLISTEN");
        close("a");
        stop();
        directory("2.2");
        start("PORTS=" + PORT);
        Reply main = openPort("a");
        // Waiting for the VER request makes the check at the end come after the answer; a latest
        // version of 2.2 must reach neither stream.
        waitForRequest("VER\\|");
        Reply listener = new Reply("b", "OPENPORTLISTEN" + PORT);
        main.waitFor("LISTENERON");
        assertFalse(main.text.indexOf("VERSION") > -1 || listener.text.indexOf("VERSION") > -1);
        post("b", "CLOSEPORTLISTEN");
    }

    @Test
    void forgottenSiteIsAnnouncedAgain() throws Exception {
        directory("2.2");
        start("PORTS=" + PORT);
        waitForRequest("PRI\\|[0-9a-f]+ -> OK\n");
        // The fresh directory server no longer knows the site, so the next update gets UNKNOWN and
        // the servlet must announce itself in full again.
        directory("2.2");
        openPort("a");
        waitForRequest("PRI\\|[0-9a-f]+ -> UNKNOWN\n");
        waitForRequest("PRI\\|[0-9a-f]+\\|2\\.2\\|.* -> OK\n");
    }
}
