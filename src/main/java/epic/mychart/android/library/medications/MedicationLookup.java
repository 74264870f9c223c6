package epic.mychart.android.library.medications;

import epic.mychart.android.library.customobjects.Patient;

/**
 * Finds a patient's medication by its key.
 */
public class MedicationLookup {

    /**
     * @return the patient's medication with this key, or null when the patient has none with it.
     */
    public static Medication findMedication(String medicationKey, Patient patient) {
        for (Medication medication : patient.getMedications()) {
            if (medication.getKey().equals(medicationKey)) {
                return medication;
            }
        }
        return null;
    }
}
