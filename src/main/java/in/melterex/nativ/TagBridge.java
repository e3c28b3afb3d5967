/*
 * TagBridge wraps a natively owned model holding three GUIDs (pid, image_id, tag_id) behind
 * modelHandle, with public native setters and getters for each. It round-trips through Android
 * Parcels as a single JSON string. As in Tag, the handle is zeroed whenever it is released or
 * moved, which keeps Java from freeing it twice.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class TagBridge implements Parcelable {

    private long modelHandle;

    private native void deconstruct();
    public void release() {
        if (modelHandle != 0) {
            deconstruct();
            modelHandle = 0;
        }
    }

    /**
     * Hands the handle to the caller and leaves this object empty, so its own finalize no longer
     * frees the model.
     */
    private long moveHandle() {
        long result = modelHandle;
        modelHandle = 0;
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public static final String PID = "pid";

    public static final String IMAGE_ID = "image_id";

    public static final String TAG_ID = "tag_id";

    public native void setPid(ORMGuid _pid);

    public native void setCleanPid(ORMGuid _pid);

    public native ORMGuid getPid();

    public native void setImage_id(ORMGuid _image_id);

    public native void setCleanImage_id(ORMGuid _image_id);

    public native ORMGuid getImage_id();

    public native void setTag_id(ORMGuid _tag_id);

    public native void setCleanTag_id(ORMGuid _tag_id);

    public native ORMGuid getTag_id();

    public native ORMGuid getPrimaryKey();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(ORMJson.serialize(this));
	}

    /**
     * Overwrites modelHandle directly; CREATOR calls this only on a freshly constructed TagBridge,
     * whose handle is still zero.
     */
    private void readFromParcel(Parcel parcel) {
        TagBridge res = ORMJson.readTagBridge(parcel.readString());
        this.modelHandle = res.moveHandle();
    }

	public static final Parcelable.Creator<TagBridge> CREATOR = new Parcelable.Creator<TagBridge>() {
		public TagBridge createFromParcel(Parcel parcel) {
            TagBridge tagBridge = new TagBridge();
            tagBridge.readFromParcel(parcel);
			return tagBridge;
		}

		public TagBridge[] newArray(int size) {
			Log.e("ORawrM", "Creating an array of TagBridge. Why?");
			return new TagBridge[size];
		}
	};
}
