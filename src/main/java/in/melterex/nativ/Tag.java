/*
 * Tag wraps a natively owned model through modelHandle, exposes native accessors for pid and name,
 * and parcels as one JSON string produced by ORMJson with kind 0. The handle is moved rather than
 * copied and zeroed once released, so each native model is freed from Java at most once.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Tag implements Parcelable {

    private long modelHandle;

    private native void deconstruct();
    public void release() {
        if (modelHandle != 0) {
            deconstruct();
            modelHandle = 0;
        }
    }

    private long moveHandle() {
        long result = modelHandle;
        modelHandle = 0;
        return result;
    }

    /**
     * Calls release before the superclass finalizer; the finally block makes super.finalize run
     * even if release throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public static final String PID = "pid";

    public static final String NAME = "name";

    public static final int ImageTagsRelation = 0x00020000;

    public static final int ImageTagsBridgeRelation = 0x40020000;

    public native void setPid(ORMGuid _pid);

    public native void setCleanPid(ORMGuid _pid);

    public native ORMGuid getPid();

    public native void setName(String _name);

    public native void setCleanName(String _name);

    public native String getName();

    public native ORMGuid getPrimaryKey();


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(ORMJson.serialize(this));
	}

    private void readFromParcel(Parcel parcel) {
        Tag res = ORMJson.readTag(parcel.readString());
        this.modelHandle = res.moveHandle();
    }

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		public Tag createFromParcel(Parcel parcel) {
            Tag tag = new Tag();
            tag.readFromParcel(parcel);
			return tag;
		}

		// Logs at error level on every call but still returns an array of size null elements.
		public Tag[] newArray(int size) {
			Log.e("ORawrM", "Creating an array of Tag. Why?");
			return new Tag[size];
		}
	};
}
