/*
 * Seeds four records of test_filter_item and turns each filter text into QFilters with
 * FilterUtil.getQFilters, runs them through QueryServiceHelper.query, and compares the sorted,
 * comma-joined titles that come back. The records are written once before all tests and are only
 * read afterwards, so the tests may run in any order. The cases cover comparisons, IN/NI on plain
 * and multi-reference fields, matching on text and picture names, AND/OR grouping, dates given at
 * several precisions, dropped unknown fields, the filter taken from a request's query string, and
 * fuzzy search text, including its skipping of password fields.
 */
package kd.bos.nocode.restapi.service.query.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import java.util.List;

import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.restapi.service.util.FuzzySearchUtils;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The filter language: which records a filter text selects. */
class FilterVisitorTest {

    private static final String ITEM = "test_filter_item";

    @BeforeAll
    static void records() {
        // A null filter deletes every existing row, so each expected title list sees exactly the
        // four records saved below.
        DeleteServiceHelper.delete(ITEM, null);
        // refs holds comma-separated ids and pics a JSON list of image names; cherry has no
        // pictures, and kiwi has neither references nor pictures.
        save("apple", 1, "2024-01-15 10:00:00", "11", "[{\"name\":\"logo.png\"}]");
        save("banana", 2, "2024-01-31 23:00:00", "11,12", "[{\"name\":\"photo.jpg\"}]");
        save("cherry", 3, "2024-02-01 08:00:00", "12,13", "");
        save("kiwi", 4, "2023-12-31 12:00:00", "", "");
    }

