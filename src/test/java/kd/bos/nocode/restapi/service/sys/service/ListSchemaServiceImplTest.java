package kd.bos.nocode.restapi.service.sys.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListSchemaServiceImplTest {

    private static final ListSchemaService SCHEMAS = ListSchemaService.create();

    @Test
    void viewsAreMadeCopiedChangedAndDeleted() throws Exception {
        TestServer.send("GET", "/v2/demoapp/perm/manage?appid=1001", null);
        SignIn.signIn("2", "127.0.0.1");
        List<Map<String, Object>> views = SCHEMAS.get(2L, "demo_order");
        assertEquals(1, views.size());
        assertEquals("全部", views.get(0).get("name"));
        assertTrue((Boolean) views.get(0).get("active"));

        DynamicObject mine = SCHEMAS.add(Map.of("formId", "demo_order", "name", "Mine"));
        DynamicObject copy = SCHEMAS.copy(Map.of("copySchemaId", mine.getPkValue().toString(), "name", "Copy"));
        SCHEMAS.update(Map.of("id", copy.getPkValue().toString(), "name", "Renamed", "active", true,
                "filterRows", List.of(Map.of("fieldName", "nocodebillnofield", "compareType", "eq", "value", "ORD-42"))));
        views = SCHEMAS.get(2L, "demo_order");
        assertEquals(List.of("全部", "Mine", "Renamed"), views.stream().map(v -> v.get("name")).collect(java.util.stream.Collectors.toList()));
        assertEquals(copy.getPkValue(), SCHEMAS.getActiveSchemaId(2L, "demo_order"));
        assertEquals(1, QueryServiceHelper.query("demo_order", "id", SCHEMAS.getSchemaFilters((Long) copy.getPkValue())).size());

        SCHEMAS.delete((Long) mine.getPkValue());
        SCHEMAS.delete((Long) copy.getPkValue());
        long last = (Long) SCHEMAS.get(2L, "demo_order").get(0).get("id");
        assertEquals("至少要存在一个视图", assertThrows(RestApiException.class, () -> SCHEMAS.delete(last)).getMessage());
    }

    @Test
    void onlyTheOwnerChangesAView() throws Exception {
        TestServer.send("GET", "/v2/demoapp/perm/manage?appid=1001", null);
        SignIn.signIn("2", "127.0.0.1");
        DynamicObject mine = SCHEMAS.add(Map.of("formId", "demo_order", "name", "Clerk's"));
        SignIn.signIn("3", "127.0.0.1");
        assertThrows(RestApiException.class, () -> SCHEMAS.update(Map.of("id", mine.getPkValue().toString(), "name", "Taken")));
        assertThrows(RestApiException.class, () -> SCHEMAS.delete((Long) mine.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bos_nocode_list_schema", new QFilter[]{new QFilter("name", "=", "Clerk's")}));
    }
}
