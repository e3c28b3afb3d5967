/*
 * Describes a failed network request, either as raw JSON text or as a list of denied objects, each
 * with a guid, model name and reason. The private constructor builds that list from three parallel
 * arrays, while the public one keeps the JSON and leaves the list empty.
 */
package in.melterex.nativ;

public class NetworkErrorDescriptor {
    public class Denied {
        public ORMGuid guid;
        public String model;
        public String reason;
    }
    private String sourceJSON;
    public Denied[] deniedObjects;
    /**
     * Private and not called from Java, so it is reached through JNI or reflection; sourceJSON
     * stays null on this path.
     */
    private NetworkErrorDescriptor(ORMGuid[] guids, String[] models, String[] reasons) {
        set(guids, models, reasons);
    }
    private void set(ORMGuid[] guids, String[] models, String[] reasons) {
        // When the three arrays differ in length the method returns before assigning, leaving
        // deniedObjects null rather than empty; for example two guids, two models and one reason
        // give null. A null array argument throws NullPointerException here.
        if (guids.length != models.length || models.length != reasons.length)
            return;
        deniedObjects = new Denied[guids.length];
        for (int i = 0; i < guids.length; i++) {
            // Denied is a non-static inner class, so each entry is created bound to this
            // descriptor.
            deniedObjects[i] = new Denied();
            deniedObjects[i].guid = guids[i];
            deniedObjects[i].model = models[i];
            deniedObjects[i].reason = reasons[i];
        }
    }
    public NetworkErrorDescriptor(String json) {
        this.sourceJSON = json;
        // The JSON is only stored, not parsed, so callers see an empty deniedObjects array on this
        // path.
        deniedObjects = new Denied[0];
    }
}
