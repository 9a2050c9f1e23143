/*
 * Checks product keys made of four dash-separated blocks: the first three blocks are joined and
 * hashed, and the fourth must equal the last five hex characters of that digest, uppercased.
 */
package com.fennenex.netradio.productkey;

import java.security.NoSuchAlgorithmException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;

@Slf4j
public class ProductKey {

    final HashType type;
    final DigestUtils digestUtils;
    int hashLength = 5;

    public ProductKey(@NonNull HashType type) throws NoSuchAlgorithmException {
        this.type = type;
        digestUtils = new DigestUtils(type.getMessageDigest());
    }

    public boolean isValid(String productKey) {
        // Trailing empty blocks are dropped by split, so "A-B-C-" yields three blocks and fails.
        String[] blocks = productKey.split("-");
        if (blocks.length != 4) {
            return false;
        }
        return verifyHash(blocks[3], blocks[0] + blocks[1] + blocks[2]);
    }

    public String createHash(String target) {
        String hash = digestUtils.digestAsHex(target);
        int len = hash.length();
        return hash.substring(len - hashLength, len);
    }

    protected boolean verifyHash(String hash, String target) {
        // The hex digest is lowercase, so uppercasing it rejects a lowercase check block.
        return hash.equals(createHash(target).toUpperCase());
    }

}
