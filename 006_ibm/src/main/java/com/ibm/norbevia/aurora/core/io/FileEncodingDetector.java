package com.ibm.norbevia.aurora.core.io;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses a file's character set in order: a BOM, then ICU4J matches on the head and, for large
 * files, the tail, then a decoded-length fallback. Every path returns a non-null Charset.
 */
public final class FileEncodingDetector
{
    private static final Charset ISO_8859_1_CHARSET = Charset.forName("ISO-8859-1");
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    // The size of the (first and last) sample (in bytes) that will be used
    // in the heuristic detection, and the proportion of the file covered by
    // the first sample below which the end of the file is sampled as well.
    private static final int SAMPLE_SIZE = 100 * 1024;
    private static final float SAMPLE_COVERAGE_THRESHOLD = 0.5f;

    // The required confidence (as it will be reported  by ICU4J) for the
    // heuristic detection to be used as is.  Otherwise, a fallback will
    // be performed (to UTF-8 if the sample is valid UTF-8 that decodes to
    // fewer characters than bytes, and otherwise to ISO-8859-1).
    private static final int HEURISTIC_CONFIDENCE_THRESHOLD = 40;

    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.aurora_core");

    // ========================================================================

    public static Charset
    detectCharset(File file)
    throws IOException
    {
        //
        // Verify that the file exists.
        //
        if (!file.exists()) {
            throw new IOException("File does not exist: " + file.getPath());
        }

        //
        // Detection is a "best effort"; when no character set can be
        // detected, this method falls back to one of the safest
        // character sets rather than failing:
        //   - ISO-8859-1
        //   - UTF-8
        //
        
        final boolean isDebugEnabled = logger.isDebugEnabled();
        
        //
        // Do the sampling of the file
        //
        long fileLen = file.length();
        // Sizing the buffer to min(SAMPLE_SIZE, file length) bounds the cast to int and lets the
        // same buffer hold the tail sample.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(SAMPLE_SIZE, fileLen));
        buffer.clear();
        int sampleSize = loadSample(file, buffer, 0, buffer.capacity());
        // The fraction of the file held by the head sample: a 400 KiB file gives 0.25, so its tail
        // is sampled too. An empty file gives NaN here, which is only logged before the size check
        // returns.
        float sampleCoverage = 1.0f - (float) (fileLen - sampleSize) / fileLen;
        
        if (isDebugEnabled) {
            String msg = String.format("Sampled first %d bytes (%.1f%%) of file '%s'",
                            sampleSize, 100.0f * sampleCoverage, file.getPath());
            logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
        }

        if (sampleSize < 4) {
            // The sample is too small (or the file is empty) to base any
            // detection on.  Fall back to ISO-8859-1 immediately.
            if (isDebugEnabled) {
                logger.debug("Sample size too small - falling back to ISO-8859-1",
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            return ISO_8859_1_CHARSET;
        }

        //
        // Check for a BOM (byte-order mark)
        //

        String charsetName = detectBOM(buffer.array(), sampleSize);
        // A BOM overrides the heuristics and ends detection.
        if (null != charsetName) {
            Charset charset = Charset.forName(charsetName);
            if (null != charset) {
                if (isDebugEnabled) {
                    String msg = String.format("BOM detected for %s", charsetName);
                    logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
                }

                return charset;
            }
            else {
                if (isDebugEnabled) {
                    String msg = String.format("Unsupported BOM detected for %s - falling " +
                                               "back to ISO-8859-1", charsetName);
                    logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
                }

                return ISO_8859_1_CHARSET;
            }
        }
        else {
            if (isDebugEnabled) {
                logger.debug("No BOM detected",
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
        }

        //
        // Check the beginning of the file
        //

        // Check the heuristic confidence of the initial sample
        CharsetMatch cm1 = detectWithICU4J(buffer.array(), sampleSize);
        // detect() may also return null; either way cm1 ends up null when there is no usable
        // match.
        if (null != cm1 && cm1.getConfidence() < HEURISTIC_CONFIDENCE_THRESHOLD) {
            if (isDebugEnabled) {
                String msg = String.format("Heuristic confidence of sample is too " +
                                           "low (%d %%)", cm1.getConfidence());
                logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            // Discard an answer that the detector has low confidence in
            cm1 = null;
        }

        //
        // Check the end of the file when the file is large
        //

        CharsetMatch cm2 = null;
        // Reset so that charsetName is set only from a heuristic match below.
        charsetName = null;
        // When the head read filled the buffer, coverage under 0.5 means the file exceeds 2 *
        // SAMPLE_SIZE. The start offset is then positive and the tail cannot overlap the head; for
        // example, a 300 KiB file is read from 200 KiB on.
        if (sampleCoverage < SAMPLE_COVERAGE_THRESHOLD) {
            buffer.clear();
            // From here sampleSize describes the tail, and the buffer no longer holds the head
            // bytes.
            sampleSize = loadSample(file, buffer, fileLen - SAMPLE_SIZE, buffer.capacity());

            if (isDebugEnabled) {
                String msg = String.format("Sampled last %d bytes of file '%s'",
                                sampleSize, file.getPath());
                logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
            }

            // Check the heuristic confidence of the end-sample
            cm2 = detectWithICU4J(buffer.array(), sampleSize);
            if (null != cm2 && cm2.getConfidence() < HEURISTIC_CONFIDENCE_THRESHOLD) {
                if (isDebugEnabled) {
                    String msg = String.format("Heuristic confidence of sample is too low " +
                                               "(%d %%)", cm2.getConfidence());
                    logger.debug(msg, FileEncodingDetector.class.getName() + "::detectCharset()");
                }
                // Discard an answer that the detector has low confidence in
                cm2 = null;
            }
        }

        //
        // Derive the answer from the results of the sampling
        //

        if (null == cm1) {
            if (null == cm2) {
                // We have no reasonable candidate at this point ->  resort to deriving
                // the character set differently
                if (isDebugEnabled) {
                    logger.debug("No heuristic matches",
                                 FileEncodingDetector.class.getName() + "::detectCharset()");
                }

                // Decode the sample using ISO-8859-1 and UTF-8; malformed input
                // yields Integer.MAX_VALUE as the decoded length.
                buffer.clear();
                // clear() set position 0 and limit to capacity, so the whole buffer is decoded:
                // the tail sample if one was taken, otherwise the head.
                int length_ISO_8859_1 = getDecodedLength(buffer, ISO_8859_1_CHARSET);
                // Decoding moved the position to the limit. Without this clear the UTF-8 pass
                // would see no bytes, return 0 and pick UTF-8.
                buffer.clear();
                int length_UTF8 = getDecodedLength(buffer, UTF8_CHARSET);

                // The ISO-8859-1 length always equals the byte count.  The UTF-8
                // length is shorter only if the sample is valid UTF-8 containing
                // multi-byte sequences; then UTF-8 is chosen.  Pure ASCII (equal
                // lengths) or invalid UTF-8 leads to ISO-8859-1.
                if (length_ISO_8859_1 <= length_UTF8) {
                    if (isDebugEnabled) {
                        logger.debug("Falling back to ISO-8859-1 based on decoded length",
                                     FileEncodingDetector.class.getName() + "::detectCharset()");
                    }
                    return ISO_8859_1_CHARSET;
                }
                else {
                    if (isDebugEnabled) {
                        logger.debug("Falling back to UTF-8 based on decoded length",
                                     FileEncodingDetector.class.getName() + "::detectCharset()");
                    }
                    return UTF8_CHARSET;
                }
            }
            else {
                // Use the only "reliable" match
                if (isDebugEnabled) {
                    logger.debug("Heuristic matched on second sample",
                                 FileEncodingDetector.class.getName() + "::detectCharset()");
                }
                charsetName = cm2.getName();
            }
        }
        else if (null == cm2) {
            // Use the only "reliable" match
            if (isDebugEnabled) {
                logger.debug("Heuristicly matched on first sample",
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            charsetName = cm1.getName();
        }
        else if (cm1.getConfidence() >= cm2.getConfidence()) {
            // Use the character set with the highest confidence (which may not in fact
            // be the most reliable one)
            if (isDebugEnabled) {
                logger.debug("Heuristic matched both samples; first sample wins",
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            // On equal confidence the head sample's answer is kept.
            charsetName = cm1.getName();
        }
        else {
            if (isDebugEnabled) {
                logger.debug("Heuristic matched both samples; second sample wins",
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            charsetName = cm2.getName();
        }

        try {
            // ICU4J may name a set this JVM lacks. forName then throws, and the catch falls back
            // to ISO-8859-1.
            Charset charset = Charset.forName(charsetName);
            if (isDebugEnabled) {
                logger.debug("Using character set " + charsetName,
                             FileEncodingDetector.class.getName() + "::detectCharset()");
            }
            return charset;
        }
        catch (Exception ex) {
            if (logger.isWarnEnabled()) {
                logger.warn("No supported character set could be detected - falling back to ISO-8859-1",
                            FileEncodingDetector.class.getName() + "::detectCharset()");
            }

            return ISO_8859_1_CHARSET;
        }
    }

    private static String
    detectBOM(byte[] data, int length)
    throws IOException
    {
        final ByteArrayInputStream is = new ByteArrayInputStream(data, 0, length);
        final BOMDetector.BOM bom = BOMDetector.detect(is);
        if (null == bom) {
            return null;
        }
        return bom.getCharsetName();
    }

    private static CharsetMatch
    detectWithICU4J(byte[] data, int length)
    throws IOException
    {
        // Only the first length bytes are offered, so unfilled buffer space never reaches the
        // detector.
        final ByteArrayInputStream is = new ByteArrayInputStream(data, 0, length);

        CharsetDetector detector = new CharsetDetector();
        detector.setText(is);
        return detector.detect();
    }

    private static int
    loadSample(File file, ByteBuffer buffer, long startPos, int length)
    throws IOException
    {
        // A fresh stream is opened per sample and closed in finally, even when positioning or
        // reading fails.
        final FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel channel = fis.getChannel();

            channel.position(startPos);

            int totalRead = 0;
            // A single read may return fewer bytes than asked. The loop stops early only at end of
            // file, so the count can come back short.
            while (totalRead < length) {
                int len = channel.read(buffer);
                if (len == -1) {
                    break;
                }
                totalRead += len;
            }
            return totalRead;
        }
        finally {
            fis.close();
        }
    }

    private static
    int getDecodedLength(ByteBuffer buffer, Charset charset)
    {
        try {
            // REPORT turns malformed bytes into an exception, including a multi-byte sequence cut
            // at either end of the sample. remaining() is the decoded char count: the two UTF-8
            // bytes of "é" decode to 1 char.
            return charset.newDecoder()
                          .onMalformedInput(CodingErrorAction.REPORT)
                          .decode(buffer)
                          .remaining();
        }
        catch (CharacterCodingException ex) {
            // ISO-8859-1 always decodes, so returning MAX_VALUE makes the caller's <= test pick
            // ISO-8859-1 whenever the UTF-8 pass fails.
            return Integer.MAX_VALUE;
        }
    }

    // ========================================================================

    private FileEncodingDetector()
    {
    }

}
