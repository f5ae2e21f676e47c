/*
 * Serves the "system" group of web-bridge commands that the page calls from JavaScript.
 * handleSubCommand lowercases the command name, picks a handler and returns that handler's map as
 * the reply. Many handlers only check the parameter map, copy the accepted values into a Bundle
 * and post a Message with an action code to the inherited generalHandler, so the visible work
 * happens later, when that handler processes the message. Others answer at once from device state
 * (clipboard, network, theme, stored user agents, battery) or act on the spot, such as opening the
 * app settings screen or signing a JWT. The custom GET and POST commands send HTTP requests
 * through two shared OkHttp clients. They either block for the answer or, when a callback name is
 * given, queue the call and report the outcome later through the JavaScript dispatcher.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.PlayerBroker;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the two static HTTP clients, so one instance can serve any number of calls;
 * everything per-call arrives in the parameter map and leaves in the returned map or in a posted
 * Message.
 */
public class SystemCommands extends SubCommandInterface {
	// -----------------------------------------------------------------------------------------------------------//
	// bridgeBOX JavaScript Interface

	public static final String WEBBRIDGE_COMMAND_SYSTEM_SEND_PRINT_JOB = "sendprintjob";
	/**
	 * Command names are matched against the lowercased request, so these constants must stay all
	 * lowercase or their case can never match.
	 */
	public static final String WEBBRIDGE_COMMAND_SYSTEM_GET_WEBVIEW_USER_AGENT = "getuseragent";
	public static final String WEBBRIDGE_COMMAND_SYSTEM_GET_APP_BROWSER_USER_AGENT = "getappbrowseruseragent";

	// AppBrowser parameters
	public static final String APP_BROWSER_KEY_TITLE = "title";
	public static final String APP_BROWSER_KEY_URL = "url";
	public static final String APP_BROWSER_KEY_CALLBACK = "callback";
	/**
	 * The same key string is used to read the page's parameter and to write the Bundle entry, so
	 * the message receiver looks values up under these names.
	 */
	public static final String APP_BROWSER_KEY_CLOSED_CALLBACK = "appBrowserClosedCallback";
	public static final String APP_BROWSER_KEY_URL_CHANGED_CALLBACK = "urlChangedCallback";
	public static final String APP_BROWSER_KEY_SHOW_NAVI = "showNavi";
	public static final String APP_BROWSER_KEY_SHOW_REFRESH = "showRefresh";
	public static final String APP_BROWSER_KEY_SHOW_HOME = "showHome";
	public static final String APP_BROWSER_KEY_SHOW_SHARE = "showShare";
	public static final String APP_BROWSER_KEY_SHOW_CLOSE = "showClose";
	public static final String APP_BROWSER_KEY_OPEN_LINKS_EXTERN = "openLinksExtern";
	public static final String APP_BROWSER_KEY_CUSTOM_HEADER = "customHeader";
	public static final String APP_BROWSER_KEY_USERAGENT = "useragent";

	// defaults
	public static final Boolean APP_BROWSER_DEFAULT_SHOW_NAVI = true;
	/**
	 * Each show-flag default is defined as the previous one, so all five are true and changing
	 * APP_BROWSER_DEFAULT_SHOW_NAVI changes every one of them; only the open-links-extern default
	 * stands on its own as false.
	 */
	public static final Boolean APP_BROWSER_DEFAULT_SHOW_REFRESH = APP_BROWSER_DEFAULT_SHOW_NAVI;
	public static final Boolean APP_BROWSER_DEFAULT_SHOW_HOME = APP_BROWSER_DEFAULT_SHOW_REFRESH;
	public static final Boolean APP_BROWSER_DEFAULT_SHOW_SHARE = APP_BROWSER_DEFAULT_SHOW_HOME;
	public static final Boolean APP_BROWSER_DEFAULT_SHOW_CLOSE = APP_BROWSER_DEFAULT_SHOW_SHARE;
	public static final Boolean APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN = false;

	// ExternalBrowser parameters
	public static final String EXTERNAL_BROWSER_KEY_URL = "url";

	//Native View
	public static final String NATIVE_VIEW_KEY_NAME = "name";

	//Alert Parameter
	public static final String INFO_KEY_TITLE = "title";
	/**
	 * Besides these, showDialog writes the three btn_* keys when the page passes the buttons as a
	 * list instead of a single string.
	 */
	public static final String INFO_KEY_TEXT = "text";
	public static final String INFO_KEY_CALLBACK = "callback";
	public static final String INFO_KEY_BTN = "btn";
	public static final String INFO_KEY_BTN_POSITIVE = "btn_positive";
	public static final String INFO_KEY_BTN_NEGATIVE = "btn_negative";
	public static final String INFO_KEY_BTN_NEUTRAL = "btn_neutral";

	//ShareSheet
	public static final String SHARE_KEY_URL = "url";
	/**
	 * Every share key except the URL is copied as text without checks; only the URL goes through
	 * isValidUrl.
	 */
	public static final String SHARE_KEY_IMAGE = "image";
	public static final String SHARE_KEY_BITMAP = "bitmap";
	public static final String SHARE_KEY_MAIL = "mail";
	public static final String SHARE_KEY_TITLE = "title";
	public static final String SHARE_KEY_TEXT = "text";
	public static final String SHARE_KEY_PHONE = "phone";
	public static final String SHARE_KEY_AUDIO = "audio";

	//getNetworkStatus
	public static final String GET_NETWORK_STATUS_KEY = "status";
	/**
	 * These three values are the only possible results of getNetworkStatus.
	 */
	public static final String GET_NETWORK_STATUS_WIFI = "wifi";
	public static final String GET_NETWORK_STATUS_CELLULAR = "cellular";
	public static final String GET_NETWORK_STATUS_NONE = "none";

