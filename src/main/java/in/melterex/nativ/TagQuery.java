/*
 * Builds a query for the Tag model. A Builder collects paging, ordering, filter, callback and
 * destination settings, and the private constructor folds them into a KeyPredicate. The starting
 * keys come from the given Tag GUIDs, from a Tag's ImageTagsRelation, or from a default predicate,
 * in that order of preference. Every optional setting is then layered onto that predicate only if
 * it was set. The overridden getters expose the result to the code that runs the query.
 */
package in.melterex.nativ;

public class TagQuery extends AbstractQuery {
    private AbstractNetworkCallbacks networkCallback;
    private AbstractNetworkCallbacks localCallback;

    /**
     * Primary keys win: if both onTags and onImageTagsRelation were called, the relation is
     * ignored. The default predicate is used only when neither was set. An empty GUID array still
     * counts as set.
     */
    private TagQuery(Builder builder) {
        if (builder.primaryRelationGuids != null) {
            kp = KeyPredicate.primaryKeysOnTag(builder.primaryRelationGuids);
        } else if (builder.imageTagsRelation != null) {
            kp = KeyPredicate.relationKeys(Tag.ImageTagsRelation, builder.imageTagsRelation);
        } else {
            kp = KeyPredicate.defaultPredicate();
        }

        // A negative value means the setting was left unset. For example, offset(20) reaches
        // kp.offset(20), but the default of -1 is skipped.
        if (builder.limit > -1) kp.limit(builder.limit);
        if (builder.offset > -1) kp.offset(builder.offset);
        // orderByDescending matters only when a column name was supplied.
        if (builder.orderBy != null) kp.orderBy(builder.orderBy, builder.orderByDescending);
        if (builder.where != null) kp.where(builder.where);
        if (builder.externalSearch != null) kp.externalSearch(builder.externalSearch);

        this.networkCallback = builder.networkCallback;
        this.localCallback = builder.localCallback;
        this.destination = builder.destination;
    }

    public static class Builder {
        /**
         * -1 is the "not set" marker checked in the constructor.
         */
        private int offset = -1;
        private int limit = -1;
        private String orderBy;
        private boolean orderByDescending;
        private AbstractNetworkCallbacks networkCallback;
        private AbstractNetworkCallbacks localCallback;
        /**
         * The default is a single LOCAL destination. Calling destination() with no arguments
         * stores an empty array, and that empty array is passed through unchanged.
         */
        private Destination[] destination = { Destination.LOCAL };

        private String where;
        private Tag imageTagsRelation;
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

        public Builder onTags(ORMGuid... primaryRelationGuids) {
            this.primaryRelationGuids = primaryRelationGuids;
            return this;
        }

        /**
         * The Tag stored here keys the query only when no GUIDs were given through onTags.
         */
        public Builder onImageTagsRelation(Tag backrefImageTagsRelation) {
            this.imageTagsRelation = backrefImageTagsRelation;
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

        public TagQuery build() {
            return new TagQuery(this);
        }
    }

    @Override
    public String getModelName() {
        return "Tag";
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
     * Hands back the stored array itself, so writes through it change what this query reports.
     */
    @Override
    public Destination[] getDestination() {
        return destination;
    }
}
