/*
 * Turns a nonce into the lowercase hex text of the SHA-1 digest of its UTF-8 bytes.
 */
package com.belletor.pttlib.utils;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Answer expected from a handmic for the nonce written to it: the hex SHA-1 digest of the nonce.
 * The vendor's own secret is not in this code, so no key is mixed in.
 */
public class AuthHasher {
    public static String hash(String nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A null nonce is hashed as the empty string, so null and "" give the same answer.
            byte[] value = digest.digest((nonce == null ? "" : nonce).getBytes(StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(value));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
