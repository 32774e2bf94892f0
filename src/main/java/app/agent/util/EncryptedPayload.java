/*
 * Immutable bundle of a ciphertext with the salt, IV, iteration count and key length stored beside
 * it. The byte arrays are kept as the references passed in, so later changes to those arrays show
 * through.
 */
package app.agent.util;

public final class EncryptedPayload {
    public final byte[] salt;
    public final byte[] iv;
    public final int iterations;
    public final int keyLength;
    public final byte[] ciphertext;

    public EncryptedPayload(byte[] salt, byte[] iv, int iterations, int keyLength, byte[] ciphertext) {
        this.salt = salt;
        this.iv = iv;
        this.iterations = iterations;
        this.keyLength = keyLength;
        this.ciphertext = ciphertext;
    }
}
