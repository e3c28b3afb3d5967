/*
 * Builds a query over the Rating model. Builder collects optional settings through chained
 * setters, and build() passes the builder to the private constructor. The constructor turns those
 * settings into the inherited KeyPredicate kp and copies the callbacks and destination that the
 * AbstractQuery getters expose. Options left at their defaults (-1 or null) are simply not applied
 * to kp.
 */
package in.melterex.nativ;

public class RatingQuery extends AbstractQuery {

    public static class Builder {
        /**
         * Default to the KP being set to the default KP.
         */
        private Image image_id;
        private ORMGuid[] primaryRelationGuids;

        /**
         * Default to no limit and no offset.
         */
        private int offset = -1, limit = -1;

        /**
         * Default to no order.
         */
        private String orderBy;
        private boolean orderByDescending;

        /**
         * Default to a local query.
         */
        private AbstractQuery.Destination[] destination = new Destination[] { AbstractQuery.Destination.LOCAL };

        /**
         * Default callbacks as null.
         */
        private AbstractNetworkCallbacks networkCallback, localCallback;
        
        /**
         * SQL parts of query. Default where to null.
         */
        private String where, externalSearch;

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Stores the varargs array itself. Even onRatings() with no arguments stores an empty,
         * non-null array, which still takes precedence over onImage_id in the constructor.
         */
        public Builder onRatings(ORMGuid... guids) {
            this.primaryRelationGuids = guids;
            return this;
        }

        public Builder onImage_id(Image image) {
            this.image_id = image;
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

        /**
         * Replaces the default LOCAL array outright; destination() with no arguments leaves an
         * empty array.
         */
        public Builder destination(AbstractQuery.Destination... destination) {
            this.destination = destination;
            return this;
        }

        /**
         * @param sql The where clause, but without the where keyword, just the clause.
         */
        public Builder where(String sql) {
            this.where = sql;
            return this;
        }

        /**
         * @param search The search to filter the query with.
         */
        public Builder externalSearch(String search) {
            this.externalSearch = search;
            return this;
        }

        /**
         * Each call makes a new query from the builder's current state; arrays set on the builder
         * are shared between such queries, not copied.
         */
        public RatingQuery build() {
            return new RatingQuery(this);
        }
    }

    private RatingQuery(Builder builder) {
        // Only one base predicate is chosen: primary keys win over the image relation, which wins
        // over the default. For example, onRatings(g).onImage_id(img) yields
        // primaryKeysOnRating(g), and img is ignored.
        if (builder.primaryRelationGuids != null) {
            kp = KeyPredicate.primaryKeysOnRating(builder.primaryRelationGuids);
        } else if (builder.image_id != null) {
            kp = KeyPredicate.relationKeys(Image.RatingsRelation, builder.image_id);
        } else {
            kp = KeyPredicate.defaultPredicate();
        }
        // The -1 default is skipped, as is any negative value, while 0 is applied. For example,
        // limit(20).offset(40) calls kp.limit(20) and then kp.offset(40).
        if (builder.limit > -1) {
            kp.limit(builder.limit);
        }
        if (builder.offset > -1) {
            kp.offset(builder.offset);
        }
        if (builder.orderBy != null) {
            kp.orderBy(builder.orderBy, builder.orderByDescending);
        }
        if (builder.where != null) {
            kp.where(builder.where);
        }
        if (builder.externalSearch != null) {
            kp.externalSearch(builder.externalSearch);
        }
        this.networkCallback = builder.networkCallback;
        this.localCallback = builder.localCallback;
        this.destination = builder.destination;
    }

    @Override
    public String getModelName() {
        return "Rating";
    }

    @Override
    public KeyPredicate getKeyPredicate() {
        // Returns the same kp instance the constructor configured, so changes made through it
        // affect this query.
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

    @Override
    public Destination[] getDestination() {
        return destination;
    }

    /**
     * Set only by the constructor; kp and destination are inherited from AbstractQuery.
     */
    private AbstractNetworkCallbacks networkCallback, localCallback;

}
