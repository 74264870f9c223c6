/*
 * Holds one account's bill figures and carries them between components as a Parcelable. The
 * private Parcel constructor reads the fields in the exact order writeToParcel writes them. That
 * order is the account's three strings, the bill type's ordinal, both amounts as plain strings and
 * the hidden flag as 1/0. Then come the optional statement and amount-due info, each behind a
 * presence flag.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * What an account owes: the amount due now, the whole outstanding balance and the last statement.
 */
public class BillSummary implements Parcelable {

    /**
     * Professional (PB), hospital (HB) or single billing office (SBO) bill.
     */
    public enum BillType {
        /**
         * The order of these constants matters, because a bill type travels in a parcel as its
         * ordinal.
         */
        PB, HB, SBO
    }

    /**
     * The amount due on the bill; paying more than the larger of it and the outstanding balance needs a confirmation.
     */
    public static class AmountDueInfo {
        private final BigDecimal amount;

        public AmountDueInfo(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    private final Account account;
    private final BillType billType;
    private final BigDecimal amountDue;
    private final BigDecimal outstandingBalance;
    private final boolean outstandingBalanceHidden;
    private final Statement statement;
    private final AmountDueInfo amountDueInfo;

    public BillSummary(Account account, BillType billType, BigDecimal amountDue, BigDecimal outstandingBalance,
                       boolean outstandingBalanceHidden, Statement statement, AmountDueInfo amountDueInfo) {
        this.account = account;
        this.billType = billType;
        this.amountDue = amountDue;
        this.outstandingBalance = outstandingBalance;
        this.outstandingBalanceHidden = outstandingBalanceHidden;
        this.statement = statement;
        this.amountDueInfo = amountDueInfo;
    }

    private BillSummary(Parcel in) {
        // Java evaluates arguments left to right, so the three strings fill id, name and service
        // area in the order they were written.
        account = new Account(in.readString(), in.readString(), in.readString());
        // The ordinal written by writeToParcel indexes values(); for example, 1 reads back as HB.
        billType = BillType.values()[in.readInt()];
        amountDue = new BigDecimal(in.readString());
        outstandingBalance = new BigDecimal(in.readString());
        outstandingBalanceHidden = in.readInt() == 1;
        // A presence flag of 0 means nothing more is read for the statement. Otherwise its balance
        // string and then its outstanding flag follow.
        statement = in.readInt() == 1 ? new Statement(new BigDecimal(in.readString()), in.readInt() == 1) : null;
        amountDueInfo = in.readInt() == 1 ? new AmountDueInfo(new BigDecimal(in.readString())) : null;
    }

    public Account getAccount() {
        return account;
    }

    public BillType getBillType() {
        return billType;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    public BigDecimal getOutstandingBalance() {
        return outstandingBalance;
    }

    public boolean hasOutstandingBalance() {
        // Only a balance above zero counts: 0.00 and any negative balance give false.
        return outstandingBalance.signum() > 0;
    }

    public boolean isOutstandingBalanceHidden() {
        return outstandingBalanceHidden;
    }

    public Statement getStatement() {
        return statement;
    }

    public AmountDueInfo getAmountDueInfo() {
        return amountDueInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account.getAccountId());
        dest.writeString(account.getName());
        dest.writeString(account.getServiceArea());
        dest.writeInt(billType.ordinal());
        // Amounts are written as plain strings without an exponent, so new BigDecimal in the
        // reader restores the same value.
        dest.writeString(amountDue.toPlainString());
        dest.writeString(outstandingBalance.toPlainString());
        dest.writeInt(outstandingBalanceHidden ? 1 : 0);
        // The presence flag is written whether or not the statement exists, so the reader knows
        // whether its two fields follow.
        dest.writeInt(statement != null ? 1 : 0);
        if (statement != null) {
            dest.writeString(statement.getBalance().toPlainString());
            dest.writeInt(statement.isOutstanding() ? 1 : 0);
        }
        dest.writeInt(amountDueInfo != null ? 1 : 0);
        if (amountDueInfo != null) {
            dest.writeString(amountDueInfo.getAmount().toPlainString());
        }
    }

    public static final Creator<BillSummary> CREATOR = new Creator<BillSummary>() {
        @Override
        public BillSummary createFromParcel(Parcel in) {
            return new BillSummary(in);
        }

        @Override
        public BillSummary[] newArray(int size) {
            return new BillSummary[size];
        }
    };
}
