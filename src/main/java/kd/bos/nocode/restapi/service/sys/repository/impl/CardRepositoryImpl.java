/*
 * Reads and deletes the view links of cards in bos_nocode_cardcontainer, always limited to rows of
 * type 0.
 */
package kd.bos.nocode.restapi.service.sys.repository.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CardRepositoryImpl implements CardRepository {

    private static final String CONTAINER = "bos_nocode_cardcontainer";

    private static DynamicObject[] loadViewRows(QFilter filter) {
        // Only cardid and schemaId are loaded, and the type filter is added to every lookup.
        return BusinessDataServiceHelper.load(CONTAINER, "cardid,schemaId", new QFilter[]{filter, new QFilter("type", "=", 0)});
    }

    @Override
    public List<Long> getSchemaIds(Long cardId) {
        return Arrays.stream(loadViewRows(new QFilter("cardid", "=", cardId)))
                .map(row -> row.getLong("schemaId")).collect(Collectors.toList());
    }

    @Override
    public Map<String, List<Long>> getCardId2SchemaIds(List<Long> cardIds) {
        // Cards without rows are absent from the map; ids are grouped by the card id read as text,
        // so the keys are strings.
        return Arrays.stream(loadViewRows(new QFilter("cardid", "in", cardIds))).collect(Collectors.groupingBy(
                row -> row.getString("cardid"), Collectors.mapping(row -> row.getLong("schemaId"), Collectors.toList())));
    }

    @Override
    public void deleteBySchemaId(long schemaId) {
        // Rows of other types for the same schema are left in place.
        DeleteServiceHelper.delete(CONTAINER, new QFilter[]{new QFilter("schemaId", "=", schemaId), new QFilter("type", "=", 0)});
    }
}
