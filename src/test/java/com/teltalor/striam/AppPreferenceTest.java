/*
 * Checks that values written by one AppPreference instance can be read by a fresh one, for a
 * serialised HostModel and a boxed long alike, and that putting null removes the key.
 */
package com.teltalor.striam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltalor.striam.apps.AppPreference;
import com.teltalor.striam.models.HostModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceTest {

    @Test
    public void valuesOutliveTheStoreAndNullForgets() {
        new AppPreference(RuntimeEnvironment.getApplication()).put("select_host", new HostModel("l", "v", "a"));
        new AppPreference(RuntimeEnvironment.getApplication()).put("save_time", 5L);
        AppPreference reopened = new AppPreference(RuntimeEnvironment.getApplication());
        assertEquals("a", ((HostModel) reopened.get("select_host")).getAccount_url());
        // The long comes back boxed as a Long, so assertEquals compares it with equals and passes.
        assertEquals(5L, reopened.get("save_time"));
        // The removal made through one instance must be seen by a fresh one, since every instance
        // shares the same preferences file.
        reopened.put("save_time", null);
        assertNull(new AppPreference(RuntimeEnvironment.getApplication()).get("save_time"));
    }
}
