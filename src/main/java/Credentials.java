/**
 * Holds a username and password pair.
 */
public class Credentials {
    public String username = "USERNAMEUSERNAME";

    public String password = "PASSWORD";

    /**
     * Both fields keep their initial values until a caller assigns them.
     */
    Credentials() {}
}