	//getUserAgent
	public static final String GET_USERAGENT_KEY_USERAGENT = "useragent";
	/**
	 * Shares the key string "useragent" with the WebView user-agent reply, so the page reads both
	 * answers the same way.
	 */
	public static final String GET_APP_BROWSER_USERAGENT_KEY_USERAGENT = "useragent";

	//getInit
	public static final String GET_INIT_KEY_OS = "os";
	/**
	 * The OS version is sent as the SDK level number in text form, for example "33", not as a
	 * release name.
	 */
	public static final String GET_INIT_KEY_OS_VER = "osver";
	public static final String GET_INIT_KEY_IS_PLAYING = "isPlaying";
	public static final String GET_INIT_KEY_LAST_SYNC = "lastSync";
	public static final String GET_INIT_KEY_APP_BUNDLE_ID = "appBundleId";
	public static final String GET_INIT_KEY_APP_VER = "appVer";
	public static final String GET_INIT_KEY_FRAMEWORK_VER = "fwver";
	public static final String GET_INIT_KEY_PUSH_KEY = "pushKey";
	public static final String GET_INIT_KEY_DEV_KEY = "devKey";
	public static final String GET_INIT_KEY_USER_CODE = "userCode";
	/**
	 * Holds only the language part of the default locale, such as "de", with no country.
	 */
	public static final String GET_INIT_KEY_USER_LANGUAGE = "lang";

	//openUserCentrics
	public static final String OPEN_USERCENTRICS_CALLBACK = "callback";
	
	//createJWT
	public static final String JWT_KEY_PAYLOAD = "payload";

	//SaveToClipboard
	public static final String SAVE_TO_CLIPBOARD_TEXT = "text";

	//ReadFromClipboard
	public static final String READ_FROM_CLIPBOARD_TEXT = "text";
	
	//sendPrintJob
	public static final String FILE_PRINT_URL = "url";
	/**
	 * Type is required together with the URL; the title is optional and is sent as an empty string
	 * when absent.
	 */
	public static final String FILE_PRINT_TYPE = "type";
	public static final String FILE_PRINT_TITLE = "title";

	// -----------------------------------------------------------------------------------------------------------//
	public static final int  REQUEST_WRITE_PERMISSION = 786;

	/**
	 * Static, so one connection pool and dispatcher serve every call from every instance; a
	 * request gives up after 5 seconds without a connection or 4 seconds without data, and
	 * redirects are followed by default.
	 */
	private static final OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(5000, TimeUnit.MILLISECONDS)
			.readTimeout(4000, TimeUnit.MILLISECONDS)
			.build();

	/**
	 * Used only by sendCustomGet when the page turns redirects off, so a 3xx answer reaches the
	 * page with its own status code instead of the redirect target's response.
	 */
	private static final OkHttpClient noRedirectHttpClient = new OkHttpClient.Builder()
			.followRedirects(false)
			.connectTimeout(5000, TimeUnit.MILLISECONDS)
			.readTimeout(4000, TimeUnit.MILLISECONDS)
			.build();

	// -----------------------------------------------------------------------------------------------------------//
	// constructor

	public SystemCommands(){
	}

	// -----------------------------------------------------------------------------------------------------------//
	// interface implementations

	/**
	 * Dispatches a system command of the web bridge to the method handling it.
	 */
	@Override
	public Map<String, Object> handleSubCommand(String command, Map<String, Object> paramMap) {
		
		// The command must not be null, since toLowerCase on null throws a NullPointerException
		// before any handler runs.
		Map<String, Object> res = null;

		// Lowercasing makes the match case-insensitive, so "SendPrintJob" and "sendprintjob" both
		// reach sendPrintJob.
		String com = command.toLowerCase();
		switch (com){
			case WEBBRIDGE_COMMAND_SYSTEM_SEND_PRINT_JOB:
				res = sendPrintJob(paramMap);
				break;
			case SystemCommands.WEBBRIDGE_COMMAND_SYSTEM_GET_WEBVIEW_USER_AGENT:
				res = getUserAgent(paramMap);
				break;
			case SystemCommands.WEBBRIDGE_COMMAND_SYSTEM_GET_APP_BROWSER_USER_AGENT:
				res = getAppBrowserUserAgent(paramMap);
				break;
			case "openbrowser":
				res = openBrowser(paramMap);
				break;
			case "openappbrowser":
				res = openAppBrowser(paramMap);
				break;
			case "closeappbrowser":
				res = closeAppBrowser(paramMap);
				break;
			case "sharesheet":
				res = shareSheet(paramMap);
				break;
			case "alert":
			// "alert" and "showdialog" share one handler, so both accept the same parameters.
			case "showdialog":
				res = showDialog(paramMap);
				break;
			case "opennativeview":
				res = openNativeView(paramMap);
				break;
			case "exit":
				res = exit(paramMap);
				break;
			case "openappsettings":
				res = openAppSettings(paramMap);
				break;
			case "closekeyboard":
				res = closeKeyboard(paramMap);
				break;
			case "savetoclipboard":
				res = saveToClipboard(paramMap);
				break;
			case "readfromclipboard":
				res = readFromClipboard(paramMap);
				break;
			case "getnetworkstatus":
				res = getNetworkStatus(paramMap);
				break;
			case "openusercentrics":
				res = openUserCentrics(paramMap);
				break;
			case "getinit":
				res =  getInit(paramMap);
				break;
			case "sendcustomget":
				res = sendCustomGet(paramMap);
				break;
			case "sendcustompost":
				res = sendCustomPost(paramMap);
				break;
			case "sendstorereview":
				res = sendStoreReview(paramMap);
				break;
			case "getsystemtheme":
				res = getSystemTheme(paramMap);
				break;
			case "domisready":
				res = domIsReady(paramMap);
				break;
			case "createjwt":
				res = createJwt(paramMap);
				break;
			case "getbatteryanddatasaversettings":
				res = getBatteryAndDataSaverSettings(paramMap);
				break;
			default:
				// Unknown names are answered with a not-found reply built from the command as the
				// page sent it, not the lowercased form.
				res = SubCommandInterface.getResponseNotFound(command);
				break;
		}
		
		return res;
	}

