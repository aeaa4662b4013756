/*
 * Checks the audio path from the sound card line to the client, to listeners and to recorded
 * files. The static block writes a 16-bit mono WAV ramp to a temporary file and names it in the
 * property stub.sound.file, so every sample that is read can be checked against the one before.
 * Each test starts the web application through Harness.start, opens the port and audio with
 * openPort, then reads bytes from the stream kept in audio or from the file that wav() finds.
 * breaks counts the samples that do not follow the ramp, so zero means nothing was lost or
 * reordered.
 */
package com.dradaren.PCRServer;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class AudioTest extends Harness {

    /**
     * Audio settings without their last two fields, which each test appends ("false|8" or
     * "true|4"); openAudioErrors shows that leaving one of them out, a device number of 99 or a
     * missing colon is refused.
     */
    static final String CARD = "0:card|8000|16|256|";

    static {
        // the stand-in sound card plays a ramp: sample i is (short) i
        try {
            File f = File.createTempFile("ramp", ".wav");
            // 65536 samples of two bytes each fill 131072 bytes; little-endian matches the
            // AudioFormat below, whose bigEndian flag is false.
            ByteBuffer b = ByteBuffer.allocate(131072).order(LITTLE_ENDIAN);
            for (int i = 0; i < 65536; i++) {
                b.putShort((short) i);
            }
            // 65536 frames at 8000 Hz last about 8.2 s, so the ramp covers every short value once
            // before the file ends.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), new AudioFormat(8000, 16, 1, true, false), 65536), AudioFileFormat.Type.WAVE, f);
            System.setProperty("stub.sound.file", f.getPath());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // how many samples do not follow the one before on the ramp
    static int breaks(byte[] b, int from, ByteOrder order) {
        // Reads from byte offset from onward as shorts in the given order; a trailing odd byte is
        // dropped. The wrap from 32767 to -32768 still counts as following, because (short) (32767
        // + 1) is -32768; for 5, 6, 7, 0 the result is 1.
        ShortBuffer s = ByteBuffer.wrap(b, from, b.length - from).order(order).asShortBuffer();
        int n = 0;
        for (int i = 1; i < s.limit(); i++) {
            n += s.get(i) == (short) (s.get(i - 1) + 1) ? 0 : 1;
        }
        return n;
    }

    File wav() {
        // The first .wav file in the directory of the client that is not logged in; the recording
        // tests rely on only one file being there.
        return file("WEB-INF/clients/_local").listFiles((d, n) -> n.endsWith(".wav"))[0];
    }

    @Test
    void audioStreamsTheLinesSamples() throws Exception {
        start("PORTS=" + PORT);
        openPort("a", CARD + "false|8");
        byte[] b = audio.readNBytes(1024);
        // The ramp begins at 0, so both bytes of the first sample must be zero.
        assertEquals(0, b[0] | b[1]);
        // Read as big-endian, although the source file is little-endian, so the stream must carry
        // big-endian samples.
        assertEquals(0, breaks(b, 0, BIG_ENDIAN));
        // One OK for CLOSEAUDIO and one for CLOSEPORT; the audio stream is then drained until the
        // server ends it.
        assertEquals("OK\nOK\n", close("a"));
        audio.readAllBytes();
    }

    @Test
    void compressedBlocks() throws Exception {
        start("PORTS=" + PORT);
        openPort("a", CARD + "true|4");
        // Two blocks of 134 bytes each; only their six-byte headers are checked.
        byte[] b = audio.readNBytes(2 * 134);
        assertArrayEquals(new byte[]{'J', 'C', 16, 4, 0, 0}, Arrays.copyOfRange(b, 0, 6));
        // The second block's header differs only in the fifth byte, which goes from 0 to 1.
        assertArrayEquals(new byte[]{'J', 'C', 16, 4, 1, 0}, Arrays.copyOfRange(b, 134, 140));
    }

    @Test
    void testTone() throws Exception {
        start("PORTS=" + PORT + "\nWAVEFORM=SINE");
        openPort("a", CARD + "false|8");
        ShortBuffer s = ByteBuffer.wrap(audio.readNBytes(512)).order(BIG_ENDIAN).asShortBuffer();
        for (int i = 0; i < 256; i++) {
            // One period spans 64 samples. For i = 0, round(-0.5) gives 0; for i = 16, sin is 1
            // and round(-32768.0) gives -32768.
            assertEquals((short) Math.round(-32767.5 * Math.sin(Math.PI * i / 32) - 0.5), s.get(i));
        }
    }

    @Test
    void listenerGetsTheAudio() throws Exception {
        start("PORTS=" + PORT);
        openPort("a", CARD + "false|8");
        // An audio listener needs a port listener first, so OPENPORTLISTEN must answer OK before
        // OPENAUDIOLISTEN.
        new Reply("b", "OPENPORTLISTEN" + PORT).waitFor("OK\n");
        InputStream listener = send("b", "OPENAUDIOLISTEN");
        assertEquals("OK\n", new String(listener.readNBytes(3)));
        // After the three bytes of "OK\n", the listener gets the same unbroken big-endian ramp as
        // the client.
        assertEquals(0, breaks(listener.readNBytes(1024), 0, BIG_ENDIAN));
        assertEquals("OK\n", post("b", "CLOSEAUDIOLISTEN"));
        listener.readAllBytes();
        post("b", "CLOSEPORTLISTEN");
    }

    @Test
    void recording() throws Exception {
        start("PORTS=" + PORT);
        Reply main = openPort("a", CARD + "false|8");
        // This frequency shows up in the recording's name as 145.500.000.
        post("a", "SENDPARAMSb.FREQUENCY=145500000");
        assertEquals("OK\n", post("a", "RECORDSTART"));
        // Waiting for the first counter report makes sure the file exists before the pause.
        main.waitFor("RECORDCOUNTER1\n");
        assertEquals("OK\n", post("a", "RECORDPAUSE"));
        // The 200 ms wait lets writes already under way finish; then the size must stay the same
        // for another 500 ms.
        Thread.sleep(200);
        long paused = wav().length();
        Thread.sleep(500);
        assertEquals(paused, wav().length());
        assertEquals("OK\n", post("a", "RECORDRESUME"));
        Thread.sleep(500);
        assertEquals("OK\n", post("a", "RECORDSTOP"));
        File wav = wav();
        assertTrue(wav.getName().matches("\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_145\\.500\\.000\\.wav"), wav.getName());
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(b).order(LITTLE_ENDIAN);
        // The canonical 44-byte WAV header: RIFF size at 4 is the length minus 8, data size at 40
        // is the length minus 44, sample rate at 24 and bits per sample at 34.
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals(b.length - 44, h.getInt(40));
        assertEquals(8000, h.getInt(24));
        assertEquals(16, h.getShort(34));
        assertTrue(b.length > paused, "resumed");
        // The samples captured while paused are missing, so the ramp may jump only once, where
        // recording resumed.
        assertEquals(1, breaks(b, 44, LITTLE_ENDIAN));
        assertTrue(post("a", "FILELIST.*\\.wav").contains(wav.getName()));
    }

    @Test
    void closedSquelchRecordsNothing() throws Exception {
        start("PORTS=" + PORT);
        Reply main = openPort("a", CARD + "false|8");
        post("a", "SENDPARAMSRECORDUSESQUELCH=true");
        // I0? makes the receiver echo the state just set, and waiting for I000 at the next line
        // makes sure it is set before recording starts.
        post("a", "I000\r\nI0?\r\n");
        main.waitFor("I000");
        post("a", "RECORDSTART");
        Thread.sleep(500);
        // 44 bytes is the header alone, so no samples were written while I000 was in force.
        assertEquals(44, wav().length());
        post("a", "I001\r\nI0?\r\n");
        waitUntil(() -> wav().length() > 44, "recorded");
        post("a", "RECORDSTOP");
    }

    @Test
    void openAudioErrors() throws Exception {
        start("PORTS=" + PORT);
        // OPENAUDIO is refused while this client has no open port.
        assertTrue(post("a", "OPENAUDIO" + CARD + "false|8").endsWith("\nERROR\n"));
        new Reply("a", "OPENPORT" + PORT).waitFor("OK\n");
        // Added by hand so that stop() closes this port, as openPort would have arranged.
        opened.add("a");
        for (String bad : new String[]{CARD + "false", "99:card|8000|16|256|false|8", "0card|8000|16|256|false|8"}) {
            assertTrue(post("a", "OPENAUDIO" + bad).endsWith("\nERROR\n"), bad);
        }
        // An empty device field, before the colon-less rest, is accepted.
        new Reply("a", "OPENAUDIO|8000|16|256|false|8").waitFor("OK\n");
    }

    @Test
    void heartbeatClosesOrphanedSessionsAndGoesOn() throws Exception {
        start("PORTS=" + PORT);
        openPort("a");
        // Only the audio is closed, and the port session is left open; the port must still turn
        // FREE without any CLOSEPORT.
        post("a", "CLOSEAUDIO");
        waitUntil(() -> post("b", "CHECKPORT" + PORT).equals("FREE\n"), "closed");
        // The thread that freed the port must still be running afterwards.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$Heartbeat")));
        // Taken out of opened so that stop() does not close the session again.
        opened.remove("a");
        post("a", "CLOSEPORT");
    }
}
