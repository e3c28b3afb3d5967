package in.melterex.nativ;

/**
 * Base class for model queries. There is a subclass for each model.
 * @see in.melterex.nativ.CommentQuery
 */
public abstract class AbstractQuery {
	/* Where the query is run: the local store and/or the remote side */
	public enum Destination {
	    LOCAL, REMOTE
	}
	/**
	 * Set by each subclass's constructor; the getters only return it.
	 */
	protected KeyPredicate kp;
	/**
	 * Lists every place the query runs, so it may hold both LOCAL and REMOTE.
	 */
	protected Destination[] destination;


	public abstract AbstractNetworkCallbacks getNetworkCallback();
	public abstract AbstractNetworkCallbacks getLocalCallback();
	public abstract String getModelName();
	
	public KeyPredicate getKeyPredicate() {
		return kp;
	}
	
	public Destination[] getDestination() {
		return destination;
	}	
}
