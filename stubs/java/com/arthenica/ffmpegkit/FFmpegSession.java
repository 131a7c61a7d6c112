// Replacement for FFmpegKit's session: the state, return code and failure of one ffmpeg run.
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    SessionState state = SessionState.CREATED;
    ReturnCode returnCode;
    String failStackTrace;

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
