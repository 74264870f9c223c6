/*
 * Wraps a list of servers of any type T, and getServers returns that same list.
 */
package epic.mychart.android.library.customobjects;

import java.util.List;

public class ServerListResult<T>
{
    private final List<T> servers;

    public ServerListResult(List<T> servers)
    {
        this.servers = servers;
    }

    public List<T> getServers()
    {
        return servers;
    }
}
