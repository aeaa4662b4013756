/*
 * Checks user accounts held in WEB-INF/users.conf: creating users, logging in and out, and
 * changing passwords. Tests write users.conf directly or through USERCREATE, then check each
 * answer and the file's exact content, with lines of name, password and level ending in CRLF.
 */
package com.dradaren.PCRServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UserTest extends Harness {

    File users() {
        return file("WEB-INF/users.conf");
    }

    @Test
    void userCreate() throws Exception {
        start("PORTS=" + PORT);
        assertEquals("OK\n", post("a", "USERCREATEjoe|pw"));
        // A new user gets level 0.
        assertEquals("joe|pw|0\r\n", Files.readString(users().toPath()));
        assertEquals("USEREXISTS\n", post("a", "USERCREATEjoe|other"));
        // Refused: an extra field, a slash, "..", and a missing password.
        for (String bad : new String[]{"x|y|z", "a/b|pw", "..|pw", "joe"}) {
            assertEquals("Servlet Error: New User (Bad command)\n", post("a", "USERCREATE" + bad), bad);
        }
    }

    @Test
    void userLoginDecidesTheClientAndItsLevel() throws Exception {
        // SCHEDULEMODE2=ALLOW only affects level 2, which ann has.
        start("PORTS=" + PORT + "\nSCHEDULEMODE2=ALLOW");
        assertEquals("INVALID\n", post("a", "USERLOGINann|pw"));
        Files.writeString(users().toPath(), "joe|x|0\r\nann|pw|2\r\n");
        assertEquals("INVALID\n", post("a", "USERLOGINann|wrong"));
        assertEquals("OK2\n", post("a", "USERLOGINann|pw"));
        post("a", "SENDPARAMSx=1");
        // A logged-in client's settings go under that user's name.
        assertTrue(file("WEB-INF/clients/ann/client.conf").exists());
        assertEquals("BUSY\n", post("a", "CHECKPORT" + PORT));
        // Client b has not logged in, so for b the port is still FREE.
        assertEquals("FREE\n", post("b", "CHECKPORT" + PORT));
        assertEquals("OK\n", post("a", "USERLOGOUT"));
        // Logging out drops client a back to the level of a client that has not logged in.
        assertEquals("FREE\n", post("a", "CHECKPORT" + PORT));
    }

    @Test
    void userChangePassword() throws Exception {
        start("PORTS=" + PORT);
        Files.writeString(users().toPath(), "ann|pw|2\r\njoe|x|0\r\n");
        // Refused without a login, and refused for a user other than the one logged in.
        assertTrue(post("a", "USERCHANGEPASSWORDann|new").endsWith("\nERROR\n"));
        post("a", "USERLOGINjoe|x");
        assertTrue(post("a", "USERCHANGEPASSWORDann|new").endsWith("\nERROR\n"));
        post("a", "USERLOGINann|pw");
        assertEquals("OK\n", post("a", "USERCHANGEPASSWORDann|new"));
        assertEquals("INVALID\n", post("b", "USERLOGINann|pw"));
        assertEquals("OK2\n", post("c", "USERLOGINann|new"));
        // The file keeps its line order, with only the password changed.
        assertEquals("ann|new|2\r\njoe|x|0\r\n", Files.readString(users().toPath()));
    }
}
