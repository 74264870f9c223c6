/*
 * Holds whether a CVV is required, whether saving a card is allowed, the allowed card brands and
 * the stored cards, all read from an XML element. Each flag is parsed with Boolean.parseBoolean,
 * and each list entry is built through the Category or CreditCard element constructor. The object
 * is passed between screens as a Parcelable, and the parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import java.util.ArrayList;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * The user's stored cards and the organization's payment settings, as the server answers billing/storedcards.
 * The card list is one list for the screen's lifetime: cards added in the session are appended to it.
 */
public class CreditCardsAndSettings implements Parcelable {
    private final boolean cvvRequired;
    private final boolean savingCardAllowed;
    private final ArrayList<Category> allowedCardBrands = new ArrayList<>();
    private final ArrayList<CreditCard> cards = new ArrayList<>();

    public CreditCardsAndSettings(Element element) {
        // parseBoolean returns false for anything but a case-insensitive "true", null included, so
        // a missing flag reads as false.
        cvvRequired = Boolean.parseBoolean(PaymentXmlUtil.getText(element, "CvvRequired"));
        savingCardAllowed = Boolean.parseBoolean(PaymentXmlUtil.getText(element, "SavingCardAllowed"));
        // Each listed brand becomes a Category holding a value and a title, kept in the order the
        // element lists them.
        for (Element brand : PaymentXmlUtil.getList(element, "AllowedCardBrands")) {
            allowedCardBrands.add(new Category(brand));
        }
        for (Element card : PaymentXmlUtil.getList(element, "Cards")) {
            cards.add(new CreditCard(card));
        }
    }

    private CreditCardsAndSettings(Parcel in) {
        // Flags travel as ints, 1 for true. A Parcel has no field names, so this read order must
        // match writeToParcel exactly.
        cvvRequired = in.readInt() == 1;
        savingCardAllowed = in.readInt() == 1;
        // readTypedList fills the lists that the field initializers already created, which lets
        // those fields stay final.
        in.readTypedList(allowedCardBrands, Category.CREATOR);
        in.readTypedList(cards, CreditCard.CREATOR);
    }

    public ArrayList<CreditCard> getCards() {
        return cards;
    }

    public boolean isCvvRequired() {
        return cvvRequired;
    }

    public boolean isSavingCardAllowed() {
        return savingCardAllowed;
    }

    public ArrayList<Category> getAllowedCardBrands() {
        return allowedCardBrands;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cvvRequired ? 1 : 0);
        dest.writeInt(savingCardAllowed ? 1 : 0);
        dest.writeTypedList(allowedCardBrands);
        // Written last, after the brands, to match the order the parcel constructor reads.
        dest.writeTypedList(cards);
    }

    public static final Creator<CreditCardsAndSettings> CREATOR = new Creator<CreditCardsAndSettings>() {
        @Override
        public CreditCardsAndSettings createFromParcel(Parcel in) {
            return new CreditCardsAndSettings(in);
        }

        @Override
        public CreditCardsAndSettings[] newArray(int size) {
            return new CreditCardsAndSettings[size];
        }
    };
}
