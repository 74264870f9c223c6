/*
 * Shows a form for one new card. It has a spinner of the brands passed in and fields for number,
 * name and expiration. A security-code field and a save checkbox appear only when the caller's
 * flags ask for them. Tapping add builds a CreditCard from the form and returns it as the activity
 * result.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Category;

/**
 * Lets the user enter a card of one of the allowed brands. The card goes back as "newCard" (card id -1) with its
 * security code when one is asked for ("DisplayCVV") and the choice to save it when saving is allowed
 * ("AllowedSavingCard"). Leaving with back returns no data.
 */
public class AddNewCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_bil_add_card_layout);
        setTitle(R.string.wp_billing_addcardtitle);
        Intent intent = getIntent();
        // Both flags default to false, so a caller that omits them gets neither the security-code
        // field nor the save checkbox.
        final boolean displayCvv = intent.getBooleanExtra("DisplayCVV", false);
        final boolean savingAllowed = intent.getBooleanExtra("AllowedSavingCard", false);
        ArrayList<Category> brands = intent.getParcelableArrayListExtra("AllowedCardBrands");

        final Spinner brandSpinner = findViewById(R.id.wp_addcard_brand);
        // ArrayAdapter shows each brand by its toString().
        brandSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, brands));
        final EditText numberField = findViewById(R.id.wp_addcard_number);
        final EditText nameField = findViewById(R.id.wp_addcard_name);
        final EditText expirationField = findViewById(R.id.wp_addcard_expiration);
        final EditText cvvField = findViewById(R.id.wp_addcard_cvv);
        cvvField.setVisibility(displayCvv ? View.VISIBLE : View.GONE);
        final CheckBox saveCard = findViewById(R.id.wp_addcard_save);
        saveCard.setVisibility(savingAllowed ? View.VISIBLE : View.GONE);

        findViewById(R.id.wp_addcard_addbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected brand's value is passed to CreditCard, which maps it to a card
                // brand.
                Category brand = (Category) brandSpinner.getSelectedItem();
                // Hidden fields never reach the card. The security code is "" unless its field was
                // displayed. Saving is true only when allowed and checked, so a checked box with
                // saving not allowed still gives false.
                CreditCard card = new CreditCard(brand.getValue(), numberField.getText().toString(),
                        nameField.getText().toString(), expirationField.getText().toString(),
                        displayCvv ? cvvField.getText().toString() : "", savingAllowed && saveCard.isChecked());
                setResult(RESULT_OK, new Intent().putExtra("newCard", card));
                finish();
            }
        });
    }
}
