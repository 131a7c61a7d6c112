// Replacement for FFmpegKit (not served): runs the command through the machine's ffmpeg
// program (Debian's package ffmpeg) and waits for it, as FFmpegKit.execute does.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpegKit {

    /**
     * Starts a separate ffmpeg program found on the PATH and waits for it to exit, while FFmpegKit
     * runs its bundled native ffmpeg in-process; on a non-zero exit this stub puts ffmpeg's
     * console output in failStackTrace, which FFmpegKit fills only when an exception occurs.
     */
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession();
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.addAll(parseArguments(command));
        try {
            session.state = SessionState.RUNNING;
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                }
            }
            session.returnCode = new ReturnCode(process.waitFor());
            session.state = SessionState.COMPLETED;
            if (!ReturnCode.isSuccess(session.returnCode)) {
                session.failStackTrace = output.toString("UTF-8");
            }
        } catch (Exception e) {
            session.state = SessionState.FAILED;
            session.failStackTrace = String.valueOf(e);
        }
        return session;
    }

    /** Splits on spaces, keeping what single or double quotes enclose together. */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) args.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) args.add(current.toString());
        return args;
    }
}
