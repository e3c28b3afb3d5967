/*
 * Sends JSON requests and multipart file uploads to one configured endpoint through Android's
 * Apache-based HTTP client, and hashes local files with SHA-1. Each request method starts a new
 * background thread and returns NETWORK_ERROR_OK at once, so the caller learns the outcome only
 * through INetworkCallbacks. Every callback is posted through the datastore's
 * runOnDatastoreThread. The inner multipart entity joins header and body streams into one sequence
 * and keeps a running byte count that becomes the Content-Length. The endpoint URL and user agent
 * are shared by all requests made through one instance.
 */
package in.melterex.nativ;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class HttpClientNetwork extends INetworkHandler {
    /**
     * Request body built from a list of streams that are read back to back: for each part a header
     * block and then its content, and finally the closing boundary that prepare adds. Parts must
     * be added first and prepare called last, because prepare's bytes go to the end of the list
     * and the length counter is reported as the Content-Length.
     */
    private class MultipartEntity extends AbstractHttpEntity {
        /**
         * Ordered pieces of the body. A file part adds an open FileInputStream, which stays open
         * until the sequence reads past it or is closed.
         */
        private Vector<InputStream> streams = new Vector<InputStream>();
        private String boundary;
        /**
         * Running total of bytes across every piece. It is held as an int and widened to long only
         * in getContentLength.
         */
        private int length = 0;
        /**
         * True until the first part has been added. It tells each later part to put a CRLF before
         * its boundary line.
         */
        private boolean first = true;
        public MultipartEntity() {
            super();
            // The random UUID suffix makes it unlikely that the boundary text appears inside a
            // part's content.
            boundary = "XXX--takamagahara-is-observing-you-" + UUID.randomUUID();
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            // Each call wraps the same underlying streams in a new SequenceInputStream, so bytes
            // already consumed are not replayed; this is why isRepeatable reports false.
            return new SequenceInputStream(streams.elements());
        }
        
        /**
         * Appends the closing delimiter (CRLF, --boundary--, CRLF) and adds its bytes to length.
         * Calling it twice appends a second terminator.
         */
        public void prepare(){
            try {
                String endLine = "\r\n--" + boundary + "--\r\n";
                byte endLineBytes[] = endLine.getBytes("UTF8");
                streams.add(new ByteArrayInputStream(endLineBytes));
                length += endLineBytes.length;
                
            } catch (UnsupportedEncodingException e) {
            }
        }
        @Override
        public Header getContentEncoding() {
            // The boundary here must match the one in each part's delimiter line, which is why
            // both are built from the same field.
            return new BasicHeader("Content-Type", "multipart/mixed; boundary=" + boundary);
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream output) throws IOException {
            // Copies the whole sequence in 4096-byte chunks. The finally block closes both the
            // caller's output stream and the sequence, and closing the sequence also closes any
            // part streams not yet read.
            BufferedInputStream in = new BufferedInputStream(getContent(), 4096);
            BufferedOutputStream out = new BufferedOutputStream(output,4096);
            
            try
            {
                byte buf[] = new byte[4096];
                int count = 0;
                while( (count = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        }

        /**
         * Adds a part whose headers declare its UTF-8 byte count and a JSON content type, using
         * the name as both the form field name and the filename. For example, content "{}" gives
         * contentLength 2, so length grows by the header bytes plus 2.
         */
        public void addStringPart(String name, String content)
        {
            try {
                byte contentBytes[] = content.getBytes("UTF8");
                int contentLength = contentBytes.length;
                String headers = "";
                // Only boundaries after the first one are preceded by a CRLF.
                if (!first) {
                    headers += "\r\n";
                }
                headers += new StringBuilder()
                                .append("--").append(boundary).append("\r\n")
                                .append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(name).append("\"\r\n")
                                .append("Content-Length: ").append(contentLength).append("\r\n")
                                .append("Content-Type: application/json").append("\r\n")
                                .append("\r\n")
                                .toString();
                byte headerBytes[] = headers.getBytes("UTF8");
                streams.add(new ByteArrayInputStream(headerBytes));
                streams.add(new ByteArrayInputStream(contentBytes));
                length += headerBytes.length;
                length += contentLength;
            } catch (UnsupportedEncodingException e) {
            }
            first = false;
        }

        public void addFilePart(String name, String path) throws FileNotFoundException {
            addFilePart(name, path, "application/octet-stream");
        }

        /**
         * The declared Content-Length is the file size measured at this call, so the file should
         * stay unchanged until the body is written. If the file cannot be opened,
         * FileNotFoundException propagates to the caller instead of being swallowed like the
         * encoding error.
         */
        public void addFilePart(String name, String path, String mimeType) throws FileNotFoundException
        {
            try {
                File file = new File(path);
                // File.length reports 0 for a path that does not exist; the FileInputStream below
                // then throws.
                long fileSize = file.length();
                String headers = "";
                // Only boundaries after the first one are preceded by a CRLF.
                if (!first) {
                    headers += "\r\n";
                }
                headers += new StringBuilder()
                                .append("--").append(boundary).append("\r\n")
                                .append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(name).append("\"\r\n")
                                .append("Content-Length: ").append(fileSize).append("\r\n")
                                .append("Content-Type: ").append(mimeType).append("\r\n")
                                .append("\r\n")
                                .toString();
                byte headerBytes[] = headers.getBytes("UTF8");
                streams.add(new ByteArrayInputStream(headerBytes));
                streams.add(new FileInputStream(file));
                length += headerBytes.length;
                length += fileSize;
            } catch (UnsupportedEncodingException e) {
            }
            first = false;
        }
    }

    /**
     * Endpoint that every request is first posted to. sendJSONData may follow redirects away from
     * it for one call, but it never changes this field.
     */
    private String targetUrl;
    /**
     * Read when each request's worker thread creates its client, so setUserAgent affects requests
     * whose threads have not yet started.
     */
    private String userAgentString;
    /**
     * Provides the thread on which all network callbacks are delivered.
     */
    private ORMDatastore store;

    public HttpClientNetwork(ORMDatastore store, String target) {
        targetUrl = target;
        userAgentString = "default-user-agent.";
        this.store = store;
    }

    public void setUserAgent(String ua) {
        userAgentString = ua;
    }

    /**
     * Nothing needs to be created, so initialization always reports success.
     */
    public int createDeviceIndependentResources() {
        return INetworkHandler.NETWORK_ERROR_OK;
    }

    /**
     * Streams the file through SHA-1 in 16 KB reads and returns the 20-byte digest as 40 uppercase
     * hex characters. A read error, a missing file or a missing algorithm is logged and gives the
     * empty string, as INetworkHandler requires.
     */
    public String computeSHA1HashOfFile(String path) {
        MessageDigest sha;
        try {
            File f = new File(path);
            sha = MessageDigest.getInstance("SHA-1");
            FileInputStream fis = new FileInputStream(f);
            int nread = 0;
            byte[] data = new byte[16384];
            try (fis) {
                // read returns -1 at end of file, which ends the loop; a read of zero bytes adds
                // nothing to the digest.
                while (nread != -1) {
                    nread = fis.read(data);
                    if (nread > 0) {
                        sha.update(data, 0, nread);
                    }
                }
            } catch (IOException e) {
                Log.d("ORawrM", "IOException while computing the hash for file " + path);
                return "";
            }
            byte[] hash = sha.digest();
            String hexValues = "0123456789ABCDEF";
            StringBuffer str = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Bytes are signed and the shift sign-extends, so masking with 0xF keeps only the
                // wanted nibble. For example, byte 0xAB is -85: -85 >> 4 is -6, and -6 & 0xF is
                // 10, giving 'A'; -85 & 0xF is 11, giving 'B'.
                int bit = hash[i];
                int highBits = (bit >> 4) & 0xF;
                int lowBits = bit & 0xF;
                str.append(hexValues.charAt(highBits));
                str.append(hexValues.charAt(lowBits));
            }

            Log.d("ORawrM", "SHA-1 hash for: " + path + " is " + str.toString());
            return str.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d("ORawrM", "No SHA-1 algorithm avaliable?");
            return "";
        } catch (FileNotFoundException e) {
            Log.d("ORawrM", path + " was not an accessable file");
            return "";
        }
    }

    /**
     * Posts the JSON body from a new thread, follows up to five 302 redirects, and returns before
     * any network work happens. Without an output path, the reply must be a JSON object holding
     * statusCode, data and statusMsg. With an output path, the raw body is written to that file
     * and finished receives the path.
     */
    public int sendJSONData(String json, final String operation, final String optionalOutputPath, final INetworkCallbacks cbs) {
        final String capturedJSON = json;
        final INetworkCallbacks capturedCbs = cbs;
        final HttpClientNetwork self = this;
        final String capturedOutputPath = optionalOutputPath;
        new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean finished = false;
                    // Starts at the configured endpoint; a redirect changes only this local copy.
                    String currentURL = HttpClientNetwork.this.targetUrl;
                    int redirectCount = 0;
                    do {
                        HttpPost post = new HttpPost(currentURL);
                        post.removeHeaders("Content-Type");
                        post.setHeader("Content-Type", "application/json");
                        // A new client is created on every pass of the loop and closed before the
                        // next pass, either before continue or at the end of the loop body.
                        AndroidHttpClient client = AndroidHttpClient.newInstance(HttpClientNetwork.this.userAgentString, null);
                        JSONObject jo = null;
                        try {
                            post.setEntity(new StringEntity(capturedJSON, "UTF-8"));
                            HttpResponse result = client.execute(post);

                            int resultCode = result.getStatusLine().getStatusCode();
                            // Any other status, including other redirect codes, throws here and is
                            // reported by the catch block below.
                            if (resultCode != 200 && resultCode != 302) {
                                throw new Exception("Could not complete http request, got response code" + resultCode);
                            }

                            if (resultCode == 302) {
                                Header[] locations = result.getHeaders("Location");
                                if (locations == null || locations.length == 0) {
                                    throw new Exception("Invalid Location header specified in 302 response");
                                } else {
                                    // When there are several Location headers, the last one is
                                    // used.
                                    currentURL = locations[locations.length - 1].getValue();
                                    final int maxRetries = 5;
                                    // Checked before the increment: passes with redirectCount 0 to
                                    // 4 follow the redirect, so five redirects are followed and a
                                    // sixth 302 fails.
                                    if (redirectCount >= maxRetries) {
                                        throw new Exception("Too many redirects. Last redirect points to: " + currentURL);
                                    }
                                    redirectCount = redirectCount + 1;
                                    // Closed here because continue skips the close at the end of
                                    // the loop body. In a do-while, continue still tests
                                    // !finished, which is false here, so the loop repeats with the
                                    // new URL.
                                    client.close();
                                    continue;
                                }

                            }

                            // On either branch this pass ends the loop; the catch block also sets
                            // finished if parsing or writing throws.
                            if (capturedOutputPath == null) {
                                finished = true;
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                result.getEntity().writeTo(output);
                                jo = new JSONObject(output.toString("UTF8"));

                                // The server's statusCode is compared with NETWORK_ERROR_OK, so
                                // both must use the same numbering. A missing key makes org.json
                                // throw, and the request is then reported as an internal error.
                                final int hr = jo.getInt("statusCode");
                                // The data value is passed on as its JSON text, whether it is an
                                // object, an array or a primitive.
                                Object dataObject = jo.get("data");
                                String datastringtmp = "{}";
                                if (dataObject != null) {
                                    datastringtmp = dataObject.toString();
                                }

                                final String datastring = datastringtmp;
                                final String capturedStatusMsg = jo.getString("statusMsg");
                                // Callbacks run on the datastore thread, not on this worker
                                // thread, and onError or onReceivedData always comes before
                                // finished(null).
                                store.runOnDatastoreThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (hr != INetworkHandler.NETWORK_ERROR_OK) {
                                                capturedCbs.onError(self, hr, capturedStatusMsg, new NetworkErrorDescriptor(datastring));
                                                capturedCbs.finished(null);
                                            } else {
                                                capturedCbs.onReceivedData(self, datastring);
                                                capturedCbs.finished(null);
                                            }
                                        }
                                    });
                            } else {

                                finished = true;
                                // The body is streamed straight to the file, and
                                // try-with-resources closes the file before finished is posted.
                                try (FileOutputStream output = new FileOutputStream(capturedOutputPath)) {
                                    result.getEntity().writeTo(output);
                                }
                                store.runOnDatastoreThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            capturedCbs.finished(capturedOutputPath);
                                        }
                                    });
                            }
                        } catch (Exception e) {
                            // A null message falls back to the exception's toString, so onError
                            // always receives a non-null reason.
                            String errorString = e.getLocalizedMessage();
                            if (errorString != null && errorString.length() > 0) {
                                Log.d("ORawrM", "Failed to execute post: " + errorString);
                            }

                            if (errorString == null) {
                                errorString = e.toString();
                            }


                            if (jo != null) {
                                Log.d("ORawrM", "Failed, but received object: " + jo.toString());
                            }

                            final String capturedMessage =  errorString;
                            store.runOnDatastoreThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every failure on this path (transport, HTTP status,
                                        // redirect limit or JSON parsing) is reported as
                                        // NETWORK_ERROR_INTERNAL with an empty JSON descriptor.
                                        capturedCbs.onError(self, INetworkHandler.NETWORK_ERROR_INTERNAL, capturedMessage, new NetworkErrorDescriptor("{}"));
                                        capturedCbs.finished(null);
                                    }
                                });
                            finished = true;
                        }
                        client.close();
                    } while (!finished);

                }
            }).start();

        return INetworkHandler.NETWORK_ERROR_OK;
    }

    /**
     * Sends one multipart POST: the first part, named data, holds the JSON, and the second, named
     * by uid, holds the file at localPath. The outcome comes from the statusCode in the JSON
     * reply; a reply that is not such an object ends in the catch block.
     */
    public int uploadFileWithJSON(String json, final String localPath, final String uid, final INetworkCallbacks cbs) {
        final String capturedJSON = json;
        final String capturedUID = uid;
        final String capturedPath = localPath;
        final INetworkCallbacks capturedCBS = cbs;
        final HttpClientNetwork self = this;
        new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpPost post = new HttpPost(targetUrl);
                    post.removeHeaders("Content-Type");
                    AndroidHttpClient client = AndroidHttpClient.newInstance(userAgentString, null);
                    MultipartEntity entity = new MultipartEntity();
                    try {
                        entity.addStringPart("data", capturedJSON);
                        entity.addFilePart(capturedUID, capturedPath);
                        // Must come after the last part, because it appends the closing boundary
                        // and completes the byte count sent as Content-Length.
                        entity.prepare();
                        post.setEntity(entity);

                        HttpResponse result = client.execute(post);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        result.getEntity().writeTo(output);
                        JSONObject jo = new JSONObject(output.toString("UTF8"));

                        final String capturedStatusMsg = jo.getString("statusMsg");
                        final int hr = jo.getInt("statusCode");

                        store.runOnDatastoreThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike sendJSONData, success passes no data to
                                    // onReceivedData; only finished is called.
                                    if (hr != INetworkHandler.NETWORK_ERROR_OK) {
                                        capturedCBS.onError(self, hr, capturedStatusMsg, new NetworkErrorDescriptor("{}"));
                                    }
                                    capturedCBS.finished(null);
                                }
                            });
                    } catch (Exception e) {
                        // A request that failed before its body was written leaves the file open.
                        try {
                            entity.getContent().close();
                        } catch (IOException closing) {
                        }
                        // The message may be null here and is passed to onError unchanged.
                        final String message = e.getLocalizedMessage();
                        if (message != null && message.length() > 0) {
                            Log.d("ORawrM", message);
                        }

                        store.runOnDatastoreThread(new Runnable() {
                                @Override
                                public void run() {
                                    capturedCBS.onError(self, INetworkHandler.NETWORK_ERROR_INTERNAL, message, new NetworkErrorDescriptor("{}"));
                                    capturedCBS.finished(null);
                                }
                            });
                    }
                    // Reached on both the success and the failure path, after the callback has
                    // been posted.
                    client.close();
                }
            }).start();

        return INetworkHandler.NETWORK_ERROR_OK;
    }
}
