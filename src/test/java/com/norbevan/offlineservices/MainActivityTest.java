package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.capacitor.rateApp.CapacitorRateApp;
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;

import org.junit.Test;

/**
 * Checks that MainActivity registers the three plug-ins by name, and that the offline plug-in is
 * bound to the activity. On a fresh database, the offline plug-in answers with an empty session
 * list.
 */
public class MainActivityTest extends BridgeTestBase {
    @Test
    public void startRegistersThePluginsCallableByName() throws Exception {
        assertTrue(activity.getPlugin("NorbevanOfflineService") instanceof NorbevanOfflineService);
        assertTrue(activity.getPlugin("GoogleAuth") instanceof GoogleAuth);
        assertTrue(activity.getPlugin("CapacitorRateApp") instanceof CapacitorRateApp);
        assertSame(activity, activity.getPlugin("NorbevanOfflineService").getContext());

        // runningSessions holds the JSON array as a string, so none running reads "[]".
        assertEquals("[]", call("getRunningTrackingSessions", "{}").getResult().getString("runningSessions"));
    }
}
