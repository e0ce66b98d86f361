/*
 * Stands in for a sound card: these machines have no javax.sound device. It gives one mixer with a
 * playback line (SourceDataLine), which consumes data at the real byte rate of its format and
 * plays nothing, and a capture line (TargetDataLine), which delivers silence at the real rate.
 * Registered only for the tests and the run commands, in
 * stubs/registrations/META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
    /** 16-bit signed little-endian PCM, any rate and channel count. */
    private static final AudioFormat PCM16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
            16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);

    private static final Mixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != MIXER.getMixerInfo())
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        return MIXER;
    }

    static final class StandInMixer implements Mixer {
        private final Mixer.Info info = new Mixer.Info("Stand-in sound card", "stubs", "silent playback and capture", "1.0") {
        };
        private final Line.Info[] sources = { new DataLine.Info(SourceDataLine.class, PCM16) };
        private final Line.Info[] targets = { new DataLine.Info(TargetDataLine.class, PCM16) };

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info[] getSourceLineInfo() { return sources.clone(); }
        public Line.Info[] getTargetLineInfo() { return targets.clone(); }
        public Line.Info[] getSourceLineInfo(Line.Info i) { return i.matches(sources[0]) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info i) { return i.matches(targets[0]) ? getTargetLineInfo() : new Line.Info[0]; }

        public boolean isLineSupported(Line.Info i) {
            return i.matches(sources[0]) || i.matches(targets[0]);
        }

        public Line getLine(Line.Info i) {
            if (i.matches(sources[0]))
                return new PlaybackLine((DataLine.Info) sources[0]);
            if (i.matches(targets[0]))
                return new CaptureLine((DataLine.Info) targets[0]);
            throw new IllegalArgumentException("line not supported: " + i);
        }

        public int getMaxLines(Line.Info i) { return isLineSupported(i) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no control " + control); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /**
     * A line whose clock runs at the byte rate of its format while it is started. level is the
     * bytes in its buffer: played off (playback) or filled with silence (capture) as time passes.
     */
    abstract static class StandInLine implements DataLine {
        private final DataLine.Info info;
        private final Control[] controls;
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        int bufferSize;
        boolean open, running;
        long level, position, mark;

        StandInLine(DataLine.Info info, Control... controls) {
            this.info = info;
            this.controls = controls;
        }

        public void open(AudioFormat f) {
            open(f, (int) byteRate(f) / 2);
        }

        public synchronized void open(AudioFormat f, int size) {
            if (!info.isFormatSupported(f))
                throw new IllegalArgumentException("format not supported: " + f);
            format = f;
            bufferSize = Math.max(size - size % f.getFrameSize(), f.getFrameSize());
            level = position = 0;
            open = true;
        }

        private static long byteRate(AudioFormat f) {
            return (long) f.getFrameRate() * f.getFrameSize();
        }

        /** Whole frames' bytes that the clock moved on since the last call. */
        long advance() {
            long now = System.nanoTime();
            if (!running) {
                mark = now;
                return 0;
            }
            long frames = (now - mark) * (long) format.getFrameRate() / 1_000_000_000L;
            mark += frames * 1_000_000_000L / (long) format.getFrameRate();
            return frames * format.getFrameSize();
        }

        /** Waits about as long as the clock takes for the given bytes; false if interrupted. */
        boolean pause(long bytes) {
            try {
                wait(Math.max(1, bytes * 1000 / byteRate(format)));
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        abstract void update();

        public synchronized void start() {
            update();
            running = true;
            mark = System.nanoTime();
        }

        public synchronized void stop() {
            update();
            running = false;
            notifyAll();
        }

        public synchronized void flush() {
            update();
            level = 0;
            notifyAll();
        }

        public synchronized void close() {
            open = running = false;
            level = 0;
            notifyAll();
        }

        public synchronized void drain() {
            update();
            while (open && level > 0 && pause(level))
                update();
        }

        public synchronized int available() { update(); return (int) level; }
        public boolean isOpen() { return open; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { update(); return position / format.getFrameSize(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return info; }
        public void open() { open(format); }
        public Control[] getControls() { return controls.clone(); }

        public boolean isControlSupported(Control.Type type) {
            for (Control c : controls)
                if (c.getType() == type)
                    return true;
            return false;
        }

        public Control getControl(Control.Type type) {
            for (Control c : controls)
                if (c.getType() == type)
                    return c;
            throw new IllegalArgumentException("no control " + type);
        }

        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Playback: what is written is played off at the real rate, and write blocks while the buffer is full. */
    static final class PlaybackLine extends StandInLine implements SourceDataLine {
        PlaybackLine(DataLine.Info info) {
            super(info, new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.1f, -1, 0f, "dB") {
            });
        }

        void update() {
            long played = Math.min(level, advance());
            level -= played;
            position += played;
        }

        public synchronized int write(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len % frame != 0)
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            int done = 0;
            while (open && done < len) {
                update();
                int n = (int) Math.min(bufferSize - level, len - done);
                n -= n % frame;
                if (n > 0) {
                    level += n;
                    done += n;
                } else if (!pause(Math.min(len - done, level)))
                    break;
            }
            return done;
        }
    }

    /** Capture: silence fills the buffer at the real rate (the oldest is lost when it is full), and read blocks until it has its bytes. */
    static final class CaptureLine extends StandInLine implements TargetDataLine {
        CaptureLine(DataLine.Info info) {
            super(info);
        }

        void update() {
            level = Math.min(bufferSize, level + advance());
        }

        public synchronized int read(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len % frame != 0)
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            int done = 0;
            while (open && done < len) {
                update();
                int n = (int) Math.min(level, len - done);
                java.util.Arrays.fill(b, off + done, off + done + n, (byte) 0);
                level -= n;
                position += n;
                done += n;
                if (done < len && (!running || !pause(len - done)))
                    break;
            }
            return done;
        }
    }
}
