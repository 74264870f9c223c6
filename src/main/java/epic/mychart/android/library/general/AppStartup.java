package epic.mychart.android.library.general;

public class AppStartup
{
    public static void initialize()
    {
        // The app has nothing to prepare before the login pages show.
    }
}
