/*
 * Runs the data-share task directly and checks both the posted body and the shared_at stamps in
 * the store. A successful post must stamp every row it sent; a failed one must leave all rows
 * unshared.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import javax.crypto.Cipher;

public class ShareTest extends RadarTest {

    int unshared(String table) {
        // Counts rows still waiting to be shared; the table name is concatenated into the SQL, so
        // only the test's own constants are passed.
        Cursor cursor = app.vehicleStore.database.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE shared_at IS NULL", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void shareSendsNewSightingsWithTheDeviceAndStampsThem() throws Exception {
        storeSighting("AAAAAAAAAAAAAAAA", "Red one", "2026-12-16 08:00:00", 48.1, 11.5);
        storeSighting("BBBBBBBBBBBBBBBB", null, "2026-12-16 09:00:00", 48.2, 11.6);
        // With the share script served, the post gets an answer; failedShareStampsNothing leaves
        // this out.
        serve("VEHICLE_SHARE_SCRIPT_ID", "{}");

        app.dataShareTask.run();

        assertEquals(1, server.posts.size());
        // The posted body is Base64 of JSON, so it is decoded before parsing.
        JsonObject shared = JsonParser.parseString(decode(server.posts.get(0).body)).getAsJsonObject();
        assertEquals(2, shared.getAsJsonArray("logs").size());
        assertEquals(2, shared.getAsJsonArray("vehicles").size());
        JsonObject observer = shared.getAsJsonObject("deviceStatus").getAsJsonObject("observer");
        assertEquals(app.advertId, observer.get("advertisementId").getAsString());
        assertEquals("none", observer.get("installReferrer").getAsString());
        // the observer key is the AES key wrapped for the service: 2048-bit RSA gives 256 bytes
        assertEquals(256, Base64.decode(observer.get("observerKey").getAsString(), Base64.NO_WRAP).length);
        assertEquals(0, unshared("LOG"));
        assertEquals(0, unshared("VEHICLES"));
    }

    @Test
    public void failedShareStampsNothing() {
        storeSighting("AAAAAAAAAAAAAAAA", "Red one", "2026-12-16 08:00:00", 48.1, 11.5);

        // No script is served for the share id, yet the post is still made and recorded by the
        // server.
        app.dataShareTask.run();

        assertEquals(1, server.posts.size());
        assertEquals(1, unshared("LOG"));
        assertEquals(1, unshared("VEHICLES"));
    }
}
