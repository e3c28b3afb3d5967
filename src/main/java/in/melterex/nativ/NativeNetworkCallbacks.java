/*
 * Implements every INetworkCallbacks method as a native method, so each callback, whether data,
 * error, completion or a typed batch of received rows, is handled outside Java. The only
 * constructor is private and the class never calls it, so instances have to be created through JNI
 * or reflection, which supply the handle.
 */
package in.melterex.nativ;

public class NativeNetworkCallbacks implements INetworkCallbacks {
    /**
     * Set once by the constructor and never changed or freed by this class.
     */
    private long handle;
    private NativeNetworkCallbacks(long handle) {
        this.handle = handle;
    }
    @Override
    public native void onReceivedData(INetworkHandler connection, String data);
    @Override
    public native void onError(INetworkHandler handler, int responseCode, String responseMessage, NetworkErrorDescriptor error);
    @Override
    public native void finished(String taskID);
    @Override
    public native void onReceivedTag(ORMDatastore datastore, String taskID, Tag[] data, long count);
    @Override
    public native void onReceivedComment(ORMDatastore datastore, String taskID, Comment[] data, long count);
    @Override
    public native void onReceivedTagBridge(ORMDatastore datastore, String taskID, TagBridge[] data, long count);
    @Override
    public native void onReceivedImage(ORMDatastore datastore, String taskID, Image[] data, long count);
    @Override
    public native void onReceivedUploadMetadata(ORMDatastore datastore, String taskID, UploadMetadata[] data, long count);
    @Override
    public native void onReceivedRating(ORMDatastore datastore, String taskID, Rating[] data, long count);
    @Override
    public native void onReceivedStatic(ORMDatastore datastore, String taskID, Static[] data, long count);
}
