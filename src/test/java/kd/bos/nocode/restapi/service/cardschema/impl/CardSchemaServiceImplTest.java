/*
 * Drives CardSchemaService, the per-user card views, as different signed-in users. The first test
 * walks one user's views through add, rename with activation, copy with its card containers, and
 * delete. The second checks that another user's view can be neither updated nor copied. A GET run
 * once before all tests touches the test server first.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.servlet.TestServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CardSchemaServiceImplTest {

    /**
     * One service instance is shared by both tests, and each call acts for whoever signed in last.
     */
    private static final CardSchemaService SERVICE = CardSchemaService.create();

    @BeforeAll
    static void start() throws Exception {
        // The filter id EQ 0 is sent before any test runs, and its answer is not checked.
        TestServer.send("GET", "/v2/demoapp/bos_nocode_card?filter=(id,EQ,0)", null);
    }

    private static List<Object> names(long userId) {
        // Lists the view names in the order getCardSchemas returns them.
        return SERVICE.getCardSchemas(userId).stream().map(v -> v.get("name")).collect(Collectors.toList());
    }

    private static long[] cardsOf(long schemaId) {
        // Collects the card ids of the bos_nocode_cardcontainer rows whose schemaId is the given
        // view.
        return java.util.Arrays.stream(BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "cardid",
                new QFilter[]{new QFilter("schemaId", "=", schemaId)})).mapToLong(c -> c.getLong("cardid")).toArray();
    }

    @Test
    void viewsAreAddedRenamedActivatedCopiedAndDeleted() {
        // User 3 starts with a single view, and it is the active one.
        SignIn.signIn("3", "127.0.0.1");
        List<Map<String, Object>> views = SERVICE.getCardSchemas(3);
        assertEquals(1, views.size());
        assertEquals(true, views.get(0).get("active"));
        long first = (Long) views.get(0).get("id");
        // A container holding card 99 is placed in the first view, so the copy below can be
        // checked for it.
        DynamicObject container = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
        container.set("cardid", 99L);
        container.set("schemaId", first);
        SaveServiceHelper.save(new DynamicObject[]{container});

        long second = SERVICE.addCardSchema(Map.of("name", "Second")).getLong("id");
        // Passing "active" true moves the active view from the first view to the second.
        DynamicObject renamed = SERVICE.updateCardSchema(Map.of("id", String.valueOf(second), "name", "Renamed", "active", true));
        assertEquals("Renamed", renamed.getString("name"));
        assertEquals(second, SERVICE.getActiveSchemaId(3));

        long copy = SERVICE.copyCardSchema(Map.of("copySchemaId", String.valueOf(first), "name", "Copy")).getLong("id");
        // Names come back in creation order, with the default view first.
        assertEquals(List.of("默认视图", "Renamed", "Copy"), names(3));
        // The copy holds card 99, the card placed in the first view.
        assertEquals(99L, cardsOf(copy)[0]);

        SERVICE.deleteCardSchema(copy);
        assertEquals(List.of("默认视图", "Renamed"), names(3));
        // Deleting the copy also removes its card containers.
        assertEquals(0, cardsOf(copy).length);
    }

    @Test
    void anotherUsersViewCanBeNeitherEditedNorCopied() {
        SignIn.signIn("1", "127.0.0.1");
        // The view is created while user 1 is signed in, so user 1 owns it.
        long view = SERVICE.addCardSchema(Map.of("name", "Admin's")).getLong("id");
        SignIn.signIn("2", "127.0.0.1");
        assertThrows(RestApiException.class, () -> SERVICE.updateCardSchema(Map.of("id", String.valueOf(view), "name", "Mine")));
        RestApiException e = assertThrows(RestApiException.class,
                () -> SERVICE.copyCardSchema(Map.of("copySchemaId", String.valueOf(view), "name", "Mine")));
        // The check looks only at the start of the message.
        assertTrue(e.getMessage().startsWith("当前用户没有权限复制此视图"));
    }
}
