/*
 * Represents a 128-bit identifier split into two longs, with its text form produced and parsed by
 * native code. Equality and hashing use both halves, so two instances with the same values are
 * interchangeable as map keys, and parcelling writes high then low.
 */
package in.melterex.nativ;

import android.os.Parcel;
import android.os.Parcelable;

public class ORMGuid implements Parcelable {
    public ORMGuid(long high, long low) {
        this.high = high;
        this.low = low;
    }
	public ORMGuid(String data) {
		// The fields start at zero and readFromString fills them from the text natively.
		readFromString(data);
	}
	public native String toString();
    public native void readFromString(String data);
    /**
     * Compared by value through equals, so any ORMGuid with the same two halves equals it.
     */
    public static ORMGuid NULL_GUID = new ORMGuid(0xFFFFFFFFL, 0xFFFFFFFFL);
	public long high;
	public long low;
	@Override
    public boolean equals(Object obj) {
        if( obj == null ) {
            return false;
        }
        if( obj == this ) {
            return true;
        }
        if( !(obj instanceof ORMGuid) ) {
            return false;
        }
        ORMGuid other = (ORMGuid)obj;
        return other.high == this.high && other.low == this.low;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by xoring its upper and lower 32 bits, then mixed with 31;
        // for high = 1 and low = 0 this gives 31 × 1 + 1 = 32, then 31 × 32 + 0 = 992.
        result = prime * result + (int) (high ^ (high >>> 32));
        result = prime * result + (int) (low ^ (low >>> 32));
        return result;
    }
    @Override
    public int describeContents() {
        return 0;
    }
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// high is written before low, the same order readFromParcel reads them in.
		out.writeLong(high);
		out.writeLong(low);
	}
	private void readFromParcel(Parcel parcel) {
		high = parcel.readLong();
		low = parcel.readLong();
	}
	public static final Parcelable.Creator<ORMGuid> CREATOR = new Parcelable.Creator<ORMGuid>() {
		public ORMGuid createFromParcel(Parcel parcel) {
			// Starts from a zero guid, then both halves are overwritten from the parcel.
			ORMGuid g = new ORMGuid(0, 0);
			g.readFromParcel(parcel);
			return g;
		}
		public ORMGuid[] newArray(int size) {
			return new ORMGuid[size];
		}
	};
}
