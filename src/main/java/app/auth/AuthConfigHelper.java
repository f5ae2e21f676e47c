package app.auth;

import android.content.Context;

import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;

/**
 * Additional configuration used for authentication.
 */
public abstract class AuthConfigHelper {
    /**
     * The same key is returned for every auth; the argument is not used.
     */
    public static String getConfigKey(SteadyAuth auth){
        // Name of the auth configuration section.
        return "baseCfg";
    }
    public static void prepareAuth(SteadyAuth auth, Context ctx){
        // Nothing to prepare.
    }

    public static void clearAuth(SteadyAuth auth, Context ctx){
        // Nothing to clear.
    }
}
