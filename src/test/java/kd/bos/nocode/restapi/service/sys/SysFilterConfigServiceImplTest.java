/*
 * Tests the filter-configuration endpoint over HTTP through TestServer. createForm builds one
 * sales form from a template and saves five records into it. Each test then asks the endpoint for
 * compare types, filter columns, header popups, enum group counts or filter strings, and checks
 * the JSON that comes back. Every test and the save helper share the static formId, so createForm
 * has to run before anything else. The groups helpers turn the enum-data answer into an ordered
 * map of fieldValue to "count (label)", so a whole expectation can be compared as one string.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A sales form made from the template 9302 (text, number, date as yyyy-MM, combo, multi combo and
 * a reference to stat_client: 5 and 17 "Acme", 12 and 2 "Best") with five records.
 */
class SysFilterConfigServiceImplTest {

    private static final String URL = "/v2/demoapp/bos_nocode_filterconfig";

    /**
     * Set once in createForm and then read by save, groups and every test.
     */
    private static String formId;

    @BeforeAll
    static void createForm() throws Exception {
        // The new form's id is the first entry of data.result in the create answer, and the
        // template supplies the fields that save fills.
        formId = TestServer.json("POST", "/v2/demoapp/bos_formmeta", "{\"data\":[{\"name\":\"Sales stats\",\"templateId\":\"9302\"}]}")
                .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        // The five records cover the group cases the tests count: customers "Ann" twice, one empty
        // and one space only; two January dates, two February dates and a null; tag lists "b,a"
        // and "a,b" plus an empty string and a null; and clients 5 and 17 (one shared name) and 12
        // and 2 (the other).
        save("Ann", 10, "2024-01-05", "1", "b,a", "5");
        save("Bob", 20, "2024-01-20", "2", "a,b", "17");
        save("", 30, "2024-02-03", "1", "c", "12");
        save("Ann", 5, "2024-02-10", "2", "", "2");
        // The last record has amount 0 and leaves date, status, tags and client empty, so every
        // field gets a record in its blank group.
        save(" ", 0, null, "", null, "");
    }

    /**
     * Writes one record of the created form straight through SaveServiceHelper, not through the
     * endpoint under test, and needs formId to be set already.
     */
    private static void save(String customer, int amount, String date, String status, String tags, String client) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(formId);
        record.set("customer", customer);
        record.set("amount", amount);
        record.set("orderdate", date);
        record.set("status", status);
        record.set("tags", tags);
        record.set("client", client);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** The groups of the field of the sales form, as fieldValue: count (label), without the select-all row. */
    private static Map<String, String> groups(String field, String filterRows, String... headers) throws Exception {
        return groupsOf(formId, field, filterRows, headers);
    }

    /**
     * Posts an enum-data request for one field with the filter rows spliced in as raw JSON, and
     * sends any headers to TestServer as name and value pairs.
     */
    private static Map<String, String> groupsOf(String form, String field, String filterRows, String... headers) throws Exception {
        JSONArray rows = TestServer.json("POST", URL + "?getEnumData=true&enumField=" + field, "{\"data\":[{\"appid\":\"1001\",\"formid\":\""
                + form + "\",\"filterrows\":" + filterRows + "}]}", headers).getJSONObject("data").getJSONArray("rows");
        Map<String, String> groups = new LinkedHashMap<>();
        // Row 0 of the answer is the select-all row, so the loop starts at 1. The LinkedHashMap
        // keeps the endpoint's order, which the toString comparisons depend on, and a repeated
        // fieldValue would replace the earlier entry.
        for (int i = 1; i < rows.size(); i++) {
            JSONObject value = rows.getJSONObject(i).getJSONObject("value");
            groups.put(rows.getJSONObject(i).getString("fieldValue"), value.getIntValue("count") + " (" + value.getString("label") + ")");
        }
        return groups;
    }

    @Test
    void compareTypesAndFilterColumns() throws Exception {
        // The compare-types row maps a field type to its group key (combo to combofield), and each
        // group to a list of compare types whose first id is enumeq.
        JSONObject types = TestServer.json("GET", URL + "?getCompareTypes=true", null).getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("combofield", types.getString("combo"));
        assertEquals("enumeq", types.getJSONArray("combofield").getJSONObject(0).getString("id"));

        // Filter columns come back in form order, starting with the bill-number column. Only the
        // first seven are compared, and the client reference at index 6 is typed as a
        // multi-reference field.
        JSONArray columns = TestServer.json("GET", URL + "?formId=" + formId + "&appId=1001", null)
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getJSONArray("listFilterConfig");
        assertEquals("[nocodebillnofield, customer, amount, orderdate, status, tags, client]",
                columns.stream().map(c -> ((JSONObject) c).getString("fieldName")).limit(7).toList().toString());
        assertEquals("nocodemulrefbillfield", columns.getJSONObject(6).getString("type"));
    }

