// Stands in for com.czhj.wire.okio.ByteString, the czhj Wire fork's copy of okio's ByteString (no registry serves it).
package com.czhj.wire.okio;

/** Immutable bytes; of(...) copies in, toByteArray() copies out. */
public final class ByteString {

    private final byte[] data;

    private ByteString(byte[] data) {
        this.data = data;
    }

    public static ByteString of(byte... data) {
        return new ByteString(data.clone());
    }

    public byte[] toByteArray() {
        return data.clone();
    }
}
