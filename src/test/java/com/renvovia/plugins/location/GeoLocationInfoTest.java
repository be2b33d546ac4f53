/*
 * Checks that GeoLocationInfo's string constructor reads a JSON location with a nested address
 * object into its getters, and leaves absent keys at 0 or an empty string.
 */
package com.renvovia.plugins.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoLocationInfoTest {

    @Test
    public void parsesEachFieldByItsWholeKey() {
        // Several keys share a prefix, such as altitude and altitude_accuracy or country and
        // country_code. Giving each a different value shows that each getter matches the whole
        // key.
        GeoLocationInfo info = new GeoLocationInfo("{\"latitude\":30.5,\"longitude\":120.25,\"altitude_accuracy\":9,"
                + "\"altitude\":12.5,\"accuracy\":30,\"address\":{\"street_number\":\"88号\",\"street\":\"文三路\","
                + "\"premises\":\"A座\",\"city\":\"杭州市\",\"county\":\"西湖区\",\"region\":\"浙江省\","
                + "\"country_code\":\"CN\",\"country\":\"中国\",\"postal_code\":\"310000\"}}");
        assertEquals(30.5, info.getLatitude(), 0);
        assertEquals(120.25, info.getLongitude(), 0);
        assertEquals(12.5, info.getAltitude(), 0);
        assertEquals(30, info.getAccuracy(), 0);
        assertEquals(9, info.getAltitude_accuracy(), 0);
        assertEquals("88号", info.getStreet_number());
        assertEquals("文三路", info.getStreet());
        assertEquals("A座", info.getPremises());
        assertEquals("杭州市", info.getCity());
        assertEquals("西湖区", info.getCounty());
        assertEquals("浙江省", info.getRegion());
        assertEquals("CN", info.getCountry_code());
        assertEquals("中国", info.getCountry());
        assertEquals("310000", info.getPostal_code());
    }

    @Test
    public void missingKeysStayEmpty() {
        // Only latitude is given: a missing number reads back 0, and a missing address string
        // reads back empty without an exception.
        GeoLocationInfo info = new GeoLocationInfo("{\"latitude\":1.5}");
        assertEquals(0, info.getLongitude(), 0);
        assertEquals("", info.getCity());
    }
}
