package epic.mychart.android.library.sharedmodel;

/**
 * A department of the organization, e.g. where a visit takes place.
 */
public class Department {
    private final String name;

    public Department(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
