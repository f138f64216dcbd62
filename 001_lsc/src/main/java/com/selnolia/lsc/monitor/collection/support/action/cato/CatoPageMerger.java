/*
 * Sorts JSON records by primary_time across many pages without holding them all in memory.
 * writePage sorts each page and spills it to its own temporary file, and mergePages k-way merges
 * those files into one output file. Records are ordered by epoch milliseconds from
 * CatoRecordExtractor.toEpochMillis, with missing times last and a running sequence number
 * breaking ties, so equal times keep their write order. Call writePage for each page, then
 * mergePages once. The returned file belongs to the caller, while close removes page files that
 * were never merged.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CatoPageMerger implements AutoCloseable {
    private static final Logger logger = LogManager.getLogger(CatoPageMerger.class);
    /**
     * Maximum number of files merged in one pass. With 200 page files, one round merges batches of
     * 64, 64, 64 and 8 into 4 files, and the final pass merges those 4.
     */
    private static final int MERGE_FAN_IN = 64;

    private final CatoRecordExtractor transformer;
    private final Path tempDirectory;
    private final List<Path> pageFiles = new ArrayList<>();
    /**
     * Running counter across all writePage calls, written before each record so that ties on epoch
     * resolve to arrival order even after records are spread over several files.
     */
    private long sequence;

    public CatoPageMerger(CatoRecordExtractor transformer, Path tempDirectory) throws IOException {
        this.transformer = transformer;
        this.tempDirectory = tempDirectory.toAbsolutePath().normalize();
        Files.createDirectories(this.tempDirectory);
    }

    public void writePage(List<JSONObject> records) throws IOException {
        List<CatoPageRecord> commonRecords = new ArrayList<>();
        int missingPrimaryTimeCount = 0;
        for (JSONObject json : records) {
            Long epoch = transformer.toEpochMillis(json.get("primary_time"));
            if (epoch == null) {
                missingPrimaryTimeCount++;
            }
            // Only the serialized JSON goes to disk; the epoch serves this in-memory sort and is
            // recomputed by readCursor when the file is read back.
            commonRecords.add(new CatoPageRecord(
                json.toJSONString(),
                epoch,
                sequence++));
        }
        Collections.sort(commonRecords, RECORD_ORDER);

        Path pageFile = newTempFile("cato-page-");
        // Registered before writing so that close or mergePages still deletes the file if the
        // write fails midway.
        pageFiles.add(pageFile);
        // WRITE alone neither creates nor truncates; this works because newTempFile has just
        // created an empty file.
        try (BufferedWriter writer = Files.newBufferedWriter(pageFile, StandardCharsets.UTF_8,
            StandardOpenOption.WRITE)) {
            for (CatoPageRecord record : commonRecords) {
                // Each line is the sequence, a tab, then the JSON; readCursor splits on the first
                // tab.
                writer.write(record.sequence + "\t" + record.line);
                writer.newLine();
            }
        }
        if (missingPrimaryTimeCount > 0) {
            logger.warn("Cato records with missing or invalid primary_time: count={}", missingPrimaryTimeCount);
        }
    }

    /**
     * Repeats rounds that merge at most MERGE_FAN_IN files into one until few enough remain, then
     * merges those into the returned file. Each batch's inputs are deleted once its output exists.
     * With no pages written, the result is an empty file.
     */
    public Path mergePages() throws IOException {
        List<Path> currentFiles = new ArrayList<>(pageFiles);
        List<Path> intermediateFiles = new ArrayList<>();
        try {
            while (currentFiles.size() > MERGE_FAN_IN) {
                List<Path> nextFiles = new ArrayList<>();
                for (int index = 0; index < currentFiles.size(); index += MERGE_FAN_IN) {
                    List<Path> batch = currentFiles.subList(index,
                        Math.min(index + MERGE_FAN_IN, currentFiles.size()));
                    Path output = newTempFile("cato-merge-round-");
                    intermediateFiles.add(output);
                    // Intermediate files keep the sequence prefix so that the next round can still
                    // break ties and readCursor can parse them. The final pass below drops it,
                    // leaving one JSON object per line.
                    mergeFiles(batch, output, true);
                    deleteFiles(batch);
                    nextFiles.add(output);
                }
                currentFiles = nextFiles;
            }
            Path output = newTempFile("cato-merged-");
            try {
                mergeFiles(currentFiles, output, false);
            } catch (IOException e) {
                Files.deleteIfExists(output);
                throw e;
            }
            deleteFiles(currentFiles);
            return output;
        } catch (IOException e) {
            deleteFiles(intermediateFiles);
            deleteFiles(currentFiles);
            throw e;
        } finally {
            // Cleared in every outcome so that a later close does not touch files that were
            // merged, deleted or returned.
            pageFiles.clear();
        }
    }

    /**
     * The queue holds the head record of each input file. After the smallest is written, it is
     * replaced by the next line from the same reader, so memory stays at one record per file.
     * Readers are closed in finally even when reading or parsing fails.
     */
    private void mergeFiles(List<Path> files, Path output, boolean includeSequence) throws IOException {
        List<BufferedReader> readers = new ArrayList<>();
        PriorityQueue<PageCursor> queue = new PriorityQueue<>(CURSOR_ORDER);
        try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8,
            StandardOpenOption.WRITE)) {
            for (Path file : files) {
                BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
                readers.add(reader);
                PageCursor cursor = readCursor(reader);
                if (cursor != null) {
                    queue.add(cursor);
                }
            }
            while (!queue.isEmpty()) {
                PageCursor next = queue.poll();
                if (includeSequence) {
                    writer.write(next.record.sequence + "\t" + next.record.line);
                } else {
                    writer.write(next.record.line);
                }
                writer.newLine();
                PageCursor replacement = readCursor(next.reader);
                if (replacement != null) {
                    queue.add(replacement);
                }
            }
        } finally {
            for (BufferedReader reader : readers) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("Failed to close Cato temporary page reader", e);
                }
            }
        }
    }

    private void deleteFiles(List<Path> files) {
        for (Path file : files) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                logger.error("Failed to delete Cato temporary merge file: {}", file, e);
            }
        }
    }

    /**
     * Returns null at end of file. A missing tab or an empty sequence (separator at index 0), an
     * unparsable number or bad JSON each become an IOException, which mergePages turns into
     * cleanup.
     */
    private PageCursor readCursor(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        int separatorIndex = line.indexOf('\t');
        if (separatorIndex <= 0) {
            throw new IOException("Invalid Cato temporary record");
        }
        long itemSequence;
        try {
            itemSequence = Long.parseLong(line.substring(0, separatorIndex));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid Cato temporary sequence", e);
        }
        String content = line.substring(separatorIndex + 1);
        Object parsed;
        try {
            parsed = new JSONParser().parse(content);
        } catch (ParseException e) {
            throw new IOException("Invalid Cato temporary JSON", e);
        }
        if (!(parsed instanceof JSONObject)) {
            throw new IOException("Invalid Cato temporary JSON object");
        }
        // Must match the epoch computation in writePage, or the merged order would disagree with
        // the per-page order.
        Long epoch = transformer.toEpochMillis(((JSONObject) parsed).get("primary_time"));
        return new PageCursor(reader, new CatoPageRecord(content, epoch, itemSequence));
    }

    private Path newTempFile(String prefix) throws IOException {
        // The random UUID keeps names distinct, and a created path that does not lie under
        // tempDirectory once normalized is rejected.
        Path file = Files.createTempFile(tempDirectory, prefix + UUID.randomUUID() + "-", ".tmp");
        Path normalizedFile = file.toAbsolutePath().normalize();
        if (!normalizedFile.startsWith(tempDirectory)) {
            throw new IOException("Cato temporary file escaped the configured directory");
        }
        return normalizedFile;
    }

    private void deletePageFiles() {
        for (Path file : pageFiles) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                logger.error("Failed to delete Cato temporary page file: {}", file, e);
            }
        }
        pageFiles.clear();
    }

    /**
     * Deletes only page files that have not gone through mergePages; the merged output is left to
     * the caller.
     */
    @Override
    public void close() {
        deletePageFiles();
    }

    /**
     * Missing epochs become Long.MAX_VALUE and sort at the end. Equal epochs fall back to
     * sequence, so sequences 5 and 3 with the same time come out as 3, then 5.
     */
    private static final Comparator<CatoPageRecord> RECORD_ORDER = new Comparator<CatoPageRecord>() {
        @Override
        public int compare(CatoPageRecord left, CatoPageRecord right) {
            long leftEpoch = left.epoch == null ? Long.MAX_VALUE : left.epoch;
            long rightEpoch = right.epoch == null ? Long.MAX_VALUE : right.epoch;
            int compare = Long.compare(leftEpoch, rightEpoch);
            if (compare != 0) {
                return compare;
            }
            return Long.compare(left.sequence, right.sequence);
        }

    };

    private static final Comparator<PageCursor> CURSOR_ORDER = new Comparator<PageCursor>() {
        @Override
        public int compare(PageCursor left, PageCursor right) {
            return RECORD_ORDER.compare(left.record, right.record);
        }

    };

    private static final class CatoPageRecord {
        private final String line;
        private final Long epoch;
        private final long sequence;

        private CatoPageRecord(String line, Long epoch, long sequence) {
            this.line = line;
            this.epoch = epoch;
            this.sequence = sequence;
        }

    }

    /**
     * Pairs a head record with the reader it came from, so mergeFiles knows which file to advance
     * after polling.
     */
    private static final class PageCursor {
        private final BufferedReader reader;
        private final CatoPageRecord record;

        private PageCursor(BufferedReader reader, CatoPageRecord record) {
            this.reader = reader;
            this.record = record;
        }

    }

}
