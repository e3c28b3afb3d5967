package in.melterex.nativ;

public abstract class INetworkHandler {
    private long nativeHandle;

    /**
     * HttpClientNetwork also compares the server's statusCode against these values, so the server
     * must use the same numbering.
     */
    public static final int NETWORK_ERROR_OK = 0;
    public static final int NETWORK_ERROR_FAILED_INIT = 1;
    public static final int NETWORK_ERROR_NO_CONNECTION = 2;
    public static final int NETWORK_ERROR_API_MISUSE = 3;
    public static final int NETWORK_ERROR_INTERNAL = 4;
    
    // Return any value other than NETWORK_ERROR_OK if the network handler did not initialize successfully.
    public abstract int createDeviceIndependentResources();
    // Compute the SHA-1 hash of the file at fullPath. On any error, return ""
    public abstract String computeSHA1HashOfFile(String fullPath);
    // Send the JSON data to the API end point.
    // cbs MUST be called when the http request either finished or errored out.
    public abstract int sendJSONData(String data, String operation, String callbackFileOutputPath, INetworkCallbacks cbs);
    // Upload the file at path to the API end point. Include the json data.
    // cbs MUST be called when the http request either finished or errored out.    
    public abstract int uploadFileWithJSON(String data, String path, String fileformName, INetworkCallbacks cbs);
}
