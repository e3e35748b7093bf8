/*
 * Tests the two key-entry request modules against settings.json. Each test first rewrites the file
 * with only the saverecent flag, then sends setKeyInfo with a generated array and checks the
 * answer code and what was stored. Entries are read back through getKeyInfo: the path comes back
 * in its original form, while the file holds a different, non-empty path value.
 */
package kz.gov.quaberex.api.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recent key entries stored by setKeyInfo and read by getKeyInfo. */
class KeyInfoIT {

    @BeforeAll
    static void start() throws Exception {
        Host.start();
    }

    @Test
    void storesEntriesAndReadsThemBack() throws Exception {
        saveRecent(true);
        assertEquals("200", setKeyInfo(entries(3)));

        JSONArray read = new JSONObject(Host.request("{\"module\":\"kz.gov.quaberex.ncalayerservices.getKeyInfo\"}"))
                .getJSONArray("keyInfos");
        assertEquals(3, read.length());
        // Index 2 is the third entry, with path /keys/key2.p12 and alias alias2, as entries builds
        // them.
        assertEquals("/keys/key2.p12", read.getJSONObject(2).getString("path"));
        assertEquals("alias2", read.getJSONObject(2).getString("alias"));

        JSONObject stored = storedRecent().getJSONObject(2);
        assertEquals("alias2", stored.getString("alias"));
        // The stored path differs from the one sent, yet getKeyInfo returned the original, so the
        // file keeps the path in another form that reading turns back.
        assertNotEquals("/keys/key2.p12", stored.getString("path"));
        assertTrue(!stored.getString("path").isEmpty());
    }

    @Test
    void keepsTheFirstTwentyEntries() throws Exception {
        saveRecent(true);
        // Of 25 entries sent, only indexes 0 to 19 are kept, so the last stored alias is alias19.
        assertEquals("200", setKeyInfo(entries(25)));
        JSONArray stored = storedRecent();
        assertEquals(20, stored.length());
        assertEquals("alias19", stored.getJSONObject(19).getString("alias"));
    }

    @Test
    void writesNoEntriesWhileSavingIsOff() throws Exception {
        saveRecent(false);
        assertEquals("200", setKeyInfo(entries(3)));
        // With saverecent false the request still answers 200, but no recent key is written under
        // settings.
        assertTrue(!new JSONObject(Files.readString(Host.SETTINGS.toPath())).getJSONObject("settings").has("recent"));
    }

    @Test
    void badJsonAnswers500() {
        // A JSON string where an array is expected gets the answer 500.
        assertEquals("500", setKeyInfo("\"not a list\""));
    }

    private static void saveRecent(boolean on) throws Exception {
        // Overwrites the whole file, so each test starts from the same settings whatever order the
        // tests run in.
        Files.writeString(Host.SETTINGS.toPath(), "{\"settings\":{\"saverecent\":" + on + "}}");
    }

    /**
     * Entry i has path /keys/key{i}.p12 and alias alias{i}; count 3 gives key0 to key2.
     */
    private static String entries(int count) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < count; i++) {
            entries.put(new JSONObject().put("path", "/keys/key" + i + ".p12").put("alias", "alias" + i));
        }
        return entries.toString();
    }

    private static String setKeyInfo(String keyInfos) {
        // keyInfos is inserted raw, so it must already be JSON text.
        return Host.request("{\"module\":\"kz.gov.quaberex.ncalayerservices.setKeyInfo\",\"keyInfos\":" + keyInfos + "}");
    }

    private static JSONArray storedRecent() throws Exception {
        return new JSONObject(Files.readString(Host.SETTINGS.toPath())).getJSONObject("settings").getJSONArray("recent");
    }
}
