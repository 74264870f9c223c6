/*
 * Pairs an integer value with a display title, read from an XML element's Value and Title texts
 * and passed between screens as a Parcelable. toString returns the title, so adapters that display
 * items by toString, such as ArrayAdapter, show the title directly.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * A value with its display title, as the server lists the choices of a setting (e.g. the allowed card brands).
 */
public class Category implements Parcelable {
    private final int value;
    private final String title;

    public Category(Element element) {
        // parseInt turns "2" into 2, and it throws NumberFormatException when the Value text is
        // not an integer.
        value = Integer.parseInt(PaymentXmlUtil.getText(element, "Value"));
        title = PaymentXmlUtil.getText(element, "Title");
    }

    private Category(Parcel in) {
        // Reads the value and then the title, in the order writeToParcel writes them.
        value = in.readInt();
        title = in.readString();
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeString(title);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
