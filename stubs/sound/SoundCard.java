// STAND-IN for the sound card: not a real capture device.
// A MixerProvider that gives one mixer whose TargetDataLine delivers, at the pace of the opened
// format's sample rate, the samples of the sound file named by the system property
// stub.sound.file, converted to the opened format; silence where there is no file or it has ended.
// Only the members that the servlet and AudioInputStream call do work; the others answer
// null, false or 0.

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stubs", "plays stub.sound.file", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not the stand-in sound card");
        }
        return (Mixer) proxy(Mixer.class, (p, m, a) -> m.getName().equals("getLine") ? proxy(TargetDataLine.class, new Line()) : plain(m));
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SoundCard.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    static Object plain(Method m) {
        Class<?> type = m.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    static class Line implements InvocationHandler {

        AudioFormat format;
        int bufferSize;
        AudioInputStream source;
        long started;
        long frames;

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "open":
                    format = (AudioFormat) a[0];
                    bufferSize = a.length > 1 ? (Integer) a[1] : 0;
                    String name = System.getProperty("stub.sound.file", "");
                    if (!name.isEmpty() && new File(name).exists()) {
                        source = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
                    }
                    return null;
                case "start":
                    started = System.nanoTime();
                    frames = 0;
                    return null;
                case "read":
                    return read((byte[]) a[0], (Integer) a[1], (Integer) a[2]);
                case "close":
                    if (source != null) {
                        source.close();
                    }
                    return null;
                case "getFormat":
                    return format;
                case "getBufferSize":
                    return bufferSize;
                default:
                    return plain(m);
            }
        }

        // blocks as a real line does until the samples asked for have been 'captured'
        int read(byte[] b, int off, int len) throws Exception {
            len -= len % format.getFrameSize();
            frames += len / format.getFrameSize();
            long due = started + (long) (frames * 1e9 / format.getFrameRate()) - System.nanoTime();
            if (due > 0) {
                Thread.sleep(due / 1000000, (int) (due % 1000000));
            }
            int n = 0;
            for (int r = 0; source != null && n < len && (r = source.read(b, off + n, len - n)) > 0;) {
                n += r;
            }
            Arrays.fill(b, off + n, off + len, (byte) 0);
            return len;
        }
    }
}
