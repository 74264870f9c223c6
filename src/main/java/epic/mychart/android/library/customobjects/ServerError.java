package epic.mychart.android.library.customobjects;

/**
 * A failed request to the organization's server: no answer, an HTTP error or an answer that can't be read.
 */
public class ServerError
{
    private final String message;

    public ServerError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
