/*
 * Builds the query for Comment models. The Builder gathers optional settings, and build passes
 * them to the private constructor. The constructor turns them into a KeyPredicate and keeps the
 * callbacks and destinations, which the overridden accessors return.
 */
package in.melterex.nativ;

/**
 * Query for the Comment model. Use Builder() static class to create the query.
 */
public class CommentQuery extends AbstractQuery {
    public static class Builder {
        /**
         * A value of -1 means unset. The constructor applies limit and offset only when they are
         * above -1, so an explicit 0 is still passed on.
         */
        private int offset = -1;
        private int limit = -1;
        private String orderBy;
        private boolean orderByDescending;
        private AbstractNetworkCallbacks networkCallback;
        private AbstractNetworkCallbacks localCallback;
        /**
         * Queries run against the local store only unless destination() is called.
         */
        private Destination[] destination = new Destination[]{Destination.LOCAL};
        private String where;
        private ORMGuid primaryRelationGuids[];
        private String externalSearch;

        private Image parent_id;
		
        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }
		
        /**
         * Called with no arguments, this still stores an empty, non-null array, so the constructor
         * still takes the primary-key path.
         */
        public Builder onComments(ORMGuid... guids) {
        	this.primaryRelationGuids = guids;
        	return this;
		}
        
        /**
         * Selects comments related to the given Image through Image.CommentsRelation. It is
         * ignored when onComments was also called.
         */
        public Builder onParent_id(Image parent) {
        	this.parent_id = parent;
        	return this;
		}

        public Builder orderBy(String orderBy, boolean descending) {
            this.orderBy = orderBy;
            this.orderByDescending = descending;
            return this;
        }

        public Builder networkCallback(AbstractNetworkCallbacks networkCallback) {
            this.networkCallback = networkCallback;
            return this;
        }

        public Builder localCallback(AbstractNetworkCallbacks localCallback) {
            this.localCallback = localCallback;
            return this;
        }

        public Builder destination(Destination... destination) {
            this.destination = destination;
            return this;
        }

        public Builder where(String where) {
            this.where = where;
            return this;
        }
		
        public Builder externalSearch(String search) {
            this.externalSearch = search;
            return this;
        }

        public CommentQuery build() {
            return new CommentQuery(this);
        }
    }

    private AbstractNetworkCallbacks networkCallback;
    private AbstractNetworkCallbacks localCallback;

    private CommentQuery(Builder b) {
    	// Exactly one base predicate is chosen. Explicit comment keys win over a parent Image, and
    	// with neither the default predicate is used. The remaining settings are then applied on
    	// top of the chosen predicate.
    	if (b.primaryRelationGuids != null) {
    		kp = KeyPredicate.primaryKeysOnComment(b.primaryRelationGuids);
    	} else if (b.parent_id != null) {
    		kp = KeyPredicate.relationKeys(Image.CommentsRelation, b.parent_id);
    	} else {
    		kp = KeyPredicate.defaultPredicate();
    	}
        if(b.limit > -1) {
            kp.limit(b.limit);
        }
        if(b.offset > -1) {
            kp.offset(b.offset);
        }
        // orderByDescending only takes effect together with a non-null orderBy; on its own it is
        // ignored.
        if(b.orderBy != null) {
            kp.orderBy(b.orderBy, b.orderByDescending);
        }
        if(b.where != null) {
            kp.where(b.where);
        }
        if(b.externalSearch != null) {
			kp.externalSearch(b.externalSearch);
		}
        // The callbacks are copied as given, so either one may be null if the builder never set
        // it.
        this.networkCallback = b.networkCallback;
        this.localCallback = b.localCallback;
        this.destination = b.destination;
    }

	@Override
	public String getModelName() {
		return "Comment";
	}
	
	@Override
	public KeyPredicate getKeyPredicate() {
		return kp;
	}

	@Override
	public AbstractNetworkCallbacks getNetworkCallback() {
		return this.networkCallback;
	}

	@Override
	public AbstractNetworkCallbacks getLocalCallback() {
		return this.localCallback;
	}
	
	@Override
	public Destination[] getDestination() {
		return this.destination;
	}
}
