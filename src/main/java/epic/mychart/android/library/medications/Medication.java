/*
 * Holds one medication's key, name and instructions, fixed at construction; MedicationLookup
 * matches on the key and MedicationDisplayHelper shows the name and instructions.
 */
package epic.mychart.android.library.medications;

/**
 * One of a patient's medications.
 */
public class Medication {
    private final String key;
    private final String name;
    private final String instructions;

    public Medication(String key, String name, String instructions) {
        this.key = key;
        this.name = name;
        this.instructions = instructions;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }
}
