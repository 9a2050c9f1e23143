/*
 * Declares a single call that releases resources, for objects that hold them.
 */
package com.fennenex.netradio.desktop.model;

public interface Disposeable {
    /**
     * リソースを解放します。
     * 破棄された状態での呼び出しは許容していません。プログラムの不備により、二重解放などが発生している可能性があります。
     */
    public void dispose();
}