    @Test
    void theHeaderPopupOfAComboCountsTheOtherwiseFilteredRecords() throws Exception {
        // The status popup is asked with two rows: one on status itself and one for amount > 5.
        // Only the amount row stays in configuredFilter, and enumeq is no longer offered as a
        // compare type for the head field.
        JSONObject popup = TestServer.json("GET", URL + "?formId=" + formId + "&appId=1001&headField=status",
                "{\"filterRows\":[{\"fieldName\":\"status\",\"compareType\":\"enumeq\",\"value\":[\"1\"]},"
                        + "{\"fieldName\":\"amount\",\"compareType\":\"gt\",\"value\":\"5\"}]}")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals(1, popup.getJSONObject("configuredFilter").getJSONArray("items").size());
        assertFalse(popup.getJSONObject("fieldFilterConfig").getJSONArray("compareTypes").toString().contains("enumeq"));
        // Counts use only the other filters. Amount > 5 keeps the records with 10, 20 and 30, so
        // the select-all row counts 3; two of these have status 1, so the status-1 row counts 2.
        JSONArray groups = popup.getJSONArray("groupInfo");
        assertEquals(3, groups.getJSONObject(0).getJSONObject("value").getIntValue("count"));
        assertEquals("新建", groups.getJSONObject(1).getJSONObject("value").getString("label"));
        assertEquals(2, groups.getJSONObject(1).getJSONObject("value").getIntValue("count"));

        // With no body and user 3, who PermissionQueryImplTest shows has no use right in app 1001,
        // groupInfo is empty.
        JSONObject guest = TestServer.json("GET", URL + "?formId=" + formId + "&appId=1001&headField=status", null, "userId", "3")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertTrue(guest.getJSONArray("groupInfo").isEmpty());
    }

    @Test
    void referencesGroupByTheNamesOfTheReferencedRecords() throws Exception {
        // Records whose references carry the same name share a group, keyed by the ids joined with
        // "or": 5 and 17 give "5or17" (Acme), and 12 and 2 give "12or2" (Best). The record with an
        // empty client forms the blank group.
        Map<String, String> byClient = groups("client", "[]");
        assertEquals("1 ()", byClient.get(""));
        assertEquals("2 (Acme)", byClient.get("5or17"));
        assertEquals("2 (Best)", byClient.get("12or2"));
        // Asking for the name sub-field of the reference gives the same map.
        assertEquals(byClient, groups("client.name", "[]"));
        // With amount = 20, only Bob's record remains, so the group shrinks to his single client
        // id 17.
        assertEquals("{17=1 (Acme)}", groups("client", "[{\"fieldName\":\"amount\",\"compareType\":\"eq\",\"value\":\"20\"}]").toString());
        assertTrue(groups("client", "[]", "userId", "3").isEmpty());
    }

    /** Records 61 and 63 of stat_sales were entered through shares from 127.0.0.1, 62 from elsewhere (test-seed.json). */
    @Test
    void aShareLinksVisitorCountsOnlyTheRecordsEnteredFromTheirAddress() throws Exception {
        // Saves an add share of stat_sales. The share id is the last path segment of the returned
        // url, and the visitor sends it as noCodeShareId together with user 3.
        String link = TestServer.json("POST", "/v2/demoapp/share/save", "{\"url\":\"/form/stat_sales\",\"title\":\"Sales\","
                + "\"appId\":\"1001\",\"formId\":\"stat_sales\",\"type\":\"add\",\"inputMode\":\"1\"}").getJSONObject("data").getJSONObject("row").getString("url");
        String[] visitor = {"userId", "3", "noCodeShareId", link.substring(link.lastIndexOf('/') + 1)};
        String amountOver15 = "[{\"fieldName\":\"amount\",\"compareType\":\"gt\",\"value\":\"15\"}]";
        // As the visitor, only the two status-1 records entered from that address are counted. The
        // amount > 15 filter keeps one of them, both in the enum data and in the popup.
        assertEquals("{1=2 (新建)}", groupsOf("stat_sales", "status", "[]", visitor).toString());
        assertEquals("{1=1 (新建)}", groupsOf("stat_sales", "status", amountOver15, visitor).toString());
        JSONArray popup = TestServer.json("GET", URL + "?formId=stat_sales&appId=1001&headField=status", "{\"filterRows\":" + amountOver15 + "}", visitor)
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getJSONArray("groupInfo");
        assertEquals(1, popup.getJSONObject(0).getJSONObject("value").getIntValue("count"));
        // The visitor can also save a filter config: one item gives one success.
        assertEquals(1, TestServer.json("POST", URL + "?formId=stat_sales&appId=1001", "{\"data\":[{\"filterrows\":[]}]}", visitor)
                .getJSONObject("data").getIntValue("successCount"));
    }

