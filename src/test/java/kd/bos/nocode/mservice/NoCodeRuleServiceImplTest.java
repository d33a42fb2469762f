/*
 * Calls NoCodeRuleService as user "1" against the running test server. The tests cover the
 * dependency and affected keys that genRule derives from form rules and field rules, a preset rule
 * kept under its ruleId, a rule name of 100 characters, and the list-column configuration that
 * listConfig returns for a known form and an unknown one.
 */
package kd.bos.nocode.mservice;

import com.alibaba.fastjson2.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoCodeRuleServiceImplTest {

    /** The rule service, as the administrator. */
    private static NoCodeRuleService service() throws Exception {
        // The test server is touched before the sign-in and the service lookup.
        TestServer.port();
        SignIn.signIn("1", "127.0.0.1");
        return (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
    }

    @Test
    @SuppressWarnings("unchecked")
    void rulesAreBuiltFromTheirInput() throws Exception {
        String formId = "tpl_order";
        NoCodeRuleService rules = service();
        // The second argument is 2 here and 1 for the field-rule calls below. The rule's fields
        // come from the precondition field "amount" and the "${model.customer}" reference in its
        // value.
        DynamicObject formRule = rules.genRule(JSON.parseObject("{\"formId\":\"" + formId + "\",\"name\":\"big\",\"ruleId\":\"501\","
                + "\"preCondition\":[{\"fieldName\":\"amount\",\"value\":[{\"fieldValue\":\"${model.customer}\"}]}],"
                + "\"trueAction\":[{\"fieldName\":[\"customer\",\"amount\"]}]}"), 2);
        assertEquals("0", formRule.getString("ruletype"));
        // Dependency keys come out as the condition field first and then the referenced field:
        // "amount,customer".
        assertEquals("amount,customer", formRule.getString("depfldkeys"));
        // Affected keys keep the order given in trueAction's fieldName array.
        assertEquals("customer,amount", formRule.getString("affectfldkeys"));

        // ruleInfo is itself a JSON string inside the JSON, so its quotes are escaped twice. The
        // formula "amount + 2" makes "amount" the only dependency.
        DynamicObject fieldRule = rules.genRule(JSON.parseObject("{\"formId\":\"" + formId + "\",\"fieldKey\":\"customer\","
                + "\"ruleInfo\":\"{\\\"valueType\\\":1,\\\"value\\\":\\\"amount + 2\\\"}\"}"), 1);
        assertEquals("amount", fieldRule.getString("depfldkeys"));
    }

    @Test
    void aPresetFormulaEditedByItsRuleIdKeepsItsRow() throws Exception {
        service().genRule(JSON.parseObject("{\"formId\":\"tpl_order\",\"fieldKey\":\"amount\",\"ruleId\":\"9101\","
                + "\"ruleInfo\":\"{\\\"valueType\\\":1,\\\"value\\\":\\\"LEN(customer) + 1\\\"}\"}"), 1);
        // Row 9101 of bos_nocode_rule exists after the save, so the given ruleId was used as the
        // row's key.
        assertTrue(QueryServiceHelper.exists("bos_nocode_rule", 9101L));
    }

    @Test
    void aCustomRuleNameMayHaveOneHundredCharacters() throws Exception {
        String name = "r".repeat(100);
        // toJSONString is applied twice, so ruleInfo reaches the service as a string holding JSON,
        // the same shape as the hand-escaped strings above.
        DynamicObject rule = service().genRule(JSON.parseObject("{\"formId\":\"tpl_order\",\"fieldKey\":\"amount\",\"ruleInfo\":"
                + JSON.toJSONString(JSON.toJSONString(Map.of("valueType", 2, "ruleName", name, "value", Map.of("relationFormId", "demo_order",
                "filterInfos", List.of(Map.of("fieldName", "customer", "value", "x")), "result", List.of(Map.of("targetField", "amount"))))))
                + "}"), 1);
        assertEquals(name, rule.getString("name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listConfigGivesTheFormsColumns() throws Exception {
        Map<String, Object> page = service().listConfig("tpl_order");
        // The first row of the "rows" list inside "data" holds the form's column list under
        // "listItemConfig".
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) page.get("data")).get("rows")).get(0);
        List<Map<String, Object>> columns = (List<Map<String, Object>>) row.get("listItemConfig");
        assertTrue(columns.stream().anyMatch(c -> "customer".equals(c.get("number")) && "客户".equals(c.get("name"))));
        assertEquals("1002", row.get("appId"));
        // An unknown form gives an empty map rather than an exception.
        assertTrue(service().listConfig("no_such_form").isEmpty());
    }
}
