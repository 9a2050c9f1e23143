/*
 * Picks one hash algorithm per key version and platform; version two uses longer digests than
 * version one.
 */
package com.fennenex.netradio.productkey;

public class Constants {
    public static final HashType V1_WINDOWS_HASH_TYPE = HashType.SHA1;
    public static final HashType V1_MAC_OS_HASH_TYPE = HashType.SHA256;
    public static final HashType V2_WINDOWS_HASH_TYPE = HashType.SHA384;
    public static final HashType V2_MAC_OS_HASH_TYPE = HashType.SHA512;
}
