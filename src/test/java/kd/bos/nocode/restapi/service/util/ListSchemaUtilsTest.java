package kd.bos.nocode.restapi.service.util;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListSchemaUtilsTest {

    private static void save(String entity, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static Set<String> billNos(QFilter[] filters) {
        return QueryServiceHelper.query("demo_order", "nocodebillnofield", filters).stream()
                .map(r -> r.getString("nocodebillnofield")).collect(Collectors.toSet());
    }

    @Test
    void dataRulesAndSharesLimitTheRecords() throws Exception {
        TestServer.send("GET", "/v2/demoapp/perm/manage?appid=1001", null);
        save("demo_order", "id", 9043L, "nocodebillnofield", "ORD-9043");
        save("perm_nocode_datarule", "userid", 3L, "formid", "demo_order", "permitem", "view", "filter", "(nocodebillnofield,EQ,'ORD-9043')");
        save("bos_nocode_shareinput", "formid", "demo_order", "recordid", 42L, "ip", "10.0.0.9");
        String shareId = TestServer.json("POST", "/v2/demoapp/share/save", "{\"url\":\"/form/demo_order\",\"appId\":\"1001\","
                + "\"formId\":\"demo_order\",\"type\":\"add\"}").getJSONObject("data").getJSONObject("row").getString("url").replaceAll(".*/share/", "");

        SignIn.signIn("1", "10.0.0.9");
        assertTrue(billNos(ListSchemaUtils.getListDataFilter("1001", "demo_order", null, new QFilter[0], false, "")).containsAll(Set.of("ORD-42", "ORD-9043")));
        SignIn.signIn("3", "10.0.0.9");
        assertEquals(Set.of("ORD-9043"), billNos(ListSchemaUtils.getListDataFilter("1001", "demo_order", null, new QFilter[0], false, "")));
        assertEquals(Set.of("ORD-42"), billNos(ListSchemaUtils.getListDataFilter("1001", "demo_order", null, new QFilter[0], true, shareId)));
        assertEquals(Set.of(), billNos(ListSchemaUtils.getListDataFilter("1001", "stat_sales", null, new QFilter[0], true, shareId)));
        SignIn.signIn("3", "10.0.0.8");
        assertEquals(Set.of(), billNos(ListSchemaUtils.getListDataFilter("1001", "demo_order", null, new QFilter[0], true, shareId)));
        SignIn.signIn("1", "10.0.0.9");
        Map<Object, Integer> numbers = ListSchemaUtils.getId2NumberMap("1001", "demo_order", null, "id desc", new QFilter[0]);
        assertTrue(numbers.get(9043L) < numbers.get(42L));
    }
}