	// -----------------------------------------------------------------------------------------------------------//
	// private methods

	private Map openBrowser(Map params) {
		// A null map and a map without "url" give the same missing-parameter reply.
		if(params == null || !params.containsKey(EXTERNAL_BROWSER_KEY_URL)){
			return SubCommandInterface.getResponseMissingParameter();
		}
		else{
			// The URL must already be a JSON string; a number or object is refused here rather
			// than converted.
			if(!(params.get(EXTERNAL_BROWSER_KEY_URL) instanceof String)){
				return SubCommandInterface.getResponseWrongParameterType();
			}
			String url = SubCommandInterface.convertToString(params.get(EXTERNAL_BROWSER_KEY_URL));
			// Message.obtain binds the message to generalHandler, so sendMessage below queues it
			// there and this method returns before the browser opens.
			Message msg = Message.obtain(generalHandler);
			// open external browser
			msg.what = Constants.ACTION_SYSTEM_OPEN_BROWSER;
			Bundle bundle = new Bundle();
			bundle.putString(EXTERNAL_BROWSER_KEY_URL, url);
			msg.setData(bundle);

			generalHandler.sendMessage(msg);

			return SubCommandInterface.getResponseSuccessful();
		}
	}

	/**
	 * Success only means the request was queued; the in-app browser is opened later by whoever
	 * handles ACTION_SYSTEM_OPEN_INAPP_BROWSER on generalHandler.
	 */
	private Map openAppBrowser(Map params) {
		if(params == null || !params.containsKey(APP_BROWSER_KEY_URL)){
			return SubCommandInterface.getResponseMissingParameter();
		}
		else{
			if(!(params.get(APP_BROWSER_KEY_URL) instanceof String)){
				return SubCommandInterface.getResponseWrongParameterType();
			}
			
			String url = SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_URL));
			// Unlike a missing URL, a string that fails isValidUrl is answered as a wrong
			// parameter type.
			if(!SubCommandInterface.isValidUrl(url))
			{
				return SubCommandInterface.getResponseWrongParameterType();
			}
			Message msg = Message.obtain(generalHandler);
			// open app browser
			msg.what = Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER;

			Bundle bundle = new Bundle();
			bundle.putString(APP_BROWSER_KEY_URL, url);

