/*
 * Static wraps a natively owned model via modelHandle, with native accessors for pid, a
 * last-updated Date, mime, path, SHA1Hash and thumb, and parcels itself as one JSON string.
 * fromFile fills path, mime and optionally thumb from a File, and toFile rebuilds a File from the
 * stored path. The handle follows the same release and moveHandle scheme as the other models.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Date;

public class Static implements Parcelable {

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

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public static final String PID = "pid";

    public static final String LAST_UPDATED_TIMESTAMP = "lastUpdatedTimestamp";

    public static final String MIME = "mime";

    public static final String PATH = "path";

    public static final String SHA1_HASH = "SHA1Hash";

    public static final String THUMB = "thumb";

    public native void setPid(ORMGuid _pid);

    public native void setCleanPid(ORMGuid _pid);

    public native ORMGuid getPid();

    public native void setLastUpdatedTimestamp(Date _lastUpdatedTimestamp);

    public native void setCleanLastUpdatedTimestamp(Date _lastUpdatedTimestamp);

    public native Date getLastUpdatedTimestamp();

    public native void setMime(String _mime);

    public native void setCleanMime(String _mime);

    public native String getMime();

    public native void setPath(String _path);

    public native void setCleanPath(String _path);

    public native String getPath();

    public native void setSHA1Hash(String _SHA1Hash);

    public native void setCleanSHA1Hash(String _SHA1Hash);

    public native String getSHA1Hash();

    public native void setThumb(String _thumb);

    public native void setCleanThumb(String _thumb);

    public native String getThumb();

    public native ORMGuid getPrimaryKey();

    /**
     * new File throws NullPointerException if getPath returns null, so a path must be set first.
     */
    public File toFile() {
        return new File(getPath());
    }
    
    public void fromFile(File f) {
        this.fromFile(f, -1, -1);
    }

    /**
     * Stores the absolute path, so later toFile calls do not depend on the working directory;
     * SHA1Hash and lastUpdatedTimestamp are left as they were.
     */
    public void fromFile(File f, int x, int y) {
        this.setPath(f.getAbsolutePath());
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // The type is looked up from the file name alone, not from the file's contents. Names the
        // map does not know fall back to application/octet-stream.
        String mime = fileNameMap.getContentTypeFor(f.getName());
        if (mime != null) {
            this.setMime(mime);
        } else {
            this.setMime("application/octet-stream");
        }
        // Both coordinates must be non-negative: (0, 0) sets a thumb, while the (-1, -1) passed by
        // fromFile(File) skips it.
        if (x >= 0 && y >= 0) {
            this.setThumbPoint(x, y);
        }
    }
               
    public void setThumbPoint(int x, int y) {
        // Joins the numbers with one space, e.g. (12, 34) gives "12 34"; no range check is made
        // here.
        this.setThumb(x + " " + y);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(ORMJson.serialize(this));
	}

    private void readFromParcel(Parcel parcel) {
        Static res = ORMJson.readStatic(parcel.readString());
        // Takes the handle from the temporary res and leaves res at zero, so its finalization
        // frees nothing.
        this.modelHandle = res.moveHandle();
    }

	public static final Parcelable.Creator<Static> CREATOR = new Parcelable.Creator<Static>() {
		public Static createFromParcel(Parcel parcel) {
            Static item = new Static();
            item.readFromParcel(parcel);
			return item;
		}

		public Static[] newArray(int size) {
			Log.e("ORawrM", "Creating an array of Static. Why?");
			return new Static[size];
		}
	};
}
