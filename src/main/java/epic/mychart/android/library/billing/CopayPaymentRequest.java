package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * The copay of a visit (billing/makepayment); the card is sent as in a bill payment.
 */
public class CopayPaymentRequest extends BillPaymentRequest {
    private String appointmentDat;

    public void setAppointmentDat(String appointmentDat) {
        this.appointmentDat = appointmentDat;
    }

    @Override
    public String toXml() {
        return toXml("CopayPaymentRequest", PaymentXmlUtil.buildElement("AppointmentDAT", appointmentDat));
    }
}
