// Part of the engine stand-in (see EngineStandIn): stands in for the engine's media scanner, which
// reads each new library file and fills in its aam_library_item row; LibraryServiceImpl (001_com)
// waits for that in waitForFileToProcessByPolling after an upload.
package com.dortedex.aam.stubs.engine;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads every file item (url false) not processed yet: result 0/0 (GENERAL OK) with no duration.
 * The file is the item's path (backslashes as separators) under its library's root. What
 * javax.sound.sampled reads (WAV, AIFF, AU) gets its duration in milliseconds and, from a WAV's
 * LIST/INFO chunk, its title (INAM), artist (IART) and album (IPRD); the result stays 0/0. Anything
 * else gets a result that says why it could not be read: FS (7) PATH_NOT_FOUND (13) or IO_ERROR (9),
 * MEDIA (6) WAVE_HEADER_ERROR (32) for a .wav that is no WAV, WAVE_FMT_UNSUPPORTED (36) for a WAV
 * whose encoding is not read here, WAVE_DATA_MISSING (37) for one without samples, and
 * UNSUPPORTED_CODING (3) for the other formats (mp3, aac, ogg, flac...).
 */
final class LibraryFiles implements EngineStandIn.Task {

    private static final int FS = 7;

    private static final int MEDIA = 6;

    private static final int IO_ERROR = 9;

    private static final int PATH_NOT_FOUND = 13;

    private static final int UNSUPPORTED_CODING = 3;

    private static final int WAVE_HEADER_ERROR = 32;

    private static final int WAVE_FMT_UNSUPPORTED = 36;

    private static final int WAVE_DATA_MISSING = 37;

    /**
     * Outcome of reading one file.
     */
    private record Scan(int resultType, int resultId, int duration, Map<String, String> tags) {

        static Scan failed(int resultType, int resultId) {
            return new Scan(resultType, resultId, 0, Map.of());
        }
    }

    @Override
    public void runOnce(Db db) throws Exception {
        for (Map<String, Object> item : db.rows("select i.id, i.path, l.rootpath from aam_library_item i"
                + " join aam_library l on l.id = i.libraryid"
                + " where i.url is not true and coalesce(i.result_type, 0) = 0 and coalesce(i.result_id, 0) = 0"
                + " and coalesce(i.duration, 0) = 0 order by i.id")) {
            Path file = locate((String) item.get("rootpath"), (String) item.get("path"));
            Scan scan = scan(file);
            db.change("aam_library_item", Db.UPDATE, "update aam_library_item i set duration = ?, title = ?, artist = ?,"
                    + " album = ?, result_type = ?, result_id = ? where i.id = ? returning i.id, row_to_json(i)::text as j",
                    scan.duration(), scan.tags().get("INAM"), scan.tags().get("IART"), scan.tags().get("IPRD"),
                    scan.resultType(), scan.resultId(), item.get("id"));
            db.commit();
            EngineStandIn.log("library item %s (%s): duration %d ms, result %d/%d", item.get("id"), file,
                    scan.duration(), scan.resultType(), scan.resultId());
        }
    }

    /**
     * The item's path as stored, else with its backslashes read as directory separators; null
     * when the item or its library has no path.
     */
    private static Path locate(String root, String path) {
        if (root == null || path == null) {
            return null;
        }
        try {
            Path asStored = Path.of(root).resolve(path);
            return Files.exists(asStored) ? asStored : Path.of(root).resolve(path.replace('\\', '/'));
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static Scan scan(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return Scan.failed(FS, PATH_NOT_FOUND);
        }
        boolean wave;
        try {
            wave = isWave(file);
        } catch (IOException e) {
            return Scan.failed(FS, IO_ERROR);
        }
        boolean wavName = file.getFileName().toString().toLowerCase().endsWith(".wav");
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file.toFile());
            long frames = format.getFrameLength();
            float rate = format.getFormat().getFrameRate();
            if (frames <= 0 || rate <= 0) {
                return Scan.failed(MEDIA, WAVE_DATA_MISSING);
            }
            int duration = (int) Math.max(1, Math.round(frames * 1000.0 / rate));
            return new Scan(0, 0, duration, wave ? infoTags(file) : Map.of());
        } catch (UnsupportedAudioFileException e) {
            if (wave) {
                return Scan.failed(MEDIA, WAVE_FMT_UNSUPPORTED);
            }
            return Scan.failed(MEDIA, wavName ? WAVE_HEADER_ERROR : UNSUPPORTED_CODING);
        } catch (IOException e) {
            return Scan.failed(FS, IO_ERROR);
        }
    }

    private static boolean isWave(Path file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            byte[] header = new byte[12];
            if (in.read(header) < 12) {
                return false;
            }
            String text = new String(header, StandardCharsets.US_ASCII);
            return text.startsWith("RIFF") && text.endsWith("WAVE");
        }
    }

    /**
     * Text fields of the WAV's LIST/INFO chunk, by their four-letter ids; none when unreadable.
     */
    private static Map<String, String> infoTags(Path file) {
        Map<String, String> tags = new HashMap<>();
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            long position = 12;
            while (position + 8 <= in.length()) {
                in.seek(position);
                String id = fourCc(in);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                if (id.equals("LIST") && size >= 4 && fourCc(in).equals("INFO")) {
                    long sub = position + 12;
                    long end = Math.min(position + 8 + size, in.length());
                    while (sub + 8 <= end) {
                        in.seek(sub);
                        String field = fourCc(in);
                        int length = Integer.reverseBytes(in.readInt());
                        if (length < 0 || sub + 8 + length > end) {
                            break;
                        }
                        byte[] value = new byte[length];
                        in.readFully(value);
                        String text = new String(value, StandardCharsets.UTF_8).replace("\0", "").trim();
                        if (!text.isEmpty()) {
                            tags.put(field, text);
                        }
                        sub += 8 + length + (length & 1);
                    }
                }
                position += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            return Map.of();
        }
        return tags;
    }

    private static String fourCc(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }
}
