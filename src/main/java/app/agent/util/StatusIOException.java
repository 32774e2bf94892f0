/*
 * IOException that also carries a numeric status code alongside its message.
 */
package app.agent.util;

import java.io.IOException;

public final class StatusIOException extends IOException {
    public final int code;

    public StatusIOException(int code, String message) {
        super(message);
        this.code = code;
    }
}
