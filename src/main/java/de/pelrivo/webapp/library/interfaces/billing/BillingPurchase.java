package de.pelrivo.webapp.library.interfaces.billing;

/**
 * A purchase reported by the billing module. It is written to the page with Gson, so the fields a
 * module's purchase carries become the JSON keys of AppEventBridge.onNewBillingPurchase and
 * onActiveBillingPurchases.
 */
public class BillingPurchase {
}
