/*
 * Manages a user's workbench card views. A view record holds a name and a creator, a per-user link
 * records which views the user sees and which one is active, and card placements keyed by view id
 * hold position and size. getCardSchemas creates an active default view on first access, then
 * joins the links with the view records and marks one row active. Activation rewrites every link
 * of the user. Copying duplicates a view's placements, and deletion removes the view, its links
 * and its placements, each of these two in its own transaction.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaRepository;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 工作台卡片配置方案Service实现
 */
public class CardSchemaServiceImpl implements CardSchemaService {

    private static final String CARD_SCHEMA = "bos_nocode_cardschema";
    private static final String USER_CARD_SCHEMA = "bos_nocode_wuserschema";

    public static final String USER_ID = "userId";
    /**
     * Evaluates to 30,000 milliseconds.
     */
    public static final int DLOCK_TIMEOUT_MILLIS = 5 * 6 * 1000;
    public static final String OWNER = "owner";
    public static final String CREATER = "creater";
    public static final String NAME = "name";
    public static final String COPY_SCHEMA_ID = "copySchemaId";

    private final CardSchemaRepository cardSchemaRepository;
    private final CardRepository cardRepository;

    public static final String ID = "id";
    public static final String SCHEMA_ID = "schemaId";
    public static final String ACTIVE = "active";
    public static final String CARD_ID = "cardid";
    public static final String PAGE_ID = "pageid";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String W = "w";
    public static final String H = "h";

    private String getDefaultSchemaName() {
        return ResManager.loadKDString("默认视图", "CardSchemaServiceImpl_0", "bos-nocode-service");
    }

    /**
     * Uses the repositories' default factories; the second constructor takes them from the caller.
     * Existence checks, activation and card copying query the store directly rather than through
     * these fields.
     */
    public CardSchemaServiceImpl() {
        this.cardSchemaRepository = CardSchemaRepository.create();
        this.cardRepository = CardRepository.create();
    }

    public CardSchemaServiceImpl(CardSchemaRepository cardSchemaRepository,
                                 CardRepository cardRepository) {
        this.cardSchemaRepository = cardSchemaRepository;
        this.cardRepository = cardRepository;
    }

    @Override
    public List<Map<String, Object>> getCardSchemas(long userId) {
        // A user with no link yet gets a default view created as active, so a first-time user
        // starts with one active view.
        createDefaultCardSchemaIfNotExist(userId);
        DynamicObject[] userCardSchemas = cardSchemaRepository.getUserCardSchemas(userId);
        // View ids come from the user's links, so only views linked to this user are returned,
        // including views created by others.
        Set<Long> schemaIds = Arrays.stream(userCardSchemas)
                .map(e -> (Long) e.get("schemaId")).collect(Collectors.toSet());
        DynamicObject[] cardSchemas = cardSchemaRepository.getCardSchemas(schemaIds);
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(CARD_SCHEMA, "$", cardSchemas, getSchemaSelectSet());
        addExtraFields(userId, rows, userCardSchemas);
        handleActiveStatus(rows);
        return rows;
    }

    /**
     * Keeps only the first active row active. With none active, the first row is marked active in
     * the returned map only, and nothing is saved. With rows A true, B false and C true, A stays
     * active and C is set to false.
     */
    private void handleActiveStatus(List<Map<String, Object>> rows) {
        boolean hasActive = rows.stream()
                .anyMatch(e -> (Boolean) e.get(ACTIVE));
        if (!hasActive) {
            rows.stream().findFirst().ifPresent(e -> e.put(ACTIVE, Boolean.TRUE));
        } else {
            Long activeSchemaId = rows.stream().filter(e -> (Boolean) e.get(ACTIVE))
                    .findFirst().map(e -> (Long) e.get(ID))
                    .orElse(0L);
            if (activeSchemaId != 0L) {
                rows.stream()
                        .filter(e -> !((Long) e.get(ID)).equals(activeSchemaId))
                        .forEach(e -> e.put(ACTIVE, Boolean.FALSE));
            }
        }
    }

    private void createDefaultCardSchemaIfNotExist(Long userId) {
        if (!existCardSchema(userId)) {
            doAddCardSchema(userId, getDefaultSchemaName(), Boolean.TRUE);
        }
    }

    private Set<String> getSchemaSelectSet() {
        return Sets.newHashSet(ID, NAME, CREATER);
    }

