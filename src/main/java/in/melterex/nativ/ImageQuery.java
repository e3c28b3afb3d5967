/*
 * Query for Image records, assembled through the nested Builder and turned, in the private
 * constructor, into a KeyPredicate plus callbacks and destinations. The constructor picks one
 * starting predicate, then adds limit, offset, ordering, a where clause and an external search
 * only where the builder set them.
 */
package in.melterex.nativ;

public class ImageQuery extends AbstractQuery {
    private AbstractNetworkCallbacks networkCallback;
    private AbstractNetworkCallbacks localCallback;

    public static class Builder {
        /**
         * -1 marks offset and limit as unset. The constructor applies them only when they are
         * above -1, so 0 counts as a real value.
         */
        private int offset = -1;
        private int limit = -1;
        private String orderBy;
        private boolean orderByDescending;
        private AbstractNetworkCallbacks networkCallback;
        private AbstractNetworkCallbacks localCallback;
        /**
         * Queries go only to the local destination unless destination is called; calling it with
         * no arguments leaves an empty array.
         */
        private Destination[] destination = {Destination.LOCAL};
        private ORMGuid[] primaryRelationGuids;
        private Tag imageTagsRelation;
        private String where;
        private String externalSearch;

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Calling with no arguments gives an empty, non-null array, which still selects the
         * primary-key predicate.
         */
        public Builder onImages(ORMGuid... pids) {
            this.primaryRelationGuids = pids;
            return this;
        }

        public Builder onImageTagsRelation(Tag primaryObject) {
            this.imageTagsRelation = primaryObject;
            return this;
        }

        public Builder orderBy(String arg, boolean desc) {
            this.orderBy = arg;
            this.orderByDescending = desc;
            return this;
        }

        public Builder networkCallback(AbstractNetworkCallbacks cbs) {
            this.networkCallback = cbs;
            return this;
        }

        public Builder localCallback(AbstractNetworkCallbacks cbs) {
            this.localCallback = cbs;
            return this;
        }

        public Builder destination(Destination... dest) {
            this.destination =  dest;
            return this;
        }

        public Builder where(String where) {
            this.where = where;
            return this;
        }

        public Builder externalSearch(String q) {
            this.externalSearch = q;
            return this;
        }

        public ImageQuery build() {
            return new ImageQuery(this);
        }
    }

    private ImageQuery(Builder builder) {
        super();
        // Only one starting predicate is used: image keys take precedence over the tag relation,
        // which takes precedence over the default. If both are set, the tag relation is dropped.
        if (builder.primaryRelationGuids != null) {
            kp = KeyPredicate.primaryKeysOnImage(builder.primaryRelationGuids);
        } else if (builder.imageTagsRelation != null) {
            kp = KeyPredicate.relationKeys(Image.ImageTagsRelation, builder.imageTagsRelation);
        } else {
            kp = KeyPredicate.defaultPredicate();
        }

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
        // The callbacks and the destination array are stored as given, not copied.
        this.destination = builder.destination;
    }

    public String getModelName() {
        return "Image";
    }

    public KeyPredicate getKeyPredicate() {
        return kp;
    }

    public AbstractNetworkCallbacks getNetworkCallback() {
        return networkCallback;
    }

    public AbstractNetworkCallbacks getLocalCallback() {
        return localCallback;
    }

    public Destination[] getDestination() {
        return destination;
    }
}
