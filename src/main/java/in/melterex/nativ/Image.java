/*
 * Java side of an image record whose fields live in a native object reached through modelHandle,
 * and every accessor is a native method. The native object is freed by release or by finalization.
 * Parceling serializes the record to JSON and reads a new native object back from that text.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

public class Image implements Parcelable {

    public static final String PID = "pid";
    public static final String FILEHASH = "filehash";
    public static final String MIME = "mime";
    public static final String UPLOADED_DATE = "uploadedDate";
    public static final String COMMENTS = "comments";
    public static final String RATINGS = "ratings";
    public static final String RATINGS_AVERAGE = "ratingsAverage";
    private long modelHandle;
    public static final int CommentsRelation = 50331652;
    public static final int RatingsRelation = 50331653;
    public static final int ImageTagsRelation = 131072;
    public static final int ImageTagsBridgeRelation = 1073872896;

    native private void deconstruct();
    /**
     * Frees the native object at most once: the handle is zeroed after deconstruct, so later calls
     * and finalize do nothing.
     */
    public void release() {
        if (modelHandle != 0) {
            deconstruct();
            modelHandle = 0;
        }
    }

    /**
     * Gives the native object to the caller and leaves this instance empty, so its own release or
     * finalize will not free what the new owner now holds.
     */
    private long moveHandle() {
        long handle = modelHandle;
        modelHandle = 0;
        return handle;
    }

    protected void finalize() throws Throwable {
        try {
               release();
        } finally {
            super.finalize();
        }
    }

    native public void setPid(ORMGuid data);
    native public void setCleanPid(ORMGuid data);
    native public ORMGuid getPid();
    native public void setFilehash(String data);
    native public void setCleanFilehash(String data);
    native public String getFilehash();
    native public void setMime(String data);
    native public void setCleanMime(String data);
    native public String getMime();
    native public void setUploadedDate(Date data);
    native public void setCleanUploadedDate(Date data);
    native public Date getUploadedDate();

    native public Comment[] getComments();
    native public void addComments(Comment data);
    native public void removeComments(Comment data);
    native public Rating[] getRatings();
    native public void addRatings(Rating data);
    native public void removeRatings(Rating data);
    native public void setRatingsAverage(float data);
    native public void setCleanRatingsAverage(float data);
    native public float getRatingsAverage();
    native public ORMGuid getPrimaryKey();

    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel carries only the JSON text produced by ORMJson, not the native handle.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ORMJson.serialize(this));
    }

    /**
     * The temporary Image returned by ORMJson gives up its handle, so this instance becomes the
     * only owner of the native object.
     */
    private void readFromParcel(Parcel parcel) {
        Image res = ORMJson.readImage(parcel.readString());
        this.modelHandle = res.moveHandle();
    }

    public static final Parcelable.Creator<Image> CREATOR
        = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel in) {
            // Starts with a zero handle and gets its native object from readFromParcel.
            Image rval =new Image();
            rval.readFromParcel(in);
            return rval;
        }

        public Image[] newArray(int size) {
            Log.e("ORawrM", "Creating an array of Image. Why?");
            return new Image[size];
        }
    };

}
