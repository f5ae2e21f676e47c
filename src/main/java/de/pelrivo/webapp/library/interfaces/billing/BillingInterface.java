package de.pelrivo.webapp.library.interfaces.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Billing module (in-app products and purchases). Results are reported through the
 * BillingResponseListener given to initializeBillingClient.
 * See {@link BillingInterfaceImpl} for the default, which sells nothing.
 */
public interface BillingInterface {

    /**
     * While false, the billing bridge commands answer "feature not implemented".
     */
    boolean isEnabled();

    void initializeBillingClient(Context context, BillingResponseListener listener);

    void terminateBillingClient();

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    /**
     * Answered with BillingResponseListener.onAvailableBillingProducts.
     */
    void getAvailableBillingProducts(Activity activity, List<String> productIds);

    /**
     * A finished purchase goes to onProductPurchase; the status for the page's callback goes to
     * onPurchaseStatus as a complete "javascript:" call.
     */
    void launchBillingFlow(Activity activity, String productId, String callback);

    /**
     * Answered with BillingResponseListener.onActivePurchases.
     */
    void getActivePurchases(Activity activity);
}
