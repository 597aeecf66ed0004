package com.sollavo.core.player.streamer;

public class StreamingConsts {

    /**
     * Codec or container of a stream; value is the int code carried in intents and in the
     * server's JSON.
     */
    public enum StreamType {
        UNKNOWN(0), AAC(1), MP3(2), WMA(3), HLS(4);

        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        /**
         * An unknown code, 0 included, gives UNKNOWN and never null.
         */
        public static StreamType parse(int value) {
            for (StreamType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
