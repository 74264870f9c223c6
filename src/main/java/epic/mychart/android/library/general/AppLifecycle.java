package epic.mychart.android.library.general;

public class AppLifecycle
{
    public static void onAppStarted()
    {
        // Nothing runs in the background of this app that would need starting.
    }
}
