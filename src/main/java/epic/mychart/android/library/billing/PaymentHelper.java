package epic.mychart.android.library.billing;

import epic.mychart.android.library.R;

/**
 * What a payment is for, and the labels of account and card types.
 */
public class PaymentHelper {

    /**
     * Sent between screens as its ordinal, so the order of the constants is part of the contract.
     */
    public enum PaymentContext {
        BILL_PAYMENT, VISIT_PAYMENT, RX_REFILL
    }

    /**
     * @return the label of the bill type, or 0 when it has none.
     */
    public static int getAccountTypeStringId(BillSummary.BillType billType) {
        switch (billType) {
            case PB:
                return R.string.wp_billing_accounttypepb;
            case HB:
                return R.string.wp_billing_accounttypehb;
            case SBO:
                return R.string.wp_billing_accounttypesbo;
            default:
                return 0;
        }
    }

    /**
     * @return the name of the card brand with this value (see BillPaymentActivity.CardBrand).
     */
    public static int getCardTypeStringId(int brandValue) {
        switch (brandValue) {
            case 1:
                return R.string.wp_billing_cardtypevisa;
            case 2:
                return R.string.wp_billing_cardtypemastercard;
            case 3:
                return R.string.wp_billing_cardtypeamericanexpress;
            case 4:
                return R.string.wp_billing_cardtypediscover;
            case 5:
                return R.string.wp_billing_cardtypedinersclub;
            default:
                return R.string.wp_billing_cardtypeother;
        }
    }
}
