/*
 * Receives results from network handlers: HttpClientNetwork reports either onError or
 * onReceivedData and then finished. The typed onReceived methods deliver arrays of model objects
 * together with a total count.
 */
package in.melterex.nativ;

public interface INetworkCallbacks {
    void onReceivedData(INetworkHandler hndl, String jsonData);
    void onError(INetworkHandler hndl, int error, String errorReason, NetworkErrorDescriptor err);
    /**
     * HttpClientNetwork passes null here, or the output file path when a response was saved to a
     * file.
     */
    void finished(String uid);
    void onReceivedTag(ORMDatastore store, String uid, Tag[] received, long totalInDatastore);
    void onReceivedComment(ORMDatastore store, String uid, Comment[] received, long totalInDatastore);
    void onReceivedTagBridge(ORMDatastore store, String uid, TagBridge[] received, long totalInDatastore);
    void onReceivedImage(ORMDatastore store, String uid, Image[] received, long totalInDatastore);
    void onReceivedUploadMetadata(ORMDatastore store, String uid, UploadMetadata[] received, long totalInDatastore);
    void onReceivedRating(ORMDatastore store, String uid, Rating[] received, long totalInDatastore);
    void onReceivedStatic(ORMDatastore store, String uid, Static[] received, long totalInDatastore);
}
