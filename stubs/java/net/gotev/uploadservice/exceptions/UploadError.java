// Stand-in for net.gotev:uploadservice 4.x (not served by Maven Central), written from the callers
// in this project: the server answered the upload with an error status.
package net.gotev.uploadservice.exceptions;

import net.gotev.uploadservice.network.ServerResponse;

public class UploadError extends Exception {

    private final ServerResponse serverResponse;

    public UploadError(ServerResponse serverResponse) {
        super("Upload error, HTTP " + serverResponse.getCode());
        this.serverResponse = serverResponse;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
