package epic.mychart.android.library.billing;

/**
 * A billing account: whose bills it holds, where it is billed from and its number.
 */
public class Account {
    private final String accountId;
    private final String name;
    private final String serviceArea;

    public Account(String accountId, String name, String serviceArea) {
        this.accountId = accountId;
        this.name = name;
        this.serviceArea = serviceArea;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getServiceArea() {
        return serviceArea;
    }
}
