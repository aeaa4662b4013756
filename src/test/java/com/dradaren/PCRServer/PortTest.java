/*
 * Checks port sessions through the commands the tests send: CHECKPORT states, opening and passing
 * commands to the receiver, forced and timed closing, listeners and GHOST. Commands reach the
 * receiver process, and their replies come back on the stream of the OPENPORT answer. received
 * shows what the receiver got, and marks keep earlier output out of the search.
 */
package com.dradaren.PCRServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PortTest extends Harness {

    @Test
    void checkPort() throws Exception {
        start("PORTS=" + PORT);
        assertEquals("FREE\n", post("a", "CHECKPORT" + PORT));
        openPort("a");
        // Once client a holds the port, another client sees LISTEN0 instead of FREE.
        assertEquals("LISTEN0\n", post("b", "CHECKPORT" + PORT));
        // A port not named in PORTS is BUSY and cannot be opened.
        assertTrue(post("b", "CHECKPORT/tmp/none").endsWith("\nBUSY\n"));
        assertTrue(post("b", "OPENPORT/tmp/none").endsWith("\nERROR\n"));
        // Settings can be sent by a client that has no port open.
        assertEquals("OK\n", post("b", "SENDPARAMSx=1"));
    }

    @Test
    void scheduleMakesThePortBusy() throws Exception {
        // ALLOW with no schedule lines leaves the port BUSY, and DENY over 00:00-23:59 on days
        // 1234567 does too.
        start("PORTS=" + PORT + "\nSCHEDULEMODE0=ALLOW");
        assertEquals("BUSY\n", post("a", "CHECKPORT" + PORT));
        stop();
        start("PORTS=" + PORT + "\nSCHEDULEMODE0=DENY\nSCHEDULE0=00:00-23:59-1234567");
        assertEquals("BUSY\n", post("a", "CHECKPORT" + PORT));
    }

    @Test
    void openPortPassesCommandsAndReplies() throws Exception {
        // INIT holds commands separated by |, sent on open; the reply ZZ7 must reach the main
        // stream.
        start("PORTS=" + PORT + "\nINIT=ZZ7|ZZ?");
        Reply main = openPort("a");
        main.waitFor("ZZ7");
        // Opening the port sent H101 and H1? to the receiver.
        assertTrue(received.indexOf("H101\nH1?\n") > -1, received::toString);
        assertEquals("OK\n", post("a", "XA5\r\n"));
        assertEquals("OK\n", post("a", "XA?\r\n"));
        main.waitFor("XA5");
        // A second client cannot open a port that is in use.
        assertTrue(post("b", "OPENPORT" + PORT).endsWith("\nERROR\n"));
        int mark = received.length();
        assertEquals("OK\nOK\n", close("a"));
        main.join(5000);
        // Closing must end the main stream within 5 s and send H100 after the mark.
        assertTrue(!main.isAlive() && received.indexOf("H100", mark) > -1, received::toString);
    }

    @Test
    void closeForceAndTimerCloseTheStream() throws Exception {
        start("PORTS=" + PORT);
        Reply main = openPort("a");
        // Client b can close a's session by force, and a's stream then gets CLOSE.
        assertEquals("OK\n", post("b", "CLOSEFORCE" + PORT));
        main.waitFor("CLOSE\n");
        close("a");
        stop();
        // TIMERON0=0 with TIMEROFF0=1 closes the session shortly after it opens, and the port
        // stays BUSY afterwards.
        start("PORTS=" + PORT + "\nTIMER0=true\nTIMERON0=0\nTIMEROFF0=1");
        openPort("a").waitFor("CLOSE\n");
        close("a");
        assertEquals("BUSY\n", post("b", "CHECKPORT" + PORT));
    }

    @Test
    void listener() throws Exception {
        start("PORTS=" + PORT);
        // Listening fails while no one has the port open.
        assertTrue(post("b", "OPENPORTLISTEN" + PORT).endsWith("\nERROR\n"));
        Reply main = openPort("a");
        Reply listener = new Reply("b", "OPENPORTLISTEN" + PORT);
        listener.waitFor("OK\n");
        // The main client is told the listener's address when it joins and again when it leaves.
        main.waitFor("LISTENERON127.0.0.1\n");
        post("a", "XB3\r\nXB?\r\n");
        listener.waitFor("XB3");
        assertEquals("OK\n", post("b", "CLOSEPORTLISTEN"));
        main.waitFor("LISTENEROFF127.0.0.1\n");
    }

    @Test
    void ghostDumpsAndClosesEverySession() throws Exception {
        start("PORTS=" + PORT);
        Reply main = openPort("a");
        Reply listener = new Reply("b", "OPENPORTLISTEN" + PORT);
        listener.waitFor("OK\n");
        int mark = received.length();
        // GHOST answers nothing, yet closes both sessions, writes them to the log and sends H100
        // to the receiver.
        assertEquals("", post("c", "GHOST"));
        main.waitFor("CLOSE\n");
        listener.waitFor("CLOSE\n");
        assertTrue(log().contains("sessions.port:" + PORT), log());
        assertTrue(received.indexOf("H100", mark) > -1, received::toString);
        post("b", "CLOSEPORTLISTEN");
    }
}
