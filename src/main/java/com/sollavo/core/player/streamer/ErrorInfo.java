/*
 * Holds one streamer error as final public fields: its severity, a code, an int extra, the stream
 * URL, the exception and two texts. isFatal reads the severity, and toString joins the fields into
 * one line, leaving out the message, the details and the exception whenever they are null.
 */
package com.sollavo.core.player.streamer;

/**
 * An error of the streamer; its text is what the playback log sends as "streamer_player_error".
 */
public class ErrorInfo {

    public enum Severity {
        SEVERITY_FATAL, SEVERITY_NON_FATAL
    }

    public enum Code {
        CODE_PLAYER_CREATE
    }

    public final Severity severity;
    public final Code code;
    public final int extra;
    public final String url;
    public final Exception exception;
    public final String userMessage;
    public final String details;

    public ErrorInfo(ErrorInfo.Severity severity, ErrorInfo.Code code, int extra, String url,
                     Exception exception, String userMessage, String details) {
        this.severity = severity;
        this.code = code;
        this.extra = extra;
        this.url = url;
        this.exception = exception;
        this.userMessage = userMessage;
        this.details = details;
    }

    public boolean isFatal() {
        return severity == Severity.SEVERITY_FATAL;
    }

    @Override
    public String toString() {
        // The severity, code, extra and url always appear, even when url is null. For example,
        // SEVERITY_FATAL, CODE_PLAYER_CREATE, extra 3, a null url and no texts give
        // "SEVERITY_FATAL CODE_PLAYER_CREATE (3) url=null".
        return severity + " " + code + " (" + extra + ") url=" + url
                + (userMessage != null ? " message=" + userMessage : "")
                + (details != null ? " details=" + details : "")
                + (exception != null ? " exception=" + exception : "");
    }
}
