package de.pelrivo.webapp.app;

import android.app.Activity;
import android.content.Context;

import de.pelrivo.webapp.library.interfaces.billing.BillingInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.billing.BillingResponseListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's billing (Google Play Billing cannot run here): billing is enabled, but
 * the store knows no products, nothing has been bought, and every purchase flow ends unpaid. It
 * never reports a purchase.
 */
public class UnpaidBilling extends BillingInterfaceImpl {

    private BillingResponseListener listener;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void initializeBillingClient(Context context, BillingResponseListener listener) {
        super.initializeBillingClient(context, listener);
        this.listener = listener;
    }

    @Override
    public void terminateBillingClient() {
        super.terminateBillingClient();
        listener = null;
    }

    /** The page's callback is told that the purchase did not go through. */
    @Override
    public void launchBillingFlow(Activity activity, String productId, String callback) {
        if (listener == null || StringUtils.isEmpty(callback)) {
            return;
        }
        try {
            JSONObject status = new JSONObject().put("productId", productId).put("purchased", false);
            listener.onPurchaseStatus("javascript:" + callback + "(" + status + ")");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
