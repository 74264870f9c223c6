package epic.mychart.android.library.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;

import epic.mychart.android.library.utilities.PaymentXmlUtil;
import epic.mychart.android.library.utilities.ServiceRequestTask;

/**
 * A payment towards a bill (billing/makebillpayment), made with a stored card (by its id) or with a card entered in
 * this session (sent in full).
 */
public class BillPaymentRequest {

    /**
     * Sent by name as BillType and by ordinal as the Workflow of the stored-cards request, so the order of the
     * constants is part of the server contract.
     */
    public enum BillType {
        ProfessionalBill, HospitalBill, SBO, Copay, MedRefill
    }

    private BigDecimal amount;
    private String securityCode;
    private String accountId;
    private BillType billType;
    private CreditCard newCard;
    private int storedCardId;
    private boolean saveCard;

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public void setNewCard(CreditCard newCard) {
        this.newCard = newCard;
    }

    public void setStoredCardId(int storedCardId) {
        this.storedCardId = storedCardId;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public String toXml() {
        return toXml("BillPaymentRequest", PaymentXmlUtil.buildElement("AccountID", accountId));
    }

    /**
     * The request named rootName for what is paid (the element identifying it), with the amount and the card.
     */
    protected String toXml(String rootName, String paidFor) {
        StringBuilder xml = new StringBuilder(PaymentXmlUtil.getRequestOpenTag(rootName,
                ServiceRequestTask.ServiceType.MyChart_2012_Service));
        xml.append(paidFor);
        xml.append(PaymentXmlUtil.buildElement("BillType", billType.name()));
        xml.append(PaymentXmlUtil.buildElement("Amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        if (newCard != null) {
            xml.append("<NewCard>");
            xml.append(PaymentXmlUtil.buildElement("Brand", Integer.toString(newCard.getBrand().getValue())));
            xml.append(PaymentXmlUtil.buildElement("Number", newCard.getNumber()));
            xml.append(PaymentXmlUtil.buildElement("Name", newCard.getName()));
            xml.append(PaymentXmlUtil.buildElement("Expiration", newCard.getExpiration()));
            xml.append("</NewCard>");
        } else {
            xml.append(PaymentXmlUtil.buildElement("StoredCardID", Integer.toString(storedCardId)));
        }
        xml.append(PaymentXmlUtil.buildElement("SecurityCode", securityCode));
        xml.append(PaymentXmlUtil.buildElement("SaveCard", Boolean.toString(saveCard)));
        return xml.append("</").append(rootName).append(">").toString();
    }
}
