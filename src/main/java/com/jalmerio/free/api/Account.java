/*
 * Keeps one process-wide account, loaded from the "account" preferences on first use. The
 * constructor makes and stores a random temp login once per install, and later starts read it
 * back; the temp password is derived from it on each call and never stored. Account id, key and
 * temp flag change only in memory through their setters until saveAccount writes all three, while
 * saveServer writes the current server index alone. User login, VPN credentials and the server
 * list live only in memory, so a new process starts without them.
 */
package com.jalmerio.free.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.jalmerio.free.logic.JalmeRioApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's account on the API server, kept in the app's SharedPreferences: the temporary login
 * made on the first start, the account id and key that the server gives for it, and the chosen
 * server. The VPN credentials and the server list come with each GetData and stay in memory.
 */
public class Account {
    // Salts that the app shares with the API server
    private static final String SALT_TEMP_PASSWORD = "jalmerio-temp-password";
    private static final String SALT_GET_ACCOUNT = "jalmerio-get-account";
    private static final String SALT_CREATE_ACCOUNT = "jalmerio-create-account";

    /**
     * Package-private so tests can drop it and force a reload from the preferences.
     */
    static Account instance;

    private final SharedPreferences prefs;
    private final String tempLogin;
    private String accountId;
    private String accountKey;
    private boolean tempFlag;
    private String userLogin;
    private String userPassword;
    private String vpnLogin;
    private String vpnPassword;
    /**
     * Empty until setServers, so getCurrentServer returns null before the first list arrives.
     */
    private List<Server> servers = new ArrayList<>();
    /**
     * Callers write this directly and then call saveServer to keep it.
     */
    public int currentServer;

    public static synchronized Account getInstance() {
        if (instance == null) {
            instance = new Account(JalmeRioApplication.getContext());
        }
        return instance;
    }

    private Account(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        if (!prefs.contains("tempLogin")) {
            // apply writes in the background but updates the in-memory preferences at once, so the
            // read below already sees the new value.
            prefs.edit().putString("tempLogin", UUID.randomUUID().toString()).apply();
        }
        tempLogin = prefs.getString("tempLogin", null);
        accountId = prefs.getString("accountId", null);
        accountKey = prefs.getString("accountKey", null);
        tempFlag = prefs.getBoolean("tempFlag", false);
        currentServer = prefs.getInt("currentServer", 0);
    }

    public boolean hasAccount() {
        // Both values are needed: an id without a key counts as no account.
        return accountId != null && accountKey != null;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public byte[] getAccountKey() {
        // Stored as text; each call decodes it into a new array.
        return PHPStringCipher.base64_decode(accountKey);
    }

    /**
     * @param accountKey the key as the server's Ak element gives it, in Base64
     */
    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getMachineId() {
        // Derived from the device's ANDROID_ID, so each device gives its own id for the same
        // account.
        return PHPStringCipher.getMuidFromId(Settings.Secure.getString(
                JalmeRioApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void setUserLogin(String userLogin, String userPassword) {
        this.userLogin = userLogin;
        this.userPassword = userPassword;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public byte[] getKeyForGetAccount() {
        // Needs setUserLogin first; until then both inputs are null.
        return PHPStringCipher.getKeyForGetAccount(userLogin, userPassword, SALT_GET_ACCOUNT);
    }

    /**
     * The account has no key yet, so this one is made from what the server knows: the login.
     */
    public byte[] getKeyForCreateAccount() {
        return PHPStringCipher.getKeyForGetAccount(userLogin, "", SALT_CREATE_ACCOUNT);
    }

    public String getTempLogin() {
        return tempLogin;
    }

    public String getTempPassword() {
        return PHPStringCipher.getPasswordFromLogin(tempLogin, SALT_TEMP_PASSWORD);
    }

    public void setTempFlag(boolean tempFlag) {
        this.tempFlag = tempFlag;
    }

    public void saveAccount() {
        prefs.edit().putString("accountId", accountId).putString("accountKey", accountKey)
                .putBoolean("tempFlag", tempFlag).apply();
    }

    public String getVpnLogin() {
        return vpnLogin;
    }

    public void setVpnLogin(String vpnLogin) {
        this.vpnLogin = vpnLogin;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    /**
     * A current server past the end of the new list becomes its first.
     */
    public void setServers(List<Server> servers) {
        this.servers = servers;
        // Example: index 1 with a one-item list becomes 0. With an empty list it also becomes 0,
        // and getCurrentServer then returns null.
        if (currentServer >= servers.size()) {
            currentServer = 0;
        }
    }

    public List<Server> getServers() {
        return servers;
    }

    public Server getCurrentServer() {
        return currentServer < servers.size() ? servers.get(currentServer) : null;
    }

    public void saveServer() {
        prefs.edit().putInt("currentServer", currentServer).apply();
    }
}
