/*
 * Serves list filter configuration over a REST interface. handle sends query parameters to the
 * nested query service. It sends save parameters either to the query service's enum-value or
 * filter-string builders, chosen by the getEnumData and getFilter query flags, or to the nested
 * save service. The query side returns the form's filterable columns, the comparison types, or one
 * head field's filter config with its grouped values. Group values are counted by GroupStatHandler
 * over filters built from configured rows, default schema rows, search text, and either a
 * share-input restriction or permission filters. The save side checks each data row's filter rows
 * and turns them into filter strings, and attachment fields are addressed everywhere by appending
 * FBASEDATAID_NAME to their name.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.session.impl.CodelessShareSessionServiceImpl;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextAreaField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.handler.GroupStatHandler;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class SysFilterConfigServiceImpl {

    private static final Log log = LogFactory.getLog(SysFilterConfigServiceImpl.class);

    /**
     * Suffix appended to an attachment field's name so that filtering, row matching and grouping
     * address the attachment's name; for a field x the key becomes x.fbasedataid.name.
     */
    public static final String FBASEDATAID_NAME = ".fbasedataid.name";

    /**
     * One shared instance, used by getHeadFieldFilterInfo and getEnumData to load a saved list
     * schema's filter rows when a schemaId query parameter is present.
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Chooses the service by the runtime type of param: a query param goes straight to a new query
     * service, a save param is routed by handleSaveParam, and any other type ends in a
     * RestApiException. The casts to RestApiServiceData<R> are unchecked, so the caller's R must
     * match the result type of the branch taken.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiQueryParam) {
            SysFilterConfigServiceQueryImpl queryService = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute(((RestApiQueryParam) param));
        }
        if (param instanceof RestApiSaveParam) {
            return handleSaveParam((RestApiSaveParam) param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持。", "SysFilterConfigServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    /**
     * 处理保存请求：获取枚举值、获取过滤条件或构建过滤条件
     */
    private <R> RestApiServiceData<R> handleSaveParam(RestApiSaveParam param) {
        // A missing getEnumData parameter gives null, which Boolean.parseBoolean reads as false,
        // so only an explicit true in any letter case selects this branch. It is checked before
        // getFilter, so when both flags are true only enum data is returned.
        boolean getEnumData = Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getEnumData"));
        if (getEnumData) {
            SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl queryService = new SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.getEnumData(param);
        }
        boolean getFilter = Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getFilter"));
        if (getFilter) {
            SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl queryService = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.getFilter(param);
        }
        // With neither flag set, the request is handled as a real save, which turns each data row
        // into a filter string.
        SysFilterConfigServiceImpl.SysFilterConfigServiceSaveImpl saveService = new SysFilterConfigServiceImpl.SysFilterConfigServiceSaveImpl();
        return (RestApiServiceData<R>) saveService.execute(param);
    }

    /**
     * True when the request names a head field with at least one non-whitespace character. The
     * query service uses this to choose between single-field filter info and the whole form's
     * filter columns.
     */
    public static boolean existHeadField(ListFilterRequestBO requestBO) {
        return StringUtils.isNotBlank(requestBO.getHeadField());
    }

    /**
     * Read side of the service. It has no fields, so a new instance per request carries nothing
     * between calls. Besides execute, it serves getEnumData and getFilter, which handleSaveParam
     * calls for save-type requests.
     */
    public static class SysFilterConfigServiceQueryImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // 获取比较类型
            boolean getCompareTypes = Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getCompareTypes"));
            // The getCompareTypes flag is checked first and cuts off everything else, including
            // head-field handling and the ListFilterRequestBO build.
            if (getCompareTypes) {
                return getCompareTypes();
            }
            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);
            // 获取某个表头的过滤配置信息
            if (SysFilterConfigServiceImpl.existHeadField(requestBO)) {
                return getHeadFieldFilterInfo(requestBO, param);
            }
            // Timing starts only after the early branches, so it measures just the whole-form path
            // below.
            long startTime = System.currentTimeMillis();
            // 获取列表字段
            MainEntityType dt = EntityMetadataCache.getDataEntityType(requestBO.getFormId());
            List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dt);
            // 获取配置的过滤项和filter字段
            List<Map<String, Object>> configuredFilterItems = new ArrayList<>(0);
            String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterItems, requestBO.getFormId());
            // The single result row carries three keys: the form's filter columns, a one-element
            // list holding the filter string, and the configured items.
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("listFilterConfig", filterColumns);
            resultMap.put("filters", Lists.newArrayList(filterStr));
            resultMap.put("configuredFilterItems", configuredFilterItems);
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(resultMap);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Returns the comparison type groups from CompareGroupMapper as one row, after the
         * workflow type keys are added to the same map.
         */
        private RestApiServiceData<RestApiQueryResult> getCompareTypes() {
            long startTime = System.currentTimeMillis();
            Map<String, Object> compareTypes = CompareGroupMapper.getCompareTypesForQueryResult();
            // 给流程添加类型
            addTypeForWf(compareTypes);
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(compareTypes);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Adds keys that map generic type names to the lowercase simple class name of a field
         * type; for example, text maps to nocodetextfield and number to nocodedecimalfield. Both
         * refbill and pk map to the multi-reference bill field, and an existing entry with the
         * same key is overwritten.
         */
        private void addTypeForWf(Map<String, Object> compareTypes) {
            compareTypes.put("text", NoCodeTextField.class.getSimpleName().toLowerCase());
            compareTypes.put("number", NoCodeDecimalField.class.getSimpleName().toLowerCase());
            compareTypes.put("date", NoCodeDateField.class.getSimpleName().toLowerCase());
            compareTypes.put("refbill", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            compareTypes.put("user", NoCodeCreatorField.class.getSimpleName().toLowerCase());
            compareTypes.put("pk", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            compareTypes.put("org", OrgField.class.getSimpleName().toLowerCase());
            compareTypes.put("combo", ComboField.class.getSimpleName().toLowerCase());
            compareTypes.put("image", NoCodeImageUploadField.class.getSimpleName().toLowerCase());
            compareTypes.put("attachment", NoCodeAttachmentUploadField.class.getSimpleName().toLowerCase());
            compareTypes.put("textarea", NoCodeTextAreaField.class.getSimpleName().toLowerCase());
        }

        /**
         * 获取某个表头字段的过滤配置信息
         */
        private RestApiServiceData<RestApiQueryResult> getHeadFieldFilterInfo(ListFilterRequestBO requestBO, RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            String headField = requestBO.getHeadField();
            String formId = requestBO.getFormId();
            // Share sessions skip the view permission check. Other callers without view permission
            // get the same three keys with empty values instead of an error.
            boolean share = new CodelessShareSessionServiceImpl().isNocodeShareSession(RequestContext.get().getGlobalSessionId());
            if (!share && !NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                Map<String, Object> resultMap = new HashMap<>(4);
                resultMap.put("fieldFilterConfig", new HashMap<>(0));
                resultMap.put("configuredFilter", new HashMap<>(0));
                resultMap.put("groupInfo", new ArrayList<>(0));
                long endTime = System.currentTimeMillis();
                RestApiResponse<RestApiQueryResult> response = getQueryResponse(resultMap);
                return RestApiServiceData.ofTrue(response, startTime, endTime);
            }
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String schemaId = httpQueryString.get("schemaId");
            // When a saved schema is named, its filter rows are written into the request's own
            // data map under defaultFilterRows, and the lookup further down reads them from there.
            // A non-numeric schemaId makes Long.parseLong throw.
            if (StringUtils.isNotEmpty(schemaId)) {
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));
                ((Map<String, Object>) param.getRequest().getData()).put("defaultFilterRows", filterRows);
            }
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, headField);
            Map<String, Object> filterColumn;
            // An attachment property is looked up by its name plus FBASEDATAID_NAME. For the admin
            // org entity, the parent column is remapped to structure.viewparent.name and headField
            // is reassigned, so item matching and grouping below use the remapped path.
            if (property instanceof NoCodeAttachmentProp) {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField + FBASEDATAID_NAME);
            } else if ("bos_adminorg".equalsIgnoreCase(NcEntityTypeUtil.getRealBillEntityNumber(formId))
                    && Objects.equals("parent", headField)) {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, "structure.viewparent.name");
                headField = "structure.viewparent.name";
            } else {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField);
            }
            // A field with no filter column gets the empty result, before compareTypes is read
            // from the column.
            if (Objects.isNull(filterColumn)) {
                return returnEmptyFilterInfo(startTime);
            }
            // 去掉枚举等于操作
            List<CompareTypeDto> compareTypeDtoList = (List<CompareTypeDto>) filterColumn.get("compareTypes");
            // The filtered list replaces the compareTypes entry in filterColumn, so the returned
            // config offers every operator except enum-equals.
            compareTypeDtoList = compareTypeDtoList.stream()
                    .filter(compareTypeDto -> !Objects.equals(CompareTypeEnum.ENUM_EQ.getId(), compareTypeDto.getId()))
                    .collect(Collectors.toList());
            filterColumn.put("compareTypes", compareTypeDtoList);

            // Client rows are read under filterRows and default rows under defaultFilterRows,
            // which the schema step above may have just put there. Each falls back to an empty
            // list when absent.
            Map<String, Object> dataMap = (Map<String, Object>) param.getRequest().getData();
            List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) dataMap.getOrDefault("filterRows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));

            // Copied into an effectively final local because headField may be reassigned above,
            // and the lambdas below can only capture a final value.
            String tempHeadField = headField;
            List<Map<String, Object>> headFieldConfiguredFilterItems;
            // Only rows whose fieldName equals this head field, with the suffix for attachment
            // properties, are returned as the field's configured filter. The full row list still
            // goes to grouping.
            if (property instanceof NoCodeAttachmentProp) {
                headFieldConfiguredFilterItems = configuredFilterItems.stream()
                        .filter(item -> Objects.equals(item.get("fieldName"), tempHeadField + FBASEDATAID_NAME))
                        .collect(Collectors.toList());
            } else {
                headFieldConfiguredFilterItems = configuredFilterItems.stream()
                        .filter(item -> Objects.equals(item.get("fieldName"), tempHeadField))
                        .collect(Collectors.toList());
            }
            Map<String, Object> configuredFilterMap = new HashMap<>(2);
            configuredFilterMap.put("items", headFieldConfiguredFilterItems);
            // ignoreConfiguredFilters clears both the returned items and the rows passed to
            // grouping. Group counts then depend only on default rows, search text, and the share
            // or permission filters.
            if (Boolean.parseBoolean(httpQueryString.get("ignoreConfiguredFilters"))) {
                configuredFilterMap.put("items", new ArrayList<>(0));
                configuredFilterItems = new ArrayList<>(0);
            }
            // headField is passed without the attachment suffix; getFilterItemsWithoutEnumOp adds
            // the suffix itself, and getGroupInfo splits dotted paths itself.
            List<Map<String, Object>> groupInfo = getGroupInfo(headField, requestBO, configuredFilterItems, defaultFilterRows);
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("fieldFilterConfig", filterColumn);
            resultMap.put("configuredFilter", configuredFilterMap);
            resultMap.put("groupInfo", groupInfo);
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(resultMap);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        @NotNull
        private RestApiServiceData<RestApiQueryResult> returnEmptyFilterInfo(long startTime) {
            // Builds the same three keys as a full result, with empty values, so a client reads
            // the same response shape whether or not the field has a filter column.
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("fieldFilterConfig", new HashMap<>(0));
            resultMap.put("configuredFilter", new HashMap<>(0));
            resultMap.put("groupInfo", new ArrayList<>(0));
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(resultMap);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * 获取去掉表头字段枚举操作的过滤项
         *
         * @return 过滤行
         */
        private List<Map<String, Object>> getFilterItemsWithoutEnumOp(List<Map<String, Object>> configuredFilterItems
                , String headField, String formId) {
            MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            DynamicProperty property = dt.getProperty(headField);
            // Rows for an attachment field are matched under the suffixed name, so the suffix is
            // added before comparing.
            if (property instanceof NoCodeAttachmentProp) {
                headField = headField + FBASEDATAID_NAME;
            }
            // Drops only rows that both target this field and use enum-equals; rows on other
            // fields, and other operators on this field, are kept. Example: with headField a, the
            // rows {a, ENUM_EQ}, {a, other} and {b, ENUM_EQ} leave the last two, so the field's
            // own enum choice does not narrow the values listed for it. The result is a new list,
            // so adding to it does not change the caller's list.
            List<Map<String, Object>> filterItemsWithoutEnumOp = new ArrayList<>(configuredFilterItems.size());
            for (Map<String, Object> row : configuredFilterItems) {
                String fieldName = (String) row.get("fieldName");
                String compareType = (String) row.get("compareType");
                if (Objects.equals(fieldName, headField) && Objects.equals(compareType, CompareTypeEnum.ENUM_EQ.getId())) {
                    continue;
                }
                filterItemsWithoutEnumOp.add(row);
            }
            return filterItemsWithoutEnumOp;
        }

        /**
         * 获取指定字段的枚举值
         */
        private List<Map<String, Object>> getGroupInfo(String fieldName, ListFilterRequestBO requestBO
                , List<Map<String, Object>> configuredFilterItems, List<Map<String, Object>> defaultFilterItems) {
            // A null or empty default list is replaced with a new empty list, so addAll below
            // never gets null.
            if (CollectionUtils.isEmpty(defaultFilterItems)) {
                defaultFilterItems = new ArrayList<>(0);
            }
            String formId = requestBO.getFormId();
            String parentFieldName = fieldName;
            String originName = null;
            // 附件有{附件字段}.fbasedataid.name
            if (fieldName.contains(".")) {
                // For a dotted path whose property belongs to a NoCodeBillEntityType, the name is
                // split into a parent field and an origin name. For example, a.b.c gives
                // parentFieldName a and originName b, and any third part is dropped. A path whose
                // property is not found, or belongs to another type, is grouped under the full
                // dotted name.
                MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                DynamicProperty property = (DynamicProperty) NcEntityTypeUtil.findProperty(dt, fieldName);
                if (Objects.nonNull(property)) {
                    if (property.getParent() instanceof NoCodeBillEntityType) {
                        parentFieldName = fieldName.split("\\.")[0];
                        originName = fieldName.split("\\.")[1];
                    }
                }
            }
            // Enum rows for the grouped field are removed first, then the default rows are added,
            // and the combined list becomes one filter string for the form.
            List<Map<String, Object>> filterItemsWithoutEnumOp = getFilterItemsWithoutEnumOp(configuredFilterItems, parentFieldName, formId);
            filterItemsWithoutEnumOp.addAll(defaultFilterItems);
            String filterStr = ListFilterConfigUtils.buildFilter(filterItemsWithoutEnumOp, formId);
            // 合并过滤条件和搜索内容
            QFilter[] filters = FilterUtil.getQFilters(formId, filterStr, requestBO.getSearchText());
            // 只把自己录入的单据返回
            boolean share = new CodelessShareSessionServiceImpl().isNocodeShareSession(RequestContext.get().getGlobalSessionId());
            // In a share session, results are limited to ids that NoCodePermHelper.inputRecords
            // returns for an ip value. That value is the cached entry for the current user id when
            // the share id passes phoneInput, and the login IP otherwise.
            if (share) {
                String shareId = String.valueOf(requestBO.getShareId());
                boolean validType = NoCodePermHelper.phoneInput(shareId);
                QFilter f1;
                if (validType) {
                    long userId = RequestContext.get().getCurrUserId();
                    String phone = NoCodeCacheService.getInstance().get(String.valueOf(userId));
                    f1 = new QFilter("ip", "=", phone);
                } else {
                    String ip = RequestContext.get().getLoginIP();
                    f1 = new QFilter("ip", "=", ip);
                }
                Set<Long> records = NoCodePermHelper.inputRecords(formId, f1);
                filters = ArrayUtils.add(filters, new QFilter("id", "in", records));
            }
            // Outside a share session, permission filters for the app and form are merged instead;
            // the two branches never both apply.
            if (!share) {
                // 添加过滤掉不允许被用户看到的数据的条件
                filters = NoCodePermHelper.combinePermFilter(requestBO.getAppId(), formId, filters);
            }
            Map<String, Object> groupStatInfo;
            // The origin name is passed only when a dotted path was split, so grouping then runs
            // on the parent field together with that sub-name.
            if (StringUtils.isNotBlank(originName)) {
                groupStatInfo = new GroupStatHandler().handle(formId, parentFieldName, filters, null, originName);
            } else {
                groupStatInfo = new GroupStatHandler().handle(formId, parentFieldName, filters, null);
            }
            // The GROUP entry of the stat map is the list of value groups, modified in place
            // below. Each group holds a value map whose count must be an Integer for the sum.
            List<Map<String, Object>> groupInfos = (List<Map<String, Object>>) groupStatInfo.get(ReportTypeEnum.GROUP.getCode());
            // 为枚举值添加type
            groupInfos.forEach(this::addTypeProperty);
            // 添加一个全选
            int total = groupInfos.stream().map(e -> (Map<String, Object>) e.get("value")).mapToInt(e -> (Integer) e.get("count")).sum();
            Map<String, Object> allSelectMap = StatMapUtils.getGroupMap(ResManager.loadKDString("全选", "SysFilterConfigServiceImpl_1", "bos-nocode-service", new Object[0]), "", "100", total);
            allSelectMap.put("type", "all");
            // Inserted at index 0 with type all, so the select-all entry always heads the returned
            // list.
            groupInfos.add(0, allSelectMap);
            return groupInfos;
        }

        private void addTypeProperty(Map<String, Object> info) {
            // A group is typed empty when its fieldValue is null or an empty string and normal
            // otherwise. fieldValue must be a String, or the cast throws.
            if (StringUtils.isEmpty((String) info.get("fieldValue"))) {
                info.put("type", "empty");
            } else {
                info.put("type", "normal");
            }
        }

        /**
         * 获取指定环境的配置
         * @param requestBO 请求bo
         * @return 过滤配置
         */
        private List<Map<String, Object>> getConfigInfoByEnv(ListFilterRequestBO requestBO, NoCodeEnvironmentEnum envEnum) {
            QFilter[] qFilters = ListConfigUtils.getQFilterByEnv(requestBO, envEnum.getCode());
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_filterconfig",
                    "appid,formid,userid,filterrows,creator,createdate,modifier,modifydate", qFilters);
            if (Objects.isNull(dynObj)) {
                return new ArrayList<>(0);
            }
            String filterRowsStr = dynObj.getString("filterrows");
            return SerializationUtils.fromJsonStringToList(filterRowsStr, Map.class);
        }

        /**
         * Wraps one map as the only row; unlike the list overload, it does not set the total
         * count.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(Lists.newArrayList(resultMap));
            return response;
        }

        /**
         * Uses the list as the rows and its size as the total count, so an empty list gives a
         * total of zero.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * Returns grouped values for the field named by the enumField query parameter. It reads
         * appid, formid and the filter rows from the first data row only.
         */
        public RestApiServiceData<RestApiQueryResult> getEnumData(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String enumField = httpQueryString.get("enumField");
            ListFilterRequestBO requestBO = new ListFilterRequestBO();
            Map<String, Object> dataMap = param.getDataList().get(0);
            String appId = (String) dataMap.get("appid");
            String formId = (String) dataMap.get("formid");
            requestBO.setAppId(appId);
            requestBO.setFormId(formId);
            boolean share = false;
            // A noCodeShareId header grants share access only if NoCodePermHelper.isShare accepts
            // it. The share id stored on the request is the part before the first underscore, so
            // 123_abc gives 123, and a non-numeric prefix makes Long.parseLong throw.
            if (param.getRequest().getRequestHeaders().containsKey("noCodeShareId")) {
                String shareId = param.getRequest().getRequestHeaders().get("noCodeShareId");
                share = NoCodePermHelper.isShare(appId, formId, shareId);
                requestBO.setShareId(Long.parseLong(shareId.split("_")[0]));
            }
            // Without share access or view permission, the result is an empty list with a total of
            // zero.
            if (!share && !NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                long endTime = System.currentTimeMillis();
                RestApiResponse<RestApiQueryResult> response = getQueryResponse(new ArrayList<>(0));
                return RestApiServiceData.ofTrue(response, startTime, endTime);
            }
            // Schema rows are written into the first data row under defaultFilterRows, and the
            // lookup two lines below reads them from there.
            String schemaId = httpQueryString.get("schemaId");
            if (StringUtils.isNotEmpty(schemaId)) {
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));
                dataMap.put("defaultFilterRows", filterRows);
            }
            // Rows are read here under the lowercase key filterrows, while getHeadFieldFilterInfo
            // reads filterRows.
            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));
            // The share restriction inside getGroupInfo is chosen from the session state, not from
            // the header check above.
            List<Map<String, Object>> groupInfo = getGroupInfo(enumField, requestBO, filterRows, defaultFilterRows);
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(groupInfo);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Builds a filter string from the first data row's filterrows and formid, and returns it
         * as a single row under the key filter. Missing filterrows means a filter built from no
         * rows.
         */
        public RestApiServiceData<RestApiQueryResult> getFilter(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            Map<String, Object> dataMap = param.getDataList().get(0);
            String formId = (String) dataMap.get("formid");
            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            String filter = ListFilterConfigUtils.buildFilter(filterRows, formId);
            Map<String, Object> filterMap = new HashMap<>(1);
            filterMap.put("filter", filter);
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiQueryResult> response = getQueryResponse(Lists.newArrayList(filterMap));
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    /**
     * Write side: turns each data row's filter rows into a filter string, then returns the strings
     * in the save result's extra map under filters, with their count as the success count.
     */
    public static class SysFilterConfigServiceSaveImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // requestBO is rebuilt so that attachment head and group fields carry the suffix. The
            // loop below uses only its app and form ids.
            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);
            requestBO = rebuild(requestBO);
            long startTime = System.currentTimeMillis();
            List<String> filters = new ArrayList<>(1);
            for (Map<String, Object> map : param.getDataList()) {
                // The share and permission checks run again for every row but depend only on the
                // session and the request ids, not on the row. When the permission check throws,
                // every row is skipped, filters stays empty and the success count is zero.
                boolean share = new CodelessShareSessionServiceImpl().isNocodeShareSession(RequestContext.get().getGlobalSessionId());
                if (!share) {
                    try {
                        NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, requestBO.getAppId(), requestBO.getFormId());
                    } catch (Exception e) {
                        continue;
                    }
                }
                // A row without filterrows still adds a filter string, built from no rows, and is
                // counted in the result.
                List<Map<String, Object>> currentFilterRows = (List<Map<String, Object>>) map.get("filterrows");
                if (Objects.isNull(currentFilterRows)) {
                    currentFilterRows = new ArrayList<>(0);
                }
                // buildFilterRows checks the rows and returns the same list. A field with more
                // than one enum-equals row aborts the whole request with a RestApiException, even
                // if earlier rows already produced strings.
                List<Map<String, Object>> filterRows = buildFilterRows(currentFilterRows);
                String filterStr = ListFilterConfigUtils.buildFilter(filterRows, requestBO.getFormId());
                log.debug("build filter str: {}", filterStr);
                filters.add(filterStr);
            }
            long endTime = System.currentTimeMillis();
            RestApiResponse<RestApiSaveResult> response = getSaveResponse(filters, filters.size());
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Appends FBASEDATAID_NAME to the head and group field names whose properties are
         * AttachmentProp. It changes and returns the same object, and leaves empty names as they
         * are.
         */
        private ListFilterRequestBO rebuild(ListFilterRequestBO requestBO) {
            String headField = requestBO.getHeadField();
            String groupField = requestBO.getGroupField();
            String formId = requestBO.getFormId();
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            if (StringUtils.isNotEmpty(headField)) {
                IDataEntityProperty headFieldProperty = NcEntityTypeUtil.findProperty(dt, headField);
                if (headFieldProperty instanceof AttachmentProp) {
                    requestBO.setHeadField(requestBO.getHeadField() + FBASEDATAID_NAME);
                }
            }
            if (StringUtils.isNotEmpty(groupField)) {
                IDataEntityProperty groupFieldProperty = NcEntityTypeUtil.findProperty(dt, groupField);
                if (groupFieldProperty instanceof AttachmentProp) {
                    requestBO.setGroupField(requestBO.getGroupField() + FBASEDATAID_NAME);
                }
            }
            return requestBO;
        }

        private List<Map<String, Object>> buildFilterRows(List<Map<String, Object>> currentFilterRows) {
            checkFieldEnumOp(currentFilterRows);
            return currentFilterRows;
        }

        private void checkFieldEnumOp(List<Map<String, Object>> resultFilterRows) {
            // 校验字段只能有一个枚举操作
            Map<String, Long> fieldCountMap = resultFilterRows.stream()
                    .filter(row -> Objects.equals(row.get("compareType"), CompareTypeEnum.ENUM_EQ.getId()))
                    .collect(Collectors.groupingBy(row -> (String) row.get("fieldName"), Collectors.counting()));
            // Enum-equals rows are counted per fieldName; for example, two ENUM_EQ rows on a and
            // one on b give a=2 and b=1, so a RestApiException naming a is raised. Rows with other
            // operators are never counted, and a null fieldName on an enum-equals row makes
            // groupingBy throw a NullPointerException.
            fieldCountMap.forEach((field, count) -> {
                if (count > 1) {
                   throw new RestApiException(ResManager.loadKDString("字段%s配置了多个枚举操作", "SysFilterConfigServiceImpl_2", "bos-nocode-service", new Object[]{field}));
                }
            });
        }

        /**
         * The filters list is placed in the result's extra map as is. size is filters.size() from
         * execute: one entry per row that passed the permission check.
         */
        private RestApiResponse<RestApiSaveResult> getSaveResponse(List<String> filters, int size) {
            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            result.getExtra().put("filters", filters);
            result.setSuccessCount(size);
            return response;
        }
    }
}
