package epic.mychart.android.library.medications;

import android.content.Context;

/**
 * The texts a medication is shown with.
 */
public class MedicationDisplayHelper {

    public static CharSequence getTitle(Medication medication, Context context) {
        return medication.getName();
    }

    /**
     * @return the instructions for taking the medication.
     */
    public static String getDescription(Medication medication, Context context) {
        return medication.getInstructions();
    }
}
