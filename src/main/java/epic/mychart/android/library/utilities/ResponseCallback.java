package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServerError;

/**
 * Receives the answer of a ServiceRequestTask on the main thread.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onFailure(ServerError e);
}
