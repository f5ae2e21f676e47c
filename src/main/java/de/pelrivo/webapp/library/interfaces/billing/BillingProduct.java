package de.pelrivo.webapp.library.interfaces.billing;

/**
 * A product offered by the billing module. It is written to the page with Gson, so the fields a
 * module's product carries become the JSON keys of AppEventBridge.onAvailableBillingProducts.
 */
public class BillingProduct {
}
