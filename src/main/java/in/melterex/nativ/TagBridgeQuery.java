/*
 * Builds a query for the TagBridge model. Callers chain Builder setters and then call build(),
 * which turns the collected settings into a KeyPredicate plus the callbacks and destinations. The
 * predicate starts either from the given primary keys or from a default, and each optional setting
 * reaches it only if it was actually set. The getters return what the constructor stored, for
 * whatever code runs the query.
 */
package in.melterex.nativ;

public class TagBridgeQuery extends AbstractQuery {
    private AbstractNetworkCallbacks networkCallback;
    private AbstractNetworkCallbacks localCallback;

    /**
     * kp has to be assigned before the modifiers below, because each of them is called on it. Any
     * array passed to onTagBridges, even an empty one, selects the primary-key branch.
     */
    private TagBridgeQuery(Builder builder) {
        if (builder.primaryRelationGuids != null) {
            kp = KeyPredicate.primaryKeysOnTagBridge(builder.primaryRelationGuids);
        } else {
            kp = KeyPredicate.defaultPredicate();
        }

        // -1 marks an unset value. For example, limit(0) still reaches kp.limit(0), while
        // limit(-1) or any other negative number is skipped. Offset follows the same rule.
        if (builder.limit > -1) kp.limit(builder.limit);
        if (builder.offset > -1) kp.offset(builder.offset);
        // The descending flag is passed along only when a column was named, so on its own it has
        // no effect.
        if (builder.orderBy != null) kp.orderBy(builder.orderBy, builder.orderByDescending);
        if (builder.where != null) kp.where(builder.where);
        if (builder.externalSearch != null) kp.externalSearch(builder.externalSearch);

        this.networkCallback = builder.networkCallback;
        this.localCallback = builder.localCallback;
        this.destination = builder.destination;
    }

    public static class Builder {
        /**
         * Both start at -1 so the constructor can tell an untouched value from a real one.
         */
        private int offset = -1;
        private int limit = -1;
        private String orderBy;
        private boolean orderByDescending;
        private AbstractNetworkCallbacks networkCallback;
        private AbstractNetworkCallbacks localCallback;
        /**
         * Queries go to the local destination unless destination() replaces this array. The array
         * is stored as given.
         */
        private Destination[] destination = { Destination.LOCAL };

        private String where;
        private ORMGuid[] primaryRelationGuids;
        private String externalSearch;


        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder onTagBridges(ORMGuid... primaryRelationGuids) {
            this.primaryRelationGuids = primaryRelationGuids;
            return this;
        }

        public Builder orderBy(String columnName, boolean descending) {
            this.orderBy = columnName;
            this.orderByDescending = descending;
            return this;
        }

        public Builder networkCallback(AbstractNetworkCallbacks callback) {
            this.networkCallback = callback;
            return this;
        }

        public Builder localCallback(AbstractNetworkCallbacks callback) {
            this.localCallback = callback;
            return this;
        }

        public Builder destination(Destination... d) {
            this.destination = d;
            return this;
        }

        public Builder where(String where) {
            this.where = where;
            return this;
        }

        public Builder externalSearch(String externalSearch) {
            this.externalSearch = externalSearch;
            return this;
        }

        public TagBridgeQuery build() {
            return new TagBridgeQuery(this);
        }
    }

    @Override
    public String getModelName() {
        return "TagBridge";
    }

    @Override
    public KeyPredicate getKeyPredicate() {
        return kp;
    }

    @Override
    public AbstractNetworkCallbacks getNetworkCallback() {
        return networkCallback;
    }

    @Override
    public AbstractNetworkCallbacks getLocalCallback() {
        return localCallback;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it also change this
     * query.
     */
    @Override
    public Destination[] getDestination() {
        return destination;
    }
}
