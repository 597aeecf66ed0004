package com.sollavo.core.player.streamer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the streamer's large byte arrays by name, so each is allocated once per streamer.
 */
public class StreamerBytesManager {

    public enum BytesName {
        OUTPUT_250000
    }

    private final Map<BytesName, byte[]> arrays = new EnumMap<BytesName, byte[]>(BytesName.class);

    synchronized byte[] askFor(StreamerBytesManager.BytesName name, int size) {
        byte[] bytes = arrays.get(name);
        // A large enough array is reused as it is. A larger request replaces it, and the old
        // contents are not kept.
        if (bytes == null || bytes.length < size) {
            bytes = new byte[size];
            arrays.put(name, bytes);
        }
        return bytes;
    }
}
