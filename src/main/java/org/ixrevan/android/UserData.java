package org.ixrevan.android;

/**
 * The signed-in user's balance and VK address, as account/info gives them.
 */
public class UserData {
    /**
     * The server's string, shown as is; never parsed as a number here.
     */
    private String balance;
    private String vkUrl;

    public UserData(String balance, String vkUrl) {
        this.balance = balance;
        this.vkUrl = vkUrl;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getVkUrl() {
        return vkUrl;
    }
}
