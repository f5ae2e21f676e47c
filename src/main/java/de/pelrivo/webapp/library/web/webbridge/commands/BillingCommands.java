/*
 * Exposes in-app billing to the web bridge: each command checks that the billing interface is
 * enabled, validates its parameters and posts a message to generalHandler, which does the billing
 * work later. The immediate response therefore only tells whether the request was queued or
 * rejected, not the billing outcome. handleSubCommand lowercases the command name and dispatches
 * to one of three handlers.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BillingCommands extends SubCommandInterface {

    private Map getActivePurchases(Map commandData){

        if (!Application.getInstance().getBillingInterface().isEnabled()) {
            return getFeatureNotImplementedResponse("BILLING");
        }

        // Takes no parameters; an empty message carrying the active-purchases action code is all
        // the handler needs.
        generalHandler.sendEmptyMessage(Constants.ACTION_BILLING_GET_ACTIVE_PURCHASES);
        return getResponseSuccessful();
    }

    private Map getAvailableProducts(Map commandData){

        if (!Application.getInstance().getBillingInterface().isEnabled()) {
            return getFeatureNotImplementedResponse("BILLING");
        }

        Map result = null;
        if (commandData.containsKey("productIds")){
            if (commandData.get("productIds") instanceof List) {
                List productIds = (List) commandData.get("productIds");
                // A null or empty list is reported as a generic error and no message is sent.
                if (productIds != null && productIds.size() > 0) {
                    Message message = Message.obtain(generalHandler);
                    message.what = Constants.ACTION_BILLING_GET_AVAILABLE_PRODUCTS;
                    // The ids are copied into a new ArrayList before being attached, so the queued
                    // message does not share the caller's list instance.
                    message.obj = new ArrayList(productIds);
                    generalHandler.sendMessage(message);
                    result = getResponseSuccessful();
                }else{
                    result = getGenericErrorResponseMap("'productIds' is EMPTY and doesn't have any Product Ids!");
                }
            }else{
                result = getResponseWrongParameterType("productIds", "Array<String>[]");
            }
        }else{
            result = getResponseMissingParameter("productIds");
        }

        return result;
    }

    private Map startPurchaseFlow(Map commandData){

        if (!Application.getInstance().getBillingInterface().isEnabled()) {
            return getFeatureNotImplementedResponse("BILLING");
        }

        Map result = null;
        if (commandData.containsKey("productId")){
            if (commandData.get("productId") instanceof String) {
                String productId = convertToString(commandData.get("productId"));
                // The callback name travels in the message Bundle while the product id travels in
                // message.obj, so the consumer must read both places.
                String callbackFunction = convertToString(commandData.get("callback"));
                Bundle data = new Bundle();
                data.putString("callback", callbackFunction);
                // An empty product id is rejected here, even though the type check above has
                // already passed.
                if (StringUtils.isNotEmpty(productId)){
                    Message message = Message.obtain(generalHandler);
                    message.what = Constants.ACTION_BILLING_START_PURCHASE_FLOW;
                    message.obj = productId;
                    message.setData(data);
                    generalHandler.sendMessage(message);
                    result = getResponseSuccessful();
                }else{
                    result = getGenericErrorResponseMap("'productId' field is EMPTY or NULL");
                }
            }else{
                result = getResponseWrongParameterType("productId", "String");
            }
        }else{
            result = getResponseMissingParameter("productId");
        }

        return result;
    }

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> commandsData) {
        Map result;
        // Matching is case-insensitive through lowercasing, so the case labels must stay
        // lowercase.
        switch (command.toLowerCase()){
            case "getavailableproducts":
                result = getAvailableProducts(commandsData);
                break;
            case "getactivepurchases":
                result = getActivePurchases(commandsData);
                break;
            case "startpurchaseflow":
                result = startPurchaseFlow(commandsData);
                break;
            default:
                result = getResponseNotFound(command);
                break;
        }
        return result;
    }
}
