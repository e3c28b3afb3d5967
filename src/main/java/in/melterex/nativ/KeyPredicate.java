/*
 * Wraps a native query predicate that selects rows of one model, by primary keys, by relation keys
 * or by inverse relation keys, and can then be refined with ordering, filters, paging and search.
 * Each static factory builds an empty instance through the private constructor and runs exactly
 * one native initializer on it before returning. The refining methods are native and declared to
 * return a KeyPredicate, so calls can be chained. release and finalize free the native side once.
 * For parcelling, the whole predicate travels as the single string produced by serialize.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class KeyPredicate implements Parcelable {
	/**
	 * Java code here only ever writes zero to this field; release treats any non-zero value as a
	 * live native object that still has to be deconstructed.
	 */
	private long nativeHandle = 0;

	private native void deconstruct();
    /**
     * The zero check plus the reset means a second call, such as an explicit release followed
     * later by finalize, never runs deconstruct twice on the same native object.
     */
    public void release() {
        if (nativeHandle != 0) {
            deconstruct();
            nativeHandle = 0;
        }
    }
	@Override
	protected void finalize() throws Throwable {
        // Calling release here frees predicates that were never released explicitly; the finally
        // block still runs super.finalize if release throws.
        try {
            release();
        } finally {
            super.finalize();
        }
    }
	/**
	 * Kept private so every instance is made by a factory or by CREATOR, each of which runs a
	 * native initializer before handing the object out.
	 */
	private KeyPredicate() {}
	/**
	 * The primaryKeysOn factories differ only in which model's native initializer runs; the guids
	 * become the set of keys to select, and passing none gives an empty array rather than null.
	 */
	public static KeyPredicate primaryKeysOnTag(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnTag(uids);
		return p;
	}
	/**
	 * The relationKeys and inverseKeys overloads are chosen at compile time by the element type of
	 * inputs; a call that passes only relationID matches several overloads and does not compile,
	 * so at least one typed argument or a typed array is needed.
	 */
	public static KeyPredicate relationKeys(int relationID, Tag... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnTag(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, Tag... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnTag(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnComment(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnComment(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, Comment... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnComment(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, Comment... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnComment(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnTagBridge(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnTagBridge(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, TagBridge... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnTagBridge(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, TagBridge... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnTagBridge(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnImage(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnImage(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, Image... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnImage(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, Image... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnImage(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnUploadMetadata(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnUploadMetadata(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, UploadMetadata... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnUploadMetadata(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, UploadMetadata... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnUploadMetadata(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnRating(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnRating(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, Rating... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnRating(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, Rating... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnRating(relationID, inputs);
		return p;
	}
	public static KeyPredicate primaryKeysOnStatic(ORMGuid... uids) {
		KeyPredicate p = new KeyPredicate();
		p.nativePrimaryKeysOnStatic(uids);
		return p;
	}
	public static KeyPredicate relationKeys(int relationID, Static... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeRelationKeysOnStatic(relationID, inputs);
		return p;
	}
	public static KeyPredicate inverseKeys(int relationID, Static... inputs) {
		KeyPredicate p = new KeyPredicate();
		p.nativeInverseRelationsOnStatic(relationID, inputs);
		return p;
	}
	/**
	 * Runs the plain native initializer with no key set; CREATOR also runs it before
	 * deserializing, so both paths start from the same base predicate.
	 */
	public static KeyPredicate defaultPredicate() {
		KeyPredicate p = new KeyPredicate();
		p.nativeNormalKeyPredicate();
		return p;
	}
	private native void nativePrimaryKeysOnTag(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnTag(ORMGuid uid);

	private native void nativeRelationKeysOnTag(int relationID, Tag[] inputs);

	private native void nativeInverseRelationsOnTag(int relationID, Tag[] inputs);

	private native void nativePrimaryKeysOnComment(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnComment(ORMGuid uid);

	private native void nativeRelationKeysOnComment(int relationID, Comment[] inputs);

	private native void nativeInverseRelationsOnComment(int relationID, Comment[] inputs);

	private native void nativePrimaryKeysOnTagBridge(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnTagBridge(ORMGuid uid);

	private native void nativeRelationKeysOnTagBridge(int relationID, TagBridge[] inputs);

	private native void nativeInverseRelationsOnTagBridge(int relationID, TagBridge[] inputs);

	private native void nativePrimaryKeysOnImage(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnImage(ORMGuid uid);

	private native void nativeRelationKeysOnImage(int relationID, Image[] inputs);

	private native void nativeInverseRelationsOnImage(int relationID, Image[] inputs);

	private native void nativePrimaryKeysOnUploadMetadata(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnUploadMetadata(ORMGuid uid);

	private native void nativeRelationKeysOnUploadMetadata(int relationID, UploadMetadata[] inputs);

	private native void nativeInverseRelationsOnUploadMetadata(int relationID, UploadMetadata[] inputs);

	private native void nativePrimaryKeysOnRating(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnRating(ORMGuid uid);

	private native void nativeRelationKeysOnRating(int relationID, Rating[] inputs);

	private native void nativeInverseRelationsOnRating(int relationID, Rating[] inputs);

	private native void nativePrimaryKeysOnStatic(ORMGuid[] uids);

	private native void nativePrimaryKeysSingleOnStatic(ORMGuid uid);

	private native void nativeRelationKeysOnStatic(int relationID, Static[] inputs);

	private native void nativeInverseRelationsOnStatic(int relationID, Static[] inputs);

	private native void nativeNormalKeyPredicate();

	/**
	 * These refiners act on the native predicate set up by a factory or by CREATOR, and every
	 * instance has been through one of them because the constructor is private.
	 */
	public native KeyPredicate orderBy(String field, boolean descending);

	public native KeyPredicate where(String predicate);

	public native KeyPredicate whereGUID(String predicate, ORMGuid guid);

	public native KeyPredicate limit(int count);

	public native KeyPredicate offset(int count);

	public native KeyPredicate bridgeRelationshipIsLogicalOr(boolean or);

	public native KeyPredicate externalSearch(String query);
	
	/**
	 * serialize and deserialize carry the complete predicate state as one string, which is all
	 * that writeToParcel and readFromParcel exchange.
	 */
	private native String serialize();
	private native void deserialize(String data);
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Exactly one string is written, and readFromParcel reads exactly one, so the two sides
		// stay in step.
		out.writeString(serialize());
	}
	private void readFromParcel(Parcel parcel) {
		deserialize(parcel.readString());
	}
	public static final Parcelable.Creator<KeyPredicate> CREATOR = new Parcelable.Creator<KeyPredicate>() {
		public KeyPredicate createFromParcel(Parcel parcel) {
			KeyPredicate k = new KeyPredicate();
			// The native predicate is initialized first so that deserialize has an object to fill
			// from the parcelled string.
			k.nativeNormalKeyPredicate();
			k.readFromParcel(parcel);
			return k;
		}

		public KeyPredicate[] newArray(int size) {
			// Logs an error on every call but still returns an array of the requested size.
			Log.e("ORawrM", "Creating an array of KeyPredicate. Why?");
			return new KeyPredicate[size];
		}
	};
}
