package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * A row of the amount drop-down: a labelled amount, or the Other row (no amount) for a custom one.
 */
public class PaymentOption {
    private final String label;
    private final BigDecimal amount;

    public PaymentOption(String label, BigDecimal amount) {
        this.label = label;
        this.amount = amount;
    }

    public PaymentOption(String label) {
        this(label, null);
    }

    public String getLabel() {
        return label;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
