/*
 * Routes web-page bridge requests to command objects and returns their result as a map. init
 * stores the message and general Android handlers in a static singleton and getInstance returns
 * it. clean removes pending callbacks and messages from both handlers and drops the instance;
 * getInstance and clean throw UnsupportedOperationException before init or after clean.
 * handleWebBridgeCommand takes the path segment after the bridge indicator, splits it into command
 * and subcommand, builds a command object for the first part and delegates the second part with
 * the parsed post data. Malformed paths and exceptions yield a map with error and msg entries
 * instead.
 */
package de.pelrivo.webapp.library.web.webbridge;

import android.net.Uri;
import android.os.Handler;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.web.webbridge.commands.AdCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.AppCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.BillingCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DeviceCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.ErrorCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.GeoLocationCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.MediaCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.NetworkConnectionCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PodcastCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PushCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.VideoPlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebBridgeManager {

    private Handler messageHandler = null;
    private GeneralHandler generalHandler = null;

    /**
     * Set only by init, which replaces any previous instance without cleaning it; null means
     * uninitialized.
     */
    private static WebBridgeManager instance = null;

    // create a sub command by string
    private SubCommandInterface createSubCommand(String subCommand){

        // Matching here is exact and case-sensitive, unlike the indicator search, so an unknown
        // name such as "Player" falls through to ErrorCommands and a command object is always
        // returned. A fresh object is made per request, so nothing carries over between calls.
        switch (subCommand) {
            case "ads":
                return new AdCommands();
            case "analytics":
                return new AnalyticsCommands();
            case "app":
                return new AppCommands();
            case "billing":
                return new BillingCommands();
            case "data":
                return new DataCommands();
            case "device" :
                return new DeviceCommands();
            case "geo":
                return new GeoLocationCommands();
            case "localdata":
                return new LocalDataCommands();
            case "media":
                return new MediaCommands();
            case "networkconnection":
                return new NetworkConnectionCommands();
            case "podcast":
                return new PodcastCommands();
            case "push":
                return new PushCommands();
            case "system":
                return new SystemCommands();
            case "download":
                return new DownloadCommands();
            case "player":
                return new PlayerCommands();
            case "videoplayer":
                return new VideoPlayerCommands();
            default:
                return new ErrorCommands();
        }
    }

    public static void clean(){
        if(instance != null){

            // Pending posts are removed before the references are dropped so queued bridge work
            // does not run after cleanup.
            instance.messageHandler.removeCallbacksAndMessages(null);
            instance.messageHandler = null;

            instance.generalHandler.removeCallbacksAndMessages(null);
            instance.generalHandler = null;

            instance = null;
        } else {
            throw new UnsupportedOperationException("Instance not initialized");
        }
    }

    public static WebBridgeManager getInstance() {
        if(instance != null){
            return instance;
        } else {
            throw new UnsupportedOperationException("Instance not initialized");
        }
    }

    /**
     * Must be called before getInstance; if either handler is null, handleWebBridgeCommand skips
     * passing handlers to command objects.
     */
    public static void init(Handler messageHandler, GeneralHandler generalHandler){
        // create instance of itself
        instance = new WebBridgeManager();

        // set variables
        instance.messageHandler = messageHandler;
        instance.generalHandler = generalHandler;
    }

    /**
     * Synchronized on the singleton, so bridge requests are handled one at a time, including the
     * sub-command work.
     */
    public synchronized Map<String, Object> handleWebBridgeCommand(String url, String postData){

        Map<String, Object> returnValue = new HashMap<>();

        try {
            Uri uri = Uri.parse(url);

            String path = uri.getPath();

            // The body is parsed before the path is checked, and the same map goes to whichever
            // sub-command is chosen; any exception here or later in the try ends in the generic
            // error map.
            Map<String, Object> postDataMap = JSONUtils.JSONToMap(postData);

            if(path != null){

                String delimiter = "/";
                // A leading slash yields an empty first element: for a path
                // /a/<indicator>/player.play the segments are "", "a", the indicator and
                // "player.play".
                String[] pathSegments = path.split(delimiter);

                int index = -1;
                for(int i = 0; i < pathSegments.length; i++){

                    String pathSegment = pathSegments[i];

                    // Takes the first segment equal to the indicator ignoring case, and only if
                    // another segment follows it; in the example index becomes 3.
                    if(StringUtils.equalsIgnoreCase(pathSegment, Constants.APP_BRIDGE_INDICATOR) && i+1 < pathSegments.length){
                        index = i+1;
                        break;
                    }
                }

                if(index > 0){
                    String command = pathSegments[index];

                    if(StringUtils.containsIgnoreCase(command, ".")){
                        // split takes a regular expression, where an unescaped dot would match
                        // every character.
                        delimiter = "\\.";
                        String[] commandPathSegments = command.split(delimiter);

                        // Requires exactly two non-empty parts: player.play passes, player.play.x
                        // gives three parts and .play gives an empty first part. A trailing dot,
                        // as in player., gives one part because split drops trailing empty
                        // strings.
                        if(commandPathSegments.length == 2 && StringUtils.isNotEmpty(commandPathSegments[0]) && StringUtils.isNotEmpty(commandPathSegments[1])){
                            SubCommandInterface subCmd = createSubCommand(commandPathSegments[0]);

                            // Handlers are passed only when both were supplied to init.
                            if(messageHandler != null && generalHandler != null) {
                                subCmd.setHandler(messageHandler, generalHandler);
                            }

                            // The sub-command's own map is returned unchanged.
                            return subCmd.handleSubCommand(commandPathSegments[1], postDataMap);
                        } else {
                            // The command segment has a dot but not two non-empty parts; the
                            // message echoes the segment as received.
                            returnValue.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                            returnValue.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + command);
                            returnValue.put("error", "123");
                            // URL formatting not correct (COMMAND.SUBCOMMAND)
                            returnValue.toString();
                            return returnValue;
                        }

                    } else {
                        returnValue.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                        returnValue.put("msg", "APPBRIDGE SCHEME MUST BE <COMMMAND>.<SUBCOMMAND> -> Found: " + command);
                        returnValue.put("error", "123");
                        // Command doesn't contain the special command char (.)
                        returnValue.toString();
                        return returnValue;
                    }
                } else {
                    // No segment equals the indicator, or the indicator is the last segment.
                    returnValue.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                    returnValue.put("msg", "NO COMMAND FOUND FOR "+ path );
                    returnValue.put("error", "123");
                    // no APPBRIDGE part in url found
                    returnValue.toString();
                    return returnValue;
                }
            } else {
                // No early return here; this map is returned by the final statement.
                returnValue.put("error", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                returnValue.put("msg", "NO COMMAND FOUND - PATH IS NULL");
                returnValue.put("error", "123");
                // path part in url is null
                returnValue.toString();
            }

        } catch (Exception e){
            if(e.getMessage() != null){
                e.getMessage();
            }
            e.printStackTrace();

            // Any exception, including one thrown by the sub-command, is reported with status text
            // 500.
            returnValue.put("error", String.valueOf(500));
            returnValue.put("msg", "ERROR WHILE PARSING COMMAND");
            returnValue.put("error", "123");
            returnValue.toString();
        }


        return returnValue;
    }

}
