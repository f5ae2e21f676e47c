// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: the HTTP answer of the upload server.
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final int code;
    private final byte[] body;

    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 400;
    }
}
