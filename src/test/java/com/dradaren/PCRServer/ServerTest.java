/*
 * Checks server tasks that need no open port: the launch file, the site ID and ports, moving old
 * settings, client settings and files, addons, and the debug echo and log. Each test starts the
 * web application with its own server.conf, posts commands under a From name and checks the
 * answers or the files written under the application directory.
 */
package com.dradaren.PCRServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ServerTest extends Harness {

    @Test
    void launchFileNamesTheClientAndItsAddons() throws Exception {
        start("PORTS=" + PORT);
        // An empty jar in addons is enough to be listed.
        Files.write(file("addons/extra.jar").toPath(), new byte[0]);
        Socket s = new Socket("127.0.0.1", port);
        OutputStream o = s.getOutputStream();
        // A plain GET answers with a launch file naming the client jar and each addon.
        o.write("GET /PCRServer HTTP/1.0\r\n\r\n".getBytes());
        String answer = new String(s.getInputStream().readAllBytes());
        assertTrue(answer.contains("Content-Type: application/x-java-jnlp-file"), answer);
        assertTrue(answer.contains("<jar href=\"PCRClient.jar\" main=\"true\"/>"), answer);
        assertTrue(answer.contains("<jar href=\"addons/extra.jar\"/>"), answer);
    }

    @Test
    void startUpWritesTheSiteIdAndLoadsTheSettings() throws Exception {
        start("PORTS=COM1|" + PORT);
        String jar = new String(Files.readAllBytes(file("PCRClient.jar").toPath()), "ISO-8859-1");
        // The 16 characters after the 9-character marker must be lowercase hex.
        String id = jar.substring(jar.indexOf("_31243350") + 9).substring(0, 16);
        assertTrue(id.matches("[0-9a-f]{16}"), id);
        // GETPORTS answers the PORTS value as configured.
        assertEquals("COM1|" + PORT + "\n", post("a", "GETPORTS"));
    }

    @Test
    void oldSettingsAreMigrated() throws Exception {
        // Settings in the old form; for example SCHEDULE0=true|08:00-09:00-12345 must become
        // SCHEDULEMODE0=DENY, TIMER0=true and SCHEDULE0=08:00-09:00-12345.
        start("PORTS=" + PORT + "\nLISTEN=false\nSHARE=true\nREGISTERED=true\nSCHEDULE0=true|08:00-09:00-12345\nSCHEDULE1=false"
                + "\nTIMERON=30\nTIMEROFF=10\nBLOCKFREQAPPLIES=02\nBLOCKFREQMODE=DENY\nBLOCKFREQLIST=1-2");
        String params = post("a", "LOADCONFIG");
        for (String p : ("LISTEN0=false LISTEN2=false SHARE0=false SHARE1=true SCHEDULEMODE0=DENY TIMER0=true SCHEDULE0=08:00-09:00-12345"
                + " SCHEDULEMODE1=DENY TIMER1=false TIMERON1=30 TIMEROFF2=10 BLOCKFREQMODE0=DENY BLOCKFREQ2=1-2").split(" ")) {
            assertTrue(params.contains("PARAM:" + p + "\n"), p + " in " + params);
        }
        // The old keys must be gone; SCHEDULE1= must not appear, while SCHEDULE0= may stay.
        for (String p : "LISTEN= SHARE= REGISTERED= SCHEDULE1= TIMERON= BLOCKFREQ1= BLOCKFREQMODE= BLOCKFREQAPPLIES=".split(" ")) {
            assertFalse(params.contains("PARAM:" + p), p + " in " + params);
        }
    }

    @Test
    void clientSettingsAreSavedAndSentBack() throws Exception {
        start("PORTS=" + PORT + "\nSTATION=Zürich");
        // || separates settings; a client that has not logged in saves them under clients/_local.
        assertEquals("OK\n", post("a", "SENDPARAMSa=1||b.FREQUENCY=145500000"));
        File conf = file("WEB-INF/clients/_local/client.conf");
        assertTrue(Files.readString(conf.toPath()).contains("b.FREQUENCY=145500000"));
        // A different From name gets the same settings, because clients that have not logged in
        // share _local.
        String params = post("b", "LOADCONFIG");
        // the line of a value with a non-ASCII letter comes whole, whatever the bytes of the letter
        assertTrue(params.matches("(?s).*PARAM:STATION=Z[^\n]+rich\n.*") && params.indexOf("PARAM:a=1\n") > -1, params);
        // Client settings come after the server's settings, and OK ends the answer.
        assertTrue(params.endsWith("PARAM:b.FREQUENCY=145500000\nOK\n"), params);
        // An empty value removes the key from client.conf.
        post("b", "SENDPARAMSa=");
        assertFalse(Files.readString(conf.toPath()).contains("a="));
    }

    @Test
    void clientFiles() throws Exception {
        start("PORTS=" + PORT);
        // With no files, the list is just "OK\n".
        assertEquals("OK\n", post("a", "FILELIST.*"));
        // Sending a setting makes the client directory exist before the files are written into it.
        post("a", "SENDPARAMSx=1");
        Files.writeString(file("WEB-INF/clients/_local/a.wav").toPath(), "RIFF-a");
        Files.writeString(file("WEB-INF/clients/_local/b.wav").toPath(), "RIFF-b");
        String list = post("a", "FILELIST.*");
        // File order is not fixed, so either order is accepted.
        assertTrue(list.matches("OK(a.wav\\|b.wav|b.wav\\|a.wav)\n"), list);
        assertEquals("OK\n", post("a", "FILECOPYTOTEMPa.wav"));
        // FILEDOWNLOAD answers the raw content with no OK.
        assertEquals("RIFF-a", post("a", "FILEDOWNLOADa.wav"));
        // The copy to temp is renamed so that copying it back makes a new file.
        Files.move(file("temp/a.wav").toPath(), file("temp/c.wav").toPath());
        assertEquals("OK\n", post("a", "FILECOPYFROMTEMPc.wav"));
        assertArrayEquals("RIFF-a".getBytes(), Files.readAllBytes(file("WEB-INF/clients/_local/c.wav").toPath()));
        assertEquals("OK\n", post("a", "FILEDELETEa.wav"));
        assertFalse(file("WEB-INF/clients/_local/a.wav").exists());
        // Paths that leave the client directory are refused.
        assertEquals("Servlet Error: FileDelete\n", post("a", "FILEDELETE../x"));
        assertTrue(post("a", "FILECOPYTOTEMPb/../../b.wav").endsWith("ERROR\n"));
    }

    @Test
    void addonsAreListedWithTheirUrls() throws Exception {
        start("PORTS=" + PORT);
        Files.write(file("addons/extra.jar").toPath(), new byte[0]);
        String answer = post("a", "GETADDONS.*\\.jar");
        // Addon URLs carry the port Tomcat listens on.
        assertTrue(answer.startsWith("OK") && answer.contains(":" + port + "/addons/extra.jar"), answer);
    }

    @Test
    void debugEchoAndLog() throws Exception {
        start("PORTS=" + PORT + "\nLOGLEVEL=3");
        // DEBUG1 turns on the echo: from then on, the command and the reply come first as DEBUG
        // lines.
        assertEquals("DEBUG<-- OK\nOK\n", post("a", "DEBUG1"));
        assertEquals("DEBUG--> GETPORTS\nDEBUG<-- " + PORT + "\n" + PORT + "\n", post("a", "GETPORTS"));
        post("a", "SENDPARAMSx=1");
        assertTrue(log().contains("SENDPARAMSx=1"), log());
        post("b", "GHOST");
        // The GHOST dump in the log includes client settings.
        assertTrue(log().contains("*** GHOST DEBUG") && log().contains("clients.params:x=1"), log());
    }
}
