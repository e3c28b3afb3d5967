/*
 * Wraps a native comment object whose address is held in modelHandle, and the native getters and
 * setters act on that object. The handle is freed once, through release or finalize. Parcelable
 * support passes the model across as a JSON string.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

/**
 * Comment model backed by a native object. This class is MUTABLE.
 */
public class Comment implements Parcelable {
	public static final String PID = "pid";
	public static final String PARENT_ID = "parent_id";
	public static final String DATE_CREATED = "dateCreated";
	public static final String CONTENTS = "contents";

	/**
	 * Holds the native object address. A value of 0 means this instance owns nothing, which makes
	 * release a no-op.
	 */
	private long modelHandle;

	private native void deconstruct();

	/**
	 * Zeroing after deconstruct keeps a second release, or the one from finalize, from freeing the
	 * same native object twice.
	 */
	public void release() {
		if (modelHandle != 0) {
			this.deconstruct();
			modelHandle = 0;
		}
	}

	/**
	 * Hands the native object over to another instance. The caller gets the handle and this
	 * instance is left at 0, so its own release or finalize will not free it.
	 */
	private long moveHandle() {
		long result = modelHandle;
		modelHandle = 0;
		return result;
	}

	@Override
	/*
	 * We are mutable, so release our handles manually. Do it via
	 * finalize() as well to be absolutely certain all native classes are
	 * freed.
	 */
	protected void finalize() throws Throwable {
		try {
			this.release();
		} finally {
			super.finalize();
		}
	}


	public native void setPid(ORMGuid pid);
	public native void setCleanPid(ORMGuid pid);
	public native ORMGuid getPid();

	private native void setParent_id(ORMGuid parent_id);
	private native void setCleanParent_id(ORMGuid parent_id);
	public native ORMGuid getParent_id();

	public native void setDateCreated(Date dateCreated);
	public native void setCleanDateCreated(Date dateCreated);
	public native Date getDateCreated();

	public native void setContents(String contents);
	public native void setCleanContents(String contents);
	public native String getContents();


	public native ORMGuid getPrimaryKey();

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(ORMJson.serialize(this));
	}

	/**
	 * The temporary Comment parsed from the JSON gives up its handle to this instance, so only
	 * this instance frees it.
	 */
	private void readFromParcel(Parcel parcel) {
		Comment res = ORMJson.readComment(parcel.readString());
		modelHandle = res.moveHandle();
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel parcel) {
			Comment comment = new Comment();
			comment.readFromParcel(parcel);
			return comment;
		}

		public Comment[] newArray(int size) {
			// Logs an error, but the array is still created and returned.
			Log.e("ORawrM", "Creating an array of Comment. Why?");
			return new Comment[size];
		}
	};
}
