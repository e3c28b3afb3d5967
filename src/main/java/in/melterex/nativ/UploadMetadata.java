/*
 * Owns a handle to a native UploadMetadata object, whose fields are read and written by native
 * accessors. The object crosses process boundaries as a single JSON string. A handle of 0 means no
 * native object is owned. release and moveHandle both leave the handle at 0, so each native object
 * is deconstructed at most once.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Wrapper class for the native UploadMetadata model.
 */
public class UploadMetadata implements Parcelable { 
    private long modelHandle;

	public static final String PID = "pid";
	public static final String IMAGE_GUID = "imageGUID";
	public static final String UPLOADED_BY = "uploadedBy";
	public static final String ORIGINAL_EXTENSION = "originalExtension";

	private native void deconstruct();
	/**
	 * Calling this again does nothing, because the handle is zeroed after the first deconstruct.
	 */
	public void release() {
	    if (modelHandle != 0) {
	        deconstruct();
	        modelHandle = 0;
	    }
	}

	/**
	 * Transfers ownership to the caller. Once the handle is zeroed here, this object's release and
	 * finalize no longer free the native object.
	 */
	private long moveHandle() {
	    long l = modelHandle;
	    modelHandle = 0;
	    return l;
	}

	@Override
	protected void finalize() throws Throwable {
	    try {
	        release();
	    } finally {
	        super.finalize();
	    }
	}


	public native void setPid(ORMGuid val);
	public native void setCleanPid(ORMGuid val);
	public native ORMGuid getPid();

	public native void setImageGUID(ORMGuid val);
	public native void setCleanImageGUID(ORMGuid val);
	public native ORMGuid getImageGUID();
 
	public native void setUploadedBy(String val);
	public native void setCleanUploadedBy(String val);
	public native String getUploadedBy();

	public native void setOriginalExtension(String val);
	public native void setCleanOriginalExtension(String val);
	public native String getOriginalExtension();


	public native ORMGuid getPrimaryKey();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes exactly one string, and readFromParcel must read back that same single value.
		dest.writeString(ORMJson.serialize(this));
	}

	private void readFromParcel(Parcel in) {
		// Takes over the temporary object's handle, so the temporary frees nothing when it is
		// finalized.
		UploadMetadata res = ORMJson.readUploadMetadata(in.readString());
		this.modelHandle = res.moveHandle();
	}


	public static final Creator<UploadMetadata> CREATOR = new Creator<UploadMetadata>() {
		@Override
	    public UploadMetadata createFromParcel(Parcel in) {
	    	UploadMetadata u = new UploadMetadata();
	    	u.readFromParcel(in);
	        return u;
	    }

	    @Override
	    public UploadMetadata[] newArray(int size) {
	        // We're not supposed to be using this.
	    	Log.e("ORawrM", "Creating an array of UploadMetadata. Why?");
	        return new UploadMetadata[size];
	    }
	};
}
