/*
 * Gives Java access to a native datastore addressed by databaseHandle: create runs init then open,
 * and the typed insert, update, remove and link overloads forward to per-model native calls.
 * executeQuery turns an AbstractQuery into a local select, a remote query, or both, each queued on
 * one shared single-thread executor. Network operations such as authentication, uploads, downloads
 * and custom operations report through INetworkCallbacks. Parcelling passes only the native
 * handle, and the receiving copy calls share before use; release gives up this object's hold.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ORMDatastore implements Parcelable {
	static {
		// Loaded when this class is initialized, so the native methods declared here are bound
		// before any of them runs.
		System.loadLibrary("nativ");
	}
	/**
	 * A single worker thread runs queued tasks one at a time in submission order, so work from
	 * executeQuery and runOnDatastoreThread never overlaps on this executor.
	 */
	Executor executor = Executors.newSingleThreadExecutor();
	private long databaseHandle;
	public static ORMDatastore create(String path)
	{
		// init must come before open, which then works on the freshly set up native datastore for
		// the given path.
		ORMDatastore d = new ORMDatastore();
		d.init();
		d.open(path);
		return d;
	}
	private ORMDatastore() {}
	/**
	 * Keeps a Java reference to the handler passed to setNetworkHandler, so it stays reachable for
	 * as long as this datastore does.
	 */
	private INetworkHandler networkHandle;
	private native void init();
	private native void deconstruct();
	private native void share();
	/**
	 * Guarded so repeated calls give up this object's hold on the native datastore once; the last
	 * holder, this object or a copy read from a parcel, frees it. Later native calls see a zero
	 * handle.
	 */
	public void release() {
        if (databaseHandle != 0) {
            deconstruct();
            databaseHandle = 0;
        }
    }
	@Override
	protected void finalize() throws Throwable {
        super.finalize();
    }
	public native void open(String path);
	public native  void setLogger(String logger);

    public native void startTransaction();
    public native void commitTransaction();
    public native void rollbackTransaction();


	public void executeQuery(AbstractQuery query, Subquery... subs) {
		// The predicate is read before the destination check, so getKeyPredicate runs even when
		// nothing is queued afterwards.
		final KeyPredicate kp = query.getKeyPredicate();
		// A null destination array means no work is queued and no callback is invoked.
		if (query.getDestination() == null) return;
		final List<AbstractQuery.Destination> destinations = Arrays.asList(query.getDestination());
		// LOCAL and REMOTE are checked separately and queued as separate tasks; when both are
		// present the local select is submitted first and, with one worker thread, finishes before
		// the remote query starts.
		if (destinations.contains(AbstractQuery.Destination.LOCAL)) {
			runOnDatastoreThread(new Runnable() {
				@Override
				public void run() {
					// query and subs are captured by the anonymous Runnable, so they must stay
					// effectively final within this method.
					selectWithSubqueries(kp, query.getModelName(), query.getLocalCallback(), subs);
				}
			});
		}
		if (destinations.contains(AbstractQuery.Destination.REMOTE)) {
			runOnDatastoreThread(new Runnable() {
				@Override
				public void run() {
					externalQuery(kp, query.getModelName(), query.getNetworkCallback(), subs);
				}
			});
		}
	}
	/**
	 * Public so callers can put their own work into the same ordered queue as the queries from
	 * executeQuery.
	 */
	public void runOnDatastoreThread(Runnable runnable) {
		executor.execute(runnable);
	}
	public native void updateTag(Tag value);

	public native void removeTag(Tag value);

	public native void removeWhereTag(String field, ORMGuid value);

	public native Tag createTag();

	public native void insertTag(Tag value);


	public native void updateComment(Comment value);

	public native void removeComment(Comment value);

	public native void removeWhereComment(String field, ORMGuid value);

	public native Comment createComment();

	public native void insertComment(Comment value);


	public native void linkImageTag(Image first, Tag second);

	public native void unlinkImageTag(Image first, Tag second);

	public native void updateImage(Image value);

	public native void removeImage(Image value);

	public native void removeWhereImage(String field, ORMGuid value);

	public native Image createImage();

	public native void insertImage(Image value);


	public native void updateUploadMetadata(UploadMetadata value);

	public native void removeUploadMetadata(UploadMetadata value);

	public native void removeWhereUploadMetadata(String field, ORMGuid value);

	public native UploadMetadata createUploadMetadata();

	public native void insertUploadMetadata(UploadMetadata value);


	public native void updateRating(Rating value);

	public native void removeRating(Rating value);

	public native void removeWhereRating(String field, ORMGuid value);

	public native Rating createRating();

	public native void insertRating(Rating value);


	public native void updateStatic(Static value);

	public native void removeStatic(Static value);

	public native void removeWhereStatic(String field, ORMGuid value);

	public native Static createStatic();

	public native void insertStatic(Static value);

	/**
	 * The typed update, remove and insert overloads only forward to the per-model native method,
	 * letting callers pick the operation by argument type.
	 */
	public void update(Tag value) {
		updateTag(value);
	}

	public void remove(Tag value) {
		removeTag(value);
	}

	public void insert(Tag value) {
		insertTag(value);
	}


	public void update(Comment value) {
		updateComment(value);
	}

	public void remove(Comment value) {
		removeComment(value);
	}

	public void insert(Comment value) {
		insertComment(value);
	}


	public void link(Image first, Tag second) {
		linkImageTag(first, second);
	}

	/**
	 * Swaps the arguments so both link forms reach linkImageTag with the Image first and the Tag
	 * second; unlink(Tag, Image) does the same.
	 */
	public void link(Tag second, Image first) {
		linkImageTag(first, second);
	}

	public void unlink(Image first, Tag second) {
		unlinkImageTag(first, second);
	}

	public void unlink(Tag second, Image first) {
		unlinkImageTag(first, second);
	}

	public void update(Image value) {
		updateImage(value);
	}

	public void remove(Image value) {
		removeImage(value);
	}

	public void insert(Image value) {
		insertImage(value);
	}


	public void update(UploadMetadata value) {
		updateUploadMetadata(value);
	}

	public void remove(UploadMetadata value) {
		removeUploadMetadata(value);
	}

	public void insert(UploadMetadata value) {
		insertUploadMetadata(value);
	}


	public void update(Rating value) {
		updateRating(value);
	}

	public void remove(Rating value) {
		removeRating(value);
	}

	public void insert(Rating value) {
		insertRating(value);
	}


	public void update(Static value) {
		updateStatic(value);
	}

	public void remove(Static value) {
		removeStatic(value);
	}

	public void insert(Static value) {
		insertStatic(value);
	}


	/**
	 * The select methods run on the calling thread and return their rows directly, unlike
	 * executeQuery, which queues its work on the executor.
	 */
	public native Tag[] selectTag(KeyPredicate pred);

	public native Comment[] selectComment(KeyPredicate pred);

	public native TagBridge[] selectTagBridge(KeyPredicate pred);

	public native Image[] selectImage(KeyPredicate pred);

	public native UploadMetadata[] selectUploadMetadata(KeyPredicate pred);

	public native Rating[] selectRating(KeyPredicate pred);

	public native Static[] selectStatic(KeyPredicate pred);

	
	public native void setDownloadPathPrefix(String path);
	public native String getDownloadPathPrefix();
	/**
	 * Stores the handler in networkHandle before passing it to native code, so the Java field and
	 * the native side both receive the same object.
	 */
	public void setNetworkHandler(INetworkHandler h) {networkHandle = h;nativeSetNetworkHandler(networkHandle);}
	private native void nativeSetNetworkHandler(INetworkHandler handler);
	public native void authenticate(String username, String password, INetworkCallbacks cbs);
	public native void setAuthenticationToken(String token);
	public native String getAuthenticationToken();
	public void downloadFile(Static s, ORMDownloadParameters parameters, INetworkCallbacks cbs) {
		downloadFileStatic(s, parameters, cbs);
	}
	private native void nativeSendCustomOperation(String name, String data, INetworkCallbacks cbs);
	public void sendCustomOperation(String name, JSONObject data, INetworkCallbacks cbs) {
		// The JSONObject is sent as its toString text; a null data argument throws
		// NullPointerException before any native call.
		nativeSendCustomOperation(name, data.toString(), cbs);
	}
    private native void downloadFileStatic(Static s, ORMDownloadParameters parameters, INetworkCallbacks cbs);
	public native void downloadFile(ORMGuid guid, String fieldName, String fileName, ORMDownloadParameters parameters, INetworkCallbacks cbs);
	public native void downloadFileLiteralPath(ORMGuid guid, String modelName, String fieldName, ORMDownloadParameters parameters, INetworkCallbacks cbs);
	public native void uploadFile(String fromPath, String toPath, INetworkCallbacks cbs);
	public native void uploadMutations(INetworkCallbacks cbs);
    public native void externalQuery(KeyPredicate pred, String modelName, INetworkCallbacks cbs, Subquery... subs);
    public native void hybridQuery(KeyPredicate pred, String modelName, INetworkCallbacks local, INetworkCallbacks net, Subquery... subs);
    public native void selectWithSubqueries(KeyPredicate pred, String modelName, INetworkCallbacks local, Subquery... subs);
	/**
	 * Each externalQuery<Model> wrapper fixes the model name string passed to externalQuery; the
	 * rest of the arguments go through unchanged.
	 */
	public void externalQueryTag(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "Tag", cbs, subs);
	}
	public void externalQueryComment(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "Comment", cbs, subs);
	}
	public void externalQueryTagBridge(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "TagBridge", cbs, subs);
	}
	public void externalQueryImage(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "Image", cbs, subs);
	}
	public void externalQueryUploadMetadata(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "UploadMetadata", cbs, subs);
	}
	public void externalQueryRating(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "Rating", cbs, subs);
	}
	public void externalQueryStatic(KeyPredicate pred, INetworkCallbacks cbs, Subquery... subs) {
		externalQuery(pred, "Static", cbs, subs);
	}
	
	public Static createStaticFromFile(File f) {
		// The new Static is filled from the file and then written back through update, so the
		// returned object already reflects the file's data.
		Static result = createStatic();
		result.fromFile(f);
		update(result);
		return result;
	}
	public native String pathForStatic(Static s, ORMDownloadParameters parameters);
	public native boolean hasAuthenticationToken();
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the raw native handle is parcelled. The receiving object holds the same native
		// datastore without running init or open, and releases it on its own.
		out.writeLong(databaseHandle);
	}
	private void readFromParcel(Parcel parcel) {
		// The handle is copied before share runs, so share acts on the datastore received from the
		// parcel.
		databaseHandle = parcel.readLong();
		share();
	}
	public static final Parcelable.Creator<ORMDatastore> CREATOR = new Parcelable.Creator<ORMDatastore>() {
		public ORMDatastore createFromParcel(Parcel parcel) {
			ORMDatastore d = new ORMDatastore();
			d.readFromParcel(parcel);
			return d;
		}

		public ORMDatastore[] newArray(int size) {
			// Logs an error on every call but still returns an array of the requested size.
			Log.e("ORawrM", "Creating an array of ORMDatastore. Why?");
			return new ORMDatastore[size];
		}
	};
}
