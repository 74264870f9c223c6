package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * The last statement of an account: its balance and whether that is still to be paid.
 */
public class Statement {
    private final BigDecimal balance;
    private final boolean outstanding;

    public Statement(BigDecimal balance, boolean outstanding) {
        this.balance = balance;
        this.outstanding = outstanding;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public boolean isOutstanding() {
        return outstanding;
    }
}
