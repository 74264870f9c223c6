/*
 * Feeds a spinner with payment options, using the same bindRow for the closed view and for the
 * drop-down rows. A row with an amount shows its label together with the formatted amount. The row
 * without an amount shows the text last passed to setOtherAmountText, or only its label while that
 * text is empty. setOtherAmountText itself does not redraw any row.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AmountFormatter;

/**
 * The rows of the amount drop-down: each option with its amount, and the Other row with the custom amount entered.
 */
public class PaymentOptionAdapter extends BaseAdapter {
    private final List<PaymentOption> options;
    private final Context context;
    /**
     * Starts empty, so the Other row shows just its label until the owner sets an amount text.
     */
    private String otherAmountText = "";

    public PaymentOptionAdapter(List<PaymentOption> options, Context context) {
        this.options = options;
        this.context = context;
    }

    public void setOtherAmountText(String text) {
        otherAmountText = text;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public PaymentOption getItem(int position) {
        // Positions map one to one onto the options, with no extra row.
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindRow(int position, View convertView, ViewGroup parent, int layoutId) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutId, parent, false));
        PaymentOption option = getItem(position);
        // An option with an amount is formatted by AmountFormatter. The Other option has a null
        // amount, so it uses otherAmountText instead.
        String amount = option.getAmount() != null ? AmountFormatter.format(option.getAmount()) : otherAmountText;
        // When the amount text is empty, only the label is shown, so the row format is never
        // filled with a blank amount.
        row.setText(amount.isEmpty() ? option.getLabel()
                : context.getString(R.string.wp_billing_paymentoptionrow, option.getLabel(), amount));
        return row;
    }
}
