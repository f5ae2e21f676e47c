/*
 * Wraps a caller-named JavaScript function and its JSON payload into a javascript: call Message. A
 * null or empty payload becomes {}, so fn with null gives javascript:fn({}).
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import org.apache.commons.lang3.StringUtils;

public class CmpJSCalls {

    Message createCmpCallMessage(String function, String payload) {
        if(StringUtils.isEmpty(payload)) {
            payload = "{}";
        }

        String jsCall = String.format("javascript:" + function + "(%s)", payload);
        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }

    CmpJSCalls() {}
}