    /**
     * Copies each view's active flag from the user's link and sets owner to whether the current
     * user created the view. The creator id is unboxed and compared numerically with userId.
     */
    private void addExtraFields(long userId, List<Map<String, Object>> rows, DynamicObject[] userCardSchemas) {
        Map<Long, DynamicObject> id2UserCardSchema = Arrays.stream(userCardSchemas)
                .collect(Collectors.toMap(e -> e.getLong(SCHEMA_ID), Function.identity()));
        Map<String, Object> creator;
        DynamicObject userCardSchema;
        for (Map<String, Object> row : rows) {
            long schemaId = (Long) row.get(ID);
            creator = (Map<String, Object>) row.get(CREATER);
            userCardSchema = id2UserCardSchema.get(schemaId);
            if (Objects.nonNull(userCardSchema)) {
                row.put(ACTIVE, userCardSchema.getBoolean(ACTIVE));
                row.put(OWNER, (Long) creator.get(ID) == userId); // 是否为当前用户创建
            }
        }
    }

    @Override
    public boolean existCardSchema(long userId) {
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter[] filters = {userFilter};
        return ORM.create().exists(USER_CARD_SCHEMA, filters);
    }

    @Override
    public boolean existCardSchema(long userId, long schemaId) {
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter schemaFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = {userFilter, schemaFilter};
        return ORM.create().exists(USER_CARD_SCHEMA, filters);
    }

    @Override
    public boolean canEdit(long userId, long schemaId) {
        DynamicObject cardSchema = this.cardSchemaRepository.get(schemaId);
        return cardSchema.getDynamicObject(CREATER)
                .getLong(ID) == userId;
    }

    @Override
    public void activate(long userId, long schemaId) {
        boolean existSchema = existCardSchema(userId, schemaId);
        if (!existSchema) {
            // 当前用户无法访问此视图
            throw new RestApiException(
                    ResManager.loadKDString("当前用户无法访问此视图，schemaId=%s", "CardSchemaServiceImpl_1", "bos-nocode-service", schemaId)
            );
        }

        // 查询所有配置方案，将指定schemaId激活，其他为非激活状态
        QFilter userFilter = new QFilter(USER_ID, "=", userId);

        // Every link of the user is loaded so that one update both sets the chosen view and clears
        // the rest. With links to views 1, 2 and 3, activating 2 leaves 1 false, 2 true and 3
        // false.
        DynamicObject[] userCardSchemas = BusinessDataServiceHelper.load(USER_CARD_SCHEMA, "userId, schemaId, active", userFilter.toArray());
        for (DynamicObject userCardSchema : userCardSchemas) {
            long itemSchemaId = userCardSchema.getLong(SCHEMA_ID);
            userCardSchema.set(ACTIVE, itemSchemaId == schemaId);
        }

        SaveServiceHelper.update(userCardSchemas);
    }

    /**
     * Clears the flag on this one link only, so the user may be left with no active view.
     * getActiveSchemaId then throws, and getCardSchemas marks the first row active for display.
     */
    private void inactivate(long userId, long schemaId) {
        boolean existSchema = existCardSchema(userId, schemaId);
        if (!existSchema) {
            // 当前用户无法访问此视图
            throw new RestApiException(
                    ResManager.loadKDString("当前用户无法访问此视图，schemaId=%s", "CardSchemaServiceImpl_1", "bos-nocode-service", schemaId)
            );
        }

        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = {userFilter, schemaIdFilter};

        DynamicObject userCardSchema = BusinessDataServiceHelper.loadSingle(USER_CARD_SCHEMA,
                "userId, schemaId, active",
                filters);

        userCardSchema.set(ACTIVE, false);

        SaveServiceHelper.update(new DynamicObject[]{userCardSchema});
    }

    @Override
    public long getActiveSchemaId(long userId) {
        // A null result means no link of this user is active.
        DynamicObject activeSchema = getActiveSchema(userId);
        if (Objects.isNull(activeSchema)) {
            throw new RestApiException(ResManager.loadKDString("当前没有激活的视图", "CardSchemaServiceImpl_2", "bos-nocode-service"));
        }
        return activeSchema.getLong(SCHEMA_ID);
    }

    private DynamicObject getActiveSchema(long userId) {
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter activeFilter = new QFilter(ACTIVE, "=", Boolean.TRUE);
        QFilter[] filters = {userFilter, activeFilter};
        return BusinessDataServiceHelper.loadSingle(USER_CARD_SCHEMA,
                filters);
    }

    @Override
    public DynamicObject addCardSchema(Map<String, Object> dataItem) {
        // A new view belongs to the current request's user and starts inactive, so the user's
        // active view does not change.
        long userId = RequestContext.get().getCurrUserId();
        String name = (String) dataItem.get(NAME);
        return doAddCardSchema(userId, name, Boolean.FALSE);
    }

