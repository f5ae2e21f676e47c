package de.pelrivo.webapp.library.interfaces.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the billing module's results (implemented by MainActivity, which hands them to the
 * page).
 */
public interface BillingResponseListener {

    void onAvailableBillingProducts(@NonNull List<BillingProduct> availableProducts);

    void onActivePurchases(@NonNull List<BillingPurchase> purchases);

    void onProductPurchase(@NonNull BillingPurchase purchase);

    /**
     * The status is run in the page as it is, so it must be a complete "javascript:" call.
     */
    void onPurchaseStatus(@NonNull String status);

    Activity getCurrentActivity();
}
