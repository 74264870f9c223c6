/*
 * Represents a payment card in two forms. A card parsed from a server XML element has its id and
 * last digits but no number or security code. A card entered by the user has card id -1 and keeps
 * the full number, the security code and the save choice, with the number's last four characters
 * as its last digits. Both paths go through the private constructor, brandOf resolves brands from
 * their int value, and the card round-trips through a Parcel field by field in a fixed order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * A payment card: one stored on the server (known by its id and last digits) or one entered in this session
 * (card id -1), which carries its number, security code and whether to save it.
 */
public class CreditCard implements Parcelable {
    private final int cardId;
    private final BillPaymentActivity.CardBrand brand;
    private final String lastDigits;
    private final String name;
    private final String expiration;
    private final String number;
    private final String securityCode;
    private final boolean saveCard;

    public CreditCard(Element element) {
        // CardId and Brand must be integer text, or Integer.parseInt throws NumberFormatException.
        this(Integer.parseInt(PaymentXmlUtil.getText(element, "CardId")),
                brandOf(Integer.parseInt(PaymentXmlUtil.getText(element, "Brand"))),
                PaymentXmlUtil.getText(element, "LastDigits"), PaymentXmlUtil.getText(element, "Name"),
                PaymentXmlUtil.getText(element, "Expiration"), null, null, false);
    }

    /**
     * A card entered by the user in this session.
     */
    public CreditCard(int brandValue, String number, String name, String expiration, String securityCode,
                      boolean saveCard) {
        // Last digits are the number's final four characters, so "1234567890123456" gives "3456".
        // A shorter number such as "12" gives Math.max(0, -2) = 0 and keeps the whole "12".
        this(-1, brandOf(brandValue), number.substring(Math.max(0, number.length() - 4)), name, expiration, number,
                securityCode, saveCard);
    }

    private CreditCard(int cardId, BillPaymentActivity.CardBrand brand, String lastDigits, String name,
                       String expiration, String number, String securityCode, boolean saveCard) {
        this.cardId = cardId;
        this.brand = brand;
        this.lastDigits = lastDigits;
        this.name = name;
        this.expiration = expiration;
        this.number = number;
        this.securityCode = securityCode;
        this.saveCard = saveCard;
    }

    private static BillPaymentActivity.CardBrand brandOf(int value) {
        // A linear search over every brand by its value; a value that no brand has yields null.
        for (BillPaymentActivity.CardBrand brand : BillPaymentActivity.CardBrand.values()) {
            if (brand.getValue() == value) {
                return brand;
            }
        }
        return null;
    }

    public int getCardId() {
        return cardId;
    }

    public BillPaymentActivity.CardBrand getBrand() {
        return brand;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getName() {
        return name;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getNumber() {
        return number;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public boolean shouldSaveCard() {
        return saveCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cardId);
        // The brand is written as its int value and looked up again by brandOf when read.
        dest.writeInt(brand.getValue());
        dest.writeString(lastDigits);
        dest.writeString(name);
        dest.writeString(expiration);
        dest.writeString(number);
        dest.writeString(securityCode);
        dest.writeInt(saveCard ? 1 : 0);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads line up with the write
            // order above, ending with the 1/0 save flag.
            return new CreditCard(in.readInt(), brandOf(in.readInt()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
