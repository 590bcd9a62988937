/**
 * Background thread that removes all inbox entries from the RMS store
 * and then refreshes the application's display.
 */
final class SyncThread extends Thread {
    /** Back-reference to the owning application instance. */
    private final OnePMail app;

    /** Creates a new sync thread bound to the given application. */
    SyncThread(OnePMail app) {
        this.app = app;
    }

    /**
     * Deletes all cached inbox entries from the RMS store, then
     * refreshes the title and list display.
     */
    public final void run() {
        // Remove all inbox entries from the RMS store, last one first.
        for (int i = app.messages.size() - 1; i >= 0; i--) {
            // Deleting from the highest index down keeps the remaining indices valid, because each
            // delete shifts later entries down.
            app.settings.delEntry("1pappin", i);
        }
        // Then refresh the UI.
        app.refreshTitle();
        // The list is refreshed after the title, once all deletions are done.
        app.refreshList();
    }
}
