package de.pelrivo.webapp.library.interfaces.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Default billing without a store: disabled, nothing is for sale and nothing has been bought.
 * Requests are still answered, with empty lists.
 */
public class BillingInterfaceImpl implements BillingInterface {

    private BillingResponseListener listener;

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initializeBillingClient(Context context, BillingResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void terminateBillingClient() {
        listener = null;
    }

    @Override
    public void onActivityPause(Activity activity) {
        // not active
    }

    @Override
    public void onActivityResume(Activity activity) {
        // not active
    }

    @Override
    public void getAvailableBillingProducts(Activity activity, List<String> productIds) {
        if (listener != null) {
            listener.onAvailableBillingProducts(new ArrayList<>());
        }
    }

    @Override
    public void launchBillingFlow(Activity activity, String productId, String callback) {
        // No store, so no purchase can be made and none is reported.
    }

    @Override
    public void getActivePurchases(Activity activity) {
        if (listener != null) {
            listener.onActivePurchases(new ArrayList<>());
        }
    }
}
