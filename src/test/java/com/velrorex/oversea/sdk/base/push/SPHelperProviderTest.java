/*
 * Checks that SPHelper's reads and writes pass through the content provider registered under the
 * package name plus ".sphelper". One test covers a string and an int value through save, get,
 * contains, getAll, remove and clear. The other uses a provider subclass that records each cursor
 * it hands out and checks that every read closes its cursor, including reads of an empty store.
 */
package com.velrorex.oversea.sdk.base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The local pushes are kept through SPHelper in the manifest's <package>.sphelper provider. */
@RunWith(RobolectricTestRunner.class)
public class SPHelperProviderTest {

    @Test
    public void valuesGoThroughTheProviderAndBack() {
        // SPHelper needs the application before any read or write.
        SPHelper.init(RuntimeEnvironment.getApplication());
        SPHelper.save("1700000000000", "{\"title\":\"t\"}");
        SPHelper.save("count", 3);
        assertEquals("{\"title\":\"t\"}", SPHelper.getString("1700000000000", ""));
        // An int keeps its type through the provider and comes back as an int.
        assertEquals(3, SPHelper.getInt("count", 0));
        assertTrue(SPHelper.contains("count"));
        assertTrue(SPHelper.hasData());

        Map<String, ?> all = SPHelper.getAll();
        assertEquals(2, all.size());
        // getAll keeps value types too: the count comes back as the Integer 3.
        assertEquals(3, all.get("count"));

        SPHelper.remove("1700000000000");
        // A removed key yields the given default.
        assertEquals("gone", SPHelper.getString("1700000000000", "gone"));
        SPHelper.clear();
        assertFalse(SPHelper.contains("count"));
        assertTrue(SPHelper.getAll().isEmpty());
    }

    /** The provider, keeping each cursor it hands out. */
    public static class KeptCursors extends SPHelperProvider {
        /**
         * Static, so the test can reach the cursors from the provider instance Robolectric
         * creates.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void readsCloseTheirCursorsAlsoWhenTheStoreIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the recording provider under the authority SPHelper queries.
        Robolectric.setupContentProvider(KeptCursors.class, app.getPackageName() + ".sphelper");
        // Drops cursors left from any earlier use in the same class loader.
        KeptCursors.cursors.clear();
        SPHelper.init(app);
        assertFalse(SPHelper.hasData()); // as PollingService asks each minute
        assertTrue(SPHelper.getAll().isEmpty());
        SPHelper.save("1700000000000", "{\"title\":\"t\"}");
        assertTrue(SPHelper.hasData());
        assertEquals(1, SPHelper.getAll().size());
        // There are four reads, hasData and getAll before and after the save, so four cursors, two
        // of them from the empty store.
        assertEquals(4, KeptCursors.cursors.size());
        for (Cursor cursor : KeptCursors.cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
