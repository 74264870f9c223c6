package epic.mychart.android.library.prelogin;

import android.content.Context;

/**
 * The context the login work of a screen runs in: the screen itself.
 */
public class LoginContextProvider
{
    public static Context get(Context context)
    {
        return context;
    }
}
