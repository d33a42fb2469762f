/*
 * Exercises the stat-card endpoint on a fresh form, created before each test from template 9302,
 * so every test starts with no cards. Saving drops measures and filters on unknown fields, listing
 * returns names in their stored order, and two query flags return either the card params or the
 * full filter params. Figures are computed through QingProxyService, and field lists respect field
 * permissions. The tests also cover parking params under a cache key, reordering, and the rule
 * that only the creator may delete a card.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.servlet.TestServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statistic cards of a sales form made from the template 9302, saved by the administrator (1);
 * clerk (2) may only view the form.
 */
class StatCardApiServiceImplTest {

    private static final String URL = "/v2/demoapp/bos_nocode_stat_card";

    /**
     * Reassigned before each test, so saveCard and listed always work on that test's own new form.
     */
    private String formId;

    @BeforeEach
    void createForm() throws Exception {
        // A POST to bos_formmeta creates the form, and its id is read from the first result row.
        formId = TestServer.json("POST", "/v2/demoapp/bos_formmeta", "{\"data\":[{\"name\":\"Sales stats\",\"templateId\":\"9302\"}]}")
                .getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    private JSONObject saveCard(String name, String... headers) throws Exception {
        // Besides the real fields, it names an unknown field "gone" in both a measure and a
        // filter; an empty cardId creates a new card, and headers are passed on, for example to
        // set the userId.
        return TestServer.json("POST", URL, "{\"data\":[{\"formId\":\"" + formId + "\",\"cardPath\":\"1001\",\"cardId\":\"\",\"name\":\"" + name
                + "\",\"qingCardParams\":{\"measures\":[{\"fieldId\":\"amount\"},{\"fieldId\":\"gone\"}],\"dimensions\":[{\"fieldId\":\"status\"}]},"
                + "\"filters\":[{\"fieldName\":\"status\",\"compareType\":\"enumeq\",\"value\":[\"1\"]},{\"fieldName\":\"gone\",\"compareType\":\"eq\",\"value\":\"x\"}]}]}", headers);
    }

    private static String id(JSONObject saved) {
        return saved.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    private JSONArray rows(String query, String... headers) throws Exception {
        // query is the whole query string, and data.rows of the answer is returned.
        return TestServer.json("GET", URL + "?" + query, null, headers).getJSONObject("data").getJSONArray("rows");
    }

    private String listed() throws Exception {
        // For example, it gives "[First, Second]", or "[]" when the form has no cards.
        return rows("formId=" + formId).stream().map(r -> ((JSONObject) r).getString("name")).toList().toString();
    }

    @Test
    void aSavedCardIsListedWithItsParams() throws Exception {
        String cardId = id(saveCard("By status"));
        assertEquals("[By status]", listed());

        // Only one measure and one filter come back, because those naming "gone" were dropped.
        JSONObject params = rows("getQingCardParams=true&id=" + cardId).getJSONObject(0);
        assertEquals(1, params.getJSONObject("qingCardParams").getJSONArray("measures").size());
        assertEquals(1, params.getJSONArray("filters").size());
        // The filter params keep both filters along with the formId.
        JSONObject filterParams = rows("getQingCardFilterParams=true&id=" + cardId).getJSONObject(0);
        assertEquals(formId, filterParams.getString("formId"));
        assertEquals(2, filterParams.getJSONArray("filters").size());
        // An id with no card is answered with the form-not-found message.
        assertEquals("表单不存在，可能已经被删除。", TestServer.json("GET", URL + "?getQingCardParams=true&id=404", null).getString("message"));
    }

    /** The amounts of stat_sales (test-seed.json): 10, 20, 30, 5 and none. */
    @Test
    @SuppressWarnings("unchecked")
    void theFiguresOfACardCountTheRecordsItsFilterRowsLeave() throws Exception {
        // Only amount greater than 5 passes: 10, 20 and 30 stay, while 5 fails the strict
        // comparison and the empty amount fails too, giving count 3 and sum 60.
        String cardId = id(TestServer.json("POST", URL, "{\"data\":[{\"formId\":\"stat_sales\",\"cardPath\":\"1001\",\"cardId\":\"\",\"name\":\"Big\","
                + "\"qingCardParams\":{\"measures\":[{\"fieldId\":\"amount\"}]},\"filters\":[{\"fieldName\":\"amount\",\"compareType\":\"gt\",\"value\":\"5\"}]}]}"));
        // getQingCardData is called directly, so the administrator is signed in first.
        SignIn.signIn("1", "127.0.0.1");
        Map<String, Object> figures = ((List<Map<String, Object>>) QingProxyService.create().getQingCardData(cardId).get("rows")).get(0);
        assertEquals(3, figures.get("count"));
        // compareTo ignores scale, so a sum stored as 60.00 still equals 60.
        assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) figures.get("amount")));
    }

    @Test
    void savingACardNeedsTheStatisticRight() throws Exception {
        // The clerk lacks the statistic right, so saving fails and the form lists no card.
        JSONObject refused = saveCard("By status", "userId", "2");
        assertFalse(refused.getBooleanValue("status"));
        assertEquals("[]", listed());
    }

    @Test
    void theFieldsOfCardsAreTyped() throws Exception {
        JSONObject fields = rows("getStatField=true&formId=" + formId).getJSONObject(0);
        // The measure and dimension lists have the same length on this form.
        assertEquals(fields.getJSONArray("measuresField").size(), fields.getJSONArray("dimensionsField").size());
        // amount is listed with type decimal and its display name.
        assertTrue(fields.getJSONArray("measuresField").stream().map(f -> (JSONObject) f)
                .anyMatch(f -> "amount".equals(f.getString("number")) && "decimal".equals(f.getString("type")) && "金额".equals(f.getString("name"))));
        // clerk 2 may not view the amount of stat_sales (perm_nocode_fieldperm in test-seed.json)
        assertTrue(rows("getStatField=true&formId=stat_sales").toString().contains("\"amount\""));
        // Under userId 2, the amount field is left out of the field list.
        assertFalse(rows("getStatField=true&formId=stat_sales", "userId", "2").toString().contains("\"amount\""));
    }

    @Test
    void paramsAreParkedUnderAStatCardKeyOnly() throws Exception {
        // cache=true stores the posted params and answers a key that starts with nc/statCard/.
        JSONObject parked = TestServer.json("POST", URL + "?cache=true", "{\"data\":[{\"formId\":\"" + formId + "\"}]}");
        String cacheId = id(parked);
        assertTrue(cacheId.startsWith("nc/statCard/"));
        assertEquals(formId, rows("cacheId=" + cacheId).getJSONObject(0).getString("formId"));
        // A key with the right prefix but nothing stored under it gives an empty row.
        assertTrue(rows("cacheId=nc/statCard/x").getJSONObject(0).isEmpty());
    }

    @Test
    void cardsAreReorderedByTheirOwner() throws Exception {
        String first = id(saveCard("First"));
        String second = id(saveCard("Second"));
        // The posted cards, in their new order, become the listing order.
        JSONObject sorted = TestServer.json("POST", URL + "?sort=true&appId=1001&formId=" + formId, "{\"data\":[{\"cardId\":\"" + second
                + "\",\"name\":\"Second\"},{\"cardId\":\"" + first + "\",\"name\":\"First\"}]}");
        assertTrue(sorted.getBooleanValue("status"));
        assertEquals("[Second, First]", listed());
        // For user 2 with an empty list, sorting is refused with the no-stat-card message.
        assertEquals("该表单没有配置统计卡片，无法排序", TestServer.json("POST", URL + "?sort=true&appId=1001&formId=" + formId,
                "{\"data\":[]}", "userId", "2").getString("message"));
    }

    @Test
    void onlyTheCreatorDeletesACard() throws Exception {
        String cardId = id(saveCard("Mine"));
        // Card ids go in the JSON body of the DELETE; the non-creator's refusal appears as result
        // errors.
        JSONObject refused = TestServer.json("DELETE", URL, "{\"cardIds\":[\"" + cardId + "\"]}", "userId", "2");
        assertEquals("[\"只有创建人能删除该卡片\"]", refused.getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("errors"));

        // Deleting a real card together with id 404 reports status false overall with successCount
        // 1, and the real card is gone.
        JSONObject deleted = TestServer.json("DELETE", URL, "{\"cardIds\":[\"" + cardId + "\",\"404\"]}");
        assertFalse(deleted.getBooleanValue("status"));
        assertEquals(1, deleted.getJSONObject("data").getIntValue("successCount"));
        assertEquals("[]", listed());
    }
}
