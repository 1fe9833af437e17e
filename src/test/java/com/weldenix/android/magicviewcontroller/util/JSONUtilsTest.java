/*
 * Tests JSONUtils on three cases: reading a missing asset, reading whole numbers too big for an
 * int, and sorting an array of mixed entries by a field.
 */
package com.weldenix.android.magicviewcontroller.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONUtilsTest {

    @Test
    public void missingAssetGivesNull() {
        // A missing asset file must give null.
        assertNull(new JSONUtils(RuntimeEnvironment.getApplication()).getJsonFromFile("no-such-file.json"));
    }

    @Test
    public void wholeNumbersBeyondIntRangeAreRead() throws Exception {
        // 1700000000000 is beyond int range, and both getters must return all of its digits as a
        // string.
        JSONObject data = new JSONObject("{'time': 1700000000000}");

        assertEquals("1700000000000", JSONUtils.getValueForField(data, "time"));
        assertEquals("1700000000000", JSONUtils.getObjectForField(data, "time", -1));
    }

    @Test
    public void sortJsonArraySortsObjectsByMixedNumbersAndMissingFields() throws Exception {
        // 'text' is not an object and drops out. The object without 'n' sorts first ascending and
        // last descending, and 1.5 and 2 compare as numbers.
        JSONArray array = new JSONArray("[{'n': 2}, {}, 'text', {'n': 1.5}]");

        assertEquals("[{},{\"n\":1.5},{\"n\":2}]", JSONUtils.sortJsonArray(array, "n", true).toString());
        assertEquals("[{\"n\":2},{\"n\":1.5},{}]", JSONUtils.sortJsonArray(array, "n", false).toString());
    }
}
