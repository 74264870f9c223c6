package epic.mychart.android.library.customobjects;

/**
 * The signed-in user, as the server answered the login.
 */
public class User
{
    private final String id;
    private final String name;

    public User(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
