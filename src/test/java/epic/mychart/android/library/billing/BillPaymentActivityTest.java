/*
 * Robolectric tests of BillPaymentActivity against the local org server. Each test starts the
 * server, sometimes from a copy of its data with stored cards removed, signs in through
 * TestSupport, starts the screen with an Intent for one payment context and waits for loading to
 * end. Helpers set spinners and the security code, press pay, read dialogs and feed
 * AddNewCardActivity's result back in. The tests cover bill, visit and refill payments, amount
 * limits, error messages, state kept across recreation, the request XML and the parsing of server
 * responses. The @After method stops the last server started.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.OrgServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.TestSupport;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.medications.Pharmacy;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.PaymentXmlUtil;

/**
 * The payment screen started by its Intent against the server stand-in (stubs/), signed in as alice of RIVERBEND
 * (account 1001: outstanding 250.00; cards 7 Visa 1111 code 123 and 8 Mastercard 4444 code 456; visit 65001).
 */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentActivityTest {
    private OrgServer server;
    private BillPaymentActivity activity;

    /**
     * This runs after every test, so a test that fails midway still shuts its server down.
     * missingCardOrSecurityCodeShowsItsError also calls it directly before starting a second
     * server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    // ---- starting the screen

    /** Starts the server (without alice's stored cards when cardless) and signs alice in. */
    private void startServer(boolean cardless) throws Exception {
        // Removing both stored-card entries leaves the user with no saved card, so the screen
        // offers its add-card button instead.
        startServer("RIVERBEND", "alice", "apple123", cardless ? new String[] {"card.RIVERBEND.7", "card.RIVERBEND.8"}
                : new String[0]);
    }

    /** Starts the server without the given stored cards and signs the user in. */
    private void startServer(String org, String user, String password, String... removedCards) throws Exception {
        Path data = Paths.get("stubs/org-server.properties");
        // With no removals the shared data file is used as it is. Otherwise a temporary copy is
        // written, so the shared file is never changed.
        if (removedCards.length > 0) {
            Properties p = new Properties();
            try (FileReader in = new FileReader(data.toFile())) {
                p.load(in);
            }
            for (String card : removedCards) {
                p.remove(card);
            }
            // deleteOnExit removes the copy when the JVM ends, not at the end of the test.
            File copy = File.createTempFile("org-server", ".properties");
            copy.deleteOnExit();
            try (FileWriter out = new FileWriter(copy)) {
                p.store(out, null);
            }
            data = copy.toPath();
        }
        // The server must be running before signIn, which reads the organization's phonebook entry
        // from it and logs in through it.
        server = TestSupport.startServer(data);
        TestSupport.signIn(org, user, password);
    }

    /**
     * This builds a professional bill for account 1001 with 75.00 due and an outstanding balance
     * of 250.00. The statement balance and the amount-due info vary by test, and these numbers
     * feed the amount rows asserted below.
     */
    private static BillSummary bill(BillSummary.AmountDueInfo amountDueInfo, String statementBalance) {
        return new BillSummary(new Account("1001", "Alice Moss", "Riverbend Physicians Group"), BillSummary.BillType.PB,
                new BigDecimal("75.00"), new BigDecimal("250.00"), false,
                new Statement(new BigDecimal(statementBalance), true), amountDueInfo);
    }

    /**
     * The payment context travels as the enum's ordinal, so the extra is an int rather than a
     * name.
     */
    private static Intent intent(PaymentHelper.PaymentContext context) {
        return new Intent().putExtra("PaymentContext", context.ordinal());
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(BillPaymentActivity.class, intent).setup().get();
        // The screen is used only after Loading_Container has gone, meaning its initial loading
        // has finished.
        waitFor(() -> view(R.id.Loading_Container).getVisibility() == View.GONE);
    }

    private void startBill(boolean cardless) throws Exception {
        startServer(cardless);
        start(intent(PaymentHelper.PaymentContext.BILL_PAYMENT).putExtra("SelectBill", bill(null, "200.00")));
    }

    // ---- using it

    private static void waitFor(BooleanSupplier condition) {
        // This runs up to 500 rounds of 20 ms of looper time plus 10 ms of real sleep. The sleep
        // is needed because requests run on real pool threads and post their answers to the
        // looper. If the condition still fails after that, the test fails with a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * 100 ms of looper time lets posted UI work run, such as the spinner's selection callback and
     * newly shown dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The cast is to whatever type the caller assigns the result to, so a wrong type fails only
     * where the value is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Passing null leaves the security code field untouched, for cases where the code comes from a
     * new card or isn't asked for. An empty string clears the field so the missing-code error can
     * be tested.
     */
    private void pay(String cvv) {
        if (cvv != null) {
            ((EditText) view(R.id.wp_billpayment_txtcvv)).setText(cvv);
        }
        view(R.id.wp_billpayment_makepaymentbutton).performClick();
        idle();
    }

    /**
     * This returns the most recently shown dialog as an AndroidX AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Confirms the payment dialog and waits for the server's answer. */
    private void confirm() {
        // The confirmation dialog is captured first so the wait can tell a newly shown dialog,
        // such as the decline message, apart from it.
        AlertDialog confirmation = dialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the screen finishes after a successful payment or when a different
        // AlertDialog appears. Which of the two happens depends on the server's answer.
        waitFor(() -> activity.isFinishing()
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirmation);
    }

    private static String row(Spinner spinner, int position) {
        // The row's view is built straight from the adapter, so rows can be read without opening
        // the spinner's popup. This relies on each row view being a TextView.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    /** Runs AddNewCardActivity from the started intent, enters a Visa card and hands the result back. */
    private Intent addCard(boolean save) {
        // This fails if the screen started no activity for a result, and the class check makes
        // sure it was the add-card screen.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddNewCardActivity.class.getName(), started.getComponent().getClassName());
        AddNewCardActivity addCard = Robolectric.buildActivity(AddNewCardActivity.class, started).setup().get();
        ((EditText) addCard.findViewById(R.id.wp_addcard_number)).setText("4111111111119876");
        ((EditText) addCard.findViewById(R.id.wp_addcard_name)).setText("Alice Moss");
        ((EditText) addCard.findViewById(R.id.wp_addcard_expiration)).setText("10/2030");
        ((EditText) addCard.findViewById(R.id.wp_addcard_cvv)).setText("321");
        ((android.widget.CheckBox) addCard.findViewById(R.id.wp_addcard_save)).setChecked(save);
        // Pressing add sets the add-card screen's result. receiveResult then delivers that code
        // and intent to the payment screen's onActivityResult.
        addCard.findViewById(R.id.wp_addcard_addbutton).performClick();
        Intent result = shadowOf(addCard).getResultIntent();
        shadowOf(activity).receiveResult(started, shadowOf(addCard).getResultCode(), result);
        idle();
        // The result is returned so tests can inspect the newCard extra it carries.
        return result;
    }

    // ---- the jobs

    @Test
    public void billPaymentWithSavedCard() throws Exception {
        startBill(false);
        Spinner cards = view(R.id.wp_billpayment_cardsspinner);
        // The two stored cards are followed by the fixed add-a-new-card row.
        assertEquals(Arrays.asList("Visa ending in 1111", "Mastercard ending in 4444", "Add a new card"),
                Arrays.asList(row(cards, 0), row(cards, 1), row(cards, 2)));
        Spinner amounts = view(R.id.wp_billpayment_paymentamountselection);
        // 75.00 due and the 250.00 balance come from bill(). The 200.00 statement balance is
        // listed because it is lower than the balance;
        // overDueLimitIsTheLargerOfAmountDueAndBalance covers the opposite case.
        assertEquals(Arrays.asList("Amount due: $75.00", "Outstanding balance: $250.00", "Statement balance: $200.00",
                "Other amount"), Arrays.asList(row(amounts, 0), row(amounts, 1), row(amounts, 2), row(amounts, 3)));
        assertEquals("Account #1001", ((TextView) view(R.id.wp_billpayment_accountnumber)).getText().toString());

        // Row 0 is selected by default in both spinners: the amount due, paid with the first
        // stored card.
        pay("123");
        assertEquals("Pay $75.00 with your Visa card ending in 1111?", message(dialog()));
        confirm();

        // A bill payment finishes the screen with a result for its caller and starts the
        // confirmation screen as a separate activity.
        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("AccountPaymentMade", false));
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PaymentConfirmationActivity.class, confirmation).setup().get();
        // (?s) lets .* cross line breaks in the message. The confirmation number must be exactly
        // eight digits.
        assertTrue(((TextView) screen.findViewById(R.id.wp_billpayment_confirmationmessage)).getText().toString()
                .matches("(?s)Thank you. Your payment of \\$75.00 with your Visa card ending in 1111 .*number: \\d{8}"));
        // 250.00 outstanding minus the 75.00 paid leaves 175.00 on the server.
        assertEquals(new BigDecimal("175.00"), server.getBalance("RIVERBEND", "1001"));
    }

    @Test
    public void otherAmountIsEnteredAsCentsAndChecked() throws Exception {
        startBill(false);
        // Row 3 is Other amount, and choosing it shows the amount field.
        select(R.id.wp_billpayment_paymentamountselection, 3);
        EditText amount = view(R.id.wp_billpayment_txtpaymentamount);
        assertEquals(View.VISIBLE, amount.getVisibility());
        // Typed digits are read as cents, so typing 1, 2, 3 and 4 gives $12.34.
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            amount.append(digit);
        }
        assertEquals("$12.34", amount.getText().toString());

        // Zero cents is rejected when paying, as a field error rather than a dialog.
        amount.setText("0");
        pay("123");
        assertEquals("Enter an amount greater than $0.00.", amount.getError().toString());

        // 30000 cents is $300.00, above the 250.00 balance, so pressing Done asks for confirmation
        // first.
        amount.setText("30000");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Your outstanding balance is $250.00. Do you want to pay more than that?", message(dialog()));
        // Accepting keeps $300.00, so the next pay goes straight to the payment confirmation.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pay("123");
        assertEquals("Pay $300.00 with your Visa card ending in 1111?", message(dialog()));

        // The row is selected again before the large amount is typed. 100000000001 cents is
        // $1,000,000,000.01, one cent over the limit named in the error.
        select(R.id.wp_billpayment_paymentamountselection, 3);
        amount.setText("100000000001");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("The amount cannot be more than $1,000,000,000.00.", amount.getError().toString());
    }

    @Test
    public void declinedPaymentShowsMessageAndButtonWorksAgain() throws Exception {
        // The server declines security code 999, as the message that follows shows.
        startBill(false);
        pay("999");
        confirm();
        assertEquals("Your payment was declined. Check the card details and try again, or use another card.",
                message(dialog()));
        // After a decline the screen stays open and the balance on the server is still 250.00.
        assertFalse(activity.isFinishing());
        assertEquals(new BigDecimal("250.00"), server.getBalance("RIVERBEND", "1001"));

        // Once the error is dismissed, the pay button has to open a fresh confirmation, which
        // shows the screen accepts input again.
        dialog().dismiss();
        pay("123");
        assertEquals("Pay $75.00 with your Visa card ending in 1111?", message(dialog()));
    }

    @Test
    public void newCardWhenThereIsNoneIsPaidWithAndSaved() throws Exception {
        // With no stored cards, the add-card button shows, and the allowed-brand icons follow the
        // server's settings: Discover is shown and Diners Club is hidden.
        startBill(true);
        assertEquals(View.VISIBLE, view(R.id.wp_billpayment_addnewcardbutton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.wp_allowedcardbrand_discover).getVisibility());
        assertEquals(View.GONE, view(R.id.wp_allowedcardbrand_dinersclub).getVisibility());

        view(R.id.wp_billpayment_addnewcardbutton).performClick();
        Intent newCard = addCard(true);
        // A card that isn't stored yet carries the id -1.
        assertEquals(-1, ((CreditCard) newCard.getParcelableExtra("newCard")).getCardId());
        // The security code row is hidden because the new card brings the code entered on the
        // add-card screen.
        assertEquals(View.GONE, view(R.id.wp_billpayment_cvvcard).getVisibility());

        pay(null);
        assertEquals("Pay $75.00 with your Visa card ending in 9876?", message(dialog()));
        confirm();
        assertEquals(101, shadowOf(activity).getResultCode());
        // The card is saved because addCard(true) ticked the save box. The user had no stored card
        // before, so there is now exactly one.
        assertEquals(1, server.getStoredCardIds("RIVERBEND", "alice").size());
    }

    @Test
    public void newCardFromAddCardRowIsPaidWithNotSaved() throws Exception {
        startBill(false);
        // Choosing the add-a-new-card row starts the add-card screen, and once it returns, that
        // row shows the new card.
        select(R.id.wp_billpayment_cardsspinner, 2);
        addCard(false);
        assertEquals("Visa ending in 9876", row(view(R.id.wp_billpayment_cardsspinner), 2));

        pay(null);
        confirm();
        assertEquals(new BigDecimal("175.00"), server.getBalance("RIVERBEND", "1001"));
        // Because the card isn't saved, the stored cards stay 7 and 8, while the balance still
        // drops to 175.00.
        assertEquals(Arrays.asList("7", "8"), server.getStoredCardIds("RIVERBEND", "alice"));
    }

    @Test
    public void copayForVisit() throws Exception {
        startServer(false);
        // The appointment carries its own time zone. The title is checked only by its prefix, so
        // the formatted date doesn't affect the result.
        TimeZone zone = TimeZone.getTimeZone("America/Chicago");
        start(intent(PaymentHelper.PaymentContext.VISIT_PAYMENT).putExtra("SelectedAppt", new Appointment("65001",
                new Appointment.VisitType("Office Visit"), new Date(1752503400000L), zone,
                new Appointment.Provider("Nora Hale, MD"), new Department("Riverbend Family Medicine"),
                new Appointment.Copay(new BigDecimal("25.00")))));
        assertTrue(((TextView) view(R.id.wp_billpayment_copaytitle)).getText().toString().startsWith("Office Visit on "));
        assertEquals("$25.00", ((TextView) view(R.id.wp_billpayment_copayamount)).getText().toString());

        pay("123");
        assertEquals("Pay $25.00 with your Visa card ending in 1111?", message(dialog()));
        confirm();
        // A copay ends with result 100 and the CopayPaymentMade flag, where a bill payment ends
        // with 101 and AccountPaymentMade.
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("CopayPaymentMade", false));
        assertTrue(server.isCopayPaid("RIVERBEND", "65001"));
    }

    private Intent refill() {
        // A refill passes the medication ids, the amount and the pharmacy. The screen then returns
        // the chosen card to its caller instead of making a payment.
        return intent(PaymentHelper.PaymentContext.RX_REFILL)
                .putStringArrayListExtra("RefillMedicationInformation", new ArrayList<>(Arrays.asList("RX1001")))
                .putExtra("RefillPaymentInformation", new BigDecimal("12.50"))
                .putExtra("SelectedPharmacy", new Pharmacy("P10"));
    }

    @Test
    public void refillReturnsChosenCardOnStartingIntent() throws Exception {
        startServer(false);
        start(refill());
        assertEquals("Lisinopril 10 mg tablet", ((TextView) view(R.id.wp_billpayment_medtitle)).getText().toString());
        assertEquals("$12.50", ((TextView) view(R.id.wp_billpayment_refillamountdue)).getText().toString());

        // This selects the second stored card, whose code is 456.
        select(R.id.wp_billpayment_cardsspinner, 1);
        pay("456");
        // For a refill, pay sets RESULT_OK at once without a confirmation dialog. The result holds
        // the card index, the number of saved cards, the typed code, the pharmacy and the loaded
        // cards and settings.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("SelectedCardIndex", -1));
        assertEquals(2, result.getIntExtra("SavedCardCount", -1));
        assertEquals("456", result.getStringExtra("SecurityCode"));
        assertEquals("P10", ((Pharmacy) result.getParcelableExtra("SelectedPharmacy")).getId());
        assertEquals(2, ((CreditCardsAndSettings) result.getParcelableExtra("CreditCardsAndSettings")).getCards().size());

        // Starting again from the result intent has to restore the chosen card and the typed code,
        // not the defaults.
        start(result);
        assertEquals(1, ((Spinner) view(R.id.wp_billpayment_cardsspinner)).getSelectedItemPosition());
        assertEquals("456", ((EditText) view(R.id.wp_billpayment_txtcvv)).getText().toString());
    }

    @Test
    public void refillWithoutCardsClosesWhenAddingIsCancelled() throws Exception {
        startServer(true);
        start(refill());
        // With no card to pay with, cancelling the add-card screen closes the payment screen.
        view(R.id.wp_billpayment_addnewcardbutton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCardOrSecurityCodeShowsItsError() throws Exception {
        // With no stored card and none added, paying shows a dialog rather than a field error.
        startBill(true);
        pay(null);
        assertEquals("Choose a card to pay with or add a new one.", message(dialog()));

        // The first server is stopped by hand because the field is about to be replaced, and
        // @After stops only the last server started.
        stopServer();
        startBill(false);
        // An empty code with a stored card selected puts the error on the code field.
        pay("");
        assertEquals("Enter the security code of the card.",
                ((EditText) view(R.id.wp_billpayment_txtcvv)).getError().toString());
    }

    @Test
    public void copayWithoutCardWhereNoSecurityCodeIsAskedShowsNoCardError() throws Exception {
        // This is the second organization, with its one stored card removed. It doesn't ask for a
        // security code, so the error can only come from the missing card.
        startServer("HARBOR", "m1001", "4821", "card.HARBOR.21");
        start(intent(PaymentHelper.PaymentContext.VISIT_PAYMENT).putExtra("SelectedAppt", new Appointment("77001",
                new Appointment.VisitType("Annual Physical"), new Date(1754147700000L), TimeZone.getTimeZone("UTC"),
                new Appointment.Provider("June Bell, NP"), new Department("Harbor Lake Primary Care"),
                new Appointment.Copay(new BigDecimal("15.00")))));
        pay(null);
        assertEquals("Choose a card to pay with or add a new one.", message(dialog()));
        assertFalse(activity.isFinishing());
        // No result is set, so the caller sees no payment.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void recreatedScreenKeepsCustomAmount() throws Exception {
        startServer(false);
        // The controller is kept so the same activity can be recreated, as on a configuration
        // change.
        ActivityController<BillPaymentActivity> controller = Robolectric.buildActivity(BillPaymentActivity.class,
                intent(PaymentHelper.PaymentContext.BILL_PAYMENT).putExtra("SelectBill", bill(null, "200.00"))).setup();
        activity = controller.get();
        waitFor(() -> view(R.id.Loading_Container).getVisibility() == View.GONE);
        select(R.id.wp_billpayment_paymentamountselection, 3);
        ((EditText) view(R.id.wp_billpayment_txtpaymentamount)).setText("1234");
        // recreate saves and restores instance state. The typed 1234 has to come back as $12.34
        // with Other amount still selected.
        activity = controller.recreate().get();
        idle();
        pay("123");
        assertEquals("Pay $12.34 with your Visa card ending in 1111?", message(dialog()));
    }

    // ---- the rules the screen rests on

    @Test
    public void overDueLimitIsTheLargerOfAmountDueAndBalance() throws Exception {
        startServer(false);
        // The amount due of 300.00 now exceeds the 250.00 balance, and the statement balance
        // equals the balance.
        start(intent(PaymentHelper.PaymentContext.BILL_PAYMENT)
                .putExtra("SelectBill", bill(new BillSummary.AmountDueInfo(new BigDecimal("300.00")), "250.00")));
        Spinner amounts = view(R.id.wp_billpayment_paymentamountselection);
        // Only three rows remain (amount due, balance and Other amount), so Other amount moves to
        // position 2.
        assertEquals("statement balance not lower than the balance is left out", 3, amounts.getAdapter().getCount());
        select(R.id.wp_billpayment_paymentamountselection, 2);
        EditText amount = view(R.id.wp_billpayment_txtpaymentamount);
        // 29000 cents is $290.00. That is above the balance but under the 300.00 due, so pay goes
        // straight to the confirmation.
        amount.setText("29000");
        pay("123");
        assertEquals("Pay $290.00 with your Visa card ending in 1111?", message(dialog()));
        dialog().dismiss();

        select(R.id.wp_billpayment_paymentamountselection, 2);
        // 31000 cents is $310.00. That exceeds 300.00, the larger of the amount due and the
        // balance, so the question names the amount due.
        amount.setText("31000");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("The amount due is $300.00. Do you want to pay more than that?", message(dialog()));
    }

    @Test
    public void savedCardTakesTypedCodeAndNewCardItsOwn() throws Exception {
        startBill(false);
        pay("123");
        // The request is built after pay so it picks up the selected card and the typed code.
        String saved = activity.buildPaymentRequest();
        // A stored card is sent by its id, together with the code typed on the screen and SaveCard
        // set to false.
        assertTrue(saved, saved.contains("<AccountID>1001</AccountID><BillType>ProfessionalBill</BillType>"
                + "<Amount>75.00</Amount><StoredCardID>7</StoredCardID><SecurityCode>123</SecurityCode>"
                + "<SaveCard>false</SaveCard></BillPaymentRequest>"));

        select(R.id.wp_billpayment_cardsspinner, 2);
        addCard(true);
        pay(null);
        String added = activity.buildPaymentRequest();
        // A new card is sent in full with the code from the add-card screen, and SaveCard is true
        // because addCard(true) ticked the save box.
        assertTrue(added, added.contains("<NewCard><Brand>1</Brand><Number>4111111111119876</Number><Name>Alice Moss</Name>"
                + "<Expiration>10/2030</Expiration></NewCard><SecurityCode>321</SecurityCode><SaveCard>true</SaveCard>"));
    }

    @Test
    public void copayRequestXmlAndEscaping() {
        // The request is built by hand without the screen. The amount 25 has to come out with two
        // decimals, and the code's XML special characters have to be escaped.
        CopayPaymentRequest copay = new CopayPaymentRequest();
        copay.setAppointmentDat("65001");
        copay.setBillType(BillPaymentRequest.BillType.Copay);
        copay.setAmount(new BigDecimal("25"));
        copay.setStoredCardId(7);
        copay.setSecurityCode("<&>");
        assertEquals("<CopayPaymentRequest xmlns=\"urn:patient-portal:services:2012\"><AppointmentDAT>65001</AppointmentDAT>"
                + "<BillType>Copay</BillType><Amount>25.00</Amount><StoredCardID>7</StoredCardID>"
                + "<SecurityCode>&lt;&amp;&gt;</SecurityCode><SaveCard>false</SaveCard></CopayPaymentRequest>", copay.toXml());
    }

    @Test
    public void responsesAreParsed() {
        // parse finds the named element inside the envelope and fills the class from its children.
        // The &amp; in the card name comes back as a plain ampersand.
        CreditCardsAndSettings settings = PaymentXmlUtil.parse("<Envelope><StoredCardsAndSettingsResponse>"
                + "<CvvRequired>false</CvvRequired><SavingCardAllowed>true</SavingCardAllowed><AllowedCardBrands>"
                + "<Category><Value>5</Value><Title>Diners Club</Title></Category></AllowedCardBrands><Cards><CreditCard>"
                + "<CardId>9</CardId><Brand>3</Brand><LastDigits>0005</LastDigits><Name>P &amp; R</Name>"
                + "<Expiration>03/2030</Expiration></CreditCard></Cards></StoredCardsAndSettingsResponse></Envelope>",
                "StoredCardsAndSettingsResponse", CreditCardsAndSettings.class);
        assertFalse(settings.isCvvRequired());
        assertTrue(settings.isSavingCardAllowed());
        assertEquals(5, settings.getAllowedCardBrands().get(0).getValue());
        CreditCard card = settings.getCards().get(0);
        // The numeric brand is mapped to a CardBrand constant rather than kept as a number.
        assertEquals(Arrays.asList(9, BillPaymentActivity.CardBrand.AMERICAN_EXPRESS, "0005", "P & R"),
                Arrays.asList(card.getCardId(), card.getBrand(), card.getLastDigits(), card.getName()));
        // A parsed stored card has no security code.
        assertNull(card.getSecurityCode());

        // An empty ConfirmationNumber element doesn't stop parsing, and the status text is mapped
        // to the Declined constant.
        PaymentResponse declined = PaymentXmlUtil.parse("<PaymentResponse><Status>Declined</Status><ConfirmationNumber>"
                + "</ConfirmationNumber><Amount>12.34</Amount></PaymentResponse>", "PaymentResponse", PaymentResponse.class);
        assertEquals(PaymentResponse.Status.Declined, declined.getStatus());
    }
}
