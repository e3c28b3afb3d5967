/*
 * Builds a query for the UploadMetadata model. A Builder gathers the settings, and build() passes
 * them to a private constructor that creates the KeyPredicate. That predicate is keyed on the
 * given GUIDs when there are any, and is a default predicate otherwise. Limit, offset, ordering,
 * the where clause and external search are each applied to it only when set. The callbacks and
 * destinations are kept alongside it and returned by the overridden getters.
 */
package in.melterex.nativ;

public class UploadMetadataQuery extends AbstractQuery {
    private AbstractNetworkCallbacks networkCallback;
    private AbstractNetworkCallbacks localCallback;

    /**
     * This branch must come first, since the modifier calls that follow all operate on kp. Calling
     * onUploadMetadatas() with no arguments still gives a non-null array, so the primary-key
     * branch is taken.
     */
    private UploadMetadataQuery(Builder builder) {
        if (builder.primaryRelationGuids != null) {
            kp = KeyPredicate.primaryKeysOnUploadMetadata(builder.primaryRelationGuids);
        } else {
            kp = KeyPredicate.defaultPredicate();
        }

        // Values below 0 are treated as unset. For example, limit(5) is applied, while the default
        // -1 leaves kp's limit untouched.
        if (builder.limit > -1) kp.limit(builder.limit);
        if (builder.offset > -1) kp.offset(builder.offset);
        // The descending flag is used only together with a column name.
        if (builder.orderBy != null) kp.orderBy(builder.orderBy, builder.orderByDescending);
        if (builder.where != null) kp.where(builder.where);
        if (builder.externalSearch != null) kp.externalSearch(builder.externalSearch);

        this.networkCallback = builder.networkCallback;
        this.localCallback = builder.localCallback;
        this.destination = builder.destination;
    }

    public static class Builder {
        /**
         * Starting at -1 lets the constructor skip paging the caller never asked for.
         */
        private int offset = -1;
        private int limit = -1;
        private String orderBy;
        private boolean orderByDescending;
        private AbstractNetworkCallbacks networkCallback;
        private AbstractNetworkCallbacks localCallback;
        /**
         * Unless destination() is called, the query targets only the local destination.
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

        public Builder onUploadMetadatas(ORMGuid... primaryRelationGuids) {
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

        public UploadMetadataQuery build() {
            return new UploadMetadataQuery(this);
        }
    }

    @Override
    public String getModelName() {
        return "UploadMetadata";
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
     * Returns the same array the Builder received, not a copy.
     */
    @Override
    public Destination[] getDestination() {
        return destination;
    }
}
