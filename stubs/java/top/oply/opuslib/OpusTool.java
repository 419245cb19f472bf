package top.oply.opuslib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the opuslib native Opus codec, which is not served (and no Java Opus codec is).
 * It reads only what file headers tell: openOpusFile takes an Ogg Opus file (its length from the
 * last page's granule position) or a WAV file (its length from the header). decode cannot decode
 * Opus audio: it copies WAV content as is and returns 0 for anything else. Recording cannot encode
 * Opus either: startRecording / writeFrame / stopRecording write the 16 kHz mono 16-bit frames
 * they are given into a WAV file at the path asked for.
 */
public class OpusTool {
    private static final int RECORD_RATE = 16000;
    private long totalDuration;
    private RandomAccessFile recording;

    public int startRecording(String path) {
        try {
            recording = new RandomAccessFile(path, "rw");
            recording.setLength(0);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(RECORD_RATE).putInt(RECORD_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
            recording.write(header.array());
            return 0;
        } catch (IOException e) {
            recording = null;
            return -1;
        }
    }

    public int writeFrame(ByteBuffer frame, int size) {
        try {
            byte[] bytes = new byte[size];
            frame.position(0);
            frame.get(bytes);
            recording.write(bytes);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    public void stopRecording() {
        try {
            int dataSize = (int) recording.length() - 44;
            recording.seek(4);
            recording.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(36 + dataSize).array());
            recording.seek(40);
            recording.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataSize).array());
            recording.close();
        } catch (IOException | RuntimeException e) {
            // nothing more to write
        }
        recording = null;
    }

    /** Returns 1 when the file is Ogg Opus or WAV and its length could be read, else 0. */
    public int openOpusFile(String path) {
        totalDuration = 0;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            totalDuration = isWav(file) ? wavDuration(file) : opusDuration(file);
            return 1;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Length of the opened file in seconds. */
    public long getTotalDuration() {
        return totalDuration;
    }

    public void closeOpusFile() {
        totalDuration = 0;
    }

    public int decode(String opusPath, String wavPath, String option) {
        try (RandomAccessFile file = new RandomAccessFile(opusPath, "r")) {
            if (!isWav(file)) {
                return 0;
            }
            Files.copy(Paths.get(opusPath), Paths.get(wavPath), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
        byte[] bytes = new byte[(int) Math.min(length, file.length() - position)];
        file.seek(position);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String text(ByteBuffer buffer, int index) {
        return new String(buffer.array(), index, 4, StandardCharsets.US_ASCII);
    }

    private static boolean isWav(RandomAccessFile file) throws IOException {
        ByteBuffer head = read(file, 0, 12);
        return head.limit() == 12 && text(head, 0).equals("RIFF") && text(head, 8).equals("WAVE");
    }

    private static long wavDuration(RandomAccessFile file) throws IOException {
        long byteRate = 0;
        for (long position = 12; position + 8 <= file.length(); ) {
            ByteBuffer chunk = read(file, position, 20);
            long size = chunk.getInt(4) & 0xFFFFFFFFL;
            if (text(chunk, 0).equals("fmt ")) {
                byteRate = chunk.getInt(16) & 0xFFFFFFFFL;
            } else if (text(chunk, 0).equals("data")) {
                return size / byteRate;
            }
            position += 8 + size + (size & 1);
        }
        throw new IOException("No WAV data");
    }

    /** Opus granule positions count 48 kHz samples, from which the header's pre-skip is taken. */
    private static long opusDuration(RandomAccessFile file) throws IOException {
        ByteBuffer head = read(file, 0, 27 + 255 + 19);
        int packet = 27 + (head.get(26) & 0xFF);
        if (!text(head, 0).equals("OggS") || !text(head, packet).equals("Opus") || !text(head, packet + 4).equals("Head")) {
            throw new IOException("Not Ogg Opus");
        }
        int preSkip = head.getShort(packet + 10) & 0xFFFF;
        long tailStart = Math.max(0, file.length() - 65536 - 27);
        ByteBuffer tail = read(file, tailStart, 65536 + 27);
        for (int i = tail.limit() - 27; i >= 0; i--) {
            if (text(tail, i).equals("OggS")) {
                return (tail.getLong(i + 6) - preSkip) / 48000;
            }
        }
        throw new IOException("No Ogg page");
    }
}