    private static void save(String title, int qty, String day, String refs, String pics) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ITEM);
        o.set("title", title);
        o.set("qty", qty);
        o.set("day", day);
        o.set("refs", refs);
        o.set("pics", pics);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /** The titles of the records the filter text selects, in order. */
    private static String select(String filter) {
        // For example, "(title,EQ,'apple')" yields "apple", and a filter that matches nothing
        // yields the empty string.
        return titles(FilterUtil.getQFilters(ITEM, filter));
    }

    private static String titles(QFilter[] filters) {
        // A TreeSet sorts the titles and drops duplicates, so the expected strings do not depend
        // on the order the query returns rows in.
        Set<String> titles = new TreeSet<>();
        QueryServiceHelper.query(ITEM, "title", filters).forEach(o -> titles.add(o.getString("title")));
        return String.join(",", titles);
    }

    @Test
    void equalAndNotEqual() {
        assertEquals("apple", select("(title,EQ,'apple')"));
        // The value may be quoted with double as well as single quotes.
        assertEquals("banana,cherry,kiwi", select("(title,NQ,\"apple\")"));
    }

    @Test
    void greaterAndLess() {
        // BT is strictly greater, LT strictly less, BQ greater or equal and LQ less or equal; with
        // qty 1 to 4 and the value 2, BT leaves 3 and 4, which are cherry and kiwi.
        assertEquals("cherry,kiwi", select("(qty,BT,2)"));
        assertEquals("apple", select("(qty,LT,2)"));
        assertEquals("banana,cherry,kiwi", select("(qty,BQ,2)"));
        assertEquals("apple,banana", select("(qty,LQ,2)"));
    }

    @Test
    void inAndNotIn() {
        // The space after the comma is trimmed, so 'apple, cherry' still matches both titles.
        assertEquals("apple,cherry", select("(title,IN,'apple, cherry')"));
        assertEquals("banana,kiwi", select("(qty,NI,'1,3')"));
        // An empty list selects no record at all, not every record.
        assertEquals("", select("(title,IN,'')"));
        // a multi-reference: records whose references all are among the given ones
        assertEquals("apple,banana", select("(refs,IN,'11,12')"));
        // kiwi, whose refs is empty, counts as not in the list; apple ("11") and banana ("11,12")
        // are excluded.
        assertEquals("cherry,kiwi", select("(refs,NI,'11,12')"));
    }

    @Test
    void containsBeginsNotContains() {
        assertEquals("banana", select("(title,CS,'an')"));
        assertEquals("cherry", select("(title,BG,'ch')"));
        assertEquals("apple,cherry,kiwi", select("(title,NC,'an')"));
        // CS on a multi-reference matches one id inside the list: only cherry holds 13.
        assertEquals("cherry", select("(refs,CS,'13')"));
        // a picture: by the names of its images
        assertEquals("apple", select("(pics,CS,'logo')"));
        // NC keeps the records with no pictures at all (cherry, kiwi) alongside banana.
        assertEquals("banana,cherry,kiwi", select("(pics,NC,'logo')"));
        // EQ on a picture compares against a whole image name, not a part of it.
        assertEquals("banana", select("(pics,EQ,'photo.jpg')"));
    }

    @Test
    void andOrGroupLeftToRightUnlessParenthesised() {
        // There is no precedence between AND and OR: this reads as ((qty=1 OR qty=2) AND
        // title=banana), which leaves banana only.
        assertEquals("banana", select("(qty,EQ,1) OR (qty,EQ,2) AND (title,EQ,'banana')"));
        assertEquals("apple,banana", select("(qty,EQ,1) OR ((qty,EQ,2) AND (title,EQ,'banana'))"));
        // Lower-case keywords are accepted; ((qty<=2 AND title<>banana) OR qty=4) leaves apple and
        // kiwi.
        assertEquals("apple,kiwi", select("(qty,LQ,2) and (title,NQ,'banana') or (qty,EQ,4)"));
    }

    @Test
    void datesByDayMonthYearOrExactTime() {
        // A month-only date covers the whole month, so both January 2024 records match and NQ
        // selects the rest.
        assertEquals("apple,banana", select("(day,EQ,'2024-01')"));
        assertEquals("cherry,kiwi", select("(day,NQ,'2024-01')"));
        // LQ with a day includes all of that day: apple at 10:00 on the 15th, and kiwi from the
        // previous year.
        assertEquals("apple,kiwi", select("(day,LQ,'2024-01-15')"));
        // BT with a year means after the end of that year, so all three 2024 records match, while
        // kiwi (2023) does not.
        assertEquals("apple,banana,cherry", select("(day,BT,'2023')"));
        // BQ with a day starts at the beginning of that day, so apple at 10:00 on the 15th is
        // included.
        assertEquals("apple,banana,cherry", select("(day,BQ,'2024-01-15')"));
        assertEquals("kiwi", select("(day,LT,'2024')"));
        // At minute precision the bound is exact: strictly after 10:00 on the 15th excludes apple
        // itself.
        assertEquals("banana,cherry", select("(day,BT,'2024-01-15 10:00')"));
    }

    @Test
    void unknownFieldIsDropped() {
        // A condition on an unknown field yields no QFilter at all, leaving an empty array.
        assertEquals(0, FilterUtil.getQFilters(ITEM, "(gone,EQ,1)").length);
        // Dropping the unknown term keeps the other side of AND, so the result is not emptied.
        assertEquals("apple", select("(gone,EQ,1) AND (title,EQ,'apple')"));
        // Dropping the unknown term under OR does not widen the result to every record; the title
        // condition alone stays.
        assertEquals("apple", select("(title,EQ,'apple') OR (gone.name,CS,'x')"));
        assertEquals(0, FilterUtil.getQFilters(ITEM, " ").length);
    }

    @Test
    void filterOfTheQueryStringAndSearchText() {
        RestApiDeleteParam param = new RestApiDeleteParam();
        param.setFormId(ITEM);
        param.setRequest(new RestApiRequest());
        // With no "filter" entry in the query string, the key is false and the array is empty.
        Pair<Boolean, QFilter[]> none = FilterUtil.getQFilters(param);
        assertFalse(none.getKey());
        assertEquals(0, none.getValue().length);

        // The request's query-string map is changed in place and read again by the next call.
        param.getRequest().getHttpQueryString().put("filter", "(qty,IN,'1,2')");
        Pair<Boolean, QFilter[]> pair = FilterUtil.getQFilters(param);
        assertTrue(pair.getKey());
        assertEquals("apple,banana", titles(pair.getValue()));

        // The search text is added to the filter as an extra condition: qty 1 or 2 gives apple and
        // banana, and "nan" then leaves banana.
        assertEquals("banana", titles(FilterUtil.getQFilters(ITEM, "(qty,IN,'1,2')", "nan")));
        // With a null filter, the search text alone selects the records whose title contains "e".
        assertEquals("apple,cherry", titles(FilterUtil.getQFilters(ITEM, null, "e")));
        // The search text also reaches non-title values: "3" selects cherry alone, whose qty is 3
        // and whose refs contain 13.
        assertEquals("cherry", titles(FilterUtil.getQFilters(ITEM, null, "3")));
    }

    @Test
    void aPasswordFieldIsNotSearched() {
        // A text field built in memory and marked as a password; it is the only field handed to
        // the fuzzy search.
        NoCodeTextField pin = new NoCodeTextField();
        pin.setKey("pin");
        pin.setFieldName("fpin");
        pin.setPassword(true);
        // Null means no search condition is produced when the only field is a password field.
        assertNull(FuzzySearchUtils.getSearchQFilter(ITEM, List.of(pin.createDynamicProperty()), "12"));
    }
}
