/*
 * Holds the server's answer to a payment, read from an XML element and passed between screens as a
 * Parcelable: a status, a confirmation number and the amount. The constructor throws if the status
 * text is not exactly an enum constant name or the amount text does not parse as a BigDecimal. The
 * parcel form stores the status by ordinal and the amount as a plain string, and reads them back
 * in the same order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import java.math.BigDecimal;

import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * The server's answer to a payment: accepted with a confirmation number, or declined.
 */
public class PaymentResponse implements Parcelable {

    public enum Status {
        Accepted, Declined
    }

    private final Status status;
    private final String confirmationNumber;
    private final BigDecimal amount;

    public PaymentResponse(Element element) {
        // valueOf is case-sensitive: "Accepted" works, while "ACCEPTED" throws
        // IllegalArgumentException.
        status = Status.valueOf(PaymentXmlUtil.getText(element, "Status"));
        confirmationNumber = PaymentXmlUtil.getText(element, "ConfirmationNumber");
        amount = new BigDecimal(PaymentXmlUtil.getText(element, "Amount"));
    }

    private PaymentResponse(Parcel in) {
        // writeToParcel stores the status by ordinal, so reordering the Status constants changes
        // how a parcel is read.
        status = Status.values()[in.readInt()];
        confirmationNumber = in.readString();
        amount = new BigDecimal(in.readString());
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status.ordinal());
        dest.writeString(confirmationNumber);
        // toPlainString writes no exponent, so 1E+2 becomes "100", and new BigDecimal reads that
        // back as the same value.
        dest.writeString(amount.toPlainString());
    }

    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel in) {
            return new PaymentResponse(in);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };
}
