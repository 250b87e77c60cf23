package com.velrorex.oversea.sdk.base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The local pushes are kept through SPHelper in the manifest's <package>.sphelper provider. */
@RunWith(RobolectricTestRunner.class)
public class SPHelperProviderTest {

    @Test
    public void valuesGoThroughTheProviderAndBack() {
        SPHelper.init(RuntimeEnvironment.getApplication());
        SPHelper.save("1700000000000", "{\"title\":\"t\"}");
        SPHelper.save("count", 3);
        assertEquals("{\"title\":\"t\"}", SPHelper.getString("1700000000000", ""));
        assertEquals(3, SPHelper.getInt("count", 0));
        assertTrue(SPHelper.contains("count"));
        assertTrue(SPHelper.hasData());

        Map<String, ?> all = SPHelper.getAll();
        assertEquals(2, all.size());
        assertEquals(3, all.get("count"));

        SPHelper.remove("1700000000000");
        assertEquals("gone", SPHelper.getString("1700000000000", "gone"));
        SPHelper.clear();
        assertFalse(SPHelper.contains("count"));
        assertTrue(SPHelper.getAll().isEmpty());
    }
}
