/*
 * Checks that isValid rejects an empty key, keys of three or five blocks, and a four-block key
 * whose last block is no hex check block, under both the macOS and the Windows hash type.
 */
package com.fennenex.netradio.productkey;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ProductKeyTest {

    @Test
    void refusesKeysOfTheWrongShapeAndKeysWhoseCheckBlockDoesNotMatch() throws Exception {
        var productKey = new ProductKey(Constants.V2_MAC_OS_HASH_TYPE);

        assertFalse(productKey.isValid(""));
        assertFalse(productKey.isValid("ABCDE-FGHIJ-KLMNO"));
        assertFalse(productKey.isValid("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY"));
        // The check block is upper-case hex, so a block outside 0-9A-F never matches.
        assertFalse(productKey.isValid("ABCDE-FGHIJ-KLMNO-ZZZZZ"));
        assertFalse(new ProductKey(Constants.V2_WINDOWS_HASH_TYPE).isValid("ABCDE-FGHIJ-KLMNO-ZZZZZ"));
    }
}
