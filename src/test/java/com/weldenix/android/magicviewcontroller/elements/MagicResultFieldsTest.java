package com.weldenix.android.magicviewcontroller.elements;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicResultFieldsTest {

    @Test
    public void initialValuesFillFieldsWithoutValue() throws Exception {
        MagicResultFields fields = new MagicResultFields(RuntimeEnvironment.getApplication());
        // The json field's initial value is text that gets parsed. The name field has no
        // entryType.
        fields.setResultFields(new JSONArray("[{'fieldName': 'filter', 'entryType': 'json', 'initialValue': '{\"page\": 1}'},"
                + " {'fieldName': 'name', 'initialValue': 'Drive'}]"));

        // A json field holds its initial value parsed
        assertTrue(fields.getValue("filter") instanceof JSONObject);
        assertEquals(1, ((JSONObject) fields.getValue("filter")).getInt("page"));

        // A json field without an initial value stays empty
        fields.setResultFields(new JSONArray("[{'fieldName': 'filter', 'entryType': 'json'}, {'fieldName': 'name', 'initialValue': 'Drive'}]"));
        // Setting the fields again replaces them, so the earlier parsed value does not carry over.
        assertNull(fields.getValue("filter"));

        // An emptied field takes its initial value again on an update without data
        fields.setValue("name", "");
        // An empty string counts as no value, so an update with null data refills it.
        fields.updateResultFields(null);
        assertEquals("Drive", fields.getValue("name"));
    }
}
