/*
 * Manages each user's list views for a form, kept in two tables: bos_nocode_list_schema holds a
 * view's settings, and bos_nocode_userschema links a user and form to a view with a per-user
 * active flag and sort index. get first creates an active default view when the user has no link
 * row for the form. It then loads the link rows and the view rows, merges active and index into
 * each row, turns stored combo names into values, leaves one row active, sorts by index and warms
 * each view's config cache in the background. add and copy build a view object and pass it to
 * add0, which saves the view and its link row in one new transaction. update edits fields,
 * switches activation, saves and then drops that user's cached config, while delete refuses to
 * remove the user's last view.
 */
package kd.bos.nocode.restapi.service.sys.service.impl;

import com.cronutils.utils.StringUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.enums.ListSchemaHiddenEnum;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Has no instance fields; the only shared state is the static executor es, which runs background
 * cache warm-up for every instance.
 */
public class ListSchemaServiceImpl implements ListSchemaService {
    /**
     * Used both as the key read from the update input map and as the field name written on the
     * view object.
     */
    public static final String ORDER_INFO = "orderInfo";
    private static final Log LOG = LogFactory.getLog(ListSchemaServiceImpl.class);

    /**
     * 全部
     */
    private String getDefaultSchemaName() {
        // Looked up on every call, so the name stored on a new default view is whatever ResManager
        // returns at creation time.
        return ResManager.loadKDString("全部", "ListSchemaServiceImpl_0", "bos-nocode-service");
    }

    /**
     * 您要操作的数据在系统中不存在，可能已经被删除或者无权访问
     */
    private String getDataNotExistMessage() {
        return ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", "ListSchemaServiceImpl_1", "bos-nocode-service");
    }

    public static final int LOCK_TIMEOUT_MILLIS = 3000;
    /**
     * 默认创建人
     */
    public static final long DEFAULT_CREATOR = 0L;

    /**
     * 用户id
     */
    public static final String USER_ID = "userId";
    /**
     * 单据id
     */
    public static final String FORM_ID = "formId";
    /**
     * 视图id
     */
    public static final String SCHEMA_ID = "schemaId";
    /**
     * 是否激活
     */
    public static final String ACTIVE = "active";
    /**
     * 排序序号
     */
    public static final String INDEX = "index";
    /**
     * id
     */
    public static final String ID = "id";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 创建者
     */
    public static final String CREATER = "creater";
    /**
     * 隐藏
     */
    public static final String HIDDEN = "hidden";
    /**
     * 拷贝视图ID
     */
    public static final String COPY_SCHEMA_ID = "copySchemaId";
    /**
     * 每页记录数
     */
    public static final String PAGE_SIZE = "pageSize";
    /**
     * 配置的列表字段
     */
    public static final String LIST_ITEMS = "listItems";
    /**
     * 筛选条件
     */
    public static final String FILTER_ROWS = "filterRows";
    /**
     * 统计卡片
     */
    public static final String STAT_CARDS = "statCards";
    /**
     * 视图类型
     */
    public static final String SCHEMA_TYPE = "schematype";
    /**
     * 甘特图配置
     */
    public static final String GANTT_CONFIG = "ganttconfig";
    /**
     * 时间单位
     */
    public static final String GANTT_TIMEMODE = "timemode";
    /**
     * 查询schemaId,active,index
     */
    public static final String SCHEMA_ID_ACTIVE_INDEX = "schemaId,active,index";


