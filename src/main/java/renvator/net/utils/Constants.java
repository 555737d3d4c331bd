package renvator.net.utils;

/**
 * Gathers the app's web addresses as static strings, all fixed except the API base, which can be
 * overridden.
 */
public class Constants {
    public static final String URL_CONTACT_US = "http://textgateway.example";
    public static final String URL_RECHARGE = "http://account.textgateway.example/recharge.php";
    public static final String URL_PROFILE_SETTINGS = "http://account.textgateway.example/settings.php";
    public static final String URL_REGISTER = "http://account.textgateway.example/register.php";
    public static final String URL_LOG_USERS = "http://textgateway.example/log_users.php";
    /**
     * Read once, when the class loads, from the system property renvator.api.base, and the https
     * address is used only when that property is unset.
     */
    public static final String URL_API_BASE = System.getProperty("renvator.api.base",
            "https://account.textgateway.example/api/index.php");
}
