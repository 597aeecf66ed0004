/*
 * Robolectric tests of building GenericListModel and ListStationModel from JSON. Items become list
 * or station models by their type field, and a missing type throws JSONException. An absent or
 * empty Items array leaves the list null, and the boolean flags accept only the value 1.
 */
package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListModelsTest {

    @Test
    public void itemsAreListsOrStationsByTheirType() throws JSONException {
        GenericListModel list = new GenericListModel(new JSONObject("{'GenericList id':'StationRoot',"
                + "'Items':[{'type':'list','ID':'news','Text':'News'},{'type':'station','ID':'s1','Name':'One'}]}"));

        ArrayList<Model> items = list.getListItems();
        assertEquals(2, items.size());
        assertEquals("news", ((ListModel) items.get(0)).getListID());
        assertEquals("One", ((ListStationModel) items.get(1)).getName());
    }

    @Test(expected = JSONException.class)
    public void anItemWithoutTypeFailsTheList() throws JSONException {
        // A single item lacking a type rejects the whole list, not just that item.
        new GenericListModel(new JSONObject("{'Items':[{'ID':'s1'}]}"));
    }

    @Test
    public void aListWithoutItemsHasNone() throws JSONException {
        assertNull(new GenericListModel(new JSONObject("{'GenericList id':'a'}")).getListItems());
        // An empty array also gives null rather than an empty list, so callers have to check for
        // null.
        assertNull(new GenericListModel(new JSONObject("{'Items':[]}")).getListItems());
    }

    @Test
    public void flagsAreTrueOnlyForOne() throws JSONException {
        ListStationModel station = new ListStationModel(new JSONObject(
                "{'Streamable':'1','Chattable':1,'ShowItems':'true','Downloadable':true}"));

        assertTrue(station.isStreamable());
        assertTrue(station.isChattable());
        assertFalse(station.isShowItems());
        assertFalse(station.isDownloadable());
    }
}
