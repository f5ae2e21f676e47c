/*
 * A Handler that can hold Messages back in a concurrent queue, so any thread can enqueue them.
 * flushPending later posts them to its looper in arrival order, and clearPending discards them.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JSCallsHandler extends Handler {
    private final Queue pendingMessages;

    JSCallsHandler(Looper looper, Callback callback) {
        super(looper, callback);
        pendingMessages = new ConcurrentLinkedQueue();
    }

    void clearPending() {
        pendingMessages.clear();
    }

    /**
     * Drains the queue in FIFO order; messages enqueued while it is draining are sent too.
     */
    void flushPending() {
        while (!pendingMessages.isEmpty()) {
            Message m = (Message) pendingMessages.remove();
            sendMessage(m);
        }
    }

    void enqueue(Message m) {
        pendingMessages.add(m);
    }
}
