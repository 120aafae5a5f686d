/*
 * Checks that the saved current server index survives a restart and is pulled back inside a
 * shorter or empty list.
 */
package com.jalmerio.free.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void newInstall() {
        // Each test starts from an Account built anew from the preferences.
        Account.instance = null;
    }

    @Test
    public void currentServerStaysInsideTheList() {
        Account acc = Account.getInstance();
        Server de = new Server("de", "Germany", "DE");
        acc.setServers(Arrays.asList(de, new Server("nl", "Netherlands", "NL")));
        acc.currentServer = 1;
        acc.saveServer();

        // Dropping the singleton makes the next getInstance reload index 1 from the preferences,
        // as a restart would.
        Account.instance = null;
        List<Server> shorter = Arrays.asList(de);
        // Index 1 is not below size 1, so it becomes 0.
        Account.getInstance().setServers(shorter);
        assertSame(de, Account.getInstance().getCurrentServer());

        Account.getInstance().setServers(new ArrayList<Server>());
        assertNull(Account.getInstance().getCurrentServer());
    }
}
