/*
 * Carries a pharmacy's id between Android components as a Parcelable: writeToParcel writes only
 * the id, and CREATOR rebuilds a Pharmacy from it.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The pharmacy a refill is sent to, known to the server by its id.
 */
public class Pharmacy implements Parcelable {
    private final String id;

    public Pharmacy(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<Pharmacy> CREATOR = new Creator<Pharmacy>() {
        @Override
        public Pharmacy createFromParcel(Parcel in) {
            // Reads back the single string writeToParcel wrote, so the two must stay in step if a
            // field is added.
            return new Pharmacy(in.readString());
        }

        @Override
        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };
}
