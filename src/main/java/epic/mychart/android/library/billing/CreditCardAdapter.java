/*
 * Supplies a spinner's rows from a list of stored cards plus one trailing add-card row, whose item
 * is null. The closed spinner view and the drop-down rows both go through bindRow, which reuses or
 * inflates a TextView and labels it with the card's brand name and last digits, or with the
 * add-card text for the null item. Drop-down rows are also checked against selectedIndex, which
 * the owner sets with setSelectedIndex.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

import epic.mychart.android.library.R;

/**
 * The rows of the card drop-down: the cards, then a last row for adding a card (its item is null).
 */
public class CreditCardAdapter extends BaseAdapter {
    /**
     * The constructor keeps this reference, and getCount and getItem read it on every call, so
     * cards appended to the list are counted the next time the spinner asks.
     */
    private final ArrayList<CreditCard> cards;
    private final Context context;
    /**
     * -1 matches no position, so no drop-down row is checked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public CreditCardAdapter(ArrayList<CreditCard> cards, Context context) {
        this.cards = cards;
        this.context = context;
    }

    /**
     * Marks the card that is chosen in the drop-down list.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        // One extra row for adding a card: with 2 cards the count is 3, and position 2 is the
        // add-card row.
        return cards.size() + 1;
    }

    @Override
    public CreditCard getItem(int position) {
        // Positions at or past the end of the list give null, which bindRow takes as the add-card
        // row.
        return position < cards.size() ? cards.get(position) : null;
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
        CheckedTextView row = (CheckedTextView) bindRow(position, convertView, parent,
                android.R.layout.simple_spinner_dropdown_item);
        // Only the drop-down layout is a CheckedTextView; the closed view from getView is a plain
        // TextView and is never checked.
        row.setChecked(position == selectedIndex);
        return row;
    }

    private View bindRow(int position, View convertView, ViewGroup parent, int layoutId) {
        // Reuses the recycled row when there is one, otherwise inflates layoutId without attaching
        // it, because the spinner adds the row itself.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutId, parent, false));
        CreditCard card = getItem(position);
        // A card row combines the brand label from PaymentHelper.getCardTypeStringId with the
        // card's last digits, and brand values it doesn't know get the generic label.
        row.setText(card == null ? context.getString(R.string.wp_billing_addcardrow)
                : context.getString(R.string.wp_billing_cardrow,
                context.getString(PaymentHelper.getCardTypeStringId(card.getBrand().getValue())), card.getLastDigits()));
        return row;
    }
}