			// Each of the six flags is written on every call, either converted from the page's
			// value or set to its default, so the receiver always finds all six booleans in the
			// bundle.
			if(params.containsKey(APP_BROWSER_KEY_SHOW_NAVI)){
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_NAVI), APP_BROWSER_DEFAULT_SHOW_NAVI));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, APP_BROWSER_DEFAULT_SHOW_NAVI);
			}

			if(params.containsKey(APP_BROWSER_KEY_SHOW_REFRESH)){
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_REFRESH), 
						APP_BROWSER_DEFAULT_SHOW_REFRESH));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, APP_BROWSER_DEFAULT_SHOW_REFRESH);
			}

			if(params.containsKey(APP_BROWSER_KEY_SHOW_HOME)){
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_HOME, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_HOME), 
						APP_BROWSER_DEFAULT_SHOW_HOME));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_HOME, APP_BROWSER_DEFAULT_SHOW_HOME);
			}

			if(params.containsKey(APP_BROWSER_KEY_SHOW_SHARE)){
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_SHARE), 
						APP_BROWSER_DEFAULT_SHOW_SHARE));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, APP_BROWSER_DEFAULT_SHOW_SHARE);
			}

			if(params.containsKey(APP_BROWSER_KEY_SHOW_CLOSE)){
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_CLOSE), 
						APP_BROWSER_DEFAULT_SHOW_CLOSE));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, APP_BROWSER_DEFAULT_SHOW_CLOSE);
			}

			if(params.containsKey(APP_BROWSER_KEY_OPEN_LINKS_EXTERN)){
				bundle.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, 
						SubCommandInterface.convertToBoolean(params.get(APP_BROWSER_KEY_OPEN_LINKS_EXTERN), 
						APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN));
			}
			else{
				bundle.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
			}

			// Callbacks, title and user agent are added only when the page sends them, so the
			// receiver must treat their absence as "not set".
			if(params.containsKey(APP_BROWSER_KEY_CALLBACK)){
				bundle.putString(APP_BROWSER_KEY_CALLBACK, SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_CALLBACK)));
			}

			if(params.containsKey(APP_BROWSER_KEY_CLOSED_CALLBACK)){
				bundle.putString(APP_BROWSER_KEY_CLOSED_CALLBACK, 
						SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_CLOSED_CALLBACK)));
			}
			if(params.containsKey(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)){
				bundle.putString(APP_BROWSER_KEY_URL_CHANGED_CALLBACK, 
						SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)));
			}
			
			if(params.containsKey(APP_BROWSER_KEY_TITLE)){
				bundle.putString(APP_BROWSER_KEY_TITLE, SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_TITLE)));
			}

			// A custom header that is not a JSON object is skipped without an error reply. An
			// object is turned into a nested Bundle of text values, so a header value sent as the
			// number 7 arrives as "7.0".
			if(params.containsKey(APP_BROWSER_KEY_CUSTOM_HEADER)){
				if(params.get(APP_BROWSER_KEY_CUSTOM_HEADER) instanceof Map<?,?>){
					bundle.putBundle(APP_BROWSER_KEY_CUSTOM_HEADER, 
						Utils.convertMapToBundle(headerMap((Map<?, ?>) params.get(APP_BROWSER_KEY_CUSTOM_HEADER))));
				}
			}

			if(params.containsKey(APP_BROWSER_KEY_USERAGENT)){
				bundle.putString(APP_BROWSER_KEY_USERAGENT, 
						SubCommandInterface.convertToString(params.get(APP_BROWSER_KEY_USERAGENT)));
			}

			msg.setData(bundle);


			generalHandler.sendMessage(msg);

			return SubCommandInterface.getResponseSuccessful();
		}
	}

	/**
	 * Posts an empty message with no data; success is returned whether or not an in-app browser is
	 * currently open.
	 */
	private Map closeAppBrowser(Map paramMap)
	{
		// close app browser
		generalHandler.sendEmptyMessage( Constants.ACTION_SYSTEM_CLOSE_INAPP_BROWSER );

		return getResponseSuccessful();
	}

	private Map shareSheet(Map params) {
		// An empty map is refused at once; a non-empty one can still fail below if it holds none
		// of the known share keys.
		if(params == null || params.size() <= 0)
		{
			return getResponseMissingParameter();
		}
		else
		{
			Bundle bundle = new Bundle();
			
			// An invalid URL rejects the whole request before any other key is looked at.
			if(params.containsKey(SHARE_KEY_URL))
			{
				String url = SubCommandInterface.convertToString(params.get(SHARE_KEY_URL));
				if(!SubCommandInterface.isValidUrl(url))
				{
					return SubCommandInterface.getResponseWrongParameterType();
				}
				bundle.putString(SHARE_KEY_URL, url);
			}

			if(params.containsKey(SHARE_KEY_IMAGE))
			{
				bundle.putString(SHARE_KEY_IMAGE, SubCommandInterface.convertToString(params.get(SHARE_KEY_IMAGE)));
			}

			if(params.containsKey(SHARE_KEY_MAIL))
			{
				bundle.putString(SHARE_KEY_MAIL, SubCommandInterface.convertToString(params.get(SHARE_KEY_MAIL)));
			}

			if(params.containsKey(SHARE_KEY_TITLE))
			{
				bundle.putString(SHARE_KEY_TITLE, SubCommandInterface.convertToString(params.get(SHARE_KEY_TITLE)));
			}

			if(params.containsKey(SHARE_KEY_TEXT))
			{
				bundle.putString(SHARE_KEY_TEXT, SubCommandInterface.convertToString(params.get(SHARE_KEY_TEXT)));
			}

			if(params.containsKey(SHARE_KEY_PHONE))
			{
				bundle.putString(SHARE_KEY_PHONE, SubCommandInterface.convertToString(params.get(SHARE_KEY_PHONE)));
			}

			if(params.containsKey(SHARE_KEY_BITMAP))
			{
				bundle.putString(SHARE_KEY_BITMAP, SubCommandInterface.convertToString(params.get(SHARE_KEY_BITMAP)));
			}

			if(params.containsKey(SHARE_KEY_AUDIO))
			{
				bundle.putString(SHARE_KEY_AUDIO, SubCommandInterface.convertToString(params.get(SHARE_KEY_AUDIO)));
			}

			// Catches maps that only hold unknown keys: {"foo": 1} passes the size check but
			// leaves the bundle empty and gets the missing-parameter reply.
			if(bundle.isEmpty())
			{
				return getResponseMissingParameter();
			}

			Message msg = Message.obtain(generalHandler);
			// share sheet
			msg.what = Constants.ACTION_SYSTEM_SHARE_SHEET;

			msg.setData(bundle);

			generalHandler.sendMessage(msg);

			return SubCommandInterface.getResponseSuccessful();
		}
	}

	/**
	 * Turns the page's dialog request into a Bundle for the handler; which fields a dialog needs
	 * is left to the receiver, as long as at least one known field is present.
	 */
	private Map showDialog(Map params) {
		if(params == null || params.size() <= 0)
		{
			return getResponseMissingParameter();
		}
		else
		{
			Bundle bundle = new Bundle();
			
			if(params.containsKey(INFO_KEY_TEXT))
			{
				bundle.putString(INFO_KEY_TEXT, SubCommandInterface.convertToString(params.get(INFO_KEY_TEXT)));
			}

			if(params.containsKey(INFO_KEY_TITLE))
			{
				bundle.putString(INFO_KEY_TITLE, SubCommandInterface.convertToString(params.get(INFO_KEY_TITLE)));
			}

			// The buttons come either as one string, kept under "btn", or as a list whose first
			// three entries map to positive, negative and neutral in that order.
			if(params.containsKey(INFO_KEY_BTN))
			{
				if(params.get(INFO_KEY_BTN) instanceof String)
				{
					bundle.putString(INFO_KEY_BTN, SubCommandInterface.convertToString(params.get(INFO_KEY_BTN)));
				}
				else if(params.get(INFO_KEY_BTN) instanceof List)
				{
					// The list entries must be strings. For ["OK", "Cancel"] the bundle gets
					// btn_positive "OK" and btn_negative "Cancel" and no neutral entry; a fourth
					// entry and beyond is dropped.
					List<String> btns = (List<String>) params.get(INFO_KEY_BTN);
					if(btns != null)
					{
						if(btns.size() > 0)
						{
							bundle.putString(INFO_KEY_BTN_POSITIVE, btns.get(0));
						}
						if(btns.size() > 1)
						{
							bundle.putString(INFO_KEY_BTN_NEGATIVE, btns.get(1));
						}
						if(btns.size() > 2)
						{
							bundle.putString(INFO_KEY_BTN_NEUTRAL, btns.get(2));
						}
					}
				}
			}

			if(params.containsKey(INFO_KEY_CALLBACK))
			{
				bundle.putString(INFO_KEY_CALLBACK, SubCommandInterface.convertToString(params.get(INFO_KEY_CALLBACK)));
			}

			// A map whose "btn" is neither a string nor a list and that has no other known key
			// ends here with a missing-parameter reply.
			if(bundle.isEmpty())
			{
				return getResponseMissingParameter();
			}

			Message msg = Message.obtain(generalHandler);
			// show dialog
			msg.what = Constants.ACTION_SYSTEM_SHOW_DIALOG;

			msg.setData(bundle);

			generalHandler.sendMessage(msg);

			return SubCommandInterface.getResponseSuccessful();
		}
	}


	/**
	 * Forwards only the view name; which names exist is decided by the receiver of
	 * ACTION_SYSTEM_SHOW_NATIVE_VIEW.
	 */
	private Map openNativeView(Map params) {
		if(params == null || !params.containsKey(NATIVE_VIEW_KEY_NAME))
		{
			return getResponseMissingParameter();
		}
		else
		{
			if(!(params.get(NATIVE_VIEW_KEY_NAME) instanceof String))
			{
				return getResponseWrongParameterType();
			}

			Message msg = Message.obtain(generalHandler);
			// open native view
			msg.what = Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW;
			Bundle bundle = new Bundle();

			bundle.putString(NATIVE_VIEW_KEY_NAME, SubCommandInterface.convertToString(params.get(NATIVE_VIEW_KEY_NAME)));

			msg.setData(bundle);

			generalHandler.sendMessage(msg);

			return SubCommandInterface.getResponseSuccessful();
		}
	}

	/**
	 * Runs directly instead of posting a message, so it starts the activity on the calling thread
	 * using generalHandler's context.
	 */
	private Map openAppSettings(Map paramMap) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package:" URI makes the settings app open the detail page of this app's own package
		// rather than a list of all apps.
		Uri uri = Uri.parse("package:" + generalHandler.mContext.getPackageName());
		intent.setData(uri);
		// Falls back to the general settings screen when no activity can handle the detail screen,
		// or when starting it throws; success is returned whichever screen was opened.
		if (intent.resolveActivity(generalHandler.mContext.getPackageManager()) != null) {
			try {
				generalHandler.mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				generalHandler.mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		} else {
			generalHandler.mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
		return SubCommandInterface.getResponseSuccessful();
	}

	/**
	 * Sends an empty bundle with ACTION_SYSTEM_EXIT_APP; the reply goes back before the exit
	 * message is processed.
	 */
	private Map exit(Map paramMap){
		Message msg = Message.obtain(generalHandler);
		// exit
		msg.what = Constants.ACTION_SYSTEM_EXIT_APP;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		generalHandler.sendMessage(msg);
		return SubCommandInterface.getResponseSuccessful();
	}

	private Map closeKeyboard(Map paramMap) {
		// Reads the "closeKeyboard" value and needs a non-null map. A non-empty value gives
		// {"action": "close_keyboard"}; a missing or empty one gives {"error": "400"}, with the
		// code as text.
		String content = SubCommandInterface.convertToString(paramMap.get("closeKeyboard"));
		Map<String, Object> res = new HashMap<>();
		if (StringUtils.isNotEmpty(content)){
			res.put("action", "close_keyboard");
		}else{
			res.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
		}
		// The close-keyboard message is posted in both cases, after the reply map has been built.
		Message msg = Message.obtain(generalHandler);
		// close keyboard
		msg.what = Constants.ACTION_SYSTEM_CLOSE_KEYBOARD;
		generalHandler.sendMessage(msg);
		return res;
	}

	private Map saveToClipboard(Map paramMap) {
		// Only a JSON string is accepted; a number, an object or an absent key all get the
		// missing-parameter reply.
		if (!paramMap.containsKey(SAVE_TO_CLIPBOARD_TEXT) || !(paramMap.get(SAVE_TO_CLIPBOARD_TEXT) instanceof String)) {
			return getResponseMissingParameter();
		} else {
			// The handler's context is cast to Activity, so this command needs generalHandler to
			// hold an Activity as its context.
			ClipboardManager clipboard = (ClipboardManager) ((Activity) (generalHandler.mContext)).getSystemService(Context.CLIPBOARD_SERVICE);
			// Stores the text as a plain-text clip labelled "jsbridge", replacing whatever the
			// clipboard held before.
			clipboard.setPrimaryClip(ClipData.newPlainText("jsbridge", (String) paramMap.get(SAVE_TO_CLIPBOARD_TEXT)));
			return SubCommandInterface.getResponseSuccessful();
		}
	}

	/**
	 * Reports the clipboard text under "text". The checks run in order: no clip gives NO_TEXT, a
	 * clip without plain text gives NO_PLAIN_TEXT, and an empty clip or a first item without text
	 * gives NO_TEXT again.
	 */
	private Map readFromClipboard(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		ClipboardManager clipboard = (ClipboardManager) ((Activity) (generalHandler.mContext)).getSystemService(Context.CLIPBOARD_SERVICE);
		if (!clipboard.hasPrimaryClip()) {
			// No text in clipboard
			res.put("error", "NO_TEXT");
		} else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
			// No plain text in clipboard
			res.put("error", "NO_PLAIN_TEXT");
		} else if (clipboard.getPrimaryClip().getItemCount() > 0) {
			// Only the first item is read; any further items in the clip are ignored.
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			CharSequence text = item.getText();
			if (text != null) {
				res.put(READ_FROM_CLIPBOARD_TEXT, text.toString());
			} else {
				// No text in clipboard
				res.put("error", "NO_TEXT");
			}
		} else {
			// No text in clipboard
			res.put("error", "NO_TEXT");
		}
		return res;
	}

	private Map getNetworkStatus(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		// Not connected gives "none"; connected over Wi-Fi gives "wifi"; any other connected state
		// is reported as "cellular".
		res.put(GET_NETWORK_STATUS_KEY, NetworkConnectionHelper.isConnected(generalHandler.mContext) ? (NetworkConnectionHelper.isConnectedViaWiFi(generalHandler.mContext) ?
				GET_NETWORK_STATUS_WIFI : GET_NETWORK_STATUS_CELLULAR) : GET_NETWORK_STATUS_NONE);
		return res;
	}

	/**
	 * The reply map is never filled, so the page gets an empty object; any result of the consent
	 * screen can only come back through the callback.
	 */
	private Map openUserCentrics(Map paramMap) {
		HashMap<String, Object> res = new HashMap<>();
		String callback = "";
		if (paramMap.containsKey(OPEN_USERCENTRICS_CALLBACK)) {
			callback = SubCommandInterface.convertToString(paramMap.get(OPEN_USERCENTRICS_CALLBACK), "");
		}
		Message msg = Message.obtain(generalHandler);
		// open Usercentrics
		msg.what = Constants.ACTION_SYSTEM_OPEN_USERCENTRICS;
		// The callback is attached as msg.obj only when it is non-empty, so the receiver sees a
		// null obj when no callback was given.
		if (StringUtils.isNotEmpty(callback)) {
			msg.obj = callback;
		}
		generalHandler.sendMessage(msg);
		return res;
	}

	
	/**
	 * Gathers startup facts for the page in one map. Most values are converted to strings, but the
	 * push key, device key and user code are put as returned.
	 */
	private Map getInit(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		res.put(GET_INIT_KEY_OS, "android");
		res.put(GET_INIT_KEY_OS_VER, String.valueOf(android.os.Build.VERSION.SDK_INT));
		// Merges whatever entries the player broker returns into the reply; a key equal to one of
		// the entries above would replace it.
		res.putAll(PlayerBroker.getInstance().getPlayerIsPlaying());
		res.put(GET_INIT_KEY_LAST_SYNC, String.valueOf(DocumentStoreManager.getLastSuccessfullSyncTS()));
		res.put(GET_INIT_KEY_APP_BUNDLE_ID, String.valueOf(Application.getInstance().getApplicationID()));
		res.put(GET_INIT_KEY_APP_VER, String.valueOf(Application.getInstance().getVersionCode()));
		res.put(GET_INIT_KEY_FRAMEWORK_VER, "2.17");
		// "pk" and "uc" are configuration names passed to BreakingPush unchanged.
		res.put(GET_INIT_KEY_PUSH_KEY, BreakingPush.getInstance().getConfiguration("pk"));
		res.put(GET_INIT_KEY_DEV_KEY, Application.getInstance().getDeviceKey());
		res.put(GET_INIT_KEY_USER_CODE, BreakingPush.getInstance().getConfiguration("uc"));
		res.put(GET_INIT_KEY_USER_LANGUAGE, Locale.getDefault().getLanguage());
		
		// Schedules the advertising-id fetch 1000 ms later, so it runs after this reply has been
		// returned; each getInit call schedules another one.
		Message msg = Message.obtain(generalHandler);
		// on init, sent after one second
		msg.what = Constants.ACTION_FETCH_ADVERTISING_ID;
		msg.setData(new Bundle());
		generalHandler.sendMessageDelayed(msg, 1000);
		
		return res;
	}

	/**
	 * Returns the stored value under Constants.USER_AGENT_BROWSER as it is; nothing here reads the
	 * WebView itself.
	 */
	private Map getUserAgent(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		res.put(GET_USERAGENT_KEY_USERAGENT, SettingsHelper.getString(generalHandler.mContext, Constants.USER_AGENT_BROWSER));
		return res;
	}

	/** The page's header map with each value as text; JSON numbers come as Double. */
	private static Map<String, String> headerMap(Map<?, ?> header) {
		// Keys and values are both turned into text with String.valueOf, so a null value becomes
		// the header value "null".
		Map<String, String> headers = new HashMap<>();
		for (Map.Entry<?, ?> e : header.entrySet()) {
			headers.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		return headers;
	}

	/**
	 * Sends a GET to a page-given URL. Without a String callback it blocks and returns {"status",
	 * "content"}; with one it queues the call, returns success at once and delivers the result
	 * later through the JavaScript dispatcher.
	 */
	private Map sendCustomGet(Map paramMap) {
		String url ="";
		final String callback ;
		String response = "";
		Map<String, Object> res = new HashMap<>();
		if (!paramMap.containsKey("url")) {
			return SubCommandInterface.getResponseMissingParameter();
		}
		url = SubCommandInterface.convertToString(paramMap.get("url"));
	
		// An invalid URL gets the generic error reply, not the wrong-type reply used by the
		// browser commands.
		if(!SubCommandInterface.isValidUrl(url))
		{
			return SubCommandInterface.getGenericErrorResponse();
		}
		
		final Request.Builder requestBuilder = new Request.Builder()
				.url(url);
		// A non-empty header object replaces the builder's headers with exactly these; a header
		// value that is not an object is ignored.
		if (paramMap.containsKey("header") && paramMap.get("header") instanceof Map) {
			Map<String, String> headers = headerMap((Map<?, ?>) paramMap.get("header"));
			if (headers != null && headers.size() > 0) {
				okhttp3.Headers headerObject = okhttp3.Headers.of(headers);
				requestBuilder.headers(headerObject);
			}
		}
		Request request = requestBuilder.get().build();

		
		Call call;

		// Redirects are switched off only when "redirectEnabled" is present and converts to false;
		// an absent key or true keeps the redirect-following client.
		if(paramMap.containsKey("redirectEnabled") && !SubCommandInterface.convertToBoolean(paramMap.get("redirectEnabled"), true) )
		{
			call = noRedirectHttpClient.newCall(request);
		}
		else
		{
			call = httpClient.newCall(request);
		}

		if (!paramMap.containsKey("callback") || !(paramMap.get("callback") instanceof String)) {
			//Execute directly
			try {
				// execute() blocks the calling thread until the answer arrives or a timeout of up
				// to 5 s to connect and 4 s to read runs out.
				Response response_c = call.execute();
				// Any HTTP code counts as a result here, so a 404 returns {"status": "404",
				// "content": <body>} rather than an error.
				String status = String.valueOf(response_c.code());
				response_c.isSuccessful();
				res.put("status", status);
				if(response_c.body() != null)
					response = response_c.body().string();
			} catch (IOException io) {
				io.printStackTrace();
				// On an IOException the status is put as the number 400 instead of a text code,
				// and the content stays the empty string.
				res.put("status", 400);
			}
			res.put("content", response);
			return res;
		} else {
			//queue and async callback execution
			callback = SubCommandInterface.convertToString(paramMap.get("callback"));
			// OkHttp calls these callbacks on its own worker thread, so the dispatcher call
			// happens off the thread that ran this command.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					if( JavaScriptDispatcher.getInstance() != null )
					{
						// A failed request is reported with an empty body, code 400 and no
						// headers; if no dispatcher exists, the result is dropped.
						JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callback, "", 400, "");
					}
				}

				@Override
				public void onResponse(okhttp3.Call call, Response response) throws IOException {
					// body().string() reads and closes the body, so it can be read only once per
					// response.
					String responseString = "";
					if(response.body() != null)
						responseString = response.body().string();

					String headerString="";
					if (response.headers().size() > 0) {
						JSONObject headerObject = new JSONObject();
						// Headers are collected into one JSON object by name, so when a name
						// repeats, such as two Set-Cookie lines, only the last value is kept.
						for (Pair<? extends String, ? extends String> header_item : response.headers()) {
							try {
								headerObject.put(header_item.getFirst(),header_item.getSecond());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						headerString = headerObject.toString();
						
					}
					
					if( JavaScriptDispatcher.getInstance() != null )
					{
						// The callback gets the body text, the real HTTP status code and the
						// headers as a JSON string, or an empty string when the response had none.
						JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callback, responseString, response.code(), headerString);
					}
				}    
			});

		}
	
		return SubCommandInterface.getResponseSuccessful();
	}

	/**
	 * Same request flow as sendCustomGet, with a POST body built from the page's "body" object;
	 * there is no option to turn redirects off, so the shared following client is always used.
	 */
	private Map sendCustomPost(Map paramMap) {
		String url="";
		final String callback ;
		String contentType;
		String response = "";
		Map<String, Object> res = new HashMap<>();
		if (!paramMap.containsKey("url")) {
			return SubCommandInterface.getResponseMissingParameter();
		}
		url = SubCommandInterface.convertToString(paramMap.get("url"));

		if(!SubCommandInterface.isValidUrl(url))
		{
			return SubCommandInterface.getGenericErrorResponse();
		}

		final Request.Builder requestBuilder = new Request.Builder()
				.url(url);
		if (paramMap.containsKey("header") && paramMap.get("header") instanceof Map) {
			Map<String, String> headers = headerMap((Map<?, ?>) paramMap.get("header"));
			if (headers != null && headers.size() > 0) {
				okhttp3.Headers headerObject = okhttp3.Headers.of(headers);
				requestBuilder.headers(headerObject);
			}
		}
			
		//Build POST Body
		RequestBody body = RequestBody.create(new byte[0], null);
		// With no body object the POST is sent with an empty body and no content type.
		if (paramMap.containsKey("body") && paramMap.get("body") instanceof Map) {
			Map<String, Object> bodyOBJ = (Map<String, Object>) paramMap.get("body");
			// The content type defaults to "json" and is compared case-insensitively, so "JSON"
			// and "X-WWW-Form-Urlencoded" also match.
			contentType = SubCommandInterface.convertToString(paramMap.get("contentType"), "json");
			if (StringUtils.equalsIgnoreCase(contentType, "json")) {
				// The map is serialized to a JSON string and sent as application/json.
				body = RequestBody.create(
				JSONUtils.mapToJSON(bodyOBJ),
				MediaType.parse("application/json"));
			} else if (StringUtils.equalsIgnoreCase(contentType, "x-www-form-urlencoded")) {
				FormBody.Builder formbuilder = new FormBody.Builder();
				if (bodyOBJ != null && bodyOBJ.size() > 0) {
					for (String key : bodyOBJ.keySet()) {
						// Each form field value is turned into text, so {"n": 2} as a form sends
						// the field n with the text form of that value.
						formbuilder.add(key, SubCommandInterface.convertToString(bodyOBJ.get(key)));
					}
				}
				body = formbuilder.build();
			} else {
				// An unknown content type such as "text" is rejected before any request is sent.
				return SubCommandInterface.getResponseWrongParameterType();
			}
		}
		Request request = requestBuilder.post(body).build();
		
		
		
		Call call = httpClient.newCall(request);
		if (!paramMap.containsKey("callback") || !(paramMap.get("callback") instanceof String)) {
			//Execute directly
			try {
				// Blocks the calling thread like the GET path, bounded by the same 5 s connect and
				// 4 s read timeouts.
				Response response_c = call.execute();
				String status = String.valueOf(response_c.code());
				response_c.isSuccessful();
				res.put("status", status);
				if(response_c.body() != null)
					response = response_c.body().string();
			} catch (IOException io) {
				io.printStackTrace();
				// As in the GET path, a failed call gives the number 400 as status and an empty
				// content string.
				res.put("status", 400);
			}
			res.put("content", response);
			return res;
		} else {
			//queue and async callback execution
			callback = SubCommandInterface.convertToString(paramMap.get("callback"));
			// The queued path answers success at once; the later dispatch carries the real status,
			// body and headers, or "", 400 and "" on failure.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(okhttp3.Call call, IOException e) {
					if( JavaScriptDispatcher.getInstance() != null )
					{
						JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callback, "", 400, "");
					}
				}

				@Override
				public void onResponse(okhttp3.Call call, Response response) throws IOException {
					String responseString = "";
					if(response.body() != null)
						responseString = response.body().string();

					String headerString="";
					if (response.headers().size() > 0) {
						JSONObject headerObject = new JSONObject();
						// Repeated header names keep only the last value, since each put replaces
						// the previous entry.
						for (Pair<? extends String, ? extends String> header_item : response.headers()) {
							try {
								headerObject.put(header_item.getFirst(),header_item.getSecond());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						headerString = headerObject.toString();
						
					}
					
					if( JavaScriptDispatcher.getInstance() != null )
					{
						JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callback, responseString, response.code(), headerString);
					}
				}    
			});

		}
	
		return SubCommandInterface.getResponseSuccessful();
	}
	
	/**
	 * Posts the request without data and answers with the empty response; whether a review dialog
	 * appears is up to the message's receiver.
	 */
	private Map sendStoreReview(Map paramMap) {
		// send store review
		generalHandler.sendEmptyMessage(Constants.ACTION_SYSTEM_OPEN_STORE_REVIEW);
		return SubCommandInterface.getEmptyResponse();
	}

	private Map getSystemTheme(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		res.put("theme", "light");
		// The night bits of uiMode decide the answer: UI_MODE_NIGHT_YES gives "dark", while "no"
		// and "undefined" both keep the default "light".
		if((generalHandler.mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
		    res.put("theme", "dark");
		}

		return res;
	}

	/**
	 * Marks the dispatcher ready when one exists; the reply is always an empty map, even when no
	 * dispatcher is available.
	 */
	private Map domIsReady(Map paramMap){

		if( JavaScriptDispatcher.getInstance() != null )
		{
			JavaScriptDispatcher.getInstance().setReady();
		}

		Map<String, Object> res = new HashMap<>();
		return				 res;
	}
	
	private Map createJwt(Map param) {
		Map<String, Object> res = new HashMap<>();
		// Needs a "payload" entry and a configured key resource; a resource id of 0 or less is
		// treated as no key, and both cases give the missing-parameter reply.
		if (!param.containsKey(JWT_KEY_PAYLOAD)
				|| Application.getResourceHelper().getJWTKeyResource() <= 0) {
			return SubCommandInterface.getResponseMissingParameter();
		} else {
			String key = generalHandler.mContext.getString(Application.getResourceHelper().getJWTKeyResource());
			String content = SubCommandInterface.convertToString(param.get(JWT_KEY_PAYLOAD));
			// Keys.hmacShaKeyFor requires at least 256 bits, so the key string must encode to 32
			// or more UTF-8 bytes or this line throws.
			SecretKey mySecretKey = Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8));
			// The payload string is set as the raw token body rather than parsed into claims, so
			// the page must send it already in the form it wants signed.
			String jws = Jwts.builder()
					.setHeaderParam("alg", "HS256")
					.setHeaderParam("typ", "JWT")
					.setPayload(content)
					.signWith(mySecretKey)
					.compact();
			// The signed token is returned under "payload", the same key the page used for the
			// input.
			res.put(JWT_KEY_PAYLOAD, jws);
			return res;
		}
	}
	
	/**
	 * Checks are layered: a missing url or type gives the generic error, a non-string one gives
	 * the wrong-type reply, and an invalid URL gives the missing-parameter reply.
	 */
	private Map sendPrintJob(final Map paramMap) {

		if(paramMap == null || !paramMap.containsKey(FILE_PRINT_URL) || !paramMap.containsKey(FILE_PRINT_TYPE)){
			return SubCommandInterface.getGenericErrorResponse();
		}
		else{
			if(!(paramMap.get(FILE_PRINT_URL) instanceof String) || !(paramMap.get(FILE_PRINT_TYPE) instanceof String)){
				return SubCommandInterface.getResponseWrongParameterType();
			}
			String url = SubCommandInterface.convertToString(paramMap.get(FILE_PRINT_URL));
			if(!SubCommandInterface.isValidUrl(url))
			{
				return SubCommandInterface.getResponseMissingParameter();
			}
			Message msg = Message.obtain(generalHandler);
			// print file
			msg.what = Constants.ACTION_PRINT_FILE;
			Bundle bundle = new Bundle();
			bundle.putString(FILE_PRINT_URL, url);
			bundle.putString(FILE_PRINT_TYPE, SubCommandInterface.convertToString(paramMap.get(FILE_PRINT_TYPE)));
			// The title is always present in the bundle, as an empty string when the page sent
			// none.
			bundle.putString(FILE_PRINT_TITLE, paramMap.containsKey(FILE_PRINT_TITLE) ? SubCommandInterface.convertToString(paramMap.get(FILE_PRINT_TITLE)) : "");
			msg.setData(bundle);
			generalHandler.sendMessage(msg);

			// Answers with the empty response right away; the print itself happens when
			// ACTION_PRINT_FILE is handled.
			return SubCommandInterface.getEmptyResponse();
		}
	}

	private Map getAppBrowserUserAgent(Map paramMap) {
		Map<String, Object> res = new HashMap<>();
		// Reads the stored setting under Constants.USER_AGENT_APP_BROWSER, the in-app browser's
		// counterpart of getUserAgent.
		res.put(GET_APP_BROWSER_USERAGENT_KEY_USERAGENT, SettingsHelper.getString(generalHandler.mContext, Constants.USER_AGENT_APP_BROWSER));
		return res;
	}

	private Map getBatteryAndDataSaverSettings(Map paramMap) {
		// Returns the helper's map directly as the reply, so its keys are whatever BatteryHelper
		// chooses.
		return BatteryHelper.getEnergyAndDataSavingsStatus(generalHandler.mContext);
	}
}
