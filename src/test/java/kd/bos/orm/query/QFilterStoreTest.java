package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The store rules of the host stand-ins: ids, type conversion, filters, delete and paging. */
class QFilterStoreTest {

    private static final String ITEM = "test_store_item";

    @BeforeEach
    void clean() {
        DeleteServiceHelper.delete(ITEM, null);
        DeleteServiceHelper.delete("test_store_user", null);
    }

    private static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static int count(QFilter filter) {
        return ORM.create().count("test", ITEM, filter.toArray());
    }

    @Test
    void saveAssignsIdAndLoadsBackWithConvertedTypes() {
        DynamicObject user = save("test_store_user", "name", "Ann");
        DynamicObject item = save(ITEM, "TITLE", 42, "qty", "7", "price", "1.50", "created", "2024-05-01 08:30:00",
                "name", "名称", "creator", String.valueOf(user.getPkValue()));
        long id = item.getLong("id");
        assertTrue(id > 0);

        DynamicObject back = BusinessDataServiceHelper.loadSingle(String.valueOf(id), ITEM);
        assertEquals("42", back.getString("title"));
        assertEquals(7, back.get("qty"));
        assertEquals(0, new BigDecimal("1.5").compareTo(back.getBigDecimal("price")));
        assertTrue(back.getBoolean("done"));
        assertEquals(Timestamp.valueOf("2024-05-01 08:30:00"), back.get("created"));
        assertEquals("名称", back.getLocaleString("name").getLocaleValue());
        assertEquals("Ann", back.getDynamicObject("creator").getString("name"));
        assertEquals(user.getLong("id"), back.getLong("creator"));
        assertEquals("Ann", QueryServiceHelper.queryOne(ITEM, "id, creator.name",
                new QFilter("creator.name", "=", "Ann").toArray()).getString("creator.name"));

        // an update writes only what was read or set
        DynamicObject part = BusinessDataServiceHelper.loadSingle(ITEM, "qty", new QFilter("id", "=", id).toArray());
        part.set("qty", 8);
        SaveServiceHelper.update(part);
        back = BusinessDataServiceHelper.loadSingle(id, ITEM);
        assertEquals(8, back.getInt("qty"));
        assertEquals("42", back.getString("title"));
    }

    @Test
    void filtersMatchAsSql() {
        long appleId = save(ITEM, "title", "apple", "qty", 1).getLong("id");
        save(ITEM, "title", "banana", "qty", 2);
        save(ITEM, "title", "cherry", "qty", 3);

        assertEquals(1, count(new QFilter("title", "=", "apple")));
        assertEquals(2, count(new QFilter("title", "!=", "apple")));
        assertEquals(2, count(new QFilter("qty", QCP.in, Arrays.asList(1L, 3L))));
        assertEquals(2, count(new QFilter("qty", "IN", new String[]{"2", "3"})));
        assertEquals(0, count(new QFilter("qty", "in", Collections.emptyList())));
        assertEquals(3, count(new QFilter("qty", "not in", new long[0])));
        assertEquals(2, count(new QFilter("title", "like", "%a%")));
        assertEquals(1, count(new QFilter("title", "not like", "%a%")));
        assertEquals(1, count(new QFilter("title", "like", "an", LikeHint.CONTAINS)));
        assertEquals(1, count(new QFilter("qty", "=", "2")));
        assertEquals(1, count(new QFilter("id", "=", String.valueOf(appleId))));
        assertEquals(1, count(new QFilter("title", "=", 1).or("qty", ">=", 3)));
        assertEquals(3, count(QFilter.isNull("creator")));
        // (qty = 1 OR qty = 3) AND title like 'c%'
        assertEquals(1, count(new QFilter("qty", "=", 1).or(new QFilter("qty", "=", 3)).and("title", "like", "c%")));
        // qty = 1 OR (qty = 3 AND title like 'c%')
        assertEquals(2, count(new QFilter("qty", "=", 1).or(new QFilter("qty", "=", 3).and("title", "like", "c%"))));
        assertEquals(2, QueryServiceHelper.query(ITEM, "id", new QFilter[]{new QFilter("qty", ">", 1)}).size());
    }

    @Test
    void deleteByFilterAndLoadPages() {
        for (int qty = 1; qty <= 5; qty++) {
            save(ITEM, "title", "t" + qty, "qty", qty);
        }
        DynamicObject[] page = BusinessDataServiceHelper.load(ITEM, "title, qty", null, "qty desc, id", 1, 2);
        assertEquals(2, page.length);
        assertEquals("t3", page[0].getString("title"));
        assertEquals(2, page[1].getInt("qty"));

        assertEquals(2, DeleteServiceHelper.delete(ITEM, new QFilter("qty", "<=", "2").toArray()));
        assertEquals(Arrays.asList(5L, 4L, 3L), QueryServiceHelper.query(ITEM, "qty", null, "qty desc").stream()
                .map(o -> o.getLong("qty")).collect(java.util.stream.Collectors.toList()));
        assertEquals(3, QueryServiceHelper.queryDataSet("test", ITEM, "id", null, null).count("id", true));
    }
}
