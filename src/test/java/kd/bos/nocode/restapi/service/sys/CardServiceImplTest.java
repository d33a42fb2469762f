/*
 * Creates, lists, edits, collects, copies and deletes home-page cards over the bos_nocode_card
 * endpoint as different users, switching the caller with the userId header. Each card is attached
 * to its creator's active view, which the helper view looks up, creating it on first use, through
 * CardSchemaService. Listing fetches cards by an IN filter over their ids; extra query flags
 * choose whether card data is included or only the data is returned. Only the creator may edit or
 * delete a card, collected cards come first, and the last test calls
 * CardServiceQueryImpl.getCardInfo directly, which needs a signed-in user instead of a header.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CardServiceImplTest {

    private static final String CARDS = "/v2/demoapp/bos_nocode_card";

    /**
     * A list card over demo_order of app 1001 with a single billno column and no filters or
     * ordering; tests splice filter items into it with String.replace.
     */
    private static final String LIST_CONFIG = "{\"formId\":\"demo_order\",\"appId\":\"1001\",\"listItems\":[{\"number\":\"nocodebillnofield\"}],"
            + "\"configuredFilterItems\":[],\"orderInfo\":[]}";

    @BeforeAll
    static void start() throws Exception {
        // One request whose filter (id 0) selects no card is sent before any test; its answer is
        // not checked.
        TestServer.send("GET", CARDS + "?filter=(id,EQ,0)", null);
    }

    /** The active view of the user (created on first use). */
    private static String view(long userId) {
        // Takes the first view whose active flag is true and fails if there is none; the id
        // becomes a string because cards carry schemaIds as strings.
        return String.valueOf(CardSchemaService.create().getCardSchemas(userId).stream()
                .filter(v -> (Boolean) v.get("active")).findFirst().orElseThrow().get("id"));
    }

    private static JSONObject post(String user, String path, String items) throws Exception {
        // Wraps the items into {"data":[...]} and posts them as the given user; path selects
        // actions such as "/collect" or "/copy".
        return TestServer.json("POST", CARDS + path, "{\"data\":[" + items + "]}", "userId", user);
    }

    private static String create(String user, String title, String type, String config) throws Exception {
        // config is inserted as raw JSON, not quoted, and the card is attached to the user's
        // active view.
        String item = "{\"title\":\"" + title + "\",\"type\":\"" + type + "\",\"schemaIds\":[\"" + view(Long.parseLong(user))
                + "\"],\"config\":" + config + "}";
        // The new card's id is read from the first result row.
        return post(user, "", item).getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
    }

    private static JSONArray list(String user, String query, String... ids) throws Exception {
        // query is appended after the IN filter, for example "&withdata=true"; the rows of
        // data.rows are returned.
        return TestServer.json("GET", CARDS + "?filter=(id,IN,'" + String.join(",", ids) + "')" + query, null, "userId", user)
                .getJSONObject("data").getJSONArray("rows");
    }

    @Test
    void createdCardsAreListedWithTheirData() throws Exception {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("demo_order");
        record.set("nocodebillnofield", "ORD-CARD");
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The eq filter item narrows the card's list data to the one record saved above.
        String orders = create("1", "Orders", "FORM_LIST", LIST_CONFIG.replace("\"configuredFilterItems\":[]",
                "\"configuredFilterItems\":[{\"fieldName\":\"nocodebillnofield\",\"compareType\":\"eq\",\"value\":\"ORD-CARD\"}]"));
        String shortcuts = create("1", "Shortcuts", "OPERATION_ENTRY", "{\"formList\":[{\"formId\":\"demo_order\"}]}");

        // withdata=true embeds each card's data; the rows come back with the list card first.
        JSONArray rows = list("1", "&withdata=true", orders, shortcuts);
        assertEquals(2, rows.size());
        assertEquals("ORD-CARD", rows.getJSONObject(0).getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("nocodebillnofield"));
        assertEquals(List.of(view(1)), rows.getJSONObject(0).getJSONArray("schemaIds").toJavaList(String.class));
        // The operation-entry card built from formList comes back with opItems, the first one
        // named "Orders".
        assertEquals("Orders", rows.getJSONObject(1).getJSONObject("data").getJSONArray("opItems").getJSONObject(0).getString("opname"));

        // onlydata=true returns just the data, whose totalCount is 1 because the filter matches a
        // single record.
        JSONArray data = list("1", "&onlydata=true", orders, shortcuts);
        assertEquals(1, data.getJSONObject(0).getIntValue("totalCount"));
    }

    @Test
    void aCardWithoutTitleIsRefused() throws Exception {
        // The empty title is refused before the card is saved.
        JSONObject answer = post("2", "", "{\"title\":\"\",\"type\":\"FORM_LIST\",\"schemaIds\":[]}");
        assertFalse(answer.getBooleanValue("status"));
        assertEquals("卡片名称不能为空。", answer.getString("message"));
    }

    @Test
    void savedQuickEntryItemsAreReloadedKeepingTheirNames() throws Exception {
        String card = create("2", "Entries", "OPERATION_ENTRY", "{\"formList\":[{\"formId\":\"demo_order\"}]}");
        // Even with no flag, the listed card includes data.opItems, which are edited below and
        // saved back.
        JSONArray items = list("2", "", card).getJSONObject(0).getJSONObject("data").getJSONArray("opItems");
        items.getJSONObject(0).put("opname", "My orders");
        // A link item (opType 1 with a url) and a form item whose opType is the string "0" are
        // appended.
        items.add(new JSONObject(Map.of("opType", 1, "opname", "Help", "url", "http://help")));
        items.add(new JSONObject(Map.of("opType", "0", "formId", "demo_order", "opname", "Orders again")));
        // Posting with an existing id updates that card, and its config now holds opItems instead
        // of formList.
        post("2", "", "{\"id\":\"" + card + "\",\"title\":\"Entries\",\"type\":\"OPERATION_ENTRY\",\"schemaIds\":[\"" + view(2)
                + "\"],\"config\":{\"opItems\":" + items + "}}");

        JSONArray reloaded = list("2", "", card).getJSONObject(0).getJSONObject("data").getJSONArray("opItems");
        // The items keep both their order and their edited names after reloading.
        assertEquals(List.of("My orders", "Help", "Orders again"), reloaded.stream().map(i -> ((JSONObject) i).getString("opname")).collect(Collectors.toList()));
        // The form item gains appId 1001 from its form on reloading.
        assertEquals("1001", reloaded.getJSONObject(0).getString("appId"));
    }

    @Test
    void onlyTheCreatorEditsACardAndItsViewsFollowSchemaIds() throws Exception {
        String card = create("2", "Before", "FORM_LIST", LIST_CONFIG);
        // addCardSchema is called directly, so user 2 is signed in first to own the new view
        // "Other".
        SignIn.signIn("2", "127.0.0.1");
        String other = String.valueOf(CardSchemaService.create().addCardSchema(Map.of("name", "Other")).getPkValue());
        String edit = "{\"id\":\"" + card + "\",\"title\":\"%s\",\"type\":\"FORM_LIST\",\"schemaIds\":[\"" + other + "\"],\"config\":" + LIST_CONFIG + "}";

        // User 3 is not the creator, so the edit is refused, and the message sits under result
        // errors rowMsg.
        JSONObject refused = post("3", "", String.format(edit, "Theirs"));
        assertFalse(refused.getBooleanValue("status"));
        assertEquals("仅允许创建人修改该卡片。", refused.getJSONObject("data").getJSONArray("result").getJSONObject(0)
                .getJSONArray("errors").getJSONObject(0).getJSONArray("rowMsg").getString(0));

        // The creator's edit succeeds, replacing both the title and the views with just "Other".
        assertTrue(post("2", "", String.format(edit, "After")).getBooleanValue("status"));
        JSONObject row = list("2", "&withdata=false", card).getJSONObject(0);
        assertEquals("After", row.getString("title"));
        assertEquals(List.of(other), row.getJSONArray("schemaIds").toJavaList(String.class));
    }

    @Test
    void aCollectedCardComesFirst() throws Exception {
        String first = create("2", "First", "FORM_LIST", LIST_CONFIG);
        String second = create("2", "Second", "FORM_LIST", LIST_CONFIG);
        // Without any collection, the card created first is listed first.
        assertEquals(first, list("2", "&withdata=false", first, second).getJSONObject(0).getString("id"));

        // Collecting the second card moves it ahead of the first and sets its collected flag.
        assertTrue(post("2", "/collect", "{\"id\":\"" + second + "\"}").getBooleanValue("status"));
        JSONArray rows = list("2", "&withdata=false", first, second);
        assertEquals(second, rows.getJSONObject(0).getString("id"));
        assertTrue(rows.getJSONObject(0).getBooleanValue("collected"));
    }

    @Test
    void aCopyIsTitledAsCopyWithTheAppAndForm() throws Exception {
        // This card is posted directly with app and form fields and no views.
        String card = post("2", "", "{\"title\":\"Source\",\"type\":\"FORM_LIST\",\"schemaIds\":[],\"app\":\"1001\",\"form\":\"demo_order\","
                + "\"config\":" + LIST_CONFIG + "}").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        String copy = post("2", "/copy", "{\"id\":\"" + card + "\"}").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");

        JSONObject row = list("2", "&withdata=false", copy).getJSONObject(0);
        // The copy's title is the source title with a copy suffix, and its form is kept.
        assertEquals("Source-副本", row.getString("title"));
        assertEquals("demo_order", row.getJSONObject("form").getString("id"));
    }

    @Test
    void onlyTheCreatorDeletesACard() throws Exception {
        String card = create("2", "Gone", "FORM_LIST", LIST_CONFIG);
        String path = CARDS + "?filter=(id,EQ," + card + ")";

        // A DELETE from user 3, who is not the creator, is refused, and the message sits under
        // result errors.
        JSONObject refused = TestServer.json("DELETE", path, null, "userId", "3");
        assertFalse(refused.getBooleanValue("status"));
        assertEquals("仅允许创建人删除该卡片", refused.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("errors").getString(0));

        assertTrue(TestServer.json("DELETE", path, null, "userId", "2").getBooleanValue("status"));
        // A creator's delete sets the deleted flag, so loadSingle still finds the row afterwards.
        assertTrue(BusinessDataServiceHelper.loadSingle(card, "bos_nocode_card").getBoolean("deleted"));
    }

    @Test
    void containerCardsComeInTheGivenOrder() throws Exception {
        String view = view(2);
        String top = create("2", "Top", "FORM_LIST", LIST_CONFIG);
        String bottom = create("2", "Bottom", "OPERATION_ENTRY", "{\"formList\":[{\"formId\":\"demo_order\"}]}");
        // The container rows of the view for the two cards, sorted by y descending; their card ids
        // are passed to getCardInfo in that order.
        Object[] ids = Arrays.stream(BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "cardid",
                        new QFilter[]{new QFilter("schemaId", "=", Long.parseLong(view)), new QFilter("cardid", "in", List.of(Long.parseLong(top), Long.parseLong(bottom)))}, "y desc"))
                .map(row -> row.getLong("cardid")).toArray();

        RestApiQueryParam param = new RestApiQueryParam();
        param.setRequest(new RestApiRequest());
        param.getRequest().getHttpQueryString().put("withdata", "false");
        // getCardInfo is called without HTTP, so user 2 is signed in to act as the caller.
        SignIn.signIn("2", "127.0.0.1");
        List<Map<String, Object>> cards = new CardServiceImpl.CardServiceQueryImpl().getCardInfo(ids, param, false);

        // The result follows the order of the given ids, which y descending makes Bottom before
        // Top.
        assertEquals(List.of("Bottom", "Top"), cards.stream().map(c -> c.get("title")).collect(Collectors.toList()));
        Map<String, Object> config = (Map<String, Object>) cards.get(0).get("config");
        // The operation-entry card returns opItems converted from formList, one item for its one
        // form, and formList itself is removed.
        assertFalse(config.containsKey("formList"));
        assertEquals(1, ((List<?>) config.get("opItems")).size());
    }
}