    /** stat_client: 5 has contract.pdf (2048, pdf) and photo.png (512, png), 17 contract.pdf (4096, pdf), 12 and 2 none (test-seed.json). */
    @Test
    void attachmentsGroupByTheNamesSizesAndTypesOfTheirFiles() throws Exception {
        // Attachments group by file name. The two clients without files share the blank group, and
        // contract.pdf counts 2 because clients 5 and 17 each have one.
        assertEquals("{=2 (), contract.pdf=2 (contract.pdf), photo.png=1 (photo.png)}", groupsOf("stat_client", "files", "[]").toString());
        // Sizes group by value, so each of the three file sizes counts once next to the blank
        // group.
        assertEquals("{=2 (), 2048=1 (2048), 4096=1 (4096), 512=1 (512)}", groupsOf("stat_client", "files.fbasedataid.size", "[]").toString());
        // Filtered to the name Acme (clients 5 and 17), the types count two pdf files and one png,
        // and no blank group appears.
        assertEquals("{pdf=2 (pdf), png=1 (png)}", groupsOf("stat_client", "files.fbasedataid.type",
                "[{\"fieldName\":\"name\",\"compareType\":\"eq\",\"value\":\"Acme\"}]").toString());
        // Unlike the status popup, a filter row on a sub-field of the head field stays in
        // configuredFilter, and fieldFilterConfig reports that sub-field's name.
        JSONObject popup = TestServer.json("GET", URL + "?formId=stat_client&appId=1001&headField=files",
                "{\"filterRows\":[{\"fieldName\":\"files.fbasedataid.name\",\"compareType\":\"contains\",\"value\":\"photo\"}]}")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("files.fbasedataid.name", popup.getJSONObject("fieldFilterConfig").getString("fieldName"));
        assertEquals(1, popup.getJSONObject("configuredFilter").getJSONArray("items").size());
        // Only client 5 has a file name containing photo. The expected counts 2, 1, 1 are compared
        // as a list in answer order and match its two files, then one per file name.
        assertEquals("[2, 1, 1]", popup.getJSONArray("groupInfo").stream().map(g -> ((JSONObject) g).getJSONObject("value").getIntValue("count")).toList().toString());
    }

    @Test
    void groupsFollowTheFieldFormatMergeListsAndKeepBlanksTogether() throws Exception {
        // Dates group by the field's yyyy-MM format, so the two January records and the two
        // February records each merge, and the null date forms the blank group.
        assertEquals("{=1 (), 2024-01=2 (2024-01), 2024-02=2 (2024-02)}", groups("orderdate", "[]").toString());
        // Tag lists group regardless of order: "b,a" and "a,b" both land under "a,b", labelled
        // with the option captions. The empty string and the null share the blank group, which
        // counts 2.
        assertEquals("{=2 (), a,b=2 (甲,乙), c=1 (丙)}", groups("tags", "[]").toString());
        // The empty customer and the single-space customer are counted together as blank, 2.
        assertEquals("{=2 (), Ann=2 (Ann), Bob=1 (Bob)}", groups("customer", "[]").toString());
        // Numbers keep one group per value in ascending order, and 0 is a value of its own, not a
        // blank.
        assertEquals("{0=1 (0), 5=1 (5), 10=1 (10), 20=1 (20), 30=1 (30)}", groups("amount", "[]").toString());
    }

    @Test
    void filterRowsBecomeFilterStrings() throws Exception {
        String rows = "[{\"fieldName\":\"status\",\"compareType\":\"enumeq\",\"value\":[\"1\",\"2\"]},"
                + "{\"fieldName\":\"customer\",\"compareType\":\"contains\",\"value\":\"An\"}]";
        // getFilter only converts rows. Two enumeq values become an IN list, contains becomes CS,
        // and each row is bracketed and joined with AND.
        JSONObject one = TestServer.json("POST", URL + "?getFilter=true", "{\"data\":[{\"formid\":\"" + formId + "\",\"filterrows\":" + rows + "}]}");
        assertEquals("((status,IN,'1,2')) AND ((customer,CS,'An'))", one.getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("filter"));

        // Two items posted together are saved separately. extra.filters holds the converted filter
        // of each item, where gt 5 appears as BT.
        String several = "{\"data\":[{\"filterrows\":" + rows + "},{\"filterrows\":[{\"fieldName\":\"amount\",\"compareType\":\"gt\",\"value\":\"5\"}]}]}";
        JSONObject saved = TestServer.json("POST", URL + "?formId=" + formId + "&appId=1001", several).getJSONObject("data");
        assertEquals("((amount,BT,'5'))", saved.getJSONObject("extra").getJSONArray("filters").getString(1));
        assertEquals(2, saved.getIntValue("successCount"));
        // The same post by user 3 saves nothing.
        assertEquals(0, TestServer.json("POST", URL + "?formId=" + formId + "&appId=1001", several, "userId", "3")
                .getJSONObject("data").getIntValue("successCount"));

        // Two enumeq rows on the same field are refused with a message that names the field.
        JSONObject twice = TestServer.json("POST", URL + "?formId=" + formId + "&appId=1001", "{\"data\":[{\"filterrows\":["
                + "{\"fieldName\":\"status\",\"compareType\":\"enumeq\",\"value\":[\"1\"]},{\"fieldName\":\"status\",\"compareType\":\"enumeq\",\"value\":[\"2\"]}]}]}");
        assertEquals("字段status配置了多个枚举操作", twice.getString("message"));
    }
}
