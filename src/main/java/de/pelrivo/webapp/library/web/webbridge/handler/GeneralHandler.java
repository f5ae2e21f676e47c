package de.pelrivo.webapp.library.web.webbridge.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Handler of the main activity's general messages. It carries the activity, so bridge commands
 * can reach it (e.g. cast mContext to Activity) without holding it themselves.
 */
public class GeneralHandler extends Handler {

    public Context mContext;

    public GeneralHandler(Context context, Looper looper, Handler.Callback callback) {
        super(looper, callback);
        mContext = context;
    }
}
