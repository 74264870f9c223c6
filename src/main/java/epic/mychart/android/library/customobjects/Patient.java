package epic.mychart.android.library.customobjects;

import java.util.List;

import epic.mychart.android.library.medications.Medication;

/**
 * A patient whose record the signed-in user may see: the user themself, or someone they are a proxy for.
 */
public class Patient
{
    private final String name;
    private final List<Medication> medications;

    public Patient(String name, List<Medication> medications)
    {
        this.name = name;
        this.medications = medications;
    }

    public String getName()
    {
        return name;
    }

    public List<Medication> getMedications()
    {
        return medications;
    }
}
