package org.brivarel.speex;

import org.xiph.speex.NbCodec;

/**
 * Narrowband Speex decoder for packets of several frames, over the JSpeex decoder
 * (org.xiph.speex).
 * <br><br>
 * A packet is given with pushData; each processData(false) then decodes its next frame and
 * returns 0, or returns 1 when no frame is left. The packet ends at a terminator (mode 15), when
 * fewer than 5 bits are left, or at the zero bits that pad its last byte. The PCM of all frames
 * decoded so far is taken with getProcessedData.
 */
public class SpeexDecoder {

    private final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
    private byte[] packet;
    private int offset;
    private int length;
    private int frames;
    private int decoded;
    private String corrupt;

    /** Mode 4 is narrowband (8 kHz, 160-sample frames), the only mode packets are counted for. */
    public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
        return decoder.init(mode == SpeexEncoder.NARROWBAND ? 0 : mode, sampleRate, channels,
                enhanced);
    }

    public void pushData(byte[] data, int off, int len) {
        packet = data;
        offset = off;
        length = len;
        decoded = 0;
        corrupt = null;
        frames = countFrames();
    }

    /**
     * Decodes the next frame of the pushed packet.
     *
     * @param lost true to decode a frame by concealment instead of from the packet
     * @return 1 if the packet has no frame left, else 0
     * @throws StreamCorruptedException if the packet holds a frame that is not a narrowband
     *         frame of modes 0 to 8 or is cut short; then nothing of the packet is decoded
     */
    public int processData(boolean lost) throws StreamCorruptedException {
        try {
            if (lost) {
                decoder.processData(true);
                return 0;
            }
            if (corrupt != null) {
                String message = corrupt;
                corrupt = null;
                frames = 0;
                throw new StreamCorruptedException(message);
            }
            if (decoded >= frames) {
                return 1;
            }
            if (decoded == 0) {
                decoder.processData(packet, offset, length);
            } else {
                decoder.processData(false);
            }
            decoded++;
            return 0;
        } catch (StreamCorruptedException e) {
            throw e;
        } catch (java.io.StreamCorruptedException e) {
            frames = 0;
            throw new StreamCorruptedException(e.getMessage());
        }
    }

    public int getProcessedDataByteSize() {
        return decoder.getProcessedDataByteSize();
    }

    public int getProcessedData(byte[] data, int off) {
        return decoder.getProcessedData(data, off);
    }

    /** Walks the frame headers of the packet; sets corrupt for a header this decoder can't take. */
    private int countFrames() {
        int bits = length * 8;
        int pos = 0;
        int count = 0;
        while (bits - pos >= 5) {
            int header = bitsAt(pos, 5);
            if (header == 15 || (header == 0 && bits - pos < 8)) {
                break; // terminator, or zero padding in the last byte
            }
            if (header > 8) { // a wideband layer (first bit set), an in-band request or no mode
                corrupt = "Invalid narrowband frame header " + header + " in frame " + count;
                return 0;
            }
            pos += NbCodec.NB_FRAME_SIZE[header];
            if (pos > bits) {
                corrupt = "Speex frame " + count + " truncated";
                return 0;
            }
            count++;
        }
        return count;
    }

    private int bitsAt(int pos, int n) {
        int value = 0;
        for (int i = pos; i < pos + n; i++) {
            int bit = (packet[offset + (i >> 3)] >> (7 - (i & 7))) & 1;
            value = (value << 1) | bit;
        }
        return value;
    }
}
