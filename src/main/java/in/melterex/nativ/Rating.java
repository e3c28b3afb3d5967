/*
 * Rating wraps a natively owned model through the long modelHandle, with native accessors for pid,
 * image_id, rating and raterEmail, and crosses Android Parcel boundaries as one JSON string.
 * release, moveHandle and finalize zero the handle whenever it is freed or handed on, so Java
 * frees each native model at most once.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Rating implements Parcelable {

    private long modelHandle;

    private native void deconstruct();
    public void release() {
        if (modelHandle != 0) {
            deconstruct();
            modelHandle = 0;
        }
    }

    /**
     * Hands ownership to the caller; afterwards this object's release and finalize no longer free
     * the native model.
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

    public static final String RATING = "rating";

    public static final String RATER_EMAIL = "raterEmail";

    public native void setPid(ORMGuid _pid);

    public native void setCleanPid(ORMGuid _pid);

    public native ORMGuid getPid();

    private native void setImage_id(ORMGuid _image_id);

    private native void setCleanImage_id(ORMGuid _image_id);

    public native ORMGuid getImage_id();

    public native void setRating(int _rating);

    public native void setCleanRating(int _rating);

    public native int getRating();

    public native void setRaterEmail(String _raterEmail);

    public native void setCleanRaterEmail(String _raterEmail);

    public native String getRaterEmail();

    public native ORMGuid getPrimaryKey();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // Writes exactly one string, serialized with kind 0, and readFromParcel reads exactly one
        // back, so the two must stay in step.
        out.writeString(ORMJson.serialize(this));
	}

    private void readFromParcel(Parcel parcel) {
        Rating res = ORMJson.readRating(parcel.readString());
        // Moving rather than copying the handle leaves res at zero, so the later finalization of
        // res frees nothing and the model is freed once.
        this.modelHandle = res.moveHandle();
    }

	public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
		public Rating createFromParcel(Parcel parcel) {
            Rating rating = new Rating();
            rating.readFromParcel(parcel);
			return rating;
		}

		public Rating[] newArray(int size) {
			Log.e("ORawrM", "Creating an array of Rating. Why?");
			return new Rating[size];
		}
	};
}
