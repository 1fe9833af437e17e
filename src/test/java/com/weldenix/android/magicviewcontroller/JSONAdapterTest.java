/*
 * Checks how JSONAdapter flattens items that have sub-items into list rows. Two items, the first
 * with one child, become four rows, and the last of them is a footer row with no data.
 */
package com.weldenix.android.magicviewcontroller;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONAdapterTest {

    @Test
    public void theFooterRowAfterSubItemsHasNoItemData() throws Exception {
        JSONArray items = new JSONArray("[{'name': 'A', 'children': [{'child': 1}]}, {'name': 'B'}]");
        JSONObject settings = new JSONObject("{'dataSubItems': 'children', 'defaultCellName': 'row',"
                + " 'subItemsCellName': 'child', 'footerCellName': 'footer'}");
        JSONAdapter adapter = new JSONAdapter(RuntimeEnvironment.getApplication(), items, settings, 1, null, false,
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                    }
                }, false);

        // Four rows: index 0 is A, 1 is A's child, 2 is B, and 3 is the footer.
        assertEquals(4, adapter.getCount());
        assertEquals("B", adapter.getItem(2).optString("name"));
        // The footer row's item is an empty JSONObject, which has length 0.
        assertEquals(0, adapter.getItem(3).length());
    }
}
