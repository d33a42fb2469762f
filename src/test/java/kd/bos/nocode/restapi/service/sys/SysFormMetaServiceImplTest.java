/*
 * Tests the form-metadata endpoint through TestServer, then checks the effects directly in the
 * stored tables with QueryServiceHelper and EntityMetadataCache. Each test makes its own forms
 * through create, which fails the test on a false status and otherwise returns the new id, so
 * tests don't depend on each other's forms. hasRules tells whether bos_nocode_rule holds rows for
 * a form, which shows whether a template or a copy brought its rules along.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SysFormMetaServiceImplTest {

    private static final String FORMS = "/v2/demoapp/bos_formmeta";

    /**
     * The item is wrapped in a data array, and the whole answer becomes the failure message, so
     * only a successful create returns an id.
     */
    private static String create(String item) throws Exception {
        JSONObject answer = TestServer.json("POST", FORMS, "{\"data\":[" + item + "]}");
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    private static boolean hasRules(String formId) {
        return QueryServiceHelper.exists("bos_nocode_rule", new QFilter[]{new QFilter("formid", "=", formId)});
    }

    @Test
    void formsAreCreatedBlankFromTemplateAndAsPages() throws Exception {
        // A blank form still gets the bill-number field and a menu row under parent 0.
        String blank = create("{\"name\":\"Orders\",\"menuInfo\":{\"parentId\":\"0\"}}");
        assertNotNull(EntityMetadataCache.getDataEntityType(blank).getProperty("nocodebillnofield"));
        assertTrue(QueryServiceHelper.exists("bos_devportal_appmenu", new QFilter[]{new QFilter("formid", "=", blank)}));

        String fromTemplate = create("{\"name\":\"Sales\",\"templateId\":\"9001\"}");
        assertNotNull(EntityMetadataCache.getDataEntityType(fromTemplate).getProperty("customer"));
        assertTrue(hasRules(fromTemplate));

        // Type custom makes a page, stored with model type DynamicFormModel.
        String page = create("{\"name\":\"Board\",\"type\":\"custom\"}");
        assertEquals("DynamicFormModel", QueryServiceHelper.queryOne("bos_formmeta", "modeltype",
                new QFilter[]{new QFilter("id", "=", page)}).getString("modeltype"));

        // User 2 has no manage right in app 1001 (see PermissionQueryImplTest) and gets the
        // refusal message.
        JSONObject refused = TestServer.json("POST", FORMS, "{\"data\":[{\"name\":\"No\"}]}", "userId", "2");
        assertEquals("您没有该应用的管理权限。", refused.getString("message"));
    }

    @Test
    void aFormNumberThatIsTakenIsRefused() throws Exception {
        // Reusing the number stat_client fails inside the per-item result. The existing form keeps
        // its name and gains no rules, so nothing from the failed template copy remains.
        JSONObject taken = TestServer.json("POST", FORMS, "{\"data\":[{\"name\":\"Sales\",\"templateId\":\"9001\",\"innerFormNumber\":\"stat_client\"}]}");
        assertTrue(taken.getJSONObject("data").getJSONArray("result").getJSONObject(0).toString().contains("Duplicate entry"));
        assertEquals("Client list", QueryServiceHelper.queryOne("bos_formmeta", "name", new QFilter[]{new QFilter("id", "=", "stat_client")}).getString("name"));
        assertFalse(hasRules("stat_client"));
    }

    @Test
    void aCopyTakesTheRulesAlong() throws Exception {
        String source = create("{\"name\":\"Sales\",\"templateId\":\"9001\"}");
        // A copy is asked for by sourceFormId and gets both the source's fields and its rules.
        String copy = create("{\"sourceFormId\":\"" + source + "\",\"name\":\"Sales copy\"}");
        assertNotNull(EntityMetadataCache.getDataEntityType(copy).getProperty("customer"));
        assertTrue(hasRules(copy));
    }

    @Test
    void formsAreListedByTheFilterLanguage() throws Exception {
        String made = create("{\"name\":\"Tickets\"}");
        // The filter joins a name condition and a number condition with OR, and exactly two forms
        // must match, one of them the new Tickets form. Each row carries its app.
        JSONArray rows = TestServer.json("GET", FORMS + "?filter=(name,CS,'icket')%20OR%20(number,BG,'demo_o')", null)
                .getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertTrue(rows.stream().anyMatch(r -> made.equals(((JSONObject) r).getString("id"))));
        assertEquals("demoapp", rows.getJSONObject(0).getJSONObject("app").getString("number"));
        // Listing without a filter is refused with a message.
        assertEquals("查询操作的条件不能为空。", TestServer.json("GET", FORMS, null).getString("message"));

        // The first page of three rows has to report lastPage false, so this needs more than three
        // forms in app 1001.
        JSONObject first = TestServer.json("GET", FORMS + "?filter=(bizappid,EQ,1001)&page_no=1&page_size=3", null).getJSONObject("data");
        int total = first.getIntValue("totalCount");
        assertEquals(3, first.getJSONArray("rows").size());
        assertFalse(first.getBooleanValue("lastPage"));
        // With page_size 3, the last page is the ceiling of total/3, written as (total + 2) / 3,
        // and it holds total - 3 * ((total - 1) / 3) rows. For total 7 that is page 3 with 1 row;
        // for total 6 it is page 2 with 3 rows.
        JSONObject last = TestServer.json("GET", FORMS + "?filter=(bizappid,EQ,1001)&page_no=" + ((total + 2) / 3) + "&page_size=3", null).getJSONObject("data");
        assertEquals(total - 3 * ((total - 1) / 3), last.getJSONArray("rows").size());
        assertTrue(last.getBooleanValue("lastPage"));
    }

    @Test
    void aRecordShowsTheButtonsOfItsForm() throws Exception {
        // The record is saved directly, and the bizbuttons path carries the form id and then the
        // record's primary key.
        String formId = create("{\"name\":\"Sales\",\"templateId\":\"9001\"}");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(formId);
        record.set("customer", "ACME");
        SaveServiceHelper.save(new DynamicObject[]{record});
        JSONArray buttons = TestServer.json("GET", FORMS + "/" + formId + "/bizbuttons/" + record.getPkValue(), null)
                .getJSONObject("data").getJSONArray("rows");
        assertEquals("approve", buttons.getJSONObject(0).getString("key"));
        // For an existing demo_order record id, only a successful status is checked.
        assertTrue(TestServer.json("GET", FORMS + "/demo_order/bizbuttons/42", null).getBooleanValue("status"));
    }

    @Test
    void aDeletedFormIsGone() throws Exception {
        String formId = create("{\"name\":\"Old\"}");
        // A bos_nc_reftable row points from demo_order to the new form, so the delete has to clear
        // references to it as well.
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bos_nc_reftable");
        ref.set("formid", "demo_order");
        ref.set("refformid", formId);
        SaveServiceHelper.save(new DynamicObject[]{ref});
        JSONObject deleted = TestServer.json("DELETE", FORMS + "?filter=(id,EQ," + formId + ")", null);
        assertEquals(1, deleted.getJSONObject("data").getIntValue("successCount"));
        QFilter[] refs = {new QFilter("refformid", "=", formId)};
        // Up to 50 checks, 100 ms apart (about five seconds), let the reference cleanup finish
        // after the delete returns. The assert after the loop fails if the row is still there.
        for (int i = 0; i < 50 && QueryServiceHelper.exists("bos_nc_reftable", refs); i++) {
            Thread.sleep(100);
        }
        assertFalse(QueryServiceHelper.exists("bos_nc_reftable", refs));
        assertFalse(QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("id", "=", formId)}));
        assertFalse(QueryServiceHelper.exists("RuntimeEntityMeta", new QFilter[]{new QFilter("id", "=", formId)}));
        // Deleting without a filter is refused with a message.
        assertEquals("删除操作的条件不能为空。", TestServer.json("DELETE", FORMS, null).getString("message"));
    }
}
