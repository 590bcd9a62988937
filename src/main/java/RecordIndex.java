/**
 * Lightweight index read from an RMS store, holding parallel arrays
 * of record IDs and their display names.  Returned by
 * {@link SettingsStore#loadIndex}.
 * <p>
 * The constructor takes the owning {@link SettingsStore}, which it
 * does not use.
 * </p>
 */
public final class RecordIndex {
    /**
     * Parallel arrays: recordIds[i] belongs to names[i]. updateIndex replaces only recordIds, so
     * names can fall out of step.
     */
    public int[] recordIds = new int[0];
    public String[] names = new String[0];
    public RecordIndex(SettingsStore outer) {}
}
