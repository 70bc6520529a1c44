package com.ibm.ba.gemini.commons.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.BinaryEncoder;
import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/**
 * StringDigest is a utility class that provides a convenience factory method newInstance(DigestAlgorithm, DigestEncoding)
 * for creating a digest instance that will provide digest and isValid methods.
 *
 */
public final class StringDigest {
    
    /** The supported digest algorithm types */
    public enum DigestAlgorithm {
        MD5,
        SHA1
    };
    
    /** The supported digest encoding types */
    public enum DigestEncoding {
        /**
         * Line length -1 means no line breaks, and the final true selects the URL-safe alphabet,
         * with '-' and '_' in place of '+' and '/'.
         */
        BASE64(new Base64(-1, new byte[0], true)),
        /**
         * HEX yields lower-case hex; validation accepts either case.
         */
        HEX(new Hex(Charsets.UTF_8));
        
        private final BinaryEncoder codec;
        
        DigestEncoding(BinaryEncoder codec) {
            this.codec = codec;
        }
        
        private String encode(byte[] value) {
            try {
                return new String(codec.encode(value), Charsets.UTF_8);
            } catch (EncoderException e) {
                // Unchecked, because both encoders accept any byte array.
                throw new RuntimeException(e);
            }            
        }
    };

    /**
     * Neither constant is read; the patterns below repeat these classes inline.
     */
    private static final String BASE64_VALID_CHARS = "[A-Za-z0-9-_=]";
    private static final String HEX_VALID_CHARS = "[A-Fa-f0-9]";

    // initialize the static validation pattern table
    private static final Pattern[][] VALIDATION_PATTERN_TABLE = 
            new Pattern[DigestAlgorithm.values().length][DigestEncoding.values().length];

    static {
        // An MD5 digest is 16 bytes, which URL-safe Base64 encodes in 22 characters, or 24 with
        // padding; the range allows 21 to 24.
        VALIDATION_PATTERN_TABLE[DigestAlgorithm.MD5.ordinal()][DigestEncoding.BASE64.ordinal()] = Pattern
                .compile("^[A-Za-z0-9-_=]{21,24}$");
    	// 16 bytes give 32 hex characters; the range allows 29 to 32.
    	VALIDATION_PATTERN_TABLE[DigestAlgorithm.MD5.ordinal()][DigestEncoding.HEX.ordinal()] = Pattern
                .compile("^[A-Fa-f0-9]{29,32}$");
        // A SHA1 digest is 20 bytes, which encodes to 27 Base64 characters, or 28 padded; the
        // range allows 25 to 28.
        VALIDATION_PATTERN_TABLE[DigestAlgorithm.SHA1.ordinal()][DigestEncoding.BASE64.ordinal()] = Pattern
                .compile("^[A-Za-z0-9-_=]{25,28}$");
    	// 20 bytes give 40 hex characters; the range allows 37 to 40.
    	VALIDATION_PATTERN_TABLE[DigestAlgorithm.SHA1.ordinal()][DigestEncoding.HEX.ordinal()] = Pattern
                .compile("^[A-Fa-f0-9]{37,40}$");
    };

    private final DigestAlgorithm digestAlgorithm;
    private final DigestEncoding digestEncoding;

    /*
     * Private constructor
     */
    private StringDigest(DigestAlgorithm digestAlgorithm, DigestEncoding digestEncoding) {
        this.digestAlgorithm = digestAlgorithm;
        this.digestEncoding = digestEncoding;
    }

    // #############################################################
    // public API
    // #############################################################

    /**
     * Digest the given value using the algorithm and encoding with which this instance was created.
     * 
     * @param value the value to digest
     * @return the digest of the value
     */
    public String digest(String value) {
        return digest(value, digestAlgorithm, digestEncoding);
    }

    /**
     * Determines if the given digest has a valid format for the algorithm and encoding of this instance.
     * 
     * @param digest the digest of a value
     * @return true if digest is valid, otherwise false
     */
    public boolean isValid(String digest) {
        return isValid(digest, digestAlgorithm, digestEncoding);
    }

    /**
     * Returns a new concrete instance using the given algorithm and encoding.
     * 
     * @param algorithm the algorithm type
     * @param encoding the encoding type
     * @return a new instance of the digest
     */
    public static final StringDigest newInstance(DigestAlgorithm algorithm, DigestEncoding encoding) {
        return new StringDigest(algorithm, encoding);
    }

    // #############################################################
    // private methods
    // #############################################################

    private static String digest(String value, DigestAlgorithm digestAlgorithm, DigestEncoding digestEncoding) {
        try {
            // The enum names MD5 and SHA1 are the names MessageDigest expects for these
            // algorithms.
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm.name());
            // UTF-8 is fixed so the same string digests the same on every platform; a null value
            // throws NullPointerException.
            digest.update(value.getBytes(Charsets.UTF_8));
            return digestEncoding.encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide both algorithms, so this is not expected
            // to happen.
            throw new RuntimeException(e);
        }
    }

    private static boolean isValid(String digest, DigestAlgorithm digestAlgorithm, DigestEncoding digestEncoding) {
        boolean isValid = false;
        Pattern validationPattern = VALIDATION_PATTERN_TABLE[digestAlgorithm.ordinal()][digestEncoding.ordinal()];
        
        // Null, empty or whitespace-only input is invalid before the pattern is tried; this only
        // checks the format and does not recompute the digest.
        if (StringUtils.isNotBlank(digest) && (validationPattern != null)) {
            Matcher matcher = validationPattern.matcher(digest);
            isValid = matcher.matches();
        }
        return isValid;
    }
}