    /**
     * 查询用户在单据下的全部视图
     *
     * @param userId 用户ID
     * @param formId 单据ID
     * @return 视图列表
     */
    @Override
    public List<Map<String, Object>> get(long userId, String formId) {
        // Checked before the default view is inserted, so an unknown form never gets view rows
        // created for it.
        if (!FormMetadataUtils.existByFormId(formId)) {
            throw new RestApiException(ResManager.loadKDString("表单不存在，可能已经被删除。", "ListSchemaServiceImpl_2", "bos-nocode-service"));
        }
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        //第一次查询则插入全部视图
        createDefaultSchemaIfNotExist(userId, formId);
        //查询视图用户中间的表 - 已有的视图
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load("bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        // Keyed by schemaId; Collectors.toMap throws IllegalStateException if two link rows for
        // this user and form point at the same view. The map later supplies active and index for
        // each loaded view row.
        Map<Long, DynamicObject> schemaId2UserSchema = Arrays.stream(userSchemaMiddle)
                .collect(Collectors.toMap(e -> e.getLong(SCHEMA_ID), Function.identity()));

        // Never empty here, because createDefaultSchemaIfNotExist has just ensured at least one
        // link row for this user and form.
        Set<Long> schemaIds = schemaId2UserSchema.keySet();//schemaId集合

        // Only these fields, plus id, which the loop below reads, are copied into each row map by
        // PropertyHandleUtil.
        Set<String> selectSet = Sets.newHashSet(NAME, USER_ID, FORM_ID, HIDDEN, SCHEMA_TYPE,GANTT_CONFIG,GANTT_TIMEMODE);//查询的字段
        QFilter schemaIdsFilter = new QFilter(ID, QCP.in, schemaIds);
        // Sorted by createdate at load; the list is re-sorted by index later, so this order only
        // decides which row handleActiveStatus treats as first.
        DynamicObject[] schemas = BusinessDataServiceHelper.load("bos_nocode_list_schema", "name,userId,formId,hidden,schemaType,ganttConfig,timemode", new QFilter[]{schemaIdsFilter}, "createdate");
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_nocode_list_schema", "$", schemas, selectSet);

        //combo item 名称对应值
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType("bos_nocode_list_schema");
        ComboProp schemaTypeProperty = (ComboProp) NcEntityTypeUtil.findProperty(dt, SCHEMA_TYPE);
        ComboProp timeModeProperty = (ComboProp) NcEntityTypeUtil.findProperty(dt, GANTT_TIMEMODE);

        // Every row's id is a key of schemaId2UserSchema, because the views were loaded by exactly
        // those ids.
        for (Map<String, Object> row : rows) {
            Long schemaId = (Long) row.get(ID);
            // Active and index are per user, so they come from the link row, not from the shared
            // view row.
            row.put(ACTIVE, schemaId2UserSchema.get(schemaId).getBoolean(ACTIVE));
            row.put(INDEX, schemaId2UserSchema.get(schemaId).getInt(INDEX));

            // add and update store ganttconfig as a JSON string; it is parsed back into a list
            // here, and a null or empty value is left unchanged.
            String ganttConfig = (String) row.get(GANTT_CONFIG);
            if (!StringUtils.isEmpty(ganttConfig)) {
                row.put(GANTT_CONFIG, SerializationUtils.fromJsonString(ganttConfig, ArrayList.class));
            }
            // The stored text is treated as a combo item name. An empty value becomes the first
            // item's value, and a name with no match becomes null.
            String schemaType = (String) row.get(SCHEMA_TYPE);
            row.put(SCHEMA_TYPE, getComboItemValue(schemaTypeProperty, schemaType));
            String timeMode = (String) row.get(GANTT_TIMEMODE);
            row.put(GANTT_TIMEMODE, getComboItemValue(timeModeProperty, timeMode));
        }

        //如果都没有则选中第一个的
        handleActiveStatus(rows);

        //排序规则 : 按index升序排序
        rows.sort(Comparator.comparingInt(e -> (Integer) e.get(INDEX)));

        //缓存已有视图配置
        ListConfigQueryImpl listConfigQuery = new ListConfigQueryImpl();
        // Runs without waiting: the returned rows do not depend on these tasks, and since each
        // CompletableFuture is dropped, any exception it raises never reaches the caller.
        rows.stream()
                .map(e -> e.get(ID))
                .forEach(id -> cacheSchemaConfigAsync((Long) id, listConfigQuery));

        return rows;
    }

    /**
     * 获取到标识值
     * 如果itemName为空则返回第一项的值
     *
     * @param comboProperty 下拉属性
     * @param itemName      显示名称/标识
     * @return 值
     */
    private Object getComboItemValue(ComboProp comboProperty, String itemName) {
        // A combo with no items yields null whatever itemName is.
        if (comboProperty.getComboItems().size() == 0) {
            return null;
        }
        // A null or empty name maps to the first item's value, so a view saved without a type or
        // time mode reads back as the first option.
        if (StringUtils.isEmpty(itemName)) {
            return comboProperty.getComboItems().get(0).getValue();
        }
        // Compares case-insensitively against each item's name and returns the value of the first
        // match.
        Optional<ValueMapItem> first = comboProperty.getComboItems().stream().filter(i -> itemName.equalsIgnoreCase(i.getName().toString())).findFirst();
        return first.map(valueMapItem -> valueMapItem.getValue()).orElse(null);
    }

    /**
     * 如果都没有则选中第一个的，否则只保留第一个激活的视图
     */
    private void handleActiveStatus(List<Map<String, Object>> rows) {
        // Called before get sorts by index, so "first" below means earliest by createdate. This
        // changes only the returned maps; the link table is not updated.
        boolean existActive = rows.stream().anyMatch(e -> (Boolean) e.get(ACTIVE));
        if (!existActive) {
            // With no active row, the first row becomes active; an empty list is left as it is.
            rows.stream().findFirst().ifPresent(e -> e.put(ACTIVE, Boolean.TRUE));
        } else {
            // When several rows are active, only the first one in list order stays active. For
            // example, with rows A and B both active and C inactive, B is set to false.
            Long activeSchemaId = (Long) rows.stream()
                    .filter(e -> (Boolean) e.get(ACTIVE))
                    .findFirst()
                    .map(e -> e.get(ID))
                    .orElse(0L);
            // Skips the clearing step if the lookup fell back to 0L.
            if (activeSchemaId != 0) {
                rows.stream()
                        .filter(e -> !((Long) e.get(ID)).equals(activeSchemaId))
                        .forEach(e -> e.put(ACTIVE, Boolean.FALSE));
            }
        }
    }

    /**
     * 缓存视图配置
     *
     * @param schemaId        视图id
     * @param listConfigQuery 查询对象
     */
    private void cacheSchemaConfigAsync(long schemaId, ListConfigQueryImpl listConfigQuery) {
        // Only the call's side effect of filling the config cache is wanted; its result is
        // discarded. Tasks run on the shared static pool es.
        CompletableFuture.runAsync(() -> listConfigQuery.getListConfigBySchemaId(schemaId, false), es);
    }

    /**
     * Static, so one pool is shared by every instance and by every call to get.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService( "NoCode-ListSchemaService-Thread", 3, 6);


    /**
     * 创建全部视图
     *
     * @param userId 用户ID
     * @param formId 单据ID
     */
    private void createDefaultSchemaIfNotExist(long userId, String formId) {
        // Inserts only when the user has no link row for the form at all, not merely when no view
        // is named after the default.
        if (!exist(userId, formId)) {
            DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
            listSchemaObj.set(FORM_ID, formId);
            listSchemaObj.set(NAME, getDefaultSchemaName());
            listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
            listSchemaObj.set(PAGE_SIZE, 20);
            listSchemaObj.set(CREATER, DEFAULT_CREATOR);
            listSchemaObj.set(USER_ID, userId);
            listSchemaObj.set(SCHEMA_TYPE, 0);
            listSchemaObj.set(GANTT_TIMEMODE, 0);
            // Saved as active, and because getMaxIndex returns -1 when no rows exist, this first
            // view gets index 0.
            add0(listSchemaObj, Boolean.TRUE);
        }
    }

    @Override
    public DynamicObject add(Map<String, Object> dataItem) {
        // formId and name must be Strings in the map, or the casts throw ClassCastException.
        String formId = (String) dataItem.get(FORM_ID);
        String name = (String) dataItem.get(NAME);
        // The caller becomes both creator and owner; userId is what update and delete compare
        // against.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
        listSchemaObj.set(FORM_ID, formId);
        listSchemaObj.set(NAME, name);
        listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
        listSchemaObj.set(PAGE_SIZE, 20);
        listSchemaObj.set(CREATER, userId);
        listSchemaObj.set(USER_ID, userId);
        // Only set when the key is present; otherwise the entity's own default stays in place.
        if (dataItem.containsKey(SCHEMA_TYPE)) {
            listSchemaObj.set(SCHEMA_TYPE, dataItem.get(SCHEMA_TYPE));
        }
        // A present but null ganttconfig is skipped; otherwise it is stored as a JSON string,
        // which get parses back.
        if (dataItem.containsKey(GANTT_CONFIG) && Objects.nonNull(dataItem.get(GANTT_CONFIG))) {
            String info = SerializationUtils.toJsonString(dataItem.get(GANTT_CONFIG));
            listSchemaObj.set(GANTT_CONFIG, info);
        }
        if (dataItem.containsKey(GANTT_TIMEMODE)) {
            listSchemaObj.set(GANTT_TIMEMODE, dataItem.get(GANTT_TIMEMODE));
        }
        // New views start from the form's default list item configuration, serialized to JSON.
        listSchemaObj.set(LIST_ITEMS, SerializationUtils.toJsonString(ListConfigUtils.getListItemConfig(formId)));

        // Views created through add start inactive and are placed after the user's existing views.
        return add0(listSchemaObj, Boolean.FALSE);
    }

    private DynamicObject add0(DynamicObject listSchemaObj, boolean active) {
        // requiresNew makes the view save and the link-row save commit or roll back together,
        // apart from any outer transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Saved first so that getPkValue below returns the view's generated id for the
                // link row.
                SaveServiceHelper.save(new DynamicObject[]{listSchemaObj});
                long userId = listSchemaObj.getLong(USER_ID);
                String formId = listSchemaObj.getString(FORM_ID);
                DynamicObject userSchemaMiddle = BusinessDataServiceHelper.newDynamicObject("bos_nocode_userschema");
                userSchemaMiddle.set(USER_ID, userId);
                userSchemaMiddle.set(FORM_ID, listSchemaObj.get(FORM_ID));
                userSchemaMiddle.set(SCHEMA_ID, listSchemaObj.getPkValue());
                userSchemaMiddle.set(ACTIVE, active);
                // Appends after the current highest index. For example, with existing indexes 0, 1
                // and 4, the new row gets 5.
                userSchemaMiddle.set(INDEX, getMaxIndex(userId, formId) + 1);
                SaveServiceHelper.save(new DynamicObject[]{userSchemaMiddle});
                return listSchemaObj;
            } catch (Exception e) {
                // Rolls back both rows, then rethrows as RestApiException carrying the original
                // message.
                h.markRollback();
                LOG.debug("保存列表视图失败：{}", e.getMessage(), e);
                throw new RestApiException(ResManager.loadKDString("保存列表视图失败：%s", "ListSchemaServiceImpl_3", "bos-nocode-service", e.getMessage()));
            }
        }
    }

    /**
     * 获取最大的序号
     *
     * @return int
     */
    private int getMaxIndex(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};

        // Sorts by index descending and keeps one row, so it reads only the largest index.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_nocode_userschema", INDEX, filters, "index desc", 1);
        if (CollectionUtils.isEmpty(query)) {
            // -1 makes the first link row's index come out as 0 in add0.
            return -1;
        }
        return query.get(0).getInt(INDEX);
    }

    /**
     * 获取视图详情
     *
     * @param schemaId 视图ID-列表ID
     * @return 视图信息
     */
    @Override
    public Optional<DynamicObject> getSchemaDetails(long schemaId) {
        QFilter schemaIdFilter = new QFilter("id", QCP.equals, schemaId);
        // Returns an empty Optional when no view has this id.
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema", new QFilter[]{schemaIdFilter}));
    }

    @Override
    public DynamicObject update(Map<String, Object> dataItem) {
        // id must be a numeric String; anything else fails the cast or Long.parseLong.
        String schemaIdStr = (String) dataItem.get(ID);
        long schemaId = Long.parseLong(schemaIdStr);
        QFilter schemaIdFilter = new QFilter(ID, QCP.equals, schemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema", new QFilter[]{schemaIdFilter});
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(getDataNotExistMessage());
        }
        String formId = schemaObj.getString(FORM_ID);
        long userId = RequestContext.get().getCurrUserId();
        // Only the owning user may edit, which includes the default view because it is saved with
        // that user's id.
        if (userId != schemaObj.getLong(USER_ID)) {
            throw new RestApiException(ResManager.loadKDString("没有权限修改此视图", "ListSchemaServiceImpl_4", "bos-nocode-service"));
        }

        //视图名称
        if (dataItem.containsKey(NAME)) {
            // For most keys, a key that is present with a null value writes null; only orderInfo
            // and ganttconfig skip null values.
            schemaObj.set(NAME, dataItem.get(NAME));
        }
        //视图可见性
        if (dataItem.containsKey(HIDDEN)) {
            schemaObj.set(HIDDEN, dataItem.get(HIDDEN));
        }
        //每页记录数
        if (dataItem.containsKey(PAGE_SIZE)) {
            // The value must be boxed as an Integer, or the cast throws.
            int pageSize = (int) dataItem.get(PAGE_SIZE);
            schemaObj.set(PAGE_SIZE, pageSize);
        }
        //设置显示的字段
        if (dataItem.containsKey(LIST_ITEMS)) {
            String listItems = SerializationUtils.toJsonString(dataItem.get(LIST_ITEMS));
            schemaObj.set(LIST_ITEMS, listItems);
        }
        //设置过滤条件
        if (dataItem.containsKey(FILTER_ROWS)) {
            String filterRows = SerializationUtils.toJsonString(dataItem.get(FILTER_ROWS));
            schemaObj.set(FILTER_ROWS, filterRows);
        }
        //排序设置
        if (dataItem.containsKey(ORDER_INFO) && Objects.nonNull(dataItem.get(ORDER_INFO))) {
            String orderInfo = SerializationUtils.toJsonString(dataItem.get(ORDER_INFO));
            schemaObj.set(ORDER_INFO, orderInfo);
        }
        //统计卡片
        if (dataItem.containsKey(STAT_CARDS)) {
            // Stat cards are written at once through StatCardRepository, apart from the view
            // object saved at the end of this method.
            StatCardRepository.create().update(schemaId, (List<Map<String, Object>>) dataItem.get(STAT_CARDS));
        }
        //视图类型
        if (dataItem.containsKey(SCHEMA_TYPE)) {
            schemaObj.set(SCHEMA_TYPE, dataItem.get(SCHEMA_TYPE));
        }
        //甘特图配置
        if (dataItem.containsKey(GANTT_CONFIG) && Objects.nonNull(dataItem.get(GANTT_CONFIG))) {
            String info = SerializationUtils.toJsonString(dataItem.get(GANTT_CONFIG));
            schemaObj.set(GANTT_CONFIG, info);
        }
        //时间单位
        if (dataItem.containsKey(GANTT_TIMEMODE)) {
            schemaObj.set(GANTT_TIMEMODE, dataItem.get(GANTT_TIMEMODE));
        }
        //激活
        if (dataItem.containsKey(ACTIVE)) {
            // activate marks this view active and every other view of this user and form inactive;
            // inactivate clears only this view. Both write link rows before schemaObj is saved,
            // and this method opens no transaction.
            boolean active = (boolean) dataItem.get(ACTIVE);
            if (active) {
                activate(userId, formId, schemaId);
            } else {
                inactivate(userId, formId, schemaId);
            }
        }
        // Persists every field change made above in a single update.
        SaveServiceHelper.update(schemaObj);

        //清除缓存中的json
        clearSchemaConfigCache(userId, formId, schemaId);
        return schemaObj;
    }

    /**
     * 修改视图后做的动作：
     * 1. 清除缓存中的json
     *
     * @param userId   用户ID
     * @param formId   单据ID
     * @param schemaId 视图ID
     */
    private void clearSchemaConfigCache(long userId, String formId, long schemaId) {
        // The cache entry is a field under a per-form key, and the field combines form, user and
        // view, so only this user's entry for this view is dropped.
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
        NoCodeCacheService.getInstance().remove(listSchemaKey, cacheField);
    }

    @Override
    public void delete(long schemaId) {
        // Loaded by primary key; a missing view ends in the not-exist error below.
        DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(schemaId, "bos_nocode_list_schema");
        if (Objects.isNull(deleteObj)) {
            throw new RestApiException(getDataNotExistMessage());
        }
        long userId = RequestContext.get().getCurrUserId();
        if (userId != deleteObj.getLong(USER_ID)) {
            throw new RestApiException(ResManager.loadKDString("没有权限删除此视图", "ListSchemaServiceImpl_5", "bos-nocode-service"));
        }
        String formId = deleteObj.getString(FORM_ID);
        // Counts the user's link rows for the form. With two views one may be deleted; with one
        // the delete is refused.
        if (count(userId, formId) == 1) {
            throw new RestApiException(ResManager.loadKDString("至少要存在一个视图", "ListSchemaServiceImpl_6", "bos-nocode-service"));
        }

        // Deletes the link rows first and then the view, in one new transaction, so a failure in
        // either leaves both in place. The link delete filters only by schemaId.
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter userSchemaMiddleFilter = new QFilter(SCHEMA_ID, QCP.equals, schemaId);
                DeleteServiceHelper.delete("bos_nocode_userschema", userSchemaMiddleFilter.toArray());
                QFilter schemaFilter = new QFilter(ID, QCP.equals, schemaId);
                DeleteServiceHelper.delete("bos_nocode_list_schema", schemaFilter.toArray());
            } catch (Exception e) {
                h.markRollback();
                LOG.debug("删除列表视图失败：{}", e.getMessage(), e);
                throw new RestApiException(ResManager.loadKDString("删除列表视图失败：%s", "ListSchemaServiceImpl_7", "bos-nocode-service", e.getMessage()));
            }
        }
    }


    @Override
    public List<Map<String, Object>> getFilterRows(long schemaId) {
        // A missing view and an empty filterRows both yield an empty list; otherwise the JSON
        // stored by update is parsed into maps.
        return (List) getSchemaDetails(schemaId).map(schemaObj -> {
            String filterRows = schemaObj.getString(FILTER_ROWS);
            if (StringUtils.isEmpty(filterRows)) {
                return new ArrayList<>(0);
            }
            return SerializationUtils.fromJsonStringToList(filterRows, Map.class);
        }).orElseGet(ArrayList::new);
    }

    @Override
    public QFilter[] getSchemaFilters(long schemaId) {
        // Never returns null: a missing view, empty stored rows and an empty or null result from
        // FilterUtil all become an empty array.
        return getSchemaDetails(schemaId).map(schemaObj -> {
            String formId = schemaObj.getString(FORM_ID);
            String filterRowsStr = schemaObj.getString(FILTER_ROWS);
            if (StringUtils.isEmpty(filterRowsStr)) {
                return new QFilter[0];
            }
            List<Map<String, Object>> filterRows = SerializationUtils.fromJsonStringToList(filterRowsStr, Map.class);
            // The stored rows are first turned into a filter config for the form, then into
            // QFilters for that same form.
            QFilter[] filters = FilterUtil.getQFilters(formId, ListFilterConfigUtils.buildFilter(filterRows, formId));
            if (ArrayUtils.isEmpty(filters)) {
                return new QFilter[0];
            }
            return filters;
        }).orElseGet(() -> new QFilter[0]);
    }

    /**
     * 是否是默认的视图
     *
     * @param schemaDetails 视图详情
     * @return boolean
     */
    @Override
    public boolean isDefaultSchema(DynamicObject schemaDetails) {
        // True only for a non-null object whose creater value is null.
        return Objects.nonNull(schemaDetails) && Objects.isNull(schemaDetails.get(CREATER));
    }

    @Override
    public DynamicObject copy(Map<String, Object> dataItem) {
        // The copy is owned by the current user, whoever owns the source view.
        long userId = RequestContext.get().getCurrUserId();
        String copySchemaIdStr = (String) dataItem.get(COPY_SCHEMA_ID);
        // copySchemaId must be a numeric String.
        Long copySchemaId = Long.parseLong(copySchemaIdStr);
        QFilter schemaIdFilter = new QFilter("id", QCP.equals, copySchemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema", new QFilter[]{schemaIdFilter});
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(getDataNotExistMessage());
        }
        DynamicObject targetSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
        String formId = schemaObj.getString(FORM_ID);
        targetSchemaObj.set(FORM_ID, formId);
        targetSchemaObj.set(NAME, dataItem.get(NAME));
        targetSchemaObj.set("hidden", schemaObj.get(HIDDEN));
        targetSchemaObj.set(PAGE_SIZE, schemaObj.get(PAGE_SIZE));

        String sourceListItems = schemaObj.getString(LIST_ITEMS);
        // Copies the source's list items, or uses the form's default list item config when the
        // source has none.
        targetSchemaObj.set(LIST_ITEMS, StringUtils.isEmpty(sourceListItems) ? SerializationUtils.toJsonString(ListConfigUtils.getListItemConfig(formId)) : sourceListItems);
        targetSchemaObj.set(FILTER_ROWS, schemaObj.get(FILTER_ROWS));
        targetSchemaObj.set(ORDER_INFO, schemaObj.get(ORDER_INFO));
        targetSchemaObj.set(STAT_CARDS, schemaObj.get(STAT_CARDS));
        targetSchemaObj.set(SCHEMA_TYPE, schemaObj.get(SCHEMA_TYPE));
        targetSchemaObj.set(GANTT_CONFIG, schemaObj.get(GANTT_CONFIG));
        targetSchemaObj.set(GANTT_TIMEMODE, schemaObj.get(GANTT_TIMEMODE));

        targetSchemaObj.set(CREATER, userId);
        targetSchemaObj.set(USER_ID, userId);

        // Like add, the copy starts inactive and is placed after the user's existing views.
        return add0(targetSchemaObj, Boolean.FALSE);
    }

    @Override
    public boolean exist(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // Checks the link table, so a user counts as having views only through link rows.
        return ORM.create().exists("bos_nocode_userschema", filters);
    }

    @Override
    public void activate(long userId, String formId, long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // Creates the default view first, so activating on a form the user has never opened still
        // finds link rows to update.
        createDefaultSchemaIfNotExist(userId, formId);
        //查询视图用户中间的表 - 已有的视图
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load("bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        // Sets active to true only on the row whose schemaId matches; every other row becomes
        // false. If no row matches, all become inactive, and get then marks its first row active.
        Arrays.stream(userSchemaMiddle).forEach(e -> e.set(ACTIVE, e.getLong(SCHEMA_ID) == schemaId));
        SaveServiceHelper.update(userSchemaMiddle);
    }

    private void inactivate(long userId, String formId, long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, QCP.equals, schemaId);
        QFilter[] filters = {userIdFilter, formIdFilter, schemaIdFilter};
        // Filters by user, form and view, so it selects one link row.
        DynamicObject userSchemaMiddle = BusinessDataServiceHelper.loadSingle("bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        userSchemaMiddle.set(ACTIVE, Boolean.FALSE);
        SaveServiceHelper.update(userSchemaMiddle);
    }

    @NotNull
    @Override
    public Map<String, Object> getActiveSchema(long userId, String formId) {
        // Goes through get, so default creation, active normalization and cache warm-up all
        // happen. Whenever get returns rows, handleActiveStatus has already marked one of them
        // active.
        List<Map<String, Object>> allSchemas = get(userId, formId);
        return allSchemas.stream().filter(e -> (boolean) e.get(ACTIVE))
                .findFirst()
                .orElseThrow(() -> new RestApiException(ResManager.loadKDString("没有激活的视图", "ListSchemaServiceImpl_8", "bos-nocode-service")));
    }

    @Override
    public long getActiveSchemaId(long userId, String formId) {
        // Unboxes the Long id held in the row map.
        return (long) getActiveSchema(userId, formId).get(ID);
    }

    @Override
    public int count(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // Counts link rows rather than view rows; the first argument is only a label for the
        // query.
        return ORM.create().count("ListSchemaServiceImpl.count", "bos_nocode_userschema", filters);
    }


}