    /**
     * The schema record and the user's link are written in one transaction, the caller's when
     * there is one, so a failure in either (or in a copy's card placements) rolls back both.
     */
    private DynamicObject doAddCardSchema(long userId, String name, boolean isActive) {
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject cardSchema = this.cardSchemaRepository.add(userId, name);
                long schemaId = cardSchema.getLong(ID);
                this.cardSchemaRepository.addUserCardSchema(userId, schemaId, isActive);
                return cardSchema;
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public DynamicObject updateCardSchema(Map<String, Object> dataItem) {
        long userId = RequestContext.get().getCurrUserId();
        // The id arrives as a string, and a non-numeric value makes parseLong throw before any
        // check.
        String schemaIdStr = (String) dataItem.get(ID);
        long schemaId = Long.parseLong(schemaIdStr);
        if (!canEdit(userId, schemaId)) {
            // 没有权限编辑此视图
            throw new RestApiException(
                    ResManager.loadKDString("没有权限编辑此视图", "CardSchemaServiceImpl_3", "bos-nocode-service")
            );
        }

        // The active flag is applied before the name, and a name-only request leaves activation
        // untouched. Activation still requires the editor to hold a link to the view.
        if (dataItem.containsKey(ACTIVE)) {
            boolean active = (boolean) dataItem.get(ACTIVE);
            if (active) {
                activate(userId, schemaId);
            } else {
                inactivate(userId, schemaId);
            }
        }

        if (dataItem.containsKey(NAME)) {
            String name = (String) dataItem.get(NAME);
            this.cardSchemaRepository.update(schemaId, name);
        }
        // Reloads the view so the returned record reflects the rename.
        return this.cardSchemaRepository.get(schemaId);
    }

    @Override
    public DynamicObject copyCardSchema(Map<String, Object> dataItem) {
        // requiresNew gives the copy its own transaction, apart from the caller's. doAddCardSchema
        // joins it through TX.required, so the new view, its link and the copied placements commit
        // or roll back together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                String copySchemaIdStr = (String) dataItem.get(COPY_SCHEMA_ID);
                Long copySchemaId = Long.parseLong(copySchemaIdStr);
                long userId = RequestContext.get().getCurrUserId();
                // Copying requires only a link to the source view, not being its creator.
                if (!existCardSchema(userId, copySchemaId)) {
                    throw new RestApiException(
                            ResManager.loadKDString("当前用户没有权限复制此视图，schemaId=%s", "CardSchemaServiceImpl_4", "bos-nocode-service", copySchemaId)
                    );
                }

                String name = (String) dataItem.get(NAME);
                DynamicObject cardSchema = doAddCardSchema(userId, name, Boolean.FALSE);
                long targetSchemaId = cardSchema.getLong(ID);

                copyCardInfo(copySchemaId, targetSchemaId);

                return cardSchema;
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    private void copyCardInfo(Long sourceSchemaId, Long targetSchemaId) {
        Set<String> selectSet = Sets.newHashSet(CARD_ID, X, Y, W, H, SCHEMA_ID);
        // The field order follows the set's iteration order, which does not matter to the load.
        String selectProperties = String.join(",", selectSet);
        QFilter sourceSchemaFilter = new QFilter("schemaId", "=", sourceSchemaId);
        QFilter[] filters = {sourceSchemaFilter};

        DynamicObject[] sources = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, filters);

        // A view with no placements yields a copy with no cards, and nothing is saved.
        if (ArrayUtils.isEmpty(sources)) {
            return;
        }

        DynamicObject[] targets = Arrays.stream(sources).map(e -> {
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");

            saveObj.set(CARD_ID, e.get(CARD_ID));
            // Each placement keeps its card, position and size; only the view id now points at the
            // copy.
            saveObj.set(SCHEMA_ID, targetSchemaId);
            saveObj.set(X, e.get(X));
            saveObj.set(Y, e.get(Y));
            saveObj.set(W, e.get(W));
            saveObj.set(H, e.get(H));

            return saveObj;
        }).toArray(DynamicObject[]::new);

        SaveServiceHelper.save(targets);
    }

    @Override
    public void deleteCardSchema(long schemaId) {
        // Runs in its own transaction, so the view, its links and its placements are deleted
        // together or not at all.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.cardSchemaRepository.delete(schemaId);
                this.cardSchemaRepository.deleteUserCardSchema(schemaId);
                this.cardRepository.deleteBySchemaId(schemaId);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

}
