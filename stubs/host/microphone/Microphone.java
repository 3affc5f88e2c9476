/*
 * Stand-in for the device's microphone (there is none in the host): it feeds AudioRecord.read,
 * through Robolectric's ShadowAudioRecord, the samples of a 16-bit PCM WAV file (its first
 * channel) or of a given array, looping them; without either it gives the noise of a quiet room
 * (+-20 steps). Samples come in real time at the given rate, as from a device: a read waits until
 * its last sample is due, and only then fills the buffer. The host's AudioRecord asks for
 * quarter-second buffers where devices use about 40 ms, so the program's start-up discards (five
 * buffers) would take 2.5 s here: at each start of recording (a read after a pause) the stand-in
 * keeps that much in reserve, so they take as long as on a device.
 */
package microphone;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Microphone implements ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {
    private volatile short[] samples;
    private final int rate;
    private int pos = 0;
    private long delivered = 0, started = 0, lastRead = 0;
    private final java.util.Random noise = new java.util.Random(1);

    public Microphone(short[] samples, int rate) {
        this.samples = samples;
        this.rate = rate;
    }

    /** The file's samples, or silence at 8000 Hz for a null path. */
    public static Microphone fromWav(String path) throws IOException {
        if (path == null || path.isEmpty()) return new Microphone(null, 8000);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, rate = 8000, bits = 16, pos = 12;
        while (pos + 8 <= wav.limit()) {
            String id = new String(wav.array(), pos, 4, "US-ASCII");
            int size = wav.getInt(pos + 4);
            if (id.equals("fmt ")) {
                channels = wav.getShort(pos + 10);
                rate = wav.getInt(pos + 12);
                bits = wav.getShort(pos + 22);
            } else if (id.equals("data")) {
                if (bits != 16) throw new IOException("only 16-bit PCM WAV files are read");
                size = Math.min(size, wav.limit() - pos - 8);
                short[] samples = new short[size / 2 / channels];
                for (int i = 0; i < samples.length; ++i) samples[i] = wav.getShort(pos + 8 + 2 * i * channels);
                return new Microphone(samples, rate);
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no data chunk in " + path);
    }

    /** From now on plays these samples (null: the quiet room). */
    public void play(short[] samples) {
        pos = 0;
        this.samples = samples;
    }

    /** asked at each read; after a pause a new recording starts, with the reserve full again */
    @Override
    public ShadowAudioRecord.AudioRecordSource get(android.media.AudioRecord record) {
        if (System.currentTimeMillis() - lastRead > 100) started = 0;
        return this;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
        if (started == 0) {
            started = System.currentTimeMillis();
            delivered = 0;
        }
        delivered += length;
        long due = started + (delivered - rate * 5L / 2) * 1000 / rate - System.currentTimeMillis();
        try {
            if (due > 0) Thread.sleep(due);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // the samples are recorded by now: only then do they reach the buffer
        for (int i = 0; i < length; ++i) {
            short[] now = samples;
            if (now == null) {
                buffer[offset + i] = (short) (noise.nextInt(41) - 20);
            } else {
                pos %= now.length;
                buffer[offset + i] = now[pos++];
            }
        }
        lastRead = System.currentTimeMillis();
        return length;
    }
}
