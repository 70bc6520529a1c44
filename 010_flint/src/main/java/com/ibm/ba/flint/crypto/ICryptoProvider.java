package com.ibm.ba.flint.crypto;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Encrypts/decrypts raw bytes.
 */
public interface ICryptoProvider extends Serializable {

    /**
     * Encrypt given bytes.
     * @param bytes the bytes to encrypt
     * @return byte array containing encrypted bytes
     */
    byte[] encryptBytes(byte[] bytes) throws IOException;

    /**
     * Convenience method to encrypt bytes.
     *
     * Default implementation should be overridden for efficiency.
     *
     * @param inputBuf buffer containing bytes to encrypt
     * @param outputBuf buffer to place ciphertext
     * @throws IOException if an I/O error occurs
     */
    default void encryptBytes(ByteBuffer inputBuf, ByteBuffer outputBuf) throws IOException {
        // This copies all of inputBuf's remaining bytes and advances its position to the limit.
        // outputBuf must have room for the whole result, or put throws BufferOverflowException.
        byte[] inputBytes = new byte[inputBuf.remaining()];
        inputBuf.get(inputBytes);
        byte[] outputBytes = encryptBytes(inputBytes);
        outputBuf.put(outputBytes);
    }

    /**
     * Decrypt given bytes.
     * @param bytes the bytes to decrypt
     * @return byte array containing decrypted bytes
     */
    byte[] decryptBytes(byte[] bytes) throws IOException;

    /**
     * Convenience method to decrypt bytes.
     *
     * Default implementation should be overridden for efficiency.
     *
     * @param inputBuf buffer containing bytes to decrypt
     * @param outputBuf buffer to place plaintext
     * @throws IOException if an I/O error occurs
     */
    default void decryptBytes(ByteBuffer inputBuf, ByteBuffer outputBuf) throws IOException {
        // The same buffer rules apply as in the encrypt default: inputBuf is drained, and
        // outputBuf needs room for all the plaintext.
        byte[] inputBytes = new byte[inputBuf.remaining()];
        inputBuf.get(inputBytes);
        byte[] outputBytes = decryptBytes(inputBytes);
        outputBuf.put(outputBytes);
    }
}
