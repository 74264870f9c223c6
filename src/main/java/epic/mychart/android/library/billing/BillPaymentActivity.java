package epic.mychart.android.library.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.CustomSpinner;
import epic.mychart.android.library.general.AppStartup;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationDisplayHelper;
import epic.mychart.android.library.medications.MedicationLookup;
import epic.mychart.android.library.medications.Pharmacy;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.ActivityTracker;
import epic.mychart.android.library.utilities.AmountFormatter;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.PaymentXmlUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequestTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity in which users can make payments towards their bills.
 */
public class BillPaymentActivity extends TitledMyChartActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Cap for a custom amount above what is owed; it is checked only in validateAmount's over-due
     * branch.
     */
    private static final BigDecimal UPPER_BOUND_AMOUNT = new BigDecimal(1000000000);

    private InputMethodManager inputMethodManager;

    //Storage objects
    private PaymentHelper.PaymentContext paymentContext;
    private BillSummary billSummary;
    private Appointment appointment;
    private List<String> refillMedications;
    private BigDecimal refillAmountDue;
    private String amountErrorMessage;
    private Pharmacy pharmacy;
    private CreditCardsAndSettings cardsAndSettings;
    private ArrayList<Category> categories;
    private boolean isOtherAmount = false;
    private int savedCardCount;
    private int selectedCardIndex = -1;

    private CreditCardAdapter cardAdapter;//the spinner adapter for credit cards
    private PaymentOptionAdapter amountAdapter;
    private List<PaymentOption> amountOptions;

    // Whether the card section has been displayed and whether the cards and settings have been loaded.
    private boolean settingsLoaded;
    private boolean cardsLoaded;

    private CustomButton makePaymentButton;

    private CustomSpinner cardSpinner;
    private CustomSpinner amountSpinner;
    private EditText cvvField;
    private EditText paymentAmountField;

    private LinearLayout sectionContainer;
    private TextView titleView;
    private View cardContainer;
    private View amountLabel;
    private View cvvContainer;

    private String formattedAmount = "";//keeps track of the amount displayed in the paymentAmount field
    private BigDecimal selectedAmount;
    private CreditCard selectedCard;//stores the selected credit card info
    private String securityCode;//stores the CVV code

    private AlertDialog confirmationDialog;
    private boolean amountConfirmed;
    private View loadingView;

    /**
     * Returns an ordinal of BillPaymentRequest.BillType, sent as the Workflow element of the
     * stored-cards request, so reordering that enum changes what is sent. Unmatched bill types
     * give 0.
     */
    private int getPaymentType() {
        switch (paymentContext) {
            case BILL_PAYMENT:
                switch (billSummary.getBillType()) {
                    case PB:
                        return BillPaymentRequest.BillType.ProfessionalBill.ordinal();
                    case HB:
                        return BillPaymentRequest.BillType.HospitalBill.ordinal();
                    case SBO:
                        return BillPaymentRequest.BillType.SBO.ordinal();
                    default:
                        return 0;
                }
            case VISIT_PAYMENT:
                return BillPaymentRequest.BillType.Copay.ordinal();
            case RX_REFILL:
                return BillPaymentRequest.BillType.MedRefill.ordinal();
        }
        return 0;
    }

    /**
     * LifeCycle
     */
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The context arrives as an ordinal, so the sender and PaymentContext must list their
            // constants in the same order. A missing key reads as 0, the first constant, and an
            // out-of-range value throws.
            int contextValue = extras.getInt("PaymentContext");
            paymentContext = PaymentHelper.PaymentContext.values()[contextValue];
            switch (paymentContext) {
                case BILL_PAYMENT:
                    billSummary = extras.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment = extras.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    refillMedications = extras.getStringArrayList("RefillMedicationInformation");
                    refillAmountDue = (BigDecimal) extras.getSerializable("RefillPaymentInformation");
                    pharmacy = extras.getParcelable("SelectedPharmacy");
                    cardsAndSettings = extras.getParcelable("CreditCardsAndSettings");
                    // getInt gives 0 when the key is absent, which replaces the -1 no-selection
                    // default with the first card.
                    selectedCardIndex = extras.getInt("SelectedCardIndex");
                    savedCardCount = extras.getInt("SavedCardCount");
                    securityCode = extras.getString("SecurityCode");
                    break;
            }
        }

        inputMethodManager  = (InputMethodManager) getBaseContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void saveInstanceState(Bundle out) {
        // Only the card state is kept. When cardsAndSettings comes back non-null, loadData uses it
        // and skips the stored-cards request.
        out.putParcelable(".billing.BillPaymentActivity#_cardsAndSettings", cardsAndSettings);
        out.putBoolean(".billing.BillPaymentActivity#_isOtherAmount", isOtherAmount);
        out.putInt(".billing.BillPaymentActivity#_selectedCardIndex", selectedCardIndex);
        out.putInt(".billing.BillPaymentActivity#_savedCardCount", savedCardCount);
    }

    @Override
    protected void restoreInstanceState(final Bundle savedInstanceState) {
        cardsAndSettings = savedInstanceState.getParcelable(".billing.BillPaymentActivity#_cardsAndSettings");
        isOtherAmount = savedInstanceState.getBoolean(".billing.BillPaymentActivity#_isOtherAmount");
        selectedCardIndex = savedInstanceState.getInt(".billing.BillPaymentActivity#_selectedCardIndex");
        savedCardCount = savedInstanceState.getInt(".billing.BillPaymentActivity#_savedCardCount");
    }

    /**
     * Requests the stored credit cards and payment settings from the server.
     */
    private void loadStoredCards() {
        ServiceRequestTask<String> servTask = new ServiceRequestTask<>(this,
                new ResponseCallback<String>() {
                    @Override
                    public void onFailure(ServerError e) {
                        showServerError(e, true);//show error dialog and cancel the loading dialog.
                    }

                    @Override
                    public void onSuccess(String response) {
                        cardsAndSettings = PaymentXmlUtil.parse(response, "StoredCardsAndSettingsResponse",
                                CreditCardsAndSettings.class);
                        ArrayList<CreditCard> cards = cardsAndSettings.getCards();
                        savedCardCount = cards.size();
                        // Pre-selecting the first card gives the CVV and validation checks a valid
                        // index from the start.
                        if (cards.size() > 0) {
                            //auto-select the 1st card
                            selectedCardIndex = 0;
                            if (cardsAndSettings.isCvvRequired()) {
                                //show the cvv entry because the 1st card is a saved card
                                cvvContainer.setVisibility(View.VISIBLE);
                            }
                        }

                        // setupCards builds the card adapter and the payment section that
                        // populateView reads, so it has to run before populateView.
                        setupCards();
                        settingsLoaded = true;
                        populateView();
                    }
                });

        servTask.setSensitive(false);
        servTask.setServiceType(ServiceRequestTask.ServiceType.MyChart_2012_Service);
        // A proxy's request targets the current patient, except a bill payment under self-only
        // billing, which uses -1 just as the makebillpayment call always does.
        if (ActivityTracker.isViewingProxy() &&
                !(ActivityTracker.isBillingForSelfOnly() && paymentContext == PaymentHelper.PaymentContext.BILL_PAYMENT)) {
            servTask.execute("billing/storedcards", buildStoredCardsRequest(), ActivityTracker.getCurrentPatientIndex());
        } else {
            servTask.execute("billing/storedcards", buildStoredCardsRequest(), -1);
        }
    }

    /**
     * Sets the correct listeners up, styles the view, and populates the view with billpay-specific data.
     */
    private void setupBillPaymentView() {
        Account account = billSummary.getAccount();

        LayoutInflater inflater = getLayoutInflater();

        LinearLayout billView = (LinearLayout) inflater.inflate(R.layout.wp_bil_pay_layout, sectionContainer, false);

        setTitle(getString(R.string.wp_billing_billpaymenttitle));
        paymentAmountField = billView.findViewById(R.id.wp_billpayment_txtpaymentamount);

        //propername, servicearea, acctnumber, accttype
        titleView = billView.findViewById(R.id.wp_billpayment_title);
        titleView.setText(account.getName());

        TextView tvServicearea = billView.findViewById(R.id.wp_billpayment_servicearea);
        tvServicearea.setText(account.getServiceArea());

        @SuppressLint("SetTextI18n") TextView tvAcctNumber = billView.findViewById(R.id.wp_billpayment_accountnumber);
        tvAcctNumber.setText(getString(R.string.wp_billing_accountnumber, account.getAccountId()));

        int acctTypeStringId = PaymentHelper.getAccountTypeStringId(billSummary.getBillType());
        TextView tvAcctType = billView.findViewById(R.id.wp_billpayment_accounttype);
        // An id of 0 means the bill type has no label, so the row is hidden.
        if (acctTypeStringId != 0) {
            tvAcctType.setText(acctTypeStringId);
        } else {
            tvAcctType.setVisibility(View.GONE);
        }

        //credit card section
        View cardSection = billView.findViewById(R.id.wp_billpayment_billingcard);
        cardSection.setVisibility(View.VISIBLE);

        amountLabel = billView.findViewById(R.id.wp_billpayment_amounttopaylabel);
        amountLabel.setVisibility(View.VISIBLE);

        // Setup the paymentAmountSelection drop down list.
        amountOptions = buildAmountOptions();
        amountAdapter = new PaymentOptionAdapter(amountOptions, this);
        amountSpinner = billView.findViewById(R.id.wp_billpayment_paymentamountselection);
        amountSpinner.setAdapter(amountAdapter);
        if (amountOptions.size() > 1) {
            amountSpinner.setVisibility(View.VISIBLE);
            // A custom amount restored from saved state reopens the entry field.
            if (isOtherAmount) {
                resetAmountInput();
            }
            // The label hides while the drop-down is open. The closed event is fired from
            // onWindowFocusChanged.
            amountSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener() {
                @Override
                public void onSpinnerClosed() {
                    amountLabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSpinnerOpened() {
                    amountLabel.setVisibility(View.GONE);
                }
            });
        } else {
            amountSpinner.setVisibility(View.GONE);
            isOtherAmount = true;
            resetAmountInput();
        }

        attachListeners();

        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            tvServicearea.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            tvAcctType.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        sectionContainer.addView(billView);
    }

    private void setupCopayView() {
        LayoutInflater inflater = getLayoutInflater();

        setTitle(getString(R.string.wp_billing_copaypaymenttitle));

        LinearLayout copayView = (LinearLayout) inflater.inflate(R.layout.wp_bil_copay_layout, sectionContainer, false);

        titleView = copayView.findViewById(R.id.wp_billpayment_copaytitle);
        titleView.setText(getString(R.string.wp_billing_copaytitle, appointment.getVisitType().getDisplayName(this),
                DateFormatUtils.format(this, appointment.getDate(), DateFormatUtils.DateFormatType.DATETIME,
                        appointment.getTimeZone())));

        //txtViews for the provider and department
        TextView txtprovider = copayView.findViewById(R.id.wp_billpayment_copayprovider);
        // Provider and department are optional; a missing one leaves its text blank.
        if(appointment.getProvider() != null) {
            txtprovider.setText(appointment.getProvider().getName());
        }

        TextView txtDept = copayView.findViewById(R.id.wp_billpayment_copaydepartment);
        Department department = appointment.getDepartment();
        if(department != null){
            txtDept.setText(department.getName());
        }

        View copayCard = copayView.findViewById(R.id.wp_billpayment_copaycard);
        TextView txtAmount = copayCard.findViewById(R.id.wp_billpayment_copayamount);
        txtAmount.setText(AmountFormatter.format(appointment.getCopay().getAmount()));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            titleView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            txtprovider.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }
        sectionContainer.addView(copayView);
    }

    private void setupRxRefillView() {
        LayoutInflater inflater = getLayoutInflater();

        setTitle(AppStartup.getTitle(this, AppStartup.TitleType.RX_REFILL_BILLING_PAYMENT_TITLE));
        LinearLayout refillView = (LinearLayout) inflater.inflate(R.layout.wp_bil_refill_layout, sectionContainer, false);

        titleView = refillView.findViewById(R.id.wp_billpayment_medtitle);
        TextView descriptionView = refillView.findViewById(R.id.wp_billpayment_meddescription);
        // Several medications show their count in the title; a single one shows its own title and,
        // if present, its description. An empty or missing list leaves the title as laid out.
        if (refillMedications != null && refillMedications.size() > 0) {
            if (refillMedications.size() > 1) {
                titleView.setText(getString(R.string.wp_billing_medrefillpaymenttitle,
                        String.valueOf(refillMedications.size())));
            } else {
                //Set the single med refill title
                Medication med = MedicationLookup.findMedication(refillMedications.get(0),
                        ActivityTracker.getCurrentPatient());
                titleView.setText(MedicationDisplayHelper.getTitle(med, this));

                //Set the medication's description only when it's not empty
                String description = MedicationDisplayHelper.getDescription(med, this);
                if (!StringUtils.isNullOrEmpty(description)) {
                    descriptionView.setText(description);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        titleView.setVisibility(View.VISIBLE);

        //set the "Amount Due" view
        if (refillAmountDue != null) {
            TextView amountDueView = refillView.findViewById(R.id.wp_billpayment_refillamountdue);
            amountDueView.setText(AmountFormatter.format(refillAmountDue));
        }

        // makePaymentButton is found in setupViews, which must have run before this.
        makePaymentButton.setText(getString(R.string.wp_billing_medrefillpaymentselectionButton));

        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            descriptionView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            titleView.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        sectionContainer.addView(refillView);
    }

    /**
     * Loads the view for the current payment context into the section container.
     */
    private void setupPaymentSection() {
        sectionContainer = findViewById(R.id.wp_billpayment_sectioncontainer);
        switch (paymentContext) {
            case BILL_PAYMENT:
                setupBillPaymentView();
                break;
            case VISIT_PAYMENT:
                setupCopayView();
                break;
            case RX_REFILL:
                setupRxRefillView();
                break;
            default:
                break;
        }
        makePaymentButton.setVisibility(View.VISIBLE);
        // The watcher is added only when a CVV is required, so only then does CVV typing update
        // the button.
        if (cardsAndSettings.isCvvRequired()) {
            cvvField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    setPaymentButtonEnabled(isPaymentValid());
                }
            });
        }
    }

    /**
     * Populates the card adapter and the allowed card brands, then sets up the payment section.
     */
    private void setupCards() {
        cardAdapter = new CreditCardAdapter(cardsAndSettings.getCards(), this);
        categories = cardsAndSettings.getAllowedCardBrands();
        setupPaymentSection();
    }

    /**
     * Stops the fullscreen loading dialog and populates the credit card section
     * with the proper items.
     */
    @Override
    protected void populateView() {
        loadingView.setVisibility(View.GONE);
        cardContainer.setVisibility(View.VISIBLE);

        cardSpinner.setAdapter(cardAdapter);

        //If there are saved cards, show the selection UI.  Otherwise, show add card stuff
        if (cardsAndSettings.getCards().size() > 0) {
            cardSpinner.setVisibility(View.VISIBLE);
            if (this.selectedCardIndex > -1) {//if a card was previously selected, then update the selection
                cardAdapter.setSelectedIndex(this.selectedCardIndex);
                this.cardSpinner.setSelection(this.selectedCardIndex, true);
            }
            cardAdapter.notifyDataSetChanged();

            //if the selected card is one of the saved cards then show and populate the cvv section
            //of the view.
            if (cardsAndSettings.isCvvRequired() && selectedCardIndex < this.savedCardCount) {
                cvvContainer.setVisibility(View.VISIBLE);
                // The code can arrive from a refill round trip through the intent extras.
                if (!StringUtils.isNullOrEmpty(this.securityCode)) {
                    cvvField.setText(this.securityCode);
                }
            } else {
                cvvContainer.setVisibility(View.GONE);
            }
        } else {
            cardSpinner.setVisibility(View.GONE);
            findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.VISIBLE);
            showCardBrandIcons();
        }
        setPaymentButtonEnabled(isPaymentValid());
        cardsLoaded = true;
    }

    /**
     * Shows the brand icon for each of the allowed card types  only if there are no saved cards
     */
    private void showCardBrandIcons() {
        for (Category category : categories) {
            ImageView brandView = findViewById(CardBrand.getViewId(category.getValue()));
            if (brandView != null) {
                brandView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the necessary listeners up for interacting with the view.
     */
    private void attachListeners() {
        // Request focus and show input when the label is clicked
        amountLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (amountSpinner.isShown()) {
                    amountSpinner.requestFocus();
                    amountSpinner.performClick();
                } else {
                    paymentAmountField.requestFocus();
                    inputMethodManager.showSoftInput(paymentAmountField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // This listener also fires when the same item is picked again, so choosing Other a second
        // time reopens the entry field.
        amountSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Other is always the last option built by buildAmountOptions.
                if (position == amountOptions.size() - 1) { // User selected "other" to set a custom payment amount
                    isOtherAmount = true;
                    amountSpinner.setVisibility(View.GONE);
                    resetAmountInput();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else { // User selected a pre-determined payment amount option
                    isOtherAmount = false;
                    paymentAmountField.setVisibility(View.GONE);
                }
                setPaymentButtonEnabled(isPaymentValid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No need to handle
            }
        });

        paymentAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no need to handle
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no need to handle
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // formattedAmount holds the last text this listener wrote, so only user edits get
                // reformatted. Because the digits are re-read as cents, a typed digit shifts the
                // whole amount one place left: 1.23 followed by a typed 4 becomes 12.34, and
                // deleting the last digit turns 12.34 back into 1.23.
                if (!editable.toString().equals(formattedAmount)) {
                    // Reformat the entered digits without triggering this listener again
                    paymentAmountField.removeTextChangedListener(this);
                    String newAmount = AmountFormatter.format(parseEnteredAmount());
                    formattedAmount = newAmount;
                    paymentAmountField.setText(newAmount);
                    // Keep the cursor at the end so the next typed digit lands in the cents
                    // position.
                    paymentAmountField.setSelection(newAmount.length());
                    paymentAmountField.addTextChangedListener(this);
                }
                setPaymentButtonEnabled(isPaymentValid());
            }
        });

        paymentAmountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //when the paymentAmountField is focused, show a drop down when it goes away.
                if (!hasFocus) {
                    // On losing focus, a non-empty amount of zero clears the custom value and
                    // returns to the first option. A valid amount is shown in the Other row and
                    // the field collapses back to the spinner. An over-due amount not yet
                    // confirmed keeps the field open while validateAmount shows the dialog.
                    if ((paymentAmountField.getText().toString()).length() > 0 && parseEnteredAmount().compareTo(BigDecimal.ZERO) <= 0) {
                        amountAdapter.setOtherAmountText("");
                        amountAdapter.notifyDataSetChanged();//notify the data set changed for the spinner so that the custom amount is shown
                        paymentAmountField.getText().clear();
                        paymentAmountField.setError(null);
                        amountSpinner.setSelection(0);
                        if (amountOptions.size() > 1) {
                            paymentAmountField.setVisibility(View.GONE);
                            amountSpinner.setVisibility(View.VISIBLE);
                        }
                    } else if (validateAmount(paymentAmountField) && !(isAmountOverDue() && !amountConfirmed)) {
                        amountAdapter.setOtherAmountText(paymentAmountField.getText().toString());
                        amountAdapter.notifyDataSetChanged();//notify the data set changed for the spinner so that the custom amount is shown
                        paymentAmountField.setError(null);
                        paymentAmountField.setVisibility(View.GONE);
                        amountSpinner.setVisibility(View.VISIBLE);
                    }
                    setPaymentButtonEnabled(isPaymentValid());
                }
            }
        });

        paymentAmountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Clearing focus runs the focus handler above, which validates the amount and
                // collapses the field. Returning false leaves the action unconsumed.
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    paymentAmountField.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    private void updateCvvVisibility() {
        // Shown for a saved card only, including when no card is selected yet. Clearing the field
        // on each show means every change of card asks for the CVV again.
        if (selectedCardIndex < savedCardCount && cardsAndSettings.isCvvRequired() && savedCardCount > 0) {
            cvvContainer.setVisibility(View.VISIBLE);
            cvvField.setText("");//reset the cvv field whenever this is shown.
        } else {
            cvvContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the user clicks the Add Credit Card button.  This method starts a new
     * AddNewCardActivity.
     *
     * @param v Button that initiated the click event.
     */
    public void onAddCardButtonClick(@SuppressWarnings("unused") View v) {
        Intent intent = new Intent(this, AddNewCardActivity.class);
        intent.putExtra("DisplayCVV", cardsAndSettings.isCvvRequired());
        intent.putExtra("AllowedSavingCard", cardsAndSettings.isSavingCardAllowed());
        intent.putParcelableArrayListExtra("AllowedCardBrands", cardsAndSettings.getAllowedCardBrands());
        startActivityForResult(intent, 1);
    }

    /**
     * Called from AddNewCardActivity's result.  This method saves the newly added credit card to memory
     * and updates the view to reflect this change.
     *
     * @param requestCode Code for the request.
     * @param resultCode  Code for the result.
     * @param data        Newly added card details.
     */
    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // A null data is treated as the user leaving without adding a card.
        if (data != null) {
            CreditCard newlyAddedCard = data.getExtras().getParcelable("newCard");
            if (cardsAndSettings.getCards().size() == 0) {
                //set the card container data source to display 1 card.
                cardsAndSettings.getCards().add(0, newlyAddedCard);
                cardSpinner.setVisibility(View.VISIBLE);
                cardSpinner.setSelection(0, true);
                findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.GONE);
                selectedCardIndex = 0;
            } else {
                // New cards go to the end so the saved cards keep indexes 0 to savedCardCount - 1,
                // which the CVV and request-building rules depend on.
                cardsAndSettings.getCards().add(cardsAndSettings.getCards().size(), newlyAddedCard);
                this.cardSpinner.setSelection(cardsAndSettings.getCards().size() - 1, true);
                selectedCardIndex = cardsAndSettings.getCards().size() - 1;
            }
            cardAdapter.setSelectedIndex(selectedCardIndex);
            cardAdapter.notifyDataSetChanged();
        } else if (cardsAndSettings.getCards().size() > 0) {//user cancelled without adding a card
            this.cardSpinner.setSelection(this.selectedCardIndex, true);
            cardAdapter.notifyDataSetChanged();
        } else if (paymentContext == PaymentHelper.PaymentContext.RX_REFILL) {//user canceled adding a new card and there are no other cards, cancel entire Pay Rx Refill workflow
            finish();
        }
        updateCvvVisibility();
        setPaymentButtonEnabled(isPaymentValid());
    }

    /**
     * Build and show the confirmation popup to the user before sending the payment information.
     */
    private void showPaymentConfirmation() {
        AlertDialog.Builder payConfBuilder = new AlertDialog.Builder(this);
        // RX_REFILL never reaches here, because the button returns its selection instead, so
        // selectedAmount is set only for bill and copay payments.
        switch (paymentContext) {
            case BILL_PAYMENT:
                if (!isOtherAmount) {
                    selectedAmount = ((PaymentOption) amountSpinner.getSelectedItem()).getAmount();
                } else {
                    selectedAmount = parseEnteredAmount();
                    // parseEnteredAmount never goes negative, so this rejects an empty or zero
                    // entry before any dialog is built.
                    if (selectedAmount.compareTo(BigDecimal.ZERO) <= 0) { //min amount is > $0, user gave us an invalid payment value
                        showErrorMessage(R.string.wp_billing_billpaymentinvalidamounterror);
                        return;
                    }
                }
                break;
            case VISIT_PAYMENT:
                selectedAmount = appointment.getCopay().getAmount();
                break;
        }
        String amount = AmountFormatter.format(selectedAmount);

        selectedCard = cardAdapter.getItem(cardSpinner.getSelectedItemPosition());//retrieve the selected credit card
        payConfBuilder.setMessage(getString(R.string.wp_billing_confirmpaymentpopupheader, amount,
                getString(PaymentHelper.getCardTypeStringId(selectedCard.getBrand().getValue())),
                selectedCard.getLastDigits()));
                //cardtype, lastdigits
        payConfBuilder.setCancelable(false);
        payConfBuilder.setTitle(getString(R.string.wp_billing_confirmpaymentpopuptitle));

        payConfBuilder.setPositiveButton(R.string.wp_billing_confirmpaymentpopupbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button is marked disabled while the request runs; failure and decline
                // restore it from isPaymentValid.
                setPaymentButtonEnabled(false);
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);//force the keyboard down
                }

                ServiceRequestTask<String> task = new ServiceRequestTask<>(BillPaymentActivity.this,
                        getString(R.string.wp_billing_processingpayment), new ResponseCallback<String>() {
                    @Override
                    public void onFailure(ServerError e) {
                        setPaymentButtonEnabled(isPaymentValid());
                        showServerError(e, true);
                    }

                    @Override
                    public void onSuccess(String response) {
                        //parse the server response, and see what we get.
                        PaymentResponse confirmation = PaymentXmlUtil.parse(response, "PaymentResponse", PaymentResponse.class);
                        // Only Declined is handled as a failure; every other status goes on to the
                        // confirmation screen.
                        if (confirmation.getStatus() == PaymentResponse.Status.Declined) {
                            setPaymentButtonEnabled(isPaymentValid());
                            showErrorMessage(R.string.wp_billing_paymentdeclined);
                        } else {
                            onPaymentSuccess(confirmation);
                        }
                    }
                });

                String request = buildPaymentRequest();
                // Unlike the stored-cards request, this one carries card details and is marked
                // sensitive.
                task.setSensitive(true);
                task.setServiceType(ServiceRequestTask.ServiceType.MyChart_2012_Service);
                // Bill payments always go out with index -1; copays are sent for the current
                // patient.
                switch (paymentContext) {
                    case BILL_PAYMENT:
                        task.execute("billing/makebillpayment", request, -1);
                        break;
                    default:
                        task.execute("billing/makepayment", request, ActivityTracker.getCurrentPatientIndex());
                        break;
                }
            }
        });

        payConfBuilder.setNegativeButton(R.string.wp_billing_confirmpaymentpopupcancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing; just close the popup
            }
        });
        confirmationDialog = payConfBuilder.create();
    }

    /**
     * Asks the user to confirm an entered amount that exceeds what is due.
     */
    private void showAmountConfirmDialog() {
        AlertDialog.Builder amountConfirmDialog = new AlertDialog.Builder(this);
        amountConfirmDialog.setMessage(amountErrorMessage);
        amountConfirmDialog.setTitle(R.string.wp_billing_billpaymentamounterrortitle);
        amountConfirmDialog.setNegativeButton(R.string.wp_billing_billpaymentamountdeny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Denying keeps the amount unconfirmed and puts the user back in the field to
                // change it.
                amountConfirmed = false;
                paymentAmountField.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        amountConfirmDialog.setPositiveButton(getString(R.string.wp_billing_billpaymentamountconfirm,
                paymentAmountField.getText().toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dropping focus collapses the field through the focus handler, and with
                // amountConfirmed set validateAmount no longer reopens this dialog.
                amountConfirmed = true;
                removeFocus(paymentAmountField);
            }
        });
        amountConfirmDialog.show();
    }

    /**
     * Used to confirm that a specified value to be paid is correct.
     *
     * @param amountField The chosen field to validate.
     * @return The valid state of the validation.
     */
    private boolean validateAmount(EditText amountField) {
        // Only a custom amount is checked; a predefined spinner option is always accepted.
        // Failures are reported by marking the field with an error.
        if (isOtherAmount) {
            String subtotalStr = amountField.getText().toString();
            if (subtotalStr.length() > 0) {
                try {
                    BigDecimal subtotal = parseEnteredAmount();
                    if (subtotal.compareTo(BigDecimal.ZERO) <= 0) {
                        //used when user clicks Done and enters a payment amount of 0
                        amountField.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                        return false;
                    }
                    // The upper bound applies only to amounts above the limit. Until the user
                    // confirms, each call reopens the confirmation dialog yet still returns true,
                    // so callers also check amountConfirmed.
                    if (isAmountOverDue()) {
                        if (subtotal.compareTo(UPPER_BOUND_AMOUNT) > 0) {
                            amountField.setError(getString(R.string.wp_billing_billpaymentamounterrorupperbound,
                                    AmountFormatter.format(UPPER_BOUND_AMOUNT)));
                            return false;
                        }
                        if (!amountConfirmed) {
                            showAmountConfirmDialog();
                        }
                    }
                    return true;//min amount is > $0, user gave us a valid payment value
                } catch (NumberFormatException e) {
                    //not a valid decimal number
                    amountField.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                    return false;
                }
            } else {
                //no number present in the field
                amountField.setError(getString(R.string.wp_billing_billpaymentnoamounterror));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if a credit card is selected.  Otherwise, optionally
     * shows a dialog to the user and returns false.
     *
     * @param displayPrompt Whether to show an error dialog when no card is selected.
     * @return If the user selected a credit card.
     */
    private boolean validateCardSelection(boolean displayPrompt) {
        // The adapter count includes the add-card row, so a count above one means at least one
        // real card. Only the button-click path passes true and gets the dialog.
        if (cardAdapter.getCount() > 1 && cardSpinner != null && selectedCardIndex > -1) {
            return true;
        } else if(displayPrompt) {
            AlertDialog.Builder noCardDialog = new AlertDialog.Builder(this);
            noCardDialog.setMessage(getString(R.string.wp_billing_billpaymentnocreditcarderror));
            noCardDialog.setCancelable(false);
            noCardDialog.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            noCardDialog.show();
        }
        return false;
    }

    /**
     * Determines if the user entered a valid value to be paid
     *
     * @return Whether the amount, card selection and CVV are valid.
     */
    private boolean validatePayment() {
        // For bill payment the amount is checked first, then the card, then the CVV only for a
        // saved card. Other contexts check the card first, then the CVV only when it is required.
        if (paymentContext == PaymentHelper.PaymentContext.BILL_PAYMENT) {
            if (!validateAmount(paymentAmountField)
            || !validateCardSelection(true)) {
                return false;
            }
            return !(cardsAndSettings.isCvvRequired() && selectedCardIndex < savedCardCount) || validateCvv(true);
        }
        if (!validateCardSelection(true)) {
            return false;
        }
        if(cardsAndSettings.isCvvRequired()){
            if(selectedCardIndex < savedCardCount){
                return validateCvv(true);
            }
        }
        return true;
    }

    /**
     * Also records the entered code in securityCode, or clears it when the field is empty, so the
     * refill result carries the latest value.
     */
    private boolean validateCvv(boolean displayErrorMessage) {
        String cvvstring = cvvField.getText().toString();
        if (cvvstring.length() <= 0){
            if (displayErrorMessage) {
                cvvField.setError(getString(R.string.wp_billing_billpaymentnocvverror));
                ScrollView scrollview = findViewById(R.id.wp_billpayment_scrollview);
                scrollview.fullScroll(View.FOCUS_DOWN);//auto scroll down to the cvv entry
                cvvField.requestFocus();
            }
            securityCode = "";
            return false;
        }
        securityCode = cvvField.getText().toString();
        return true;
    }

    /**
     * @return Whether an appropriate amount was entered/selected and a credit card is set for usage.
     */
    private boolean isPaymentReady() {
        // Shows no errors, so it can drive the button state on every change.
        boolean isReady = true;
        if (paymentContext == PaymentHelper.PaymentContext.BILL_PAYMENT) {
            if (!isOtherAmount) {
                isReady = amountSpinner.getSelectedItem() != null;
            }else {
                if (parseEnteredAmount().compareTo(BigDecimal.ZERO) <= 0
                || (isAmountOverDue() && !amountConfirmed)) {
                    isReady = false;
                }
            }
        }

        return isReady;
    }

    /**
     * @return True if the payment is valid.  Shows no error indicators.
     */
    private boolean isPaymentValid() {
        if (!isPaymentReady()) {
            return false;
        }
        if(!validateCardSelection(false)) {
            return false;
        }
        // Uses the CVV box's visibility rather than the saved-card rule, so a hidden CVV box never
        // blocks the button.
        return !cvvContainer.isShown() || validateCvv(false);
    }

    /**
     * Resets elements relating to user amount input.
     */
    private void resetAmountInput(){
        // A new entry needs its own over-due confirmation. The current text is reformatted rather
        // than cleared, so a restored custom amount reappears.
        amountConfirmed = false;
        paymentAmountField.setVisibility(View.VISIBLE);
        // Format decimal value from current fraction and insert as text
        paymentAmountField.setText(AmountFormatter.format(parseEnteredAmount()));
        // Place cursor at back
        paymentAmountField.setSelection(paymentAmountField.getText().length());
        paymentAmountField.requestFocus();
    }

    private void setPaymentButtonEnabled(boolean enabled){
        makePaymentButton.setPseudoEnabled(enabled);
    }

    /**
     * Reads the field as a count of cents. Every non-digit, including a minus sign, is dropped and
     * the digits are shifted two places, so "$1,234.56" gives 123456 and then 1234.56. The result
     * is therefore never negative, and empty or digitless text falls into the catch and gives
     * zero, which is why the "<= 0" checks elsewhere amount to a zero test.
     */
    private BigDecimal parseEnteredAmount() {
        // The contents of the amount field, as a BigDecimal
        BigDecimal enteredAmount;
        try {
            String fieldText = paymentAmountField.getText().toString();
            // Remove everything but digits
            fieldText = fieldText.replaceAll("\\D", "");
            // Create BigDecimal based on digits of text
            enteredAmount =  new BigDecimal(fieldText).scaleByPowerOfTen(-2);
        } catch (Exception e) {
            // Empty or unparsable input counts as zero
            enteredAmount = BigDecimal.ZERO;
        }
        return enteredAmount;
    }

    /**
     * Build the drop down options for the amount selection screen.
     *
     * @return A list of options for the amount drop down.
     */
    private List<PaymentOption> buildAmountOptions(){
        // Options keep this order: amount due first, then outstanding balance and statement
        // balance when present, and Other last, which the amount spinner's listener relies on.
        List<PaymentOption> options = new ArrayList<>();
        PaymentOption opt;
        BigDecimal amt;
        //grab amount due
        amt = billSummary.getAmountDue();
        opt = new PaymentOption(getString(R.string.wp_billing_amountdueselectionlabel), amt);
        options.add(opt);
        //grab outstanding balance
        if (billSummary.hasOutstandingBalance() && !billSummary.isOutstandingBalanceHidden()) {//check if it has an outstanding amount
            amt = billSummary.getOutstandingBalance();
            opt = new PaymentOption(getString(R.string.wp_billing_outstandingbalancelabelsetencecase), amt);
            options.add(opt);
        }
        //grab stmt balance
        //only add statement balance when it is still outstanding and less than the
        //current outstanding amount.
        Statement stmt = billSummary.getStatement();
        if (stmt != null && stmt.isOutstanding() && billSummary.hasOutstandingBalance()) {
            BigDecimal stmtBalance = stmt.getBalance();
            BigDecimal outstanding =  billSummary.getOutstandingBalance();
            // A statement balance is offered only when it is below the outstanding balance, e.g.
            // 100.00 against 250.00; an equal or larger one is left out.
            if (stmtBalance.compareTo(outstanding) < 0) {
                opt = new PaymentOption(getString(R.string.wp_billing_statementbalancelabel), stmtBalance);
                options.add(opt);
            }
        }
        //grab other balance
        opt = new PaymentOption(getString(R.string.wp_billing_otheramountlabel));
        options.add(opt);
        return options;
    }

    /**
     * Shows the payment confirmation screen and returns the result to the calling activity.
     */
    private void onPaymentSuccess(PaymentResponse response) {
        //display the confirmation page
        Intent confInt = new Intent(this, PaymentConfirmationActivity.class);
        confInt.putExtra("CreditCard", selectedCard);
        confInt.putExtra("ConfirmationDetails", response);

        //pass additional information depending on the type of payment being completed.
        if (paymentContext == PaymentHelper.PaymentContext.BILL_PAYMENT) {
            confInt.putExtra("PaymentContext", PaymentHelper.PaymentContext.BILL_PAYMENT.ordinal());
            confInt.putExtra("SelectBill", billSummary);
            //Update the alerts
            AlertsManager.getInstance().refresh(this, ActivityTracker.getCurrentUser());
        } else if (paymentContext == PaymentHelper.PaymentContext.VISIT_PAYMENT) {
            confInt.putExtra("PaymentContext", PaymentHelper.PaymentContext.VISIT_PAYMENT.ordinal());
            confInt.putExtra("SelectedAppt", appointment);
        }

        // The confirmation screen starts before finish so it takes this screen's place, and each
        // context reports back with its own result code and extra.
        startActivity(confInt);
        //Return to the activity that started the payment flow
        if (paymentContext == PaymentHelper.PaymentContext.VISIT_PAYMENT) {
            Intent dataOut = new Intent();
            dataOut.putExtra("CopayPaymentMade", true);
            setResult(100, dataOut);
        } else if (paymentContext == PaymentHelper.PaymentContext.BILL_PAYMENT) {
            Intent dataOut = new Intent();
            dataOut.putExtra("AccountPaymentMade", true);
            setResult(101, dataOut);
        } else if (paymentContext == PaymentHelper.PaymentContext.RX_REFILL) {
            Intent dataOut = new Intent();
            dataOut.putExtra("Success", 1);
            setResult(RESULT_OK, dataOut);
        }
        finish();
    }

    /**
     * The limit is the larger of the amount due and the outstanding balance. With amount due
     * 120.00 and outstanding 80.00 the limit is 120.00, so an entered 150.00 is over. Without
     * amount-due info and with a balance of zero or less, any positive entry is over. Other
     * contexts never count as over. As a side effect this sets amountErrorMessage, which
     * showAmountConfirmDialog displays, so it must run before that dialog is built.
     */
    private boolean isAmountOverDue() {
        if (paymentContext != PaymentHelper.PaymentContext.BILL_PAYMENT) {
            return false;
        }
        //Checks if selected payment amount exceeds the current amount due.
        BigDecimal paymentLimit;
        if (billSummary.getAmountDueInfo() != null
        && billSummary.getAmountDueInfo().getAmount().compareTo(billSummary.getOutstandingBalance()) > 0) {
            paymentLimit = billSummary.getAmountDueInfo().getAmount();
            amountErrorMessage = getString(
                    R.string.wp_billing_billpaymentamounterrorwithamountdue,
                    AmountFormatter.format(billSummary.getAmountDueInfo().getAmount()));
        } else {
            paymentLimit = billSummary.getOutstandingBalance();
            if (paymentLimit.compareTo(BigDecimal.ZERO) > 0) {
                amountErrorMessage = getString(
                        R.string.wp_billing_billpaymentamounterrorwithoutstandingbalancevalue,
                        AmountFormatter.format(billSummary.getOutstandingBalance()));
            } else {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterror);
            }
        }
        return (parseEnteredAmount().compareTo(paymentLimit) > 0);
    }

    /**
     * Helper function to build out the xml request for getting the list of available credit cards.
     *
     * @return The request string.
     */
    private String buildStoredCardsRequest() {
        StringBuilder xmlRequest = new StringBuilder();
        xmlRequest.append(PaymentXmlUtil.getRequestOpenTag("StoredCardsAndSettingsRequest",
                ServiceRequestTask.ServiceType.MyChart_2012_Service));
        // Each context identifies what is being paid with a different element, followed by the
        // Workflow value.
        switch (paymentContext) {
            case BILL_PAYMENT:
                xmlRequest.append(PaymentXmlUtil.buildElement("BillingAccountID", billSummary.getAccount().getAccountId()));
                break;
            case VISIT_PAYMENT:
                xmlRequest.append(PaymentXmlUtil.buildElement("AppointmentDAT", appointment.getDat()));
                break;
            case RX_REFILL:
                xmlRequest.append(PaymentXmlUtil.buildElement("PharmacyID", pharmacy.getId()));
                break;
        }
        xmlRequest.append(PaymentXmlUtil.buildElement("Workflow", Integer.toString(getPaymentType())));
        xmlRequest.append("</StoredCardsAndSettingsRequest>");
        return xmlRequest.toString();
    }

    /**
     * Build the outgoing server request based on the type of payment the user is attempting.
     * @return The string representing the payment request.
     */
    public String buildPaymentRequest() {
        // Only bill and copay payments produce XML; any other context returns the empty string.
        CreditCard card = cardAdapter.getItem(cardSpinner.getSelectedItemPosition());
        String request = "";
        BillPaymentRequest billPay;
        CopayPaymentRequest copay;
        switch (paymentContext) {
            case BILL_PAYMENT:
                billPay = new BillPaymentRequest();
                billPay.setAmount(selectedAmount);

                // Saved cards fill the indexes below savedCardCount, and cards added in this
                // session are appended after them. A lower index is therefore a saved card whose
                // CVV is typed on this screen, while a new card carries the CVV it was entered
                // with.
                if (selectedCardIndex < savedCardCount) {
                    billPay.setSecurityCode(cvvField.getText().toString());
                } else {
                    billPay.setSecurityCode(card.getSecurityCode());
                }
                billPay.setAccountId(billSummary.getAccount().getAccountId());
                switch (billSummary.getBillType()) {
                    case PB:
                        billPay.setBillType(BillPaymentRequest.BillType.ProfessionalBill);
                        break;
                    case HB:
                        billPay.setBillType(BillPaymentRequest.BillType.HospitalBill);
                        break;
                    case SBO:
                        billPay.setBillType(BillPaymentRequest.BillType.SBO);
                        break;
                }

                // A card id of -1 marks a card entered in this session; it is sent in full along
                // with the user's choice to save it. A stored card is sent by id only and is never
                // saved again.
                if (card.getCardId() == -1) {
                    billPay.setNewCard(card);
                    billPay.setSaveCard(card.shouldSaveCard());
                } else {
                    billPay.setStoredCardId(card.getCardId());
                    billPay.setSaveCard(false);
                }

                request = billPay.toXml();
                break;
            case VISIT_PAYMENT:
                copay = new CopayPaymentRequest();

                copay.setAmount(appointment.getCopay().getAmount());
                copay.setAppointmentDat(appointment.getDat());

                copay.setBillType(BillPaymentRequest.BillType.Copay);

                if (card.getCardId() == -1) {
                    copay.setNewCard(card);
                    copay.setSaveCard(card.shouldSaveCard());
                    copay.setSecurityCode(card.getSecurityCode());
                } else {
                    copay.setStoredCardId(card.getCardId());
                    copay.setSaveCard(false);
                    copay.setSecurityCode(cvvField.getText().toString());
                }

                request = copay.toXml();
                break;
        }
        return request;
    }

    /**
     * Return the default landing page view
     * @return null
     */
    @Override
    protected Object getPageStartObject() { return null; }

    @Override
    protected boolean isViewPopulated() {
        return cardsLoaded;
    }

    @Override
    protected boolean isDataLoaded() {
        return settingsLoaded;
    }

    @Override
    protected boolean loadFromPageStartObject(Object pageStartObject) {/*do nothing*/ return false;}


    @Override
    public void loadData() { // Trigger loading stored cards from web service call
        if(cardsAndSettings == null){
            //We do not have payment cards loaded, so we will get them from the server.
            loadStoredCards();
        }
        else {
            //The stored cards were probably loaded from a saved instance, use the settings we  have.
            setupCards();
            settingsLoaded = true;
            populateView();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.wp_bil_credit_card_payment;
    }

    /**
     * Inflate layout, prepare views, and set up onClick listeners.
     */
    @Override
    protected void setupViews() {
        // Add loading view
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a root attaches the loading layout to it and returns the root, hence the
        // lookup of the container inside it.
        loadingView = inflater.inflate(R.layout.wp_loading_dialog,
                (ViewGroup) findViewById(R.id.wp_billpayment_rootparent)).findViewById(R.id.Loading_Container);

        cvvContainer = findViewById(R.id.wp_billpayment_cvvcard);
        View cvvLabel = cvvContainer.findViewById(R.id.wp_billpayment_txtcvvlabel);
        cvvField = cvvContainer.findViewById(R.id.wp_billpayment_txtcvv);

        cardContainer = findViewById(R.id.wp_billpayment_creditcardcard);
        cardSpinner = cardContainer.findViewById(R.id.wp_billpayment_cardsspinner);
        makePaymentButton = findViewById(R.id.wp_billpayment_makepaymentbutton);
        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An over-due custom amount has to be confirmed in the dialog first; until then
                // the click does nothing.
                if (!isAmountOverDue() || amountConfirmed) {
                    if (validatePayment()) {
                        // Refill payments are not sent from this screen. The chosen card list,
                        // index, saved count and CVV go back on the starting intent under the same
                        // keys onCreateActivity reads, so reopening the screen with that intent
                        // restores the selection.
                        if (paymentContext == PaymentHelper.PaymentContext.RX_REFILL) {
                            //pass the data back to pay rx refill for processing
                            Intent intent = getIntent();
                            intent.putExtra("CreditCardsAndSettings", cardsAndSettings);
                            intent.putExtra("SelectedCardIndex", selectedCardIndex);
                            intent.putExtra("SavedCardCount", savedCardCount);
                            // A card added in this session carries its own CVV. The bounds check
                            // keeps an index at or past the end of the list away from get().
                            if (selectedCardIndex >= savedCardCount && selectedCardIndex < cardsAndSettings.getCards().size()) {
                                securityCode = cardsAndSettings.getCards().get(selectedCardIndex).getSecurityCode();
                            }

                            intent.putExtra("SecurityCode", securityCode);

                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showPaymentConfirmation();
                            if (confirmationDialog != null) {
                                confirmationDialog.show();
                            }
                        }
                    }
                }
            }
        });
        // Fires even when the same row is picked again, so reselecting the add-card row reopens
        // AddNewCardActivity.
        cardSpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        cvvLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cvvField.requestFocus();
                inputMethodManager.showSoftInput(cvvField, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        cvvField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        IPETheme theme = ContextProvider.getCurrentTheme();
        if(theme != null) {
            View rootParent = findViewById(R.id.wp_billpayment_rootparent);
            rootParent.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Fires the amount spinner's closed event when the window regains focus after it was opened.
     * @param hasFocus Whether the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The open drop-down takes window focus, so regaining focus after the spinner was opened
        // is treated as the spinner closing.
        if (amountSpinner != null) {
            if (amountSpinner.hasBeenOpened() && hasFocus) {
                amountSpinner.performClosedEvent();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // No functionality here
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        View view =  cardSpinner.getSelectedView();
        // Position cards.size() is the add-card row that follows the cards. Choosing it opens
        // AddNewCardActivity without changing selectedCardIndex, so a cancelled add can return the
        // spinner to the previous card.
        if (position == cardsAndSettings.getCards().size()) {//add card was selected.
            //show add credit card activity over the top of payment screen
            onAddCardButtonClick(view);
        } else {
            selectedCardIndex = position;
            cardAdapter.setSelectedIndex(selectedCardIndex);
        }
        updateCvvVisibility();
        setPaymentButtonEnabled(isPaymentValid());
    }
    public enum CardBrand {
        VISA(1), MASTERCARD(2), AMERICAN_EXPRESS(3), DISCOVER(4), DINNER_CLUB(5);

        private int value;
        CardBrand(int value) {
            this.value = value;
        }

        /**
         * Maps a brand value to its icon view id. Values outside 1 to 5 give 0, which no view
         * carries, so showCardBrandIcons skips them. These cases must stay in step with the
         * constants' values.
         */
        public static int getViewId(int value) {
            int viewId = 0;
            switch (value){
                case 1:
                    viewId = R.id.wp_allowedcardbrand_visa;
                    break;
                case 2:
                    viewId = R.id.wp_allowedcardbrand_mastercard;
                    break;
                case 3:
                    viewId = R.id.wp_allowedcardbrand_americanexpress;
                    break;
                case 4:
                    viewId = R.id.wp_allowedcardbrand_discover;
                    break;
                case 5:
                    viewId = R.id.wp_allowedcardbrand_dinersclub;
                    break;
            }
            return viewId;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Removes focus from the payment amount or CVV field and hides the keyboard.
     * @param view View whose window token is used to hide the keyboard.
     */
    public void removeFocus(View view) {
        if(getCurrentFocus() != null) {
            // Only the amount or CVV field gives up focus here; focus anywhere else is left alone.
            if (getCurrentFocus().getId() == R.id.wp_billpayment_txtpaymentamount) {
                paymentAmountField.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else if(getCurrentFocus().getId() == R.id.wp_billpayment_txtcvv) {
                cvvField.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
