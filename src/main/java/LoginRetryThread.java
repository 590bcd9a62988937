/**
 * Sends the request for the owner, retrying up to 6 times in total with
 * 2-second delays between attempts, then dispatches on the owner's state.
 */
final class LoginRetryThread extends Thread {
    private final RegistrationController owner;
    private final String url;
    private final String query;

    LoginRetryThread(RegistrationController owner, String url, String query) {
        this.owner = owner;
        this.url = url;
        this.query = query;
    }

    /** Retries network request with 2-second delay between attempts (max 6 total). */
    public final void run() {
        int attempt = 0;
        while (true) {
            owner.networkAvailable = owner.sendRequest(url, query);
            if (owner.networkAvailable) break;
            // Counts failures after the first try, so there are at most six sendRequest calls.
            if (++attempt > 5) break;
            // An interrupted sleep is swallowed and the next attempt starts at once.
            try { sleep(2000L); }
            catch (Exception e) {}
        }

        // Runs whether or not a send succeeded; any other state does nothing.
        if (owner.state == 6) {
            owner.handleServerResponse();
        } else if (owner.state == 44) {
            owner.showNoNetworkScreen();
        } else if (owner.state == 11) {
            owner.showConnectionError();
        }
    }
}
