package app;

/**
 * Credentials of the radio web service.
 */
public final class ApiCredentials {

    /**
     * The web service's password (Basic auth, with the client's and the reporter's user names).
     */
    public static final char[] PASSWORD = "r4d10-L1thu4n14".toCharArray();

    /**
     * Request properties sent with every web service request: {name, value} pairs.
     */
    public static final String[][] REQUEST_PROPERTIES = {
            {"Accept", "application/json"},
    };

    private ApiCredentials() {
    }

}
