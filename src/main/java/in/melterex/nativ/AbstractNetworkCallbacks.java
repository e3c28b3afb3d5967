/*
 * Gives every callback of the network interface an empty body, so a subclass overrides only the
 * handlers it needs. Data, errors, the finished signal and the per-model batches all do nothing
 * here by default.
 */
package in.melterex.nativ;

/**
 * abstract callbacks implementation. Override per-model methods to handle new data from network or db.
 */
public abstract class AbstractNetworkCallbacks implements INetworkCallbacks {

	@Override
	public void onReceivedData(INetworkHandler handler, String data) { }

	@Override
	public void onError(INetworkHandler handler, int errorCode, String description, NetworkErrorDescriptor descriptor) { }

	/**
	 * Receives the request id once the request ends. The body is empty here, so a subclass that
	 * needs completion handling must override it.
	 */
	@Override
	public void finished(String requestId) { }

	@Override
	public void onReceivedTag(ORMDatastore store, String CUDGuid, Tag[] tag, long count) { }

	@Override
	public void onReceivedComment(ORMDatastore store, String CUDGuid, Comment[] comment, long count) { }

	@Override
	public void onReceivedTagBridge(ORMDatastore store, String CUDGuid, TagBridge[] tagbridge, long count) { }

	@Override
	public void onReceivedImage(ORMDatastore store, String CUDGuid, Image[] image, long count) { }

	@Override
	public void onReceivedUploadMetadata(ORMDatastore store, String CUDGuid, UploadMetadata[] uploadmetadata, long count) { }

	@Override
	public void onReceivedRating(ORMDatastore store, String CUDGuid, Rating[] rating, long count) { }

	@Override
	public void onReceivedStatic(ORMDatastore store, String CUDGuid, Static[] staticObj, long count) { }
}
