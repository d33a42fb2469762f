/*
 * Serves the REST endpoints for statistic cards attached to no-code forms by dispatching save,
 * query and delete requests to three inner service classes. The inner classes are non-static, so
 * they share the outer instance's Qing proxy and card repository. Queries can return the visible
 * cards of the user's active list schema, the fields that can be used as dimensions or measures, a
 * cached request payload, or a Qing card's parameters after stale fields are pruned. Saves store a
 * card (through the Qing proxy when Qing parameters are present), and can also reorder cards or
 * cache a payload under a generated key that the query side reads back. Deletes remove each card
 * from Qing first and from the repository only when that step succeeded.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.qing.impl.QingProxyServiceImpl;
import kd.bos.nocode.restapi.service.qing.impl.StatCardRepositoryImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class StatCardApiServiceImpl {
    private static final Log log = LogFactory.getLog(StatCardApiServiceImpl.class);
    public static final String ENV = "env";
    public static final String CARD_ID = "cardId";
    public static final String APP_ID = "appId";
    public static final String FORM_ID = "formId";
    public static final String USER_ID = "userId";
    public static final String CONFIG = "config";
    public static final String CACHE_PREFIX = "nc/statCard/";
    public static final String SORT = "sort";
    public static final String CACHE = "cache";
    private static final String FILTERS = "filters";

    private static final String QING_CARD_PARAMS = "qingCardParams";
    private static final String MEASURES = "measures";
    private static final String FIELD_ID = "fieldId";
    private static final String DIMENSIONS = "dimensions";

    /**
     * Builds the localized generic bad-argument message that the query, save and delete paths all
     * use for missing or unknown input, so the wording stays the same everywhere.
     */
    private String getArgsException(){
        return ResManager.loadKDString("参数异常", "StatCardApiServiceImpl_0", "bos-nocode-service");
    }

    /**
     * Read by all three inner classes through their enclosing instance, so whichever constructor
     * built this object decides which Qing proxy and repository every request uses.
     */
    private final QingProxyService qingProxyService ;
    private final StatCardRepository statCardRepository ;

    /**
     * Wires the concrete Qing proxy and repository, for callers that create the service with no
     * arguments.
     */
    public StatCardApiServiceImpl() {
        this.qingProxyService = new QingProxyServiceImpl();
        this.statCardRepository = new StatCardRepositoryImpl();
    }


    /**
     * Read side of the endpoint; execute picks one of several query modes from flags in the HTTP
     * query string.
     */
    public class StatCardServiceQueryImpl implements QueryRestApiService {
        public static final String FORM_ID = "formId";

        /**
         * The flags are tested in a fixed order and the first match wins, so a request with both
         * getQingCardParams=true and a cacheId returns the Qing card parameters. With no flag set,
         * it falls through to listing the current user's cards for the formId in the query string.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            long startTime = System.currentTimeMillis();

            if(isGetQingCardParams(param)){
                return getQingCardParams(param, startTime);
            }

            if(isGetQingCardFilterParams(param)){
                return getQingCardFilterParams(param, startTime);
            }

            if(isGetCacheParam(param)){
                return getCacheParam(param, startTime);
            }

            if(isGetStatField(param)){
                return getStatField(param, startTime);
            }

            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            long userId = RequestContext.get().getCurrUserId();
            // Cards are stored per list schema, so the active schema of this user and form decides
            // which card set is returned.
            long activeSchemaId = StatCardRepositoryImpl.LIST_SCHEMA_SERVICE.getActiveSchemaId(userId, formId);

            List<Map<String, Object>> statCards = statCardRepository.getStatCards(activeSchemaId);
            // Hides cards switched off for display; every row must carry a Boolean under
            // "display", because the cast value is unboxed to decide the filter.
            statCards = statCards.stream().filter(e-> (Boolean) e.get("display")).collect(Collectors.toList());
            return getQueryResponse(statCards, startTime);
        }

        /**
         * Wraps any row list in a successful query response whose total count is just the row
         * count, with elapsed time measured from the caller's startTime.
         */
        private RestApiServiceData<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows,
                                                                        long startTime) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Returns a single row holding two lists, dimensionsField and measuresField, built from
         * the form's direct fields after removing those the user may not view.
         */
        private RestApiServiceData<RestApiQueryResult> getStatField(RestApiQueryParam param, long startTime) {
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formId);
            // 字段权限控制
            FormMetaUtil.getAppIdByFormId(formId);
            // Removing hidden fields before classifying ensures a field without view permission
            // never shows up as a dimension or a measure.
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            for(String field:hides){
                directFields.remove(field);
            }
            // 处理维度列表
            List<Map<String, Object>> dimensionsField = getDimensionsField(directFields);
            // 处理度量列表
            List<Map<String, Object>> measuresField = getMeasuresField(directFields);
            List<Map<String, Object>> rows = new ArrayList<>(directFields.size());
            Map<String, Object> map = new HashMap<>(2);
            map.put("dimensionsField", dimensionsField);
            map.put("measuresField", measuresField);
            rows.add(map);
            return getQueryResponse(rows, startTime);
        }

        /**
         * Each entry carries the field key as number, the localized display name as name, and a
         * coarse type from getStatCardFieldType. The list follows the iteration order of the map
         * returned by getDirectFields.
         */
        private List<Map<String, Object>> getDimensionsField(Map<String, IDataEntityProperty> directFields) {
            List<Map<String, Object>> dimensionsField = new ArrayList<>(directFields.size());
            directFields.forEach((key, value) -> {
                if(canDimension(value)){
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("number", key);
                    map.put("name", value.getDisplayName().getLocaleValue());
                    map.put("type", getStatCardFieldType(value));
                    dimensionsField.add(map);
                }
            });
            return dimensionsField;
        }

        /**
         * Builds entries of the same shape as the dimension list under the same eligibility rule,
         * so for a given form the two lists hold the same fields.
         */
        private List<Map<String, Object>> getMeasuresField(Map<String, IDataEntityProperty> directFields) {
            List<Map<String, Object>> measuresField = new ArrayList<>(directFields.size());
            directFields.forEach((key, value) -> {
                if(canMeasure(value)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("number", key);
                    map.put("name", value.getDisplayName().getLocaleValue());
                    map.put("type", getStatCardFieldType(value));
                    measuresField.add(map);
                }
            });
            return measuresField;
        }

        /**
         * Decimal fields become "decimal" and date-time fields become "datetime"; every other
         * property, text or reference alike, is reported as "general".
         */
        private String getStatCardFieldType(IDataEntityProperty property) {
            if(property instanceof DecimalProp) {
                return "decimal";
            }

            if(property instanceof DateTimeProp) {
                return "datetime";
            }
            return "general";
        }
        /**
         * Dimension eligibility is defined as measure eligibility, so a change to canNotMeasure
         * changes both lists.
         */
        private boolean canDimension(IDataEntityProperty value){
            return canMeasure(value);
        }

        private boolean canMeasure(IDataEntityProperty value){
            return !(canNotMeasure(value));
        }

        /**
         * Pictures, attachments, entry collections, rich text and graphic displays are excluded;
         * any other property type counts as usable.
         */
        private boolean canNotMeasure(IDataEntityProperty value){
            return value instanceof PictureProp ||
                    value instanceof AttachmentProp ||
                    value instanceof EntryProp ||
                    value instanceof NoCodeRichTextProp ||
                    value instanceof NoCodeGraphicDisplayProp;
        }

        private List<Map<String, Object>> getInitRuntimeConfig(RestApiQueryParam param,
                                                               String selectProperties) {
            List<Map<String, Object>> rows = new ArrayList<>(10);
            QFilter[] filters = getQFilters(param, NoCodeEnvironmentEnum.DESIGN);
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_stat_card",
                    selectProperties, filters);
            if (Objects.isNull(dynObj)) {
                return rows;
            }
            dynObj = copyToRuntime(dynObj);
            String config = dynObj.getString(CONFIG);
            if (StringUtils.isNotBlank(config)) {
                rows = SerializationUtils.fromJsonStringToList(config, Map.class);
            }
            return rows;
        }

        private boolean existRuntimeConfig(RestApiQueryParam param) {
            QFilter[] filters = getQFilters(param, NoCodeEnvironmentEnum.RUNTIME);
            return ORM.create().exists("bos_nocode_stat_card", filters);
        }

        private List<Map<String, Object>> mergeRows(List<Map<String, Object>> designRows,
                                                    List<Map<String, Object>> runtimeRows) {
            List<Map<String, Object>> rows = new ArrayList<>(10);

            Map<String, Map<String, Object>> designCardId2Row = designRows.stream().collect(Collectors.toMap(e -> (String) e.get(CARD_ID), Function.identity()));
            Map<String, Map<String, Object>> runtimeCardId2Row = runtimeRows.stream().collect(Collectors.toMap(e -> (String) e.get(CARD_ID), Function.identity()));
            Set<String> runtimeCardIds = runtimeCardId2Row.keySet();

            for (Map<String, Object> runtimeRow : runtimeRows) {
                String cardId = (String) runtimeRow.get(CARD_ID);
                if (isDesignCard(runtimeRow)) {
                    Map<String, Object> designRow = designCardId2Row.get(cardId);
                    if (Objects.nonNull(designRow)) {
                        rows.add(designRow);
                    }
                } else {
                    rows.add(runtimeRow);
                }
            }
            for (Map<String, Object> designRow : designRows) {
                String cardId = (String) designRow.get(CARD_ID);
                if(!runtimeCardIds.contains(cardId)){
                    rows.add(designRow);
                }
            }
            return rows;
        }

        private boolean isDesignCard(Map<String, Object> runtimeRow) {
            // TODO 判断是否来源于设计态
            return false;
        }

        private DynamicObject copyToRuntime(DynamicObject dynObj) {
            DynamicObject newDynObj = BusinessDataServiceHelper
                    .newDynamicObject("bos_nocode_stat_card");
            newDynObj.set(APP_ID, dynObj.get(APP_ID));
            newDynObj.set(FORM_ID, dynObj.get(FORM_ID));
            newDynObj.set(USER_ID, RequestContext.get().getCurrUserId());
            newDynObj.set(CONFIG, dynObj.get(CONFIG));
            SaveServiceHelper.save(new DynamicObject[]{newDynObj});
            return newDynObj;
        }

        private QFilter[] getQFilters(RestApiQueryParam param,
                                      NoCodeEnvironmentEnum env
        ) {
            Pair<Boolean, QFilter[]> filterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = filterPair.getValue();

            List<QFilter> filterList = Lists.newArrayList(filters);

            long userId = ListConfigUtils.getDBUserIdByEnv(NoCodeEnvironmentEnum.RUNTIME);
            filterList.add(new QFilter(USER_ID, "=", userId));

           if (param.getRequest().getHttpQueryString().containsKey(APP_ID) && filters.length == 0) {
                filterList.add(new QFilter(APP_ID, "=", param.getRequest().getHttpQueryString().get(APP_ID)));
            }
            if (param.getRequest().getHttpQueryString().containsKey(FORM_ID) && filters.length == 0) {
                filterList.add(new QFilter(FORM_ID, "=", param.getRequest().getHttpQueryString().get(FORM_ID)));
            }
            return filterList.toArray(new QFilter[0]);
        }

        /**
         * Any non-blank cacheId selects cache mode; whether the key is actually accepted is
         * decided later by isStatCardCacheKey.
         */
        private boolean isGetCacheParam(RestApiQueryParam param){
            String cacheId = param.getRequest().getHttpQueryString().get("cacheId");
            return StringUtils.isNotBlank(cacheId);
        }

        /**
         * Boolean.parseBoolean treats a missing parameter or any value other than a
         * case-insensitive "true" as false, so these flag checks never throw.
         */
        private boolean isGetQingCardFilterParams(RestApiQueryParam param){
            String getQingCardFilterParams = param.getRequest().getHttpQueryString().get("getQingCardFilterParams");
            return Boolean.parseBoolean(getQingCardFilterParams);
        }

        private boolean isGetQingCardParams(RestApiQueryParam param){
            String getQingCardParams = param.getRequest().getHttpQueryString().get("getQingCardParams");
            return Boolean.parseBoolean(getQingCardParams);
        }

        private boolean isGetStatField(RestApiQueryParam param){
            String getStatField = param.getRequest().getHttpQueryString().get("getStatField");
            return Boolean.parseBoolean(getStatField);
        }

        /**
         * Always answers with exactly one row: the cached payload, or an empty map when the key is
         * rejected, unknown or expired, so the caller cannot tell a bad key from a miss.
         */
        private RestApiServiceData<RestApiQueryResult> getCacheParam(RestApiQueryParam param, long startTime){
            // 从缓存中获取该请求参数
            String cacheId = param.getRequest().getHttpQueryString().get("cacheId");
            // Only keys in the format produced by cacheParam on the save side are looked up, so
            // this mode reads only entries stored under the stat-card prefix.
            String dataMapStr = isStatCardCacheKey(cacheId) ? NoCodeCacheService.getInstance().get(cacheId) : null;
            Map<String, Object> dataMap;
            // An empty or missing cache value is turned into an empty map instead of being passed
            // to the JSON parser.
            if(StringUtils.isEmpty(dataMapStr)){
                dataMap = new HashMap<>(0);
            }else {
                dataMap = SerializationUtils.fromJsonString(dataMapStr, Map.class);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(dataMap);
            return getQueryResponse(rows, startTime);
        }

        /**
         * Accepts CACHE_PREFIX followed by a non-empty run of digits with an optional leading
         * minus. For example "nc/statCard/123" and "nc/statCard/-45" pass, while "nc/statCard/",
         * "nc/statCard/1-2" and "nc/statCard/12a" fail.
         */
        private boolean isStatCardCacheKey(String cacheId) {
            if (cacheId == null || !cacheId.startsWith(CACHE_PREFIX)) {
                return false;
            }
            String suffix = cacheId.substring(CACHE_PREFIX.length());
            if (suffix.isEmpty()) {
                return false;
            }
            // A minus is allowed only at index 0, so a signed long from the save side's
            // ID.genLongId is accepted. A suffix made of just "-" also passes this loop.
            for (int i = 0; i < suffix.length(); i++) {
                char c = suffix.charAt(i);
                if (!(Character.isDigit(c) || (i == 0 && c == '-'))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Needs a non-blank id; the form named in the returned parameters must still exist and
         * grant the current user view permission, otherwise a RestApiException is thrown before
         * anything is returned.
         */
        private RestApiServiceData<RestApiQueryResult> getQingCardParams(RestApiQueryParam param, long startTime){
            // 获取轻分析卡片参数
            String id = param.getRequest().getHttpQueryString().get("id");
            if(StringUtils.isBlank(id)){
                throw new RestApiException(getArgsException());
            }
            // The form id comes from the Qing side's stored parameters, not from the request, so
            // the existence and permission checks apply to the form the card was built on.
            Map<String, Object> allParams = qingProxyService.getQingCardParams(id);

            String formId = (String) allParams.get(FORM_ID);

            if(!FormMetadataUtils.existByFormNumber(formId)){
                throw new RestApiException(ResManager.loadKDString("表单不存在，可能已经被删除。",
                        "StatCardApiServiceImpl_2", "bos-nocode-service"));
            }

            if(!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)){
                throw new RestApiException(ResManager.loadKDString("无表单权限。", "StatCardApiServiceImpl_3", "bos-nocode-service"));
            }

            // Prunes the parameter map in place, so the row returned below is the same map object,
            // already cleaned.
            clearInvalidParams(allParams, formId);

            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(allParams);
            return getQueryResponse(rows, startTime);
        }

        /**
         * Each of the three cleanups runs only when its key is present, so a card with no filters,
         * measures or dimensions passes through unchanged. The casts assume filters is a list of
         * maps and qingCardParams is a map whose measures and dimensions are lists of maps keyed
         * by fieldId.
         */
        private void clearInvalidParams(Map<String, Object> allParams, String formId) {
            // 筛选控件
            Optional.ofNullable(allParams.get(FILTERS))
                    .map(e -> (List<Map<String, Object>>) e)
                    .ifPresent(e -> ListFilterConfigUtils.clearInvalidFilterRows(formId, e));
            // 度量控件
            Optional.ofNullable(allParams.get(QING_CARD_PARAMS))
                    .map(e -> ((Map<String, Object>)e).get(MEASURES))
                    .map(e -> (List<Map<String, Object>>) e)
                    .ifPresent(e -> ListConfigUtils.clearNoExistField(formId, e, FIELD_ID));
            // 维度控件
            Optional.ofNullable(allParams.get(QING_CARD_PARAMS))
                    .map(e -> ((Map<String, Object>)e).get(DIMENSIONS))
                    .map(e -> (List<Map<String, Object>>) e)
                    .ifPresent(e -> ListConfigUtils.clearNoExistField(formId, e, FIELD_ID));
        }

        /**
         * Returns the Qing card's filter parameters as a single row; like the card-parameter mode,
         * it rejects a blank id with the generic argument error.
         */
        private RestApiServiceData<RestApiQueryResult> getQingCardFilterParams(RestApiQueryParam param, long startTime){
            // 获取轻分析卡片筛选参数
            String id = param.getRequest().getHttpQueryString().get("id");
            if(StringUtils.isBlank(id)){
                throw new RestApiException(getArgsException());
            }
            Map<String, Object> cardFilterParams = qingProxyService.getQingCardFilterParams(id);

            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(cardFilterParams);
            return getQueryResponse(rows, startTime);
        }
    }

    /**
     * Write side of the endpoint: execute saves a card, sort rewrites the card order, and
     * cacheParam stores a payload for later reading by the query side's cache mode.
     */
    public class StatCardServiceSaveImpl implements SaveRestApiService {
        /**
         * Only the first item of the data list is saved. A RestApiException is turned into a
         * failed item with DATA_INVALID; any other exception propagates to the caller.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            boolean isInsert = false;

            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                Map<String, Object> dataMap = getDataMap(param);
                String formId = (String) dataMap.get(FORM_ID);
                // 这里是统计权限，不是查看权限
                NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.statistic, formId);
                // The owner is always the caller, stored as a string, so a userId sent by the
                // client is overwritten. Delete later compares this value against the current user
                // to allow removal.
                dataMap.put(USER_ID, userId + "");

                // A blank cardId marks a new card, which changes how the result object is built
                // below even when the Qing proxy later supplies an id.
                String cardId = (String) dataMap.get(CARD_ID);
                if (StringUtils.isBlank(cardId)) {
                    isInsert = true;
                }

                // When Qing parameters are present, the id returned by the Qing proxy replaces any
                // cardId the client sent, and that id is what the repository stores.
                if (dataMap.containsKey(QING_CARD_PARAMS)) {
                    cardId = qingProxyService.saveOrUpdateQingCard(dataMap);
                }
                dataMap.put(CARD_ID, cardId);

                // The repository save happens before the cache is cleared, so the next schema
                // config read sees the new card.
                statCardRepository.saveOrUpdateCard(dataMap);

                // 清除当前列表方案的配置缓存
                long schemaId = StatCardRepositoryImpl.LIST_SCHEMA_SERVICE.getActiveSchemaId(userId, formId);
                clearSchemaConfigCache(userId, formId, schemaId);


                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
            } catch (RestApiException e) {
                log.debug(e.getMessage(), e);
                apiSaveData.setBillStatus(false);
                apiSaveData.addError(e);
            }
            List<RestApiSaveItemData> resultList = new ArrayList<>(1);
            resultList.add(apiSaveData);

            RestApiSaveResult apiSaveResult;
            // New cards use the single-argument result factory, updates the two-argument form with
            // a null first argument, so the same item list is reported in different ways for
            // inserts and updates.
            if(isInsert){
                apiSaveResult = RestApiSaveResult.of(resultList);
            } else {
                apiSaveResult = RestApiSaveResult.of(null, resultList);
            }
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // Success depends only on the item's bill status, which is set to true just after all
            // save steps have finished.
            if (apiSaveData.isBillStatus()) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(),
                    response, modelTimeCost);
        }

        /**
         * Throws the generic argument error when the data list is null or empty; extra items after
         * the first are ignored.
         */
        private Map<String, Object> getDataMap(RestApiSaveParam param) {
            List<Map<String, Object>> dataList = param.getDataList();
            if (CollectionUtils.isEmpty(dataList)) {
                throw new RestApiException(getArgsException());
            }

            return dataList.get(0);
        }

        private boolean isDesignCard(Map<String, Object> dataMap) {
            String appId = (String) dataMap.get("cardPath");
            String formId = (String) dataMap.get(FORM_ID);
            String cardId = (String) dataMap.get(CARD_ID);
            long userId = 0;
            QFilter[] qFilters = ListConfigUtils.getQFilters(appId, formId, userId);

            DynamicObject designObj = BusinessDataServiceHelper.loadSingle("bos_nocode_stat_card",
                    qFilters);
            if (Objects.nonNull(designObj)) {
                String config = designObj.getString(CONFIG);
                List<Map<String, Object>> configInfoList = SerializationUtils.fromJsonStringToList(config, Map.class);
                return configInfoList.stream()
                        .anyMatch(e -> Objects.equals(e.get("cardId"), cardId));
            }
            return false;
        }

        /**
         * Stores the first data item as JSON under a fresh key and returns that key as the item
         * id. The client passes it back as cacheId to read the payload through the query side's
         * cache mode.
         */
        private RestApiServiceData<RestApiSaveResult> cacheParam(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();

            Map<String, Object> dataMap = getDataMap(param);
            String dataMapStr = SerializationUtils.toJsonString(dataMap);
            // CACHE_PREFIX plus a generated long, e.g. "nc/statCard/" followed by the digits of
            // the id, matches exactly the format isStatCardCacheKey accepts.
            String cacheKey = CACHE_PREFIX + ID.genLongId();
            NoCodeCacheService.getInstance().put(cacheKey, dataMapStr);

            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setBillStatus(true);
            apiSaveData.setId(cacheKey);

            List<RestApiSaveItemData> resultList = new ArrayList<>(1);
            resultList.add(apiSaveData);

            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(resultList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            return RestApiServiceData.ofTrue(response, modelTimeCost);
        }

        /**
         * Requires an existing card record for this app, form and current user, otherwise throws.
         * The whole data list becomes the new config, in the order sent.
         */
        public RestApiServiceData<RestApiSaveResult> sort(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();

            String appId = param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = param.getRequest().getHttpQueryString().get(FORM_ID);
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject statCard = statCardRepository.getStatCard(appId, formId, userId);
            if(Objects.isNull(statCard)){
                throw new RestApiException(ResManager.loadKDString("该表单没有配置统计卡片，无法排序",
                        "StatCardApiServiceImpl_4", "bos-nocode-service"));
            }
            // The config is replaced, not merged, so cards left out of the posted list are no
            // longer part of the stored config.
            statCard.set(CONFIG, SerializationUtils.toJsonString(param.getDataList()));
            statCardRepository.saveStatCard(statCard);

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(new RestApiSaveResult());

            return RestApiServiceData.ofTrue(response, startTime, System.currentTimeMillis());
        }
    }

    /**
     * Deletes cards one by one, reporting success or failure per card instead of failing the whole
     * request.
     */
    public class StatCardServiceDeleteImpl implements DeleteRestApiService {
        /**
         * For example, three ids where one is unknown and one fails in Qing give successCount 1,
         * failCount 2 and totalCount 3, and the overall status is false.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long startTime = System.currentTimeMillis();
            // The request body must be a map; a missing or empty cardIds list is rejected with the
            // generic argument error before any deletion.
            List<String> cardIds = (List<String>) ((Map<String, Object>) param.getRequest().getData()).getOrDefault("cardIds", new ArrayList<>(0));

            if(CollectionUtils.isEmpty(cardIds)){
                throw new RestApiException(getArgsException());
            }

            List<RestBaseFilterItemData> resultsData = new ArrayList<>(cardIds.size());
            long userId = RequestContext.get().getCurrUserId();
            List<String> canDeleteCardIds = new ArrayList<>(cardIds.size());
            for (String cardId : cardIds) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(cardId);
                // A card that is unknown or owned by someone else is recorded as failed and
                // skipped without touching Qing.
                String errMsg = checkCardId(cardId, userId);
                if(StringUtils.isNotEmpty(errMsg)){
                    data.getErrors().add(errMsg);
                    data.setBillStatus(false);
                    resultsData.add(data);
                    continue;
                }
                try{
                    // Qing deletion runs first and per card; only when it reports exactly one
                    // deleted id is the card queued for repository removal, so the two stores stay
                    // in step for failed cards.
                    List<String> deletedIds = qingProxyService.deleteQingCard(Lists.newArrayList(cardId));
                    if(deletedIds.size() != 1){
                        data.getErrors().add(ResManager.loadKDString("轻分析删除卡片失败，cardId：%s", "StatCardApiServiceImpl_5", "bos-nocode-service", cardId));
                        data.setBillStatus(false);
                    }else {
                        data.setBillStatus(true);
                        canDeleteCardIds.add(cardId);
                    }
                }catch (Exception e){
                    log.debug("删除卡片失败：{}，cardId: {}", e.getMessage(), cardId, e);
                    data.getErrors().add(e.getMessage());
                    data.setBillStatus(false);
                }
                resultsData.add(data);

            }
            // Repository rows are removed in one batch after the loop, and only for cards that
            // Qing deleted.
            if(CollectionUtils.isNotEmpty(canDeleteCardIds)) {
                statCardRepository.deleteCards(canDeleteCardIds);
            }
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Counts come from the per-item statuses, while totalCount is the number of ids
            // requested; since every id adds one item, the counts add up to the total.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter((d)-> !d.isBillStatus()).count());
            result.setTotalCount(cardIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);

            long endTime = System.currentTimeMillis();
            // Overall success needs every card to succeed; a partial delete still returns the
            // per-item results, but with a false status.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - startTime);
        }


        /**
         * Returns an empty string when the card exists and the current user created it, otherwise
         * a localized message; the caller treats any non-empty text as failure.
         */
        private String checkCardId(String cardId, long currentUserId) {
            DynamicObject cardObj = statCardRepository.getByCardId(cardId);
            if (cardObj == null) {
                return getArgsException();
            }
            // Ownership is the USER_ID stored at save time, which the save path always sets to the
            // saving user.
            boolean isCreator = currentUserId == cardObj.getLong(USER_ID);
            if (!isCreator) {
                return ResManager.loadKDString("只有创建人能删除该卡片", "StatCardApiServiceImpl_6", "bos-nocode-service");
            }
            return "";
        }

    }

    /**
     * Lets callers supply their own proxy and repository, which all inner services will use
     * through the enclosing instance.
     */
    public StatCardApiServiceImpl(QingProxyService qingProxyService, StatCardRepository statCardRepository) {
        this.qingProxyService = qingProxyService;
        this.statCardRepository = statCardRepository;
    }

    /**
     * Routes by the runtime type of the parameter, with a new inner service per call; unsupported
     * parameter types end in a localized "request not supported" exception.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {

        if (param instanceof RestApiSaveParam) {
            StatCardServiceSaveImpl saveService = new StatCardServiceSaveImpl();
            // sort takes precedence over cache, so a save request with both flags true is treated
            // as a reorder.
            if(Boolean.parseBoolean(param.getRequest().getHttpQueryString().get(SORT))){
                return (RestApiServiceData<R>) saveService.sort((RestApiSaveParam) param);
            }
            if(Boolean.parseBoolean(param.getRequest().getHttpQueryString().get(CACHE))){
                return (RestApiServiceData<R>) saveService.cacheParam((RestApiSaveParam) param);
            }
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            StatCardServiceQueryImpl queryService = new StatCardServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            StatCardServiceDeleteImpl deleteService = new StatCardServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持", "StatCardApiServiceImpl_1", "bos-nocode-service"));
    }

    /**
     * Removes only this user's entry for this form and schema from the form's list-schema cache
     * group, leaving the entries of other users and schemas in place.
     */
    private void clearSchemaConfigCache(long userId, String formId, long schemaId) {
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
        NoCodeCacheService.getInstance().remove(listSchemaKey, cacheField);
    }

}
