/*
 * Shows one message built from two intent extras: the card under "CreditCard" and the server's
 * payment answer under "ConfirmationDetails". The amount is formatted by AmountFormatter, the
 * brand label comes from PaymentHelper.getCardTypeStringId, and the confirmation number appears as
 * the server sent it.
 */
package epic.mychart.android.library.billing;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AmountFormatter;

/**
 * Shows the server's confirmation of a payment: the amount, the card and the confirmation number.
 */
public class PaymentConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_bil_confirmation_layout);
        setTitle(R.string.wp_billing_confirmationtitle);
        // The starting screen must put both extras on the intent, because the message below reads
        // from each of them.
        CreditCard card = getIntent().getParcelableExtra("CreditCard");
        PaymentResponse response = getIntent().getParcelableExtra("ConfirmationDetails");
        TextView message = findViewById(R.id.wp_billpayment_confirmationmessage);
        message.setText(getString(R.string.wp_billing_confirmationmessage, AmountFormatter.format(response.getAmount()),
                getString(PaymentHelper.getCardTypeStringId(card.getBrand().getValue())), card.getLastDigits(),
                response.getConfirmationNumber()));
    }
}
