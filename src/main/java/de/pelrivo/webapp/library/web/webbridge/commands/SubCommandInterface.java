/*
 * Base type for web bridge sub-command handlers: a subclass receives a command name and a
 * parameter map in handleSubCommand and answers with a map of response fields. The static
 * convertTo* helpers coerce loosely typed parameter values (Boolean, Integer, Long, Double, Float,
 * String) into Java primitives or text, returning the caller's default whenever a type is not
 * handled or a string does not parse. The static response builders each return a new mutable
 * HashMap holding either an "error" code stored as a String plus a "msg", or a "status" of "ok".
 * The two handler fields stay null until setHandler is called, so subclasses that post messages
 * depend on that call happening first.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SubCommandInterface {

    /**
     * Implementations dispatch on the command string and return the response fields; the error
     * builders below supply the failure variants.
     */
    public abstract Map<String, Object> handleSubCommand(String lowerCase, Map<String, Object> optParams);

    /**
     * Target for messages posted by subclasses; package-private and null until setHandler runs.
     */
    Handler messageHandler;
    GeneralHandler generalHandler;

    /**
     * Replaces both handlers at once without null checks, so a later call overwrites the earlier
     * ones.
     */
    public void setHandler(Handler messageHandler, GeneralHandler generalHandler) {
        this.messageHandler = messageHandler;
        this.generalHandler = generalHandler;
    }

    /**
     * Defaults to true, so null, an unhandled type or an unrecognised value such as 2 or "yes" all
     * read as true.
     */
    public static boolean convertToBoolean(Object optParam) {
        return convertToBoolean(optParam, true);
    }

    /**
     * Only the exact values 0 and 1 (as Integer, Long or Double) and the strings "false", "0",
     * "true" and "1" in any letter case are recognised; anything else keeps defaultValue. For
     * example convertToBoolean(2, false) and convertToBoolean("yes", false) both return false,
     * while convertToBoolean("TRUE", false) returns true. Float, Short and other types are not
     * checked and also keep the default.
     */
    public static boolean convertToBoolean(Object optParam, boolean defaultValue) {
        if (optParam instanceof Boolean) {
            defaultValue = (Boolean) optParam;
        } else if (optParam instanceof Integer) {
            Integer optParamTyped = (Integer) optParam;
            if (optParamTyped == 0) {
                defaultValue = false;
            } else if (optParamTyped == 1) {
                defaultValue = true;
            }
        } else if (optParam instanceof Double) {
            Double optParamTyped = (Double) optParam;
            // The Double is unboxed for this comparison, so -0.0 also counts as false.
            if (optParamTyped == 0.00d) {
                defaultValue = false;
            } else if (optParamTyped == 1.00d) {
                defaultValue = true;
            }

        } else if (optParam instanceof String) {
            String optParamTyped = String.valueOf(optParam);

            if (StringUtils.equalsIgnoreCase(optParamTyped, "false") ||
                    StringUtils.equalsIgnoreCase(optParamTyped, "0")) {
                defaultValue = false;
            } else if (StringUtils.equalsIgnoreCase(optParamTyped, "true") ||
                    StringUtils.equalsIgnoreCase(optParamTyped, "1")) {
                defaultValue = true;
            }

        } else if (optParam instanceof Long) {
            Long optParamTyped = (Long) optParam;

            if (optParamTyped == 0L) {
                defaultValue = false;
            } else if (optParamTyped == 1L) {
                defaultValue = true;
            }
        }
        return defaultValue;
    }

    public static double convertToDouble(Object optParam) {
        return convertToDouble(optParam, 0.0d);
    }

    /**
     * Integer, Double and Float are widened to double, and strings go through Double.parseDouble,
     * which trims whitespace and accepts forms like "1e3" (1000.0) or "NaN". Long is not among the
     * checked types, so a Long returns defaultValue, as does null.
     */
    public static double convertToDouble(Object optParam, double defaultValue) {

        if (optParam instanceof Integer) {
            Integer optParamTyped = (Integer) optParam;
            defaultValue = optParamTyped;
            return defaultValue;
        } else if (optParam instanceof Double) {
            defaultValue = (Double) optParam;
            return defaultValue;
        } else if (optParam instanceof String) {
            String optParamTyped = String.valueOf(optParam);
            try {
                defaultValue = Double.parseDouble(optParamTyped);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    String message = e.getMessage();
                }
                // A parse failure such as "abc" only prints the stack trace and leaves
                // defaultValue in place, so convertToDouble("abc", 5.0) returns 5.0.
                e.printStackTrace();
            }
        } else if (optParam instanceof Float) {
            defaultValue = (Float) optParam;
        }
        return defaultValue;
    }

    public static float convertToFloat(Object optParam) {
        return convertToFloat(optParam, 0.0f);
    }

    /**
     * Same type handling as convertToDouble, but narrowing to float: a Double is cut to float
     * precision, values outside the float range become infinity, and an Integer above 2^24 may
     * round, e.g. 16777217 becomes 16777216f. A Long keeps the default.
     */
    public static float convertToFloat(Object optParam, float defaultValue) {

        if (optParam instanceof Integer) {
            Integer optParamTyped = (Integer) optParam;
            defaultValue = optParamTyped;
            return defaultValue;
        } else if (optParam instanceof Double) {
            defaultValue = ((Double) optParam).floatValue();
            return defaultValue;
        } else if (optParam instanceof String) {
            String optParamTyped = String.valueOf(optParam);
            try {
                defaultValue = Float.parseFloat(optParamTyped);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    String message = e.getMessage();
                }
                e.printStackTrace();
            }
        } else if (optParam instanceof Float) {
            defaultValue = (Float) optParam;
        }
        return defaultValue;
    }

    public static int convertToInteger(Object optParam) {
        return convertToInteger(optParam, 0);
    }

    /**
     * Double and Float truncate toward zero, so 3.9 gives 3 and -3.9 gives -3; out-of-range values
     * clamp to the int limits and NaN gives 0. Strings use Integer.parseInt, which rejects "3.5"
     * and " 7", leaving defaultValue. A Long is not handled and keeps the default.
     */
    public static int convertToInteger(Object optParam, int defaultValue) {
        if (optParam instanceof Integer) {
            defaultValue = (Integer) optParam;
        } else if (optParam instanceof Double) {
            Double optParamTyped = (Double) optParam;
            defaultValue = optParamTyped.intValue();
        } else if (optParam instanceof String) {
            String optParamTyped = String.valueOf(optParam);
            try {
                defaultValue = Integer.parseInt(optParamTyped);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    String message = e.getMessage();
                }
                e.printStackTrace();
            }
        } else if (optParam instanceof Float) {
            defaultValue = ((Float) optParam).intValue();
        }
        return defaultValue;
    }

    public static String convertToString(Object optParam) {
        return convertToString(optParam, "");
    }

    /**
     * Numbers become their String.valueOf text, so a Double 1 yields "1.0". A Boolean always
     * yields the empty string whatever defaultValue is, null returns defaultValue, and any other
     * object, such as a Long or a Map, uses its toString.
     */
    public static String convertToString(Object optParam, String defaultValue) {
        if (optParam instanceof Integer) {
            defaultValue = String.valueOf((Integer) optParam);
            return defaultValue;
        } else if (optParam instanceof Double) {
            defaultValue = String.valueOf((Double) optParam);
            return defaultValue;
        } else if (optParam instanceof String) {
            defaultValue = (String) optParam;

        } else if (optParam instanceof Float) {
            defaultValue = String.valueOf((Float) optParam);

        } else if (optParam instanceof Boolean) {
            defaultValue = "";
        } else if (optParam != null) {
            defaultValue = String.valueOf(optParam);
        }

        return defaultValue;
    }

    public static long convertToLong(Object optParam) {
        return convertToLong(optParam, 0L);
    }

    /**
     * Double and Float truncate, so 3.7 gives 3. Long instances are returned as they are.
     */
    public static long convertToLong(Object optParam, long defaultValue) {
        if (optParam instanceof Integer) {
            Integer optParamTyped = (Integer) optParam;
            defaultValue = optParamTyped;
        } else if (optParam instanceof Double) {
            Double optParamTyped = (Double) optParam;
            // A Double beyond the long range clamps to Long.MAX_VALUE or Long.MIN_VALUE, and NaN
            // gives 0.
            defaultValue = optParamTyped.longValue();
        } else if (optParam instanceof String) {
            String optParamTyped = String.valueOf(optParam);
            try {
                // Long.parseLong accepts only whole decimal numbers, so "3.7" fails here and the
                // default is returned.
                defaultValue = Long.parseLong(optParamTyped);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    String message = e.getMessage();
                }
                e.printStackTrace();
            }
        } else if (optParam instanceof Long) {
            defaultValue = (Long) optParam;
        } else if (optParam instanceof Float) {
            Float optParamTyped = (Float) optParam;
            defaultValue = optParamTyped.longValue();
        }
        return defaultValue;
    }

    /**
     * Each builder returns a new map the caller may add to; error codes are stored as Strings such
     * as "400", not as numbers.
     */
    public static HashMap<String, Object> getResponseMissingDataForParameter() {
        HashMap map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "MISSING DATA FOR A REQUIRED PARAMETER");
        return map;
    }

    /**
     * A null feature is concatenated as the text "null".
     */
    @NonNull
    public static Map<String, Object> getFeatureNotImplementedResponse(String feature) {
        HashMap map = new HashMap<>();
        map.put("error", "501");
        map.put("msg", "Feature : " + feature + " - " + "Not Implemented for this App.");
        return map;
    }

    /**
     * A null command is replaced by the text "null" before it goes into the message.
     */
    public static HashMap<String, Object> getResponseNotFound(String command) {
        if (command == null) {
            command = "null";
        }
        HashMap map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "SUB COMMMAND " + command + " +  NOT FOUND");
        return map;
    }

    /**
     * This no-argument form reports code "404", while the two-argument overload below reports
     * "400".
     */
    public static HashMap<String, Object> getResponseWrongParameterType() {
        HashMap map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "PARAMATER HAS BAD TYPE");
        return map;
    }


    public static HashMap<String, Object> getResponseMissingParameter(String parameter) {
        HashMap map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "Missing Required Param :: '" + parameter + "'");
        return map;
    }

    /**
     * Lets the caller supply any message text under code "400".
     */
    public static HashMap<String, Object> getGenericErrorResponseMap(String string) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", string);
        return map;
    }

    public static HashMap<String, Object> getResponseWrongParameterType(String string, String type) {
        HashMap map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "Parameter '" + string + "' must be of type :: '" + type + "'");
        return map;
    }

    public static HashMap<String, Object> getResponseWrongParameterValue(String string) {
        HashMap map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "Parameter '" + string + "' has empty or  invalid value!");
        return map;
    }

    public static HashMap<String, Object> getResponseMissingParameter() {
        HashMap map = new HashMap<>();
        map.put("error", "400");
        map.put("msg", "MISSING PARAMETER FOR COMMAND");
        return map;
    }

    /**
     * Carries only the fixed code "404" and the message "error", with no detail about the cause.
     */
    public static HashMap<String, Object> getGenericErrorResponse() {
        HashMap map = new HashMap<>();
        map.put("error", "404");
        map.put("msg", "error");
        return map;
    }

    /**
     * Holds just "status":"ok" and no "error" key.
     */
    public static HashMap<String, Object> getResponseSuccessful() {
        HashMap map = new HashMap<>();
        map.put("status", "ok");
        return map;
    }

    /**
     * A fresh empty map, so callers may fill it.
     */
    public static HashMap<String, Object> getEmptyResponse() {
        return new HashMap<>();
    }

    public static boolean isValidUrl(String urlString) {
        return URLUtil.isValidUrl(urlString);
    }
}
