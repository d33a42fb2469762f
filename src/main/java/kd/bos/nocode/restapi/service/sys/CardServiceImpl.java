/*
 * Implements the REST handling for dashboard cards stored in bos_nocode_card. handle picks a save,
 * query or delete implementation by the runtime type of the request parameter. Saving inserts or
 * updates cards inside one new transaction and places each card on a page or into schema layouts,
 * which are rows of bos_nocode_cardcontainer; a URL segment can instead switch a save to toggling
 * a per-user favourite or to copying a card. Querying loads cards, parses their JSON config into
 * maps, adds favourite, reference-count and schema fields, marks cards whose form is gone or not
 * viewable, rebuilds list configs, sorts them and can fill each card's live data. Deleting only
 * sets the deleted flag, after a creator check or an app-manager check.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.bo.CardQueryDTO;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardAuthService;
import kd.bos.nocode.restapi.service.card.CardDataManager;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.CardRepositoryImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class CardServiceImpl {

    /**
     * Keys used both as bos_nocode_card property names in filters and loads, and as keys in the
     * row maps the query side builds and returns to the client.
     */
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String APP = "app";
    public static final String FORM = "form";
    public static final String CONFIG = "config";
    public static final String CREATOR = "creater";
    public static final String CREATE_DATE = "createdate";
    public static final String USER_ID = "userid";
    public static final String CARD_ID = "cardid";
    public static final String COLLECTED = "collected";
    public static final String ADD_CONTAINER_TIME = "addContainerTime";
    public static final String REF_COUNT = "refCount";
    public static final String USER = "user";
    public static final String DELETED = "deleted";
    public static final String DATA = "data";
    public static final String WITH_DATA = "withdata";
    public static final String ONLY_DATA = "onlydata";

    /**
     * Matched case-insensitively against the fifth slash-separated URL token to route a save
     * request to the favourite toggle or to copying.
     */
    public static final String COLLECT = "collect";
    public static final String COPY = "copy";
    public static final String IMAGE = "image";
    public static final String NUMBER = "number";


    /**
     * Loaded through ResManager on each call, so the text follows the request's language; it
     * becomes the errMsg of cards whose form no longer exists.
     */
    private static String getFormDeleted() {
        return ResManager.loadKDString("表单已删除，请重新配置。", "CardServiceImpl_0", "bos-nocode-service");
    }

    /**
     * Static and shared by every nested service; it supplies the card-to-schema links used when
     * diffing a card's layouts on save and when adding schemaIds to query rows.
     */
    private static final CardRepository cardRepository = new CardRepositoryImpl();
    private static final CardAuthService cardAuthService = CardAuthService.create();
    private static final Log log = LogFactory.getLog(CardServiceImpl.class);

    /**
     * Operation type reported for every item changed in place, including favourite toggles and
     * refused or failed updates.
     */
    public static final String UPDATE = "Update";

    /**
     * Stores statistics card configuration and returns the id that replaces the card's own config
     * on save.
     */
    private static final QingProxyService QING_PROXY_SERVICE = QingProxyService.create();

    /**
     * Gives the current user's active schema, the only schema in which a client-supplied position
     * is honoured.
     */
    private static final CardSchemaService CARD_SCHEMA_SERVICE = CardSchemaService.create();

    /**
     * Keys read from statistics and list-form configs; QING_CARD_ID is also the extra key under
     * which save results return the statistics id.
     */
    public static final String QING_CARD_ID = "qingCardId";
    public static final String SCHEMA_ID = "schemaId";
    public static final String FORM_ID = "formId";
    public static final String CARD_PATH = "cardPath";
    private static final String APP_ID = "appId";

    /**
     * Creates a fresh service per call and routes by parameter type; the cast to the caller's R is
     * unchecked, so the caller must expect the matching save, query or delete result. Any other
     * parameter type raises RestApiException with the unsupported-request message.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {

        if (param instanceof RestApiSaveParam) {
            CardServiceSaveImpl saveService = new CardServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }

        if (param instanceof RestApiQueryParam) {
            CardServiceQueryImpl queryService = new CardServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        }

        if (param instanceof RestApiDeleteParam) {
            CardServiceDeleteImpl deleteService = new CardServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }

        throw new RestApiException(ResManager.loadKDString("请求不支持。", "CardServiceImpl_1", "bos-nocode-service"));
    }

    /**
     * Returns a new mutable map on each call, so callers may keep and change it; used when a
     * frequently-used-app card has an empty config.
     */
    public static Map<String, Object> getFrequentlyUsedAppDefaultConfig() {
        Map<String, Object> configMap = new HashMap<>(2);
        configMap.put("iconStyle", "large");
        configMap.put("size", 10);
        return configMap;
    }

    /**
     * Fills the row's data key with the result of the type-specific CardDataQuery, given the
     * card's config, which must already be a map rather than the stored JSON string. Rows whose
     * type is no known CardTypeEnum are left untouched and get no data key. Any exception, even
     * one thrown by afterPopulateData after data was set, is logged as a warning and data becomes
     * an empty map, so one failing card never fails the whole request.
     */
    public static void populateData(Map<String, Object> row) {
        String type = (String) row.get("type");
        Map<String, Object> configInfo = (Map<String, Object>) row.get("config");
        CardTypeEnum.of(type).ifPresent(typeEnum -> {
            CardDataQuery query = CardDataManager.getQuery(typeEnum);
            Map<String, Object> data = null;
            try {
                data = query.execute(configInfo);
                row.put(DATA, data);
                afterPopulateData(typeEnum, row, data);
            } catch (Exception e) {
                log.warn(e);
                row.put(DATA, new HashMap<>(0));
            }

        });
    }

    /**
     * 重建配置
     */
    private static void rebuildConfigInfo(Map<String, Object> cardInfo) {
        // Every failure here, such as a cast error or a missing listItems list, is swallowed and
        // logged at debug level, leaving the card as far as it got before the failing step.
        try {
            Object type = cardInfo.get("type");

            if (Objects.equals(CardTypeEnum.FORM_LIST.toString(), type)) {
                Map<String, Object> config = (Map<String, Object>) cardInfo.get("config");
                String formId = (String) config.get("formId");

                // A deleted form leaves the config unchanged; handleInvalidCard has already
                // written the deleted-form message for such cards.
                if (!FormMetadataUtils.existByFormId(formId)) {
                    return;
                }

                List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) config.get("configuredFilterItems");
                List<Map<String, Object>> listItems = (List<Map<String, Object>>) config.get("listItems");
                List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) config.get("orderInfo");

                // Drops filter rows, list columns and order entries that refer to fields the form
                // no longer has, before anything is derived from them.
                removeInvalidField(formId, configuredFilterItems, listItems, orderInfo);

                String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
                Set<String> noViewFieldPermSet = NoCodePermHelper.getNoViewFieldPermSet(entityNumber);
                List<Map<String, Object>> listItemConfigForAll = ListConfigUtils.getListItemConfig(formId);
                // Numbers already configured by the user; only the form's remaining columns are
                // appended after them, so the user's chosen columns keep their order.
                List<String> numbers = listItems.stream().map(e -> (String) e.get("number")).collect(Collectors.toList());

                // Example: configured columns a and b, the form offers a, b, c and d, and d is not
                // viewable; listItems becomes a, b, c.
                listItemConfigForAll.forEach(
                        e -> {
                            String number = (String) e.get("number");
                            //没有包含在已有列表,并且不是不可见字段,则添加到结果
                            if (!numbers.contains(number) && !noViewFieldPermSet.contains(number)) {
                                listItems.add(e);
                            }
                        }
                );
                // filter and orderBy are built from the lists already cleaned above, so a removed
                // field never reaches the built filter or ordering.
                config.put("filter", ListFilterConfigUtils.buildFilter(configuredFilterItems, formId));
                config.put("orderBy", ListConfigUtils.buildOrderInfo(orderInfo));
            } else if (Objects.equals(CardTypeEnum.FREQUENTLY_USED_APP.toString(), type)) {
                Map<String, Object> config = (Map<String, Object>) cardInfo.get("config");
                // A null or empty config gets the default icon style and size; a non-empty one is
                // kept as saved.
                if (MapUtils.isEmpty(config)) {
                    cardInfo.put("config", getFrequentlyUsedAppDefaultConfig());
                }
            }
        } catch (Exception e) {
            log.debug("重建配置失败", e);
        }
    }

    /**
     * Returns nothing; the caller goes on using the same three lists, relying on these calls to
     * clean them.
     */
    private static void removeInvalidField(String formId, List<Map<String, Object>> configuredFilterItems, List<Map<String, Object>> listItems, List<Map<String, Object>> orderInfo) {
        ListFilterConfigUtils.clearInvalidFilterRows(formId, configuredFilterItems);
        ListConfigUtils.clearNoExistField(formId, listItems, "number");
        ListConfigUtils.clearNoExistField(formId, orderInfo, "number");
    }

    /**
     * For frequently-used-app cards, copies the ids of the fetched apps into config.appList, so
     * the config sent back lists the same apps as the data; a missing appInfos throws, and
     * populateData then replaces data with an empty map.
     */
    private static void afterPopulateData(CardTypeEnum typeEnum, Map<String, Object> row, Map<String, Object> data) {
        if (Objects.equals(typeEnum, CardTypeEnum.FREQUENTLY_USED_APP)) {
            List<Map<String, Object>> appInfos = (List<Map<String, Object>>) data.get("appInfos");
            // Ids keep the order of appInfos in the fetched data.
            List<Object> appIds = appInfos.stream().map(e -> e.get("id")).collect(Collectors.toList());
            Map<String, Object> configMap = (Map<String, Object>) row.get("config");
            configMap.put("appList", appIds);
        }
    }


    /**
     * 保存业务处理接口的实现类,处理真正的保存动作
     */
    public static class CardServiceSaveImpl implements SaveRestApiService {

        /**
         * Extra key under which save results return the card type's minimum width, maximum width
         * and minimum height.
         */
        public static final String SIZE_INFO = "sizeInfo";

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();

            if (isCollect(param)) {
                return doCollect(param, startTime);
            }

            if (isCopy(param)) {
                return doCopy(param, startTime);
            }
            List<Map<String, Object>> dataList = param.getDataList();

            checkParam(dataList);

            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            // All inserts and updates of the batch, with their container rows, share one new
            // transaction; an exception marks it for rollback and is rethrown, so either the whole
            // batch is written or none of it. Items that fail softly, a missing card or a user who
            // is not the creator, come back as failed items and do not roll back the others.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (Map<String, Object> item : dataList) {
                        // An item with a non-blank id is an update, otherwise an insert; an id of
                        // only whitespace counts as absent.
                        if (!existId(item)) {
                            saveItemDataList.add(doInsert(item));
                        } else {
                            saveItemDataList.add(doUpdate(item));
                        }
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }

            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * Throws on the first item whose title is null, blank or longer than 50 characters; the
         * title is later XSS-cleaned and length-checked again when the card object is filled.
         */
        private void checkParam(List<Map<String, Object>> dataList) {
            for (Map<String, Object> dataMap : dataList) {
                String title = (String) dataMap.get(TITLE);
                if (StringUtils.isBlank(title)) {
                    throw new RestApiException(ResManager.loadKDString("卡片名称不能为空。", "CardServiceImpl_2", "bos-nocode-service"));
                }
                if (title.length() > 50) {
                    throw new RestApiException(ResManager.loadKDString("卡片名称不能超过%s个字符。", "CardServiceImpl_3", "bos-nocode-service", 50));
                }
            }
        }

        /**
         * For a URL such as /a/b/c/collect, splitting yields an empty first token, so index 4 is
         * the fourth path segment; URLs with fewer tokens are never collect requests.
         */
        private boolean isCollect(RestApiSaveParam param) {
            String url = param.getRequest().getUrl();
            String[] tokens = url.split("/");
            return tokens.length >= 5 && tokens[4].equalsIgnoreCase(COLLECT);
        }

        private boolean isCopy(RestApiSaveParam param) {
            String url = param.getRequest().getUrl();
            String[] tokens = url.split("/");
            return tokens.length >= 5 && tokens[4].equalsIgnoreCase(COPY);
        }

        /**
         * Toggles the current user's favourite for each given card: an existing link row is
         * deleted, otherwise one is created. Items without an id are skipped; a non-numeric id
         * throws NumberFormatException. Each toggled card is reported as a successful Update
         * whichever way it went, and the card itself is not checked for existence.
         */
        private RestApiServiceData<RestApiSaveResult> doCollect(RestApiSaveParam param, long startTime) {
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> item : dataList) {
                String cardId = (String) item.get(ID);
                if (Objects.nonNull(cardId)) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    // Both filters are reused for the existence test and for the delete, so only
                    // this user's link to this card is ever removed.
                    QFilter q1 = new QFilter(CARD_ID, "=", Long.valueOf(cardId));
                    QFilter q2 = new QFilter(USER_ID, "=", Long.valueOf(currUserId));
                    QFilter[] qFilters = {q1, q2};

                    boolean exists = ORM.create().exists("bos_nocode_cardcollect", qFilters);

                    if (exists) {
                        DeleteServiceHelper.delete("bos_nocode_cardcollect", qFilters);
                    } else {
                        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcollect");
                        dynObj.set(USER_ID, currUserId);
                        dynObj.set(CARD_ID, cardId);
                        SaveServiceHelper.save(dynObj.getDataEntityType(), new DynamicObject[]{dynObj});
                    }

                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    apiSaveData.setId(cardId);
                    apiSaveData.setBillStatus(true);
                    apiSaveData.setType(UPDATE);
                    saveItemDataList.add(apiSaveData);
                }
            }
            return getSaveResultData(saveItemDataList, startTime);
        }


        /**
         * Creates a new card owned by the current user with the source card's type, config, image,
         * app and form and a title marked as a copy. The first item without an id, or whose card
         * cannot be loaded, ends the loop and returns only the copies made so far. No container
         * row is written, so the copy appears on no page or schema.
         */
        private RestApiServiceData<RestApiSaveResult> doCopy(RestApiSaveParam param, long startTime) {
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> item : dataList) {

                String cardId = (String) item.get(ID);

                if (Objects.isNull(cardId)) {
                    return getSaveResultData(saveItemDataList, startTime);
                }

                DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(cardId, "bos_nocode_card");

                if (Objects.isNull(srcObj)) {
                    return getSaveResultData(saveItemDataList, startTime);
                }

                long currUserId = RequestContext.get().getCurrUserId();
                DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
                // The source title is first cut to 47 characters so that, with the three-character
                // copy suffix, the result stays within 50: a 60-character title becomes its first
                // 47 characters plus the suffix.
                saveObj.set(TITLE, getCopyTitle(srcObj.getString(TITLE)) + ResManager.loadKDString("-副本", "CardServiceImpl_4", "bos-nocode-service"));
                saveObj.set(TYPE, srcObj.getString(TYPE));
                saveObj.set(CONFIG, srcObj.getString(CONFIG));
                saveObj.set(IMAGE, srcObj.getString(IMAGE));
                saveObj.set(APP, srcObj.get(APP));
                saveObj.set(FORM, srcObj.get(FORM));
                saveObj.set(CREATOR, currUserId);
                //保存卡片
                SaveServiceHelper.save(new DynamicObject[]{saveObj});

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();

                apiSaveData.setId(String.valueOf(saveObj.get(ID)));
                apiSaveData.setBillStatus(true);
                apiSaveData.setType("Add");
                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        private String getCopyTitle(String title) {
            return title.length() > 47 ? title.substring(0, 47) : title;
        }

        private boolean existId(Map<String, Object> map) {
            Object id = map.get(ID);
            return Objects.nonNull(id) && StringUtils.isNotBlank(String.valueOf(id));
        }

        /**
         * Order matters: rebuildQingCardConfig may replace config, app and form in data and must
         * run before getSaveObj copies them, and the card must be saved before its pk is written
         * into container rows. A pageId means the card goes onto that page and needs manage rights
         * on the page's app; otherwise it is placed into the schemas listed in schemaIds, which
         * must then be present.
         */
        private RestApiSaveItemData doInsert(Map<String, Object> data) {

            String qingCardId = rebuildQingCardConfig(data);

            // The presence of the pageId key, not its value, selects page mode.
            boolean page = data.containsKey("pageId");
            if (page) {
                String pageId = (String) data.get("pageId");
                String appid = FormMetaUtil.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
            }

            DynamicObject saveObj = getSaveObj(data);
            // 保存卡片
            SaveServiceHelper.save(new DynamicObject[]{saveObj});
            if (page) {
                updatePageContainer(saveObj, data);
            } else {
                // 把卡片ID加入到方案中
                updateSchemaContainer(saveObj, data);
            }

            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();

            apiSaveData.setId(saveObj.getString(ID));
            apiSaveData.getExtra().put(QING_CARD_ID, qingCardId);
            String cardType = (String) data.get(TYPE);
            // Size limits come from the requested type name; an unknown name makes
            // CardTypeEnum.valueOf throw after the card was saved, which rolls back the batch.
            apiSaveData.getExtra().put(SIZE_INFO, getSizeInfo(cardType));
            apiSaveData.setBillStatus(true);
            apiSaveData.setType("Add");
            return apiSaveData;
        }

        private Map<String, Object> getSizeInfo(String cardType) {
            Map<String, Object> sizeInfo = new HashMap<>(4);
            CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(cardType);

            sizeInfo.put("minW", cardTypeEnum.getMinW());
            sizeInfo.put("maxW", cardTypeEnum.getMaxW());
            sizeInfo.put("minH", cardTypeEnum.getMinH());

            return sizeInfo;
        }

        /**
         * Only for statistics cards: stamps the current user id into the submitted config, stores
         * it through the proxy service, then replaces the card's config with a map holding only
         * the returned qingCardId and takes app and form from the config's cardPath and formId.
         * Other types return an empty id and leave data as it was. A null or unknown type throws
         * from valueOf.
         */
        private String rebuildQingCardConfig(Map<String, Object> data) {
            String cardType = (String) data.get("type");
            CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(cardType);
            String qingCardId = "";

            if (cardTypeEnum == CardTypeEnum.STATISTICS) {

                Map<String, Object> configMap = (Map<String, Object>) data.get(CONFIG);

                configMap.put("userId", RequestContext.get().getCurrUserId() + "");
                qingCardId = QING_PROXY_SERVICE.saveOrUpdateQingCard(configMap);
                Map<String, Object> newConfigMap = new HashMap<>(1);
                newConfigMap.put(QING_CARD_ID, qingCardId);
                data.put(CONFIG, newConfigMap);
                data.put(APP, configMap.get(CARD_PATH));
                data.put(FORM, configMap.get(FORM_ID));
            }
            return qingCardId;
        }

        /**
         * Appends a container row for the card at x 0, directly below the cards already on the
         * page, four wide and with the type-dependent height. Type 1 marks the row as a page
         * placement, which delete later uses to apply the app-manager check instead of the creator
         * check. pageId must parse as a long.
         */
        private void updatePageContainer(DynamicObject saveObj, Map<String, Object> data) {
            String pageId = (String) data.get("pageId");
            QFilter filter = new QFilter("pageid", "=", Long.parseLong(pageId));
            Set<String> selectSet = Sets.newHashSet("cardid", "x", "y", "w", "h");
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, filter.toArray());
            List<DynamicObject> cards = Arrays.asList(rows);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
            dynamicObject.set("x", 0);
            dynamicObject.set("y", getY(cards));
            dynamicObject.set("w", 4);
            dynamicObject.set("h", getH(data));
            dynamicObject.set(CARD_ID, saveObj.getPkValue());
            dynamicObject.set("pageid", pageId);
            dynamicObject.set(TYPE, 1);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        /**
         * Makes the card's schema placements match schemaIds: rows for schemas no longer listed
         * are deleted and rows for newly listed schemas are added, while schemas in both lists
         * keep their current position. schemaIds must be present and numeric. Example: stored
         * schemas 1 and 2, requested 2 and 3, deletes the row for 1 and adds one for 3.
         */
        private void updateSchemaContainer(DynamicObject saveObj, Map<String, Object> data) {

            List<String> schemaIdStringList = (List<String>) data.get("schemaIds");
            List<Long> lastSchemaIds = schemaIdStringList.stream().map(Long::parseLong).collect(Collectors.toList());
            // The stored schema list is read before any row is changed, so both diffs are computed
            // against the same state.
            List<Long> oldSchemaIds = cardRepository.getSchemaIds((Long) saveObj.getPkValue());
            List<Long> deleteSchemaIds = oldSchemaIds.stream().filter(e -> !lastSchemaIds.contains(e)).collect(Collectors.toList());
            // 删除之前的卡片
            QFilter cardSchemaFilter = new QFilter(CARD_ID, "=", saveObj.getPkValue()).and(SCHEMA_ID, "in", deleteSchemaIds);
            DeleteServiceHelper.delete("bos_nocode_cardcontainer", cardSchemaFilter.toArray());
            //  新增卡片
            List<Long> newSchemaIdLists = lastSchemaIds.stream().filter(e -> !oldSchemaIds.contains(e)).collect(Collectors.toList());

            // Nothing new to place; only the deletion above took effect.
            if (CollectionUtils.isEmpty(newSchemaIdLists)) {
                return;
            }
            QFilter schemaFilter = new QFilter(SCHEMA_ID, "in", newSchemaIdLists);
            Set<String> selectSet = Sets.newHashSet("cardid", "x", "y", "w", "h", SCHEMA_ID);
            String selectProperties = String.join(",", selectSet);

            // 加载所有的卡片,用于获取Y值和H值
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, schemaFilter.toArray());
            Map<Long, List<DynamicObject>> schemaId2Cards = Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong(SCHEMA_ID)));
            List<DynamicObject> newCardObjList = new ArrayList<>(newSchemaIdLists.size());

            for (Long schemaId : newSchemaIdLists) {
                // A schema without cards yet gets an empty list, which places the card at y 0.
                List<DynamicObject> cardList = schemaId2Cards.getOrDefault(schemaId, new ArrayList<>(0));
                Map<String, Object> positionMap = getPositionMap(schemaId, cardList, data);

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                dynamicObject.set("x", positionMap.get("x"));
                dynamicObject.set("y", positionMap.get("y"));
                dynamicObject.set("w", positionMap.get("w"));
                dynamicObject.set("h", positionMap.get("h"));
                dynamicObject.set(CARD_ID, saveObj.getPkValue());
                dynamicObject.set(SCHEMA_ID, schemaId);
                newCardObjList.add(dynamicObject);
            }

            SaveServiceHelper.save(newCardObjList.toArray(new DynamicObject[0]));
        }

        /**
         * The client's position map is used only for the user's active schema and only if it is
         * non-empty, and is then returned exactly as sent; other schemas, or an empty position,
         * get x 0, y below the existing cards, width 4 and the type-dependent height. The active
         * schema is looked up again for every schema placed.
         */
        private Map<String, Object> getPositionMap(Long schemaId, List<DynamicObject> cardList, Map<String, Object> data) {

            Map<String, Object> positionMap = new HashMap<>(4);
            long activeSchemaId = CARD_SCHEMA_SERVICE.getActiveSchemaId(RequestContext.get().getCurrUserId());

            // schemaId is unboxed here, so this compares numeric values, not object identity.
            if (schemaId == activeSchemaId) {
                positionMap = (Map<String, Object>) data.get("position");
                if (MapUtils.isNotEmpty(positionMap)) {
                    return positionMap;
                }
                positionMap = new HashMap<>(4);
            }

            positionMap.put("x", 0);
            positionMap.put("y", getY(cardList));
            positionMap.put("w", 4);
            positionMap.put("h", getH(data));
            return positionMap;
        }

        /**
         * Workflow statistics cards are 3 units high, every other type 7; the type comparison
         * ignores case, and a null type gives 7.
         */
        private int getH(Map<String, Object> data) {
            if (CardTypeEnum.WF_STATISTICS.toString().equalsIgnoreCase((String) data.get(TYPE))) {
                return 3;
            }
            return 7;
        }

        /**
         * Returns the bottom edge of the card with the greatest y, so the new card starts right
         * under it: cards at y 0 with h 7 and at y 7 with h 3 give 10. An empty or null list gives
         * 0.
         */
        private int getY(List<DynamicObject> value) {
            if (CollectionUtils.isEmpty(value)) {
                return 0;
            }
            // 从原本y值中获取最大的，移动到下面
            return value.stream().max(Comparator.comparingInt(e -> e.getInt("y"))).map(e -> e.getInt("y") + e.getInt("h")).orElse(0);
        }

        /**
         * Builds a new card from the request: the title is XSS-cleaned and, when longer than 50
         * characters, cut to 47 plus an ellipsis, giving exactly 50; a missing config is stored as
         * an empty JSON object; the current user becomes the creator and the card starts not
         * deleted.
         */
        private DynamicObject getSaveObj(Map<String, Object> data) {
            // 获取业务对象
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
            long currUserId = RequestContext.get().getCurrUserId();

            String title = StringUtil.cleanXSSParam((String) data.get(TITLE));
            // 赋值
            saveObj.set(TITLE, title.length() > 50 ? title.substring(0, 47) + "..." : title);
            saveObj.set(TYPE, data.get(TYPE));
            saveObj.set(APP, data.get(APP));
            saveObj.set(FORM, data.get(FORM));
            saveObj.set(CONFIG, SerializationUtils.toJsonString(data.getOrDefault(CONFIG, new HashMap<>(0))));
            saveObj.set(IMAGE, data.get(IMAGE));

            saveObj.set(CREATOR, currUserId);
            saveObj.set(DELETED, Boolean.FALSE);
            return saveObj;
        }


        /**
         * 更新数据对象
         *
         * @param data
         * @return
         */
        private RestApiSaveItemData doUpdate(Map<String, Object> data) {
            String id = (String) data.get(ID);

            // pageId switches both the permission rule and the layout step: page cards need app
            // manage rights and skip the creator check and the schema placement.
            boolean page = data.containsKey("pageId");
            if (page) {
                String pageId = (String) data.get("pageId");
                String appid = FormMetaUtil.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
            }

            // 获取业务对象
            DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_card");

            if (Objects.nonNull(updateObj)) {

                if (!page) {
                    // Non-page cards may only be changed by their creator; a refusal returns a
                    // failed item before anything is written.
                    RestApiSaveItemData checkResult = checkModifier(updateObj);
                    if (Objects.nonNull(checkResult)) {
                        return checkResult;
                    }
                }

                // Runs after the permission checks, so a refused update never stores a statistics
                // config through the proxy.
                String qingCardId = rebuildQingCardConfig(data);
                // 赋值
                String title = StringUtil.cleanXSSParam((String) data.get(TITLE));
                updateObj.set(TITLE, title.length() > 50 ? title.substring(0, 47) + "..." : title);
                updateObj.set(CONFIG, SerializationUtils.toJsonString(data.get(CONFIG)));
                updateObj.set(IMAGE, data.get(IMAGE));
                updateObj.set(APP, data.get(APP));
                updateObj.set(FORM, data.get(FORM));
                // 保存卡片
                SaveServiceHelper.update(new DynamicObject[]{updateObj});

                if (!page) {
                    updateSchemaContainer(updateObj, data);
                }

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();

                apiSaveData.setId(id);
                apiSaveData.setBillStatus(true);
                apiSaveData.getExtra().put(QING_CARD_ID, qingCardId);
                // Size limits use the stored type, because an update never changes a card's type.
                apiSaveData.getExtra().put(SIZE_INFO, getSizeInfo(updateObj.getString(TYPE)));
                apiSaveData.setType(UPDATE);
                return apiSaveData;
            } else {
                // A card id that no longer loads is reported as a failed Update item rather than
                // an exception, so the rest of the batch still commits.
                RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                Set<String> msg = new HashSet<>(1);
                msg.add(ResManager.loadKDString("更新的数据不存在。", "CardServiceImpl_5", "bos-nocode-service"));
                errorData.setRowMsg(msg);

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(id);
                apiSaveData.setBillStatus(false);
                apiSaveData.setType(UPDATE);

                apiSaveData.getErrors().add(errorData);
                return apiSaveData;
            }
        }

        /**
         * Returns null when the current user created the card, otherwise a failed Update item
         * carrying the creator-only message; callers treat null as permission granted.
         */
        private RestApiSaveItemData checkModifier(DynamicObject updateObj) {
            DynamicObject creator = updateObj.getDynamicObject(CREATOR);
            long creatorId = creator.getLong(ID);
            if (RequestContext.get().getCurrUserId() != creatorId) {
                RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                Set<String> msg = new HashSet<>(1);
                msg.add(ResManager.loadKDString("仅允许创建人修改该卡片。", "CardServiceImpl_6", "bos-nocode-service"));
                errorData.setRowMsg(msg);

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(updateObj.getString(ID));
                apiSaveData.setBillStatus(false);
                apiSaveData.setType(UPDATE);

                apiSaveData.getErrors().add(errorData);
                return apiSaveData;
            }
            return null;
        }

        /**
         * Elapsed time is measured from the caller's startTime. The response is successful only if
         * every item succeeded, and an empty list counts as success; otherwise the same items are
         * returned with the generic error code and operation-failed message.
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            long endTime = System.currentTimeMillis();
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, endTime - startTime);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, endTime - startTime);
            }
        }
    }


    /**
     * 查询业务处理接口的实现类,处理真正的查询动作
     */
    public static class CardServiceQueryImpl implements QueryRestApiService {

        /**
         * errMsg for cards whose form exists but which the current user may not view.
         */
        private String getFormNotPermitted() {
            return ResManager.loadKDString("表单无授权，请重新配置。", "CardServiceImpl_7", "bos-nocode-service");
        }

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            long startTime = System.currentTimeMillis();
            CardQueryDTO queryDto = CardQueryDTO.of(param);

            // Filters are built from the request's filter against bos_nocode_card.
            List<QFilter> filterList = getQFilter(queryDto);
            Set<String> selectSet = Sets.newHashSet(ID, TITLE, TYPE, APP, FORM, CONFIG, IMAGE, CREATOR, CREATE_DATE);
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] objs = BusinessDataServiceHelper.load("bos_nocode_card", selectProperties, filterList.toArray(new QFilter[0]));

            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_nocode_card", "$", objs, selectSet);

            addExtendedField(rows);
            handleInvalidCard(rows);
            rebuildConfigInfo(rows);
            sort(rows);

            // Live card data is fetched unless withdata is given with a value other than true.
            if (withData(param)) {
                populateData(rows);
            }

            long endTime = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(getQueryResponse(rows, param), startTime, endTime);
        }

        private static void rebuildConfigInfo(List<Map<String, Object>> cardInfos) {
            cardInfos.forEach(cardInfo -> CardServiceImpl.rebuildConfigInfo(cardInfo));
        }

        /**
         * Writes errMsg into every card's config: list-form cards check the formId and appId held
         * in config, statistics cards check the ids of their loaded form and app references, and
         * all other types get an empty message. No card is removed here; the iterator only walks
         * the list. Config must already be a map.
         */
        private void handleInvalidCard(List<Map<String, Object>> cardInfos) {
            for (Iterator<Map<String, Object>> iterator = cardInfos.iterator(); iterator.hasNext(); ) {
                Map<String, Object> cardInfo = iterator.next();

                Object type = cardInfo.get(TYPE);
                Map<String, Object> config = (Map<String, Object>) cardInfo.get(CONFIG);
                String errMsg = "";
                if (Objects.equals(CardTypeEnum.FORM_LIST.toString(), type)) {
                    String formId = (String) config.get(FORM_ID);
                    String appId = (String) config.get(APP_ID);
                    errMsg = getInvalidErrMsg(formId, appId);

                } else if (Objects.equals(CardTypeEnum.STATISTICS.toString(), type)) {
                    // Statistics cards hold form and app as references rather than in config,
                    // because their config only carries the qingCardId.
                    String formId = (String) ((Map<String, Object>) cardInfo.get(FORM)).get(ID);
                    String appId = (String) ((Map<String, Object>) cardInfo.get(APP)).get(ID);
                    errMsg = getInvalidErrMsg(formId, appId);

                }
                config.put("errMsg", errMsg);
            }
        }

        /**
         * A missing form takes priority over missing view permission; an empty string means the
         * card is usable.
         */
        private String getInvalidErrMsg(String formId, String appId) {
            String errMsg = "";
            if (!FormMetadataUtils.existByFormId(formId)) {
                errMsg = getFormDeleted();
            } else if (!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId, RequestContext.get().getCurrUserId(), appId)) {
                // 无视图权限
                errMsg = getFormNotPermitted();
            }
            return errMsg;
        }

        private boolean filterUsedApp(DynamicObject obj) {
            String type = obj.getString(TYPE);
            DynamicObject creator = obj.getDynamicObject(CREATOR);
            long creatorId = Objects.isNull(creator) ? 0L : creator.getLong(ID);
            return !Objects.equals(type, CardTypeEnum.FREQUENTLY_USED_APP.toString())
                    || (Objects.equals(type, CardTypeEnum.FREQUENTLY_USED_APP.toString()) && RequestContext.get().getCurrUserId() == creatorId);
        }

        /**
         * Orders favourites first, then cards used by more containers, then older creation dates
         * first. Every row must already carry collected and refCount from addExtendedField and a
         * createdate that DateTimeUtils can parse. Example: two favourites with refCount 3 and 1
         * come out as 3, then 1, then any non-favourites.
         */
        private void sort(List<Map<String, Object>> rows) {
            Comparator<Map<String, Object>> byCollected = (o1, o2) -> {
                int e1Collect = (Boolean) o1.get(COLLECTED) ? 1 : 0;
                int e2Collect = (Boolean) o2.get(COLLECTED) ? 1 : 0;
                return e2Collect - e1Collect;
            };

            Comparator<Map<String, Object>> byRefCount = (o1, o2) -> {
                long e1Count = (long) o1.get(REF_COUNT);
                long e2Count = (long) o2.get(REF_COUNT);
                return (int) (e2Count - e1Count);
            };

            Comparator<Map<String, Object>> byCreateDate = (o1, o2) -> {
                String createDate1 = (String) o1.get(CREATE_DATE);
                String createDate2 = (String) o2.get(CREATE_DATE);
                return DateTimeUtils.parseDate(createDate1).compareTo(DateTimeUtils.parseDate(createDate2));
            };

            rows.sort(byCollected.thenComparing(byRefCount).thenComparing(byCreateDate));
        }

        private void sureDefaultCardExist() {
            long currUserId = RequestContext.get().getCurrUserId();
            createFrequentlyUsedAppCard(currUserId);
            createWfStatCard(currUserId);
            createWfMyLaunch(currUserId);
            createWfMyHandle(currUserId);

        }

        private void createFrequentlyUsedAppCard(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.FREQUENTLY_USED_APP)) {
                createDefaultByCardType(currUserId, CardTypeEnum.FREQUENTLY_USED_APP, ResManager.loadKDString("常用应用", "CardServiceImpl_8", "bos-nocode-service"));
            }
        }

        private void createWfStatCard(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_STATISTICS)) {
                createDefaultByCardType(currUserId, CardTypeEnum.WF_STATISTICS, ResManager.loadKDString("流程统计", "CardServiceImpl_9", "bos-nocode-service"));
            }
        }

        private void createWfMyLaunch(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_MY_LAUNCH)) {
                createDefaultByCardType(currUserId, CardTypeEnum.WF_MY_LAUNCH, ResManager.loadKDString("我的申请", "CardServiceImpl_10", "bos-nocode-service"));
            }
        }

        private void createWfMyHandle(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_MY_HANDLE)) {
                createDefaultByCardType(currUserId, CardTypeEnum.WF_MY_HANDLE, ResManager.loadKDString("待办任务", "CardServiceImpl_11", "bos-nocode-service"));
            }
        }

        private boolean notExistCardType(long userId, CardTypeEnum cardType) {
            return !existCardType(userId, cardType);
        }


        private boolean existCardType(long userId, CardTypeEnum cardType) {
            QFilter userFilter = new QFilter(CREATOR, "=", userId);
            QFilter cardTypeFilter = new QFilter(TYPE, "=", cardType.toString());
            QFilter deletedFilter = new QFilter(DELETED, "=", Boolean.FALSE);
            QFilter[] filters = {userFilter, cardTypeFilter, deletedFilter};
            return ORM.create().exists("bos_nocode_card", filters);

        }

        private void createDefaultByCardType(long userId, CardTypeEnum cardType, String title) {
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
            saveObj.set(TITLE, title);
            saveObj.set(TYPE, cardType.toString());
            saveObj.set(CREATOR, userId);
            saveObj.set(DELETED, Boolean.FALSE);
            if (cardType == CardTypeEnum.FREQUENTLY_USED_APP) {
                saveObj.set(CONFIG, SerializationUtils.toJsonString(getFrequentlyUsedAppDefaultConfig()));
            } else {
                saveObj.set(CONFIG, "");
            }
            SaveServiceHelper.save(saveObj.getDataEntityType(), new DynamicObject[]{saveObj});
        }

        private void populateData(List<Map<String, Object>> rows) {
            rows.forEach(CardServiceImpl::populateData);
        }

        @NotNull
        private List<QFilter> getQFilter(CardQueryDTO queryDto) {
            QFilter[] filterArray = FilterUtil.getQFilters("bos_nocode_card", queryDto.getFilter());
            return Lists.newArrayList(filterArray);
        }

        /**
         * For each row, parses config and adds collected, whether the current user has a favourite
         * link to the card, and refCount, the number of container rows using it on pages and
         * schemas alike; then schemaIds is added in one batched lookup. This costs two queries per
         * card, and row ids must be Long.
         */
        private static void addExtendedField(List<Map<String, Object>> cardRows) {
            List<Long> cardIds = cardRows.stream().map(row -> (Long) row.get(ID)).collect(Collectors.toList());

            long userId = RequestContext.get().getCurrUserId();
            for (Map<String, Object> cardRow : cardRows) {
                convertConfigField(cardRow);
                QFilter cardFilter = new QFilter(CARD_ID, "=", cardRow.get(ID));
                cardRow.put(COLLECTED, ORM.create().exists("bos_nocode_cardcollect", new QFilter[]{cardFilter, new QFilter(USER_ID, "=", userId)}));
                cardRow.put(REF_COUNT, (long) ORM.create().count(REF_COUNT, "bos_nocode_cardcontainer", new QFilter[]{cardFilter}));
            }

            addSchemaField(cardIds, cardRows);
        }

        /**
         * The repository map is keyed by the id as a string, hence id + ""; cards in no schema get
         * an empty list.
         */
        private static void addSchemaField(List<Long> cardIds, List<Map<String, Object>> cardRows) {

            Map<String, List<Long>> cardId2SchemaIds = cardRepository.getCardId2SchemaIds(cardIds);

            for (Map<String, Object> cardRow : cardRows) {
                Long id = (Long) cardRow.get(ID);
                cardRow.put("schemaIds", cardId2SchemaIds.getOrDefault(id + "", new ArrayList<>(0)));
            }
        }

        @NotNull
        private static List<String> getUsedCardIds() {
            long schemaId = CardSchemaService.create().getActiveSchemaId(RequestContext.get().getCurrUserId());
            QFilter schemaIdFilter = new QFilter("schemaid", "=", schemaId);
            DynamicObject[] cardRefObjs = BusinessDataServiceHelper.load("bos_nocode_cardref", CARD_ID, schemaIdFilter.toArray());
            return Arrays.stream(cardRefObjs).map(e -> e.getString(CARD_ID)).collect(Collectors.toList());
        }

        /**
         * Parses config on every row in place; rows must still hold config as a JSON string.
         */
        public static void convertConfigJson2Object(List<Map<String, Object>> rows) {
            rows.forEach(CardServiceQueryImpl::convertConfigField);
        }

        /**
         * A blank or missing config becomes an empty map, otherwise the JSON is parsed into a map
         * and stored back in the row. A row whose config is already a map fails the String cast,
         * so this runs exactly once per row.
         */
        public static void convertConfigField(Map<String, Object> row) {
            String config = (String) row.get(CONFIG);
            if (StringUtils.isBlank(config)) {
                row.put(CONFIG, new HashMap<>(0));
            } else {
                row.put(CONFIG, SerializationUtils.fromJsonString(config, Map.class));
            }
        }

        /**
         * 获取返回的参数
         *
         * @param rows
         * @param param
         * @return
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows, RestApiQueryParam
                param) {
            // With onlydata=true each card is replaced by its data map, or an empty map when no
            // data was filled, so only data reaches the client; totalCount counts cards either
            // way.
            if (onlyData(param)) {
                rows = rows.stream().map(row -> (Map<String, Object>) row.getOrDefault(DATA, new HashMap<>(0))).collect(Collectors.toList());
            }
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * Loads the given cards for a page or schema layout, enriches them as execute does, and
         * returns them in the order of cardIds. Deleted cards are excluded, and outside pages only
         * cards created by the current user are returned, so other users' cards drop out silently.
         * When nothing loads an empty list is returned before any enrichment.
         */
        public List<Map<String, Object>> getCardInfo(Object[] cardIds, RestApiQueryParam param, boolean page) {

            long currUserId = RequestContext.get().getCurrUserId();

            Set<String> selectSet = Sets.newHashSet(ID, TITLE, TYPE, CONFIG, IMAGE, DELETED, APP, FORM);
            QFilter deletedFilter = new QFilter(DELETED, "=", Boolean.valueOf(false));
            ArrayList<QFilter> filters = Lists.newArrayList(deletedFilter);
            QFilter idFilter = new QFilter(ID, "in", cardIds);
            filters.add(idFilter);
            if (!page) {
                // 非页面卡片只查询当前用户创建的
                QFilter creatorFilter = new QFilter(CREATOR, "=", Long.valueOf(currUserId));
                filters.add(creatorFilter);
            }
            DynamicObject[] cards = BusinessDataServiceHelper.load("bos_nocode_card", "title,type,config,deleted,app,form,image", filters.toArray(new QFilter[0]));

            if (cards.length == 0) {
                return new ArrayList<>(0);
            }
            List<Map<String, Object>> cardInfos = PropertyHandleUtil.toMapListRoot("bos_nocode_card", "$", cards, selectSet);
            addExtendedField(cardInfos);
            handleInvalidCard(cardInfos);
            rebuildConfigInfo(cardInfos);
            cardInfos = sortByIds(cardInfos, cardIds);

            boolean withData = withData(param);
            if (withData) {

                // Each card not flagged deleted gets its live data, with populateData's catch-all
                // error handling.
                cardInfos.stream().filter(c -> !(Boolean) c.get(DELETED)).forEach(CardServiceImpl::populateData);
            } else {
                // Without data, operation-entry cards still run their data query flagged as coming
                // from a container, and the result is merged into config after formList is
                // dropped; here an exception from the query propagates to the caller. Other types
                // are left as they are.
                for (Map<String, Object> c : cardInfos) {
                    if (!CardTypeEnum.OPERATION_ENTRY.name().equals(c.get(TYPE))) continue;
                    Map<String, Object> configInfo = (Map<String, Object>) c.get(CONFIG);

                    CardDataQuery query = CardDataManager.getQuery(CardTypeEnum.OPERATION_ENTRY);
                    configInfo.put("isfromcontainer", true);
                    Map<String, Object> data = query.execute(configInfo);
                    configInfo.remove("formList");
                    configInfo.putAll(data);

                }
            }
            return cardInfos;
        }

        /**
         * An absent or empty withdata means true; otherwise only a case-insensitive true enables
         * it, so withdata=no disables data.
         */
        private static boolean withData(RestApiQueryParam param) {
            String withData = param.getRequest().getHttpQueryString().get(WITH_DATA);
            return StringUtils.isEmpty(withData) || Boolean.parseBoolean(withData);
        }

        /**
         * Only a case-insensitive true enables it; absent or any other value means false.
         */
        private static boolean onlyData(RestApiQueryParam param) {
            String onlyData = param.getRequest().getHttpQueryString().get(ONLY_DATA);
            return Boolean.parseBoolean(onlyData);
        }

        /**
         * Rebuilds the list in the order of cardIds; ids that did not load are skipped, and an id
         * listed twice yields the same map twice. Lookup is by equals, so cardIds must have the
         * same type as the row ids. Collectors.toMap throws on duplicate row ids.
         */
        private static List<Map<String, Object>> sortByIds(List<Map<String, Object>> cardInfo, Object[] cardIds) {
            Map<Object, Map<String, Object>> id2Object = cardInfo.stream().collect(Collectors.toMap(e -> e.get(ID), Function.identity()));
            List<Map<String, Object>> sortedCardInfoList = new ArrayList<>(cardInfo.size());
            for (Object cardId : cardIds) {
                Map<String, Object> card = id2Object.get(cardId);
                if (Objects.nonNull(card)) {
                    sortedCardInfoList.add(card);
                }
            }
            return sortedCardInfoList;
        }

        /**
         * True only for a card that exists and is not flagged deleted; a non-numeric id throws
         * NumberFormatException.
         */
        public static boolean existCard(String cardId) {
            QFilter[] filters = new QFilter(ID, "=", Long.parseLong(cardId))
                    .and(new QFilter(DELETED, "=", Boolean.FALSE))
                    .toArray();
            return ORM.create().exists("bos_nocode_card", filters);
        }
    }


    /**
     * 删除业务处理接口的实现类,处理真正的删除动作
     */
    public static class CardServiceDeleteImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();

            // An empty filter would match every card, so it is refused before any query.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.loadKDString("删除操作的条件不能为空。", "CardServiceImpl_12", "bos-nocode-service"));
            }

            long start = System.currentTimeMillis();

            // The filter is queried against param.getFormId(), while each matched id is then
            // loaded from bos_nocode_card.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问。", "CardServiceImpl_13", "bos-nocode-service"));
            }

            // Exactly Integer.MAX_VALUE ids means the query limit was reached, so the request is
            // refused rather than deleting a partial set.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件。", "CardServiceImpl_14", "bos-nocode-service", Integer.MAX_VALUE));
            }

            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());

            for (Object pkId : pkIds) {
                // 获取动态表单当前操作的数据
                // 获取业务对象
                DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(pkId, "bos_nocode_card");
                // A card with any container row of type 1 is a page card and is governed by app
                // manage rights; every other card only by its creator.
                int type = ORM.create().exists("bos_nocode_cardcontainer", new QFilter[]{new QFilter(CARD_ID, "=", pkId), new QFilter(TYPE, "=", 1)}) ? 1 : 0;

                if (type == 0) {
                    // Creator check for schema cards: a different user gets a failed item and the
                    // card stays.
                    DynamicObject creator = updateObj.getDynamicObject(CREATOR);
                    long creatorId = creator.getLong(ID);
                    long uid = RequestContext.get().getCurrUserId();
                    if (uid != creatorId) {
                        addNotCreatorError(resultsData, pkId);
                        continue;
                    }
                } else if (type == 1) {
                    // pageId comes from the query string, and a missing one fails only this card.
                    String pageId = param.getRequest().getHttpQueryString().get("pageId");

                    if (pageId == null) {
                        RestBaseFilterItemData data = new RestBaseFilterItemData();

                        data.setId(String.valueOf(pkId));
                        data.setBillStatus(false);
                        data.getErrors().add(ResManager.loadKDString("pageId不能为空。", "CardServiceImpl_15", "bos-nocode-service"));

                        resultsData.add(data);
                        continue;
                    }
                    String appid = FormMetaUtil.getAppIdByFormId(pageId);
                    long uid = RequestContext.get().getCurrUserId();
                    boolean check = NoCodePermHelper.checkUserAppManageInNoCode(uid, appid);
                    if (!check) {
                        RestBaseFilterItemData data = new RestBaseFilterItemData();

                        data.setId(String.valueOf(pkId));
                        data.setBillStatus(false);
                        data.getErrors().add(ResManager.loadKDString("权限不足。", "CardServiceImpl_16", "bos-nocode-service"));

                        resultsData.add(data);
                        continue;
                    }

                }

                // Only the flag is set; the record, its container rows and favourites are kept,
                // and queries that filter on deleted no longer return it.
                updateObj.set(DELETED, Boolean.TRUE);
                SaveServiceHelper.update(updateObj);

                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(String.valueOf(pkId));
                data.setBillStatus(true);
                resultsData.add(data);
            }

            long endTime = System.currentTimeMillis();

            RestApiDeleteResult result = new RestApiDeleteResult();
            // Successes plus failures always equal totalCount, the number of matched ids.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);

            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The overall result is successful only if every matched card was deleted.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }

        /**
         * Records a failed item with the creator-only delete message for the given card.
         */
        private static void addNotCreatorError(List<RestBaseFilterItemData> resultsData, Object cardId) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(String.valueOf(cardId));
            data.setBillStatus(false);
            data.getErrors().add(ResManager.loadKDString("仅允许创建人删除该卡片", "CardServiceImpl_17", "bos-nocode-service"));
            resultsData.add(data);
        }
    }

}
