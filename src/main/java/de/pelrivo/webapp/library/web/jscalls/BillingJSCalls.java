/*
 * Builds javascript: URL strings that pass billing purchases and product lists to AppEventBridge
 * handlers in the page. Each value is serialized to JSON with Gson and wrapped in a pooled
 * Message, with what set to 1 and the script string in obj.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Message;

import com.google.gson.Gson;

import de.pelrivo.webapp.library.interfaces.billing.BillingPurchase;

import java.util.List;

public class BillingJSCalls {

    Message createNewPurchaseMessage(BillingPurchase purchase) {
        String json = new Gson().toJson(purchase);
        String jsCall = String.format("javascript:AppEventBridge.onNewBillingPurchase(%s)", json);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }

    /**
     * A null list serializes as null, which gives AppEventBridge.onAvailableBillingProducts(null).
     */
    Message createAvailableProductsMessage(List productList) {
        String json = new Gson().toJson(productList);
        String jsCall = String.format("javascript:AppEventBridge.onAvailableBillingProducts(%s)", json);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }

    Message createActivePurchasesMessage(List purchaseList) {
        String json = new Gson().toJson(purchaseList);
        String jsCall = String.format("javascript:AppEventBridge.onActiveBillingPurchases(%s)", json);

        Message jsMessage = Message.obtain();
        jsMessage.what = 1;
        jsMessage.obj = jsCall;

        return jsMessage;
    }
}
