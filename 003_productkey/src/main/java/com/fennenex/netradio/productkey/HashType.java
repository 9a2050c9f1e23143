package com.fennenex.netradio.productkey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest algorithm a product key's check block is made with.
 */
public enum HashType {
    /**
     * Each name is passed to MessageDigest.getInstance as it stands.
     */
    SHA1("SHA-1"),
    SHA256("SHA-256"),
    SHA384("SHA-384"),
    SHA512("SHA-512");

    private final String algorithm;

    HashType(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * MessageDigest keeps state, so every call gives a new instance.
     */
    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        // A name the platform's providers lack throws NoSuchAlgorithmException here.
        return MessageDigest.getInstance(algorithm);
    }
}
