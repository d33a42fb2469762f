/*
 * Serves no-code form metadata through the REST layer. handle routes a save, query or delete
 * parameter to one of four nested service classes, and each one builds a RestApiServiceData
 * answer. Saving creates forms from a blank model, from a template or as a copy of an existing
 * form, and writes the designer metadata inside a designer transaction. It then links the form to
 * the app's first function packet through a bos_devportal_unitrelform record and can add a menu
 * entry. Querying pages through bos_formmeta rows and adds each row's app, image and design
 * settings, while a URL containing bizbuttons returns one form's visible business buttons.
 * Deleting removes forms one by one and clears their reference-table relations in the background.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.mservice.NoCodeRuleService;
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
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcMultiLangUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;

public class SysFormMetaServiceImpl {
	/**
	 * Key under which a request may carry menu settings. createModel and doCopy pass this map to
	 * saveMenuInfo only when it is not empty.
	 */
	public static final String MENU_INFO = "menuInfo";
	/**
	 * Flag key marking a custom form. A custom form is built as a DynamicFormModel and saved
	 * through the plain DesignerData instead of the no-code designer.
	 */
	public static final String CUSTOM = "custom";
	/**
	 * Path fragment that sends a query to FormBizButtonsMetaQueryImpl. handle matches it anywhere
	 * in the URL by a substring test.
	 */
	public static final String BIZ_BUTTONS = "bizbuttons";

    /**
     * Dispatches on the runtime type of the parameter and creates a new service object for each
     * call, so no state is kept between requests. Save and delete first pass through
     * NoCodeTemplateUtil.templateCheck, but queries do not. Any other parameter type ends in a
     * RestApiException. The unchecked casts rely on each service returning the result type the
     * caller expects for R.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
        	 NoCodeTemplateUtil.templateCheck(param); 
            FormMetaServiceSaveImpl formMetaServiceSave = new FormMetaServiceSaveImpl();
            return (RestApiServiceData<R>)formMetaServiceSave.execute((RestApiSaveParam)param);
        }
        else if (param instanceof RestApiQueryParam) {
        	// This is a plain substring test, so any query URL with bizbuttons in any segment gets
        	// the button listing instead of the form list.
        	if (param.getRequest().getUrl().contains(BIZ_BUTTONS)){
        		FormBizButtonsMetaQueryImpl formBizButtonsQuery = new FormBizButtonsMetaQueryImpl();
                return (RestApiServiceData<R>)formBizButtonsQuery.execute((RestApiQueryParam)param);
        	}else {
        		FormMetaServiceQueryImpl formMetaServiceQuery = new FormMetaServiceQueryImpl();
                return (RestApiServiceData<R>)formMetaServiceQuery.execute((RestApiQueryParam)param);
        	}
        }
        else if (param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
        	FormMetaServiceDeleteImpl formMetaServiceDelete = new FormMetaServiceDeleteImpl();
            return (RestApiServiceData<R>)formMetaServiceDelete.execute((RestApiDeleteParam)param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持。", "SysFormMetaServiceImpl_5",
   			     "bos-nocode-service",
   			     new Object[0]) );
    }
    
    private static final Log log = LogFactory.getLog(SysFormMetaServiceImpl.class);
    protected final static String MODEL_TYPE = "modelType";
    protected final static String NAME = "name";
    protected final static String NUMBER = "number";
    private static final String KEY_ID = "id";
    private static final String DESIGN_ID = "Id";
    private static final String ENTITY_ID = "EntityId";
    /**
     * Transaction name used for the designer save in createModel and doCopy. The metadata writes
     * and the app link records are made while this transaction is open.
     */
    private static final String NO_CODE_DESIGNER_DATA_SERVICE = "nocode_DesignerDataService";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Substring looked for in an exception message to recognise a unique-key clash in the runtime
     * tables. When it is found, createModel prefixes the message with a localised note that names
     * the form number.
     */
    private static final String DUPLICATEENTRY = "Duplicate entry";

	/**
	 * Same text as FormMetaServiceSaveImpl.BIZAPPID, so a value put under one key is read back
	 * under the other.
	 */
	private static final String BIZ_APPID = "bizappid";
	private static final String TEMPLATEID = "templateId";
	private static final String BIZAPP = "bizapp";
	private static final String BIZUNIT = "bizunit";
	private static final String FORM = "form";

	/**
	 * Keys of the design-time content map. formmeta and entitymeta each hold an Items list, and
	 * the code edits the first element as the root form or root entity.
	 */
	private static final String FORM_META = "formmeta";
	private static final String DESIGN_SETTING = "Setting";
	private static final String DESIGN_SETTING_L = "setting";
	private static final String BACK_IMAGE = "BackImage";
	private static final String BACK_IMAGE_L = "backImage";
	private static final String ENTITY_META = "entitymeta";
	private static final String ITEMS = "Items";
	private static final String TABLE_NAME = "TableName";
    
    /**
     * Localised default title, used when a new form arrives without a usable name.
     */
    private static String getDefaultName() {
        return ResManager.loadKDString("未命名表单", "SysFormMetaServiceImpl_6",
 			     "bos-nocode-service",
 			     new Object[0]);
    }
    
    /**
     * Handles form creation, and the request's data list decides the path. With no data rows it
     * creates one blank form with the default name. Each data map yields either a copy, when
     * sourceFormId is set, or a new form that may come from a template. Each processed input adds
     * one RestApiSaveItemData, whose billStatus and errors carry that row's outcome.
     */
    public static class FormMetaServiceSaveImpl implements SaveRestApiService {
        /**
         * Key for the owning app in the parameter maps that createModel and doCopy read.
         */
        private static final String BIZAPPID = "bizappid";
        /**
         * Key for the business-unit id, which getCopyFormParameterMap takes from the app's first
         * function packet.
         */
        private static final String KEY_BIZUNITID = "bizunitid";
        private static final String PARENTID = "parentId";

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {
            //校验当前用户是否有应用的管理权限，有则放行
            String appId = BizAppServiceHelp.getAppIdByAppNumber(restApiSaveParam.getAppNumber());
            // Requires manage permission on the app resolved from the request's app number. This
            // check runs before the menu-count check and before any form is saved.
            NoCodePermHelper.verifyManage(appId);
            long startTime = System.currentTimeMillis();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            // A non-blank message from the menu-count check stops the request before any form is
            // created, and that message becomes the error text.
            String sError = FormMetaUtil.checkMenuCount();
            if(StringUtils.isNotBlank(sError)){
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(),
                        sError, response, System.currentTimeMillis() - startTime);
            }
            // The whole batch is built in one call handed to NcRetryUtil.withRetry, so any retry
            // it performs covers all rows of the request together.
            List<RestApiSaveItemData> saveItemDatas = NcRetryUtil.withRetry(()-> getSaveItemDatas(restApiSaveParam, appId));
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            response.setData(apiSaveResult);
            // The request succeeds only if every row saved. One failed row turns the whole answer
            // into DATA_INVALID, while the response still lists each row's result.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(),
                    response, modelTimeCost);
        }

        /**
         * Builds one result per input row and processes the rows in order. createModel and doCopy
         * catch failures from the designer save and record them in the row's item, so such a
         * failure does not stop the later rows.
         */
        private List<RestApiSaveItemData> getSaveItemDatas(RestApiSaveParam restApiSaveParam, String appId) {
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            // With no data rows, a single blank form is created under a new URL-friendly id. Its
            // default name is turned into a multi-language value.
            if (restApiSaveParam.isEmptyOfDataList()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                Map<String, Object> parameters = new HashMap<>(10);
                String id = FormMetaUtil.genIdUrlFriendly();
                parameters.put(NAME, NcMultiLangUtil.restoreLangValue(getDefaultName(),
            			"SysFormMetaServiceImpl_6", "bos-nocode-service"));
                parameters.put(KEY_ID, id);
                parameters.put(BIZ_APPID, appId);
                createModel(parameters, saveItemData);
                saveItemDatas.add(saveItemData);
                return saveItemDatas;
            } else {
                for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                    // A non-empty sourceFormId selects the copy path. The new form then takes its
                    // id and app from getCopyFormParameterMap, not from this request.
                    String sourceFormId = (String)dataMap.get("sourceFormId");
                    RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                    LocaleString localeString = null;
                    if (dataMap.get(NAME) instanceof String) {
                         String name = (String)dataMap.get(NAME);
                         // The name is XSS-cleaned first and then cut to 50 characters, so a
                         // 60-character title keeps its first 50. A LocaleString name is taken as
                         // given and gets neither step.
                         name = StringUtil.cleanXSSParam(name);
                         name = name.length() > 50 ? name.substring(0, 50) : name ;
                         localeString = new LocaleString(name);
                    } else if (dataMap.get(NAME) instanceof LocaleString) {
                         localeString = (LocaleString) dataMap.get(NAME);
                    }
                    // A null name, a blank name, or a name that is neither a String nor a
                    // LocaleString all fall back to the default title.
                    if (localeString == null || StringUtils.isBlank(localeString.toString())){
                    	localeString = NcMultiLangUtil.restoreLangValue(getDefaultName(),
                                "SysFormMetaServiceImpl_6", "bos-nocode-service");
                    }

                    //复制创建
                    if (StringUtils.isNotEmpty(sourceFormId)) {
                        doCopy(sourceFormId, saveItemData, localeString, dataMap);
                    } else {
                        //创建
                        Map<String, Object> parameters = new HashMap<>(10);
                        String number = null;
                        // innerFormNumber lets the caller choose the new form's number. Without
                        // it, a generated URL-friendly id is used, and the value goes under the id
                        // key.
                        if (dataMap.containsKey("innerFormNumber")) {
                        	number = (String) dataMap.get("innerFormNumber");
                        }else {
                        	number =  FormMetaUtil.genIdUrlFriendly();
                        }
                        parameters.put(NAME, localeString);
                        parameters.put(KEY_ID, number);
                        parameters.put(BIZ_APPID, appId);
                        // templateId is passed on only when present. enabled is also copied only
                        // when the request has it, because createModel uses containsKey to decide
                        // whether to push it into the menu info.
                        if (dataMap.containsKey(TEMPLATEID)){
                        	parameters.put(TEMPLATEID, dataMap.get(TEMPLATEID));
                        }
                        if (dataMap.containsKey("enabled")){
                        	parameters.put("enabled", dataMap.get("enabled"));
                        }
                        // Copied even when absent, so the menu map may be null, and createModel
                        // then skips the menu step.
                        parameters.put(MENU_INFO, dataMap.get(MENU_INFO));
                        //自定义表单
                        parameters.put(CUSTOM, dataMap.getOrDefault("type", "").equals(CUSTOM));
                        createModel(parameters, saveItemData);
                    }
                    saveItemDatas.add(saveItemData);
                }
            }
            return saveItemDatas;
        }

		/**
		 * Detaches reference tables whose SourceForm is 1 by blanking their BillEntityIdEx. It
		 * also blanks both entity ids on NoCodeMulRefBillField items that point at those tables
		 * through RefTableKey. Two passes are needed because the keys of all such tables must be
		 * known before the reference fields are checked. A missing SourceForm counts as 2, which
		 * leaves the table as it is. For example, a table with Key t1 and SourceForm 1 and a field
		 * with RefTableKey t1 both get cleared, and the method returns true.
		 */
		private boolean resetInnerTable(Map<String, Object> content) {
			boolean containInnerForm  = false;
			Map<String, Object> entitymeta = (Map<String, Object>)content.get(ENTITY_META);
			List<Map<String, Object>> items =(List<Map<String, Object>>)entitymeta.get(ITEMS);
			List<String> innerTableKeys = new ArrayList<>(10);
			for(Map<String, Object> item : items) {
				String type = (String)item.get("_Type_");
				if("NoCodeRefBillTable".equals(type)) {
					String sourceForm = item.get("SourceForm") == null ? "2" : (String)item.get("SourceForm");
					if("1".equals(sourceForm)) {
						containInnerForm = true;
						innerTableKeys.add(item.get("Key").toString());
						item.put("BillEntityIdEx", "");
					}
				}
			}
			for(Map<String, Object> item : items) {
				String type = (String)item.get("_Type_");
				if("NoCodeMulRefBillField".equals(type)) {
					String refTableKey = item.get("RefTableKey") == null ? null : item.get("RefTableKey").toString();
					if(innerTableKeys.contains(refTableKey)) {
						item.put("BillEntityIdEx", "");
						item.put("BillEntityId", "");
					}
				}
			}
			return containInnerForm;
		}

		/**
		 * Copies an existing form. It builds a blank model from the source form's parameters,
		 * rewrites the ids to a new number and saves the result inside the designer transaction.
		 * On success the form is linked to the source form's app and first packet, and a menu may
		 * be added. Standard forms then get their no-code rules copied, and custom forms get their
		 * card layout copied. An exception inside the transaction marks it for rollback and
		 * reports a generic creation failure on the row.
		 */
		private void doCopy(String sourceFormId, RestApiSaveItemData saveItemData, LocaleString name, Map<String, Object> dataMap) {
        	String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
        	AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
        	Map<String,Object> copyFormParameterMap = getCopyFormParameterMap(sourceFormId, name, appMetadata);
        	// Custom status is inherited from the source form's model type, compared without
        	// regard to case.
        	boolean custom = "DynamicFormModel".equalsIgnoreCase((String)copyFormParameterMap.get(MODEL_TYPE));
        	if (custom) {
        		copyFormParameterMap.put(CUSTOM, true);
        	}
            NoCodeDesignerData noCodeDesignerData = new NoCodeDesignerData();
            Map<String, Object> content = noCodeDesignerData.createBlankModel(copyFormParameterMap);
            String number = (String)copyFormParameterMap.get(KEY_ID);
            // The new number is written to the content id, to Id and EntityId of formmeta and to
            // Id of entitymeta, so all of them name the new form and none keeps the source id.
            content.put(KEY_ID, number);
			Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
			formMeta.put(DESIGN_ID, number);
			formMeta.put(ENTITY_ID, number);
            Map<String, Object> entityMeta = (Map<String, Object>)content.get(ENTITY_META);
            entityMeta.put(DESIGN_ID, number);
            // Inner-table resetting and the table-meta flags apply only to no-code models. Table
            // metas are saved when any inner table was reset, and syncing of table metas is
            // switched off for every non-custom copy.
            if(!custom) {
            	boolean containInnerForm = this.resetInnerTable(content);
	            if(containInnerForm) {
	            	noCodeDesignerData.setSaveTableMetas(true);
	            }
            	noCodeDesignerData.setSyncTableMetas(false);
            }
            
            try(TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE)) {
              try {
            	if(!custom) {
            		// Business-button links that point at the source form are rebound to the new
            		// form before the save.
            		replaceRelationInfo(content);
            	}
            	List<Map<String, Object>> entityItems = (List<Map<String, Object>>)entityMeta.get(ITEMS);
                // The first entity item is taken as the root bill entity. Its physical table
                // becomes t_nc_ plus the number, so number abc gives t_nc_abc; this also happens
                // for custom copies.
                Map<String, Object> noCodeBillEntity = entityItems.get(0);
                
                noCodeBillEntity.put(TABLE_NAME, String.format("%s%s","t_nc_", number));
                Map<String, Object> result = null;
                // Marks the content as template-derived for the designer save, and this flag is
                // set on every copy.
                content.put("fromTemplate", true);
                if(custom) {
                	DesignerData d = new DesignerData();
                	result = d.save(content);
                }else {
                	result = noCodeDesignerData.save(content);
                }
                // The designer result must hold a Boolean success entry. On failure, its errors
                // list must hold at least one ErrorInfo, and only the first one is reported.
                boolean isSuccess = (boolean)result.get(SUCCESS);
                String targetFormId = (String)content.get(KEY_ID);
                String menuId = "";
                if (isSuccess) {
                    // TX.required joins the surrounding designer transaction, so the link record
                    // is written under the same transaction as the metadata.
                    try(TXHandle h = TX.required()) {
                        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                        dObject.set(BIZAPP, copyFormParameterMap.get(BIZAPPID));
                        dObject.set(BIZUNIT, copyFormParameterMap.get(KEY_BIZUNITID));
                        dObject.set(FORM, targetFormId);
                        SaveServiceHelper.save(new DynamicObject[]{dObject});
                    }
                    // menuInfo comes from the caller's request map, and saveMenuInfo changes it in
                    // place. menuId stays empty when no menu is requested.
                    Map<String, Object> menuInfo = (Map<String, Object>) dataMap.get(MENU_INFO);
                    if (MapUtils.isNotEmpty(menuInfo)){
						if (custom) {
							menuInfo.put(CUSTOM, true);
						}
                        menuId = saveMenuInfo(name, targetFormId, appMetadata, menuInfo);
                    }

                    // Rule copying and card cloning run inside the same try after the save, so an
                    // exception from the rule service rolls back the whole copy. cloneCardSetting
                    // catches its own errors instead.
                    if(!custom) {
                    	//复制规则
                    	NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                    	ruleService.copyRules(sourceFormId, targetFormId);
                    }else {
                    	cloneCardSetting(sourceFormId, targetFormId);
                    }
                    result.put(KEY_ID, targetFormId);
                    saveItemData.setId(targetFormId);
                    saveItemData.setNumber(targetFormId);
                    saveItemData.setBillStatus(true);
                    saveItemData.getExtra().put("menuId", menuId);
                } else {
                    saveItemData.setBillStatus(false);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(((ErrorInfo)((ArrayList) result.get(ERRORS)).get(0)).getError());
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
              } catch (Exception exception) {
                // Any failure marks the designer transaction for rollback and gives the row a
                // constant message that points to the call-chain log. The exception itself goes
                // only to the warn log.
                log.warn(exception);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ResManager.loadKDString("创建失败，请查看日志调用链。", "SysFormMetaServiceImpl_2",
       			     "bos-nocode-service",
       			     new Object[0]);
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
              }
            }
        }
        
        /**
         * Duplicates the card layout of a custom form. Each card referenced by the source page's
         * containers is cloned with a new long id. Each container is then cloned to point at the
         * target page and at the cloned card. The source form id must parse as a long. The work
         * runs in its own new transaction, and errors roll it back and are logged but not
         * rethrown, so the calling copy still reports success.
         */
        private void cloneCardSetting(String srcFormId, String targetFormId) {
        	//克隆卡片设置
            QFilter filter = new QFilter("pageid", "=", Long.parseLong(srcFormId));
            
            DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer",
            		"id,cardid,pageid", new QFilter[] {filter});
            
            Set<String> cardIds = Arrays.stream(containers).map(dy -> {
            	return dy.getString("cardid");
            }).collect(Collectors.toSet());

            // No referenced cards means nothing to clone, and no transaction is opened.
            if(cardIds.isEmpty()) return;
            
            try(TXHandle h = TX.requiresNew()){
            	try {
            		Map<String, String> cardMap = new HashMap<>();
            		List<DynamicObject> cards = new ArrayList<>(8);
            		for(String cardId : cardIds) {
            			boolean exists = QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cardId));
            			// A card that no longer exists is skipped and gets no entry in cardMap, so
            			// a container that referenced it is cloned with a null card id.
            			if(!exists) continue;
            			DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(cardId), "bos_nocode_card");
            			DynamicObject clone = (DynamicObject)OrmUtils.clone(dy, false, true);
            			long id = ID.genLongId();
            			// cardMap maps each old card id to its newly generated id, and the
            			// container loop below reads it. The cards are therefore collected and
            			// saved before the containers.
            			cardMap.put(cardId, String.valueOf(id));
            			clone.set("id", id);
            			cards.add(clone);
            		}
            		
            		SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));
            		
            		List<DynamicObject> list = new ArrayList<>(8);
            		// Each container is reloaded in full by its primary key, because the batch
            		// load above fetched only id, cardid and pageid.
            		for(DynamicObject dy : containers) {
            			Object pk = dy.getPkValue();
            			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "bos_nocode_cardcontainer");
            			DynamicObject clone = (DynamicObject)OrmUtils.clone(dynamicObject, false, true);
            			dynamicObject.getString("pageid");
            			clone.set("pageid", targetFormId);
            			String cardid = clone.getString("cardid");
            			clone.set("cardid", cardMap.get(cardid));
            			list.add(clone);
            		}
            		
            		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            		
            	}catch(Exception ex) {
            		h.markRollback();
            		log.error(ex);
            	}
            }
        }

		/**
		 * Rewrites business-button settings in the formmeta Items of the copied form.
		 * TriggerProcess is cleared on every NoCodeBizButtonAp. For OperationType 2, an InputForm
		 * that starts with $ is rebound to $ plus the new id. An item with OperationType 2 must
		 * carry an InputForm, because startsWith is called on it.
		 */
		private void replaceRelationInfo(Map<String, Object> content) {
			Map<String, Object> formmeta = (Map<String, Object>) content.get(FORM_META);
			List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get(ITEMS);
			items.forEach(item -> {
				String type = (String) item.get("_Type_");
				if (NoCodeBizButtonAp.class.getSimpleName().equals(type)) {
					item.put("TriggerProcess", "");
					String operationType = (String) item.get("OperationType");
					String inputForm = (String) item.get("InputForm");
					if (Objects.equals(operationType, "2") && inputForm.startsWith("$")) {
						int firstDotIndex = inputForm.indexOf(".");
						// Without a dot the whole value is replaced, so $old becomes $new. With a
						// dot, the part before the first dot names the form, so $old.f1 becomes
						// $new.f1. String.replace swaps every occurrence of that prefix in the
						// value.
						if (firstDotIndex == -1) {
							item.put("InputForm", "$"+content.get("id"));
						} else {
							String formId = inputForm.substring(0, firstDotIndex);
							inputForm = inputForm.replace(formId, "$" + (String) content.get("id"));
							item.put("InputForm", inputForm);
						}
					}
				}
			});
		}

		/**
		 * Builds the blank-model parameters for a copy. It uses a new URL-friendly id, the source
		 * form's app, model type and parent id, and the first function packet of the given app as
		 * the business unit. entityId and srcFormId both name the source form, and isCopy true
		 * with islayout false go to createBlankModel. The app must have at least one function
		 * packet.
		 */
		private Map<String, Object> getCopyFormParameterMap(String sourceFormId, LocaleString name,
				AppMetadata appMetadata) {
        	String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
        	AbstractMetadata meta = MetadataDao.readMeta(sourceFormId, MetaCategory.Form);
            AppFunctionPacketElement appFunctionPacketElement = (AppFunctionPacketElement) appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            String targetFormId = FormMetaUtil.genIdUrlFriendly();
            Map<String, Object> map = new HashMap<>();
            map.put(BIZAPPID, bizAppId);
            map.put(KEY_BIZUNITID, bizUnitId);
            map.put(MODEL_TYPE, meta.getModelType());
            map.put(KEY_ID, targetFormId);
            map.put(NAME, name);
            map.put("srcFormId", sourceFormId);
            map.put("islayout", Boolean.FALSE);
            map.put("entityId", sourceFormId);
            map.put("isCopy", Boolean.TRUE);
            map.put(PARENTID, meta.getParentId());
            return map;
        }

        /**
         * Creates one new form from the prepared parameters. Inside the designer transaction it
         * builds content from a template or a blank model, writes the number into every id slot
         * and saves the content. It then links the form to the app's first packet and can add a
         * menu. A failure fills the row's errors, marks rollback and returns. Template rules are
         * copied only after the transaction closes, keyed by the new number. The CUSTOM value,
         * when present, must be a Boolean.
         */
        public void createModel(Map<String, Object> parameters, RestApiSaveItemData saveItemData) {
            String bizAppId = (String)parameters.get(BIZAPPID);
            String number = (String)parameters.get(KEY_ID);
            boolean custom = (boolean)parameters.getOrDefault(CUSTOM, false);
            if (custom){
            	parameters.put(MODEL_TYPE, "DynamicFormModel");
            }else {
            	parameters.put(MODEL_TYPE, "NoCodeModel");
            }
            try (TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE)) {
              try {
                Map<String, Object> content = null;
                Map<String, Object> saveResult = null;
                NoCodeDesignerData designerData = new NoCodeDesignerData();
                boolean fromTemplate = false;
                if (parameters.get(TEMPLATEID) != null) {
                	// createFromTemplate returns null when the template record is not found, and
                	// content then falls back to a blank model. fromTemplate is already true, so
                	// the later save still takes the template branch.
                	content = createFromTemplate(parameters, content, designerData, bizAppId);
                	fromTemplate = true;
                }
                if (content == null) {
                    //获取表单元数据。
                	content = designerData.createBlankModel(parameters);
                }
                //这里修改id和number
                content.put(KEY_ID, number);
                // Id and EntityId of formmeta and Id of entitymeta all take the number, so the
                // design ids match the content id.
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                formMeta.put(DESIGN_ID, number);
                formMeta.put(ENTITY_ID, number);
                
                Map<String, Object> entityMeta = (Map<String, Object>)content.get(ENTITY_META);
                entityMeta.put(DESIGN_ID, number);

                //处理元数据保存场景
                if (!custom) {
                	// Custom forms keep whatever table name the model has. Only no-code models get
                	// t_nc_ plus the number on the first entity item, so number x9k gives
                	// t_nc_x9k.
                	List<Map<String, Object>> entityItems = (List<Map<String, Object>>)entityMeta.get(ITEMS);
                    Map<String, Object> noCodeBillEntity = entityItems.get(0);
                    //这个key是需要特殊处理的。
                    noCodeBillEntity.put(TABLE_NAME, String.format("%s%s","t_nc_", number));
                }

                //保存表单
                if (fromTemplate){
                    // The order of the save branches matters. A template wins over custom, so a
                    // template-based form is saved by NoCodeDesignerData with the template flag
                    // even when custom is set.
                    content.put("fromTemplate",true);
                	saveResult = designerData.save(content, true, false);
                } else if (custom) {
                	DesignerData d = new DesignerData();
                	saveResult = d.save(content);
                } else {
                    saveResult = designerData.save(content, false, false);
                }
                //元数据保存结果为null或者元数据保存成功
                if (saveResult == null || saveResult.get(SUCCESS) == null ||
                        (!Boolean.FALSE.equals(saveResult.get(SUCCESS))) || saveResult.get(ERRORS) == null) {
                    // The save counts as failed only when success is Boolean.FALSE and an errors
                    // entry exists. A null result, a missing success key or a missing errors key
                    // are all treated as success, so {success=false} without errors still goes on
                    // to link the form.
                    String formId = (String)content.get(KEY_ID);
                    
                    //把表单信息保存到应用-功能包中
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                    // The app is loaded here because saveMenuInfo edits and saves this
                    // AppMetadata. Its first function packet becomes the business unit of the link
                    // record.
                    AppFunctionPacketElement appFunctionPacketElement = (AppFunctionPacketElement) appMetadata.getAppFunctionPackets().get(0);
                    String bizUnitId = appFunctionPacketElement.getId();

                    // The bos_devportal_unitrelform record ties app, business unit and form
                    // together. It is written while the designer transaction is still open, and a
                    // later exception marks that transaction for rollback.
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    dObject.set(BIZAPP, bizAppId);
                    dObject.set(BIZUNIT, bizUnitId);
                    dObject.set(FORM, formId);
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                    Map<String, Object> menuInfo = (Map<String, Object>) parameters.get(MENU_INFO);
                    // enabled is pushed into the menu map only when the caller sent it and a menu
                    // map exists.
                    if(parameters.containsKey("enabled") && menuInfo != null){
                    	menuInfo.put("enabled", parameters.get("enabled"));
                    }
                    // A String name becomes a LocaleString. Any other type except LocaleString
                    // leaves name null, and saveMenuInfo then stores that null as the menu name.
                    LocaleString name = null;
                    if (parameters.get(NAME) instanceof String) {
                        name = new LocaleString((String) parameters.get(NAME));
                    } else if (parameters.get(NAME) instanceof LocaleString) {
                        name = (LocaleString) parameters.get(NAME);
                    }
                    if (MapUtils.isNotEmpty(menuInfo)){
						// custom is recorded in the menu map before saving. A RestApiException
						// from saveMenuInfo is caught below and rolls back the whole creation.
						menuInfo.put(CUSTOM, custom);
                        saveMenuInfo(name, formId, appMetadata, menuInfo);
                    }
                    
                    // The id is the content id and the number is the requested number. Both are
                    // the same value here, because the content id was set to number above.
                    saveItemData.setId(formId);
                    saveItemData.setNumber(number);
                    saveItemData.setBillStatus(true);
                } else {
                    saveItemData.setBillStatus(false);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(((ErrorInfo)((ArrayList) saveResult.get(ERRORS)).get(0)).getError());
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                    // Only the first ErrorInfo is reported; nothing after the transaction block
                    // runs for a save failure, template rule copying included.
                    return;
                }
              } catch (NullPointerException exception) {
                // A NullPointerException raised anywhere in the block ends here. The transaction
                // is marked for rollback, and the row gets the constant creation-failure text.
                log.warn(exception);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ResManager.loadKDString("创建失败，请查看日志调用链。", "SysFormMetaServiceImpl_2",
          			     "bos-nocode-service",
          			     new Object[0]);
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = ResManager.loadKDString("该表单编码【", "SysFormMetaServiceImpl_3",
           			     "bos-nocode-service",
           			     new Object[0]) + number
                            + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "SysFormMetaServiceImpl_4",
               			     "bos-nocode-service",
               			     new Object[0]) +msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
                return;
              } catch (Exception exception) {
                log.warn(exception);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                // Other exceptions report their own message. When that message contains Duplicate
                // entry, it is prefixed with a localised note built around the form number. The
                // message must be non-null, because contains is called on it.
                String msg = exception.getMessage();
                if (exception.getMessage().contains(DUPLICATEENTRY) ) {
                    msg =  ResManager.loadKDString("该表单编码【", "SysFormMetaServiceImpl_3",
           			     "bos-nocode-service",
           			     new Object[0]) + number
                            + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "SysFormMetaServiceImpl_4",
               			     "bos-nocode-service",
               			     new Object[0]) + msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
                return;
              }
            }
            
            //为模板创建的表单复制规则。
            if (parameters.get(TEMPLATEID) != null) {
            	// Runs after the designer transaction has closed and has no catch, so an exception
            	// here reaches getSaveItemDatas. Rules are copied from the template's source form
            	// to the new number only when the template's type code maps to a TemplateTypeEnum.
            	// An unknown code or a template record that is not found skips the copy.
            	Object templateid = parameters.get(TEMPLATEID);
            	DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
            	if (dy != null) {
            		String src = dy.getString("formid");
            		NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
            		String type = dy.getString("type");
            		TemplateTypeEnum.getByCode(type).ifPresent(templateType -> {
						ruleService.copyRules(src, number, templateType);
					});
            	}
            }
        }

        /**
         * 保存菜单信息
         */
        public String saveMenuInfo(LocaleString formName, String formId, AppMetadata appMetadata, Map<String, Object> menuInfo) {
            // Requires a non-empty menu map. formId and name are written into the caller's map,
            // which is then saved as a one-row menu batch through MenuServiceSaveImpl with the
            // given AppMetadata. Every failed step throws a RestApiException. On success it
            // returns the new menu id.
            if (MapUtils.isEmpty(menuInfo)) {
                throw new RestApiException(ResManager.loadKDString("菜单信息不能为空。", "SysFormMetaServiceImpl_7",
           			     "bos-nocode-service",
           			     new Object[0]));
            }
            menuInfo.put("formId", formId);
            menuInfo.put(NAME, formName);

            List<Map<String, Object>> sourceList = new ArrayList<>(1);
            sourceList.add(menuInfo);

            // executeSave must return at least one element, and the first one is taken as the menu
            // row. A null item or a failed bill status stops with an exception carrying the row
            // messages joined by commas, for example a,b.
            RestApiSaveItemData saveMenuItemData = new SysMenuServiceImpl.MenuServiceSaveImpl()
                    .executeSave(sourceList, true, appMetadata).get(0);
            if (Objects.isNull(saveMenuItemData)) {
                throw new RestApiException(ResManager.loadKDString("保存菜单异常。", "SysFormMetaServiceImpl_8",
           			     "bos-nocode-service",
           			     new Object[0]));
            }
            if (!saveMenuItemData.isBillStatus()) {
                String errMsg = saveMenuItemData.getErrors().stream().flatMap(e -> e.getRowMsg().stream())
                        .collect(Collectors.joining(","));
                throw new RestApiException(ResManager.loadKDString("保存菜单异常。", "SysFormMetaServiceImpl_8",
           			     "bos-nocode-service",
           			     new Object[0]) + ": " + errMsg);
            }
            // The changed app metadata is saved last. An empty result map is taken as success;
            // otherwise success must parse as true, or the message entry becomes the exception
            // text.
            Map<String, Object> saveMenuResult = AppMetaServiceHelper.save(appMetadata);
            if (saveMenuResult.size() > 0
                    && !Boolean.parseBoolean(saveMenuResult.get(SUCCESS).toString())) {
                throw new RestApiException(saveMenuResult.get(MESSAGE).toString());
            }
            return saveMenuItemData.getId();
        }

		/**
		 * Builds design content from a template record. It loads the template form's designer
		 * metadata in the request language and lets the designer turn it into a FormMetadata for
		 * the new number. It clears the root entity's template flag, sets key, name and app, and
		 * renders design content in zh_CN. TableName is removed from the first entity item and the
		 * first form item so the caller can assign the new table. When the record is not found, it
		 * returns the incoming content unchanged.
		 */
		private Map<String, Object> createFromTemplate(Map<String, Object> parameters, Map<String, Object> content,
				NoCodeDesignerData designerData, String bizAppId) {
			//根据模板创建表单
			Object templateid = parameters.get(TEMPLATEID);
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
			if (dy != null) {
			    String formid = dy.getString("formid");
			    Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, RequestContext.get().getLang().toString());
			    String number = (String)parameters.get(KEY_ID);
			    FormMetadata formMeta = designerData.generateTemplateMeta(metadata, number);
			    formMeta.getEntityMetadata().getRootEntity().setTemplate(false);
			    //根据前端传进来的number生成表单key。
			    String key = (String) parameters.get(KEY_ID);
			    Object objName = parameters.get(NAME);
			    LocaleString name = null;
			    // The name may be a LocaleString, or an OrmLocaleValue that is copied language by
			    // language into a map. Anything else is cast to a String and stored under zh_CN,
			    // and a value of any other type fails the cast.
			    if (objName instanceof LocaleString) {
			        name = (LocaleString) objName;
			    } else if (objName instanceof OrmLocaleValue) {
		            Map<String, String> localNameMap = new HashMap<String, String>(16);
			    	for (String loId : ((OrmLocaleValue) objName).keySet()) {
			    		localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			    	}
			    	name = LocaleString.fromMap(localNameMap);
			    } else {
			    	name = new LocaleString("zh_CN", (String) objName);
			    }
			
			    formMeta.setKey(key);
			    formMeta.setName(name);
			    setUpAppId(bizAppId, formMeta);
			    content = formMeta.buildDesignMeta("zh_CN");

			    //清除TableName属性
			    Map<String, Object> em = (Map<String, Object>)content.get(ENTITY_META);
			    List<Map<String, Object>> entityItems = (List<Map<String, Object>>)em.get(ITEMS);
			    Map<String, Object> noCodeBillEntity = entityItems.get(0);
			    noCodeBillEntity.remove(TABLE_NAME);
			    
			    Map<String, Object> fm = (Map<String, Object>)content.get(FORM_META);
			    List<Map<String, Object>> formItems = (List<Map<String, Object>>)fm.get(ITEMS);
			    Map<String, Object> noCodeBillForm = formItems.get(0);
			    noCodeBillForm.remove(TABLE_NAME);
			    
			    // The template's use count is increased in a separate new transaction, apart from
			    // the designer transaction that saves the form.
			    try(TXHandle handle = TX.requiresNew()) {
			    	//处理构建使用次数
			    	NoCodeTemplateUtil.addUseTimes((String)templateid);
			    }
			} else {
			    log.debug("template:" + templateid + "not found");
			}
			return content;
		}

		/**
		 * Moves the form and its entity metadata to the target app only when the app ids differ.
		 * bizAppId must be non-null.
		 */
		private static void setUpAppId(String bizAppId, FormMetadata formMeta) {
			if(!bizAppId.equals(formMeta.getBizappId())) {
			  formMeta.setBizappId(bizAppId);
			  EntityMetadata entityMeta = formMeta.getEntityMetadata();
			  entityMeta.setBizappId(bizAppId);
			}
		}
    }
    
    /**
     * Lists form metadata records that match the request filter, one page at a time, and adds
     * detail to each row through fixup.
     */
    public static class FormMetaServiceQueryImpl implements QueryRestApiService {
        /**
         * 数据查询接口
         *
         * @param param 请求参数（如果该接口需要权限的支持，查询条件会被追加权限过滤条件）
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // A query without filters is rejected instead of listing every form.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.loadKDString("查询操作的条件不能为空。", "SysFormMetaServiceImpl_10",
           			     "bos-nocode-service",
           			     new Object[0]) );
            }
            // All matching keys are fetched first, up to Integer.MAX_VALUE, and the page is then
            // cut out in memory.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问。", "SysFormMetaServiceImpl_11",
           			     "bos-nocode-service",
           			     new Object[0]) );
            }
            // Page numbers start at 1, and both bounds are clamped to the list size. With 25 keys
            // and page size 10, page 2 keeps indexes 10 to 19, and page 4 gives an empty list.
            pkIds = pkIds.subList(Math.min(pkIds.size(), (param.getPage_no() - 1) * param.getPage_size()), Math.min(pkIds.size(), param.getPage_no() * param.getPage_size()));
            QFilter[] idsFilter = new QFilter[]{new QFilter("id", "in", pkIds)};
            // Default projection. A select list from the caller replaces it entirely, and it must
            // still include id and bizappid, because fixup reads both from every row.
            String selectFields = "id,number,name,istemplate,enabled,bizappid";
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }

            String[] splitFields = selectFields.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                    .load("bos_formmeta", selectFields, idsFilter);
            long endTime = System.currentTimeMillis();
            List<Map<String, Object>> rows;
            // dyObjResult picks how rows are built. Either the loaded objects are serialised
            // against a sub entity type of the selected fields, or they are mapped through
            // PropertyHandleUtil with the bos_devportal_bizapp key and the $ prefix.
            if (param.isDyObjResult()) {
                rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType("bos_formmeta", selectSet));
            } else {
                rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
            }
            if (rows == null) {
                rows = Collections.emptyList();
            }
            fixup(rows, param);
            result.setRows(rows);
            // The total count is taken over the original filter, not the page. The page is the
            // last one when it is not full, or when page number times page size reaches the total.
            // With 25 records and size 10, page 2 returns 10 rows and 20 is below 25, so it is not
            // last; page 3 returns 5 rows and is last.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_formmeta", "id", filters, null)) {
                int totalCount = dataSet.count("id", true);
                result.setTotalCount(totalCount);
                result.setLastPage(!(result.getRows().size() >= param.getPage_size()) || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                // If counting fails, only a short page marks the last page, and totalCount is not
                // set.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
            response.setData(result);
            // The reported timing covers only the bos_formmeta load, not fixup or counting.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

		/**
		 * Adds detail in place to each row, with lookups made per row. The owning app, with id,
		 * number, name and a manage flag for the current user, replaces bizappid under app. image
		 * holds the menu image or an empty string, setting holds the parsed design Setting, and
		 * backImage holds the background. With metadata=true in the query string, the full
		 * designer content and its table metas are added. Each row costs several loads, so large
		 * pages multiply the work.
		 */
		private void fixup(List<Map<String, Object>> rows, RestApiQueryParam param) {
			boolean isDyObjResult = param.isDyObjResult();
     		for (Map<String, Object> row : rows) {
				String formId = (String) row.get(KEY_ID);
				Object bizappid = row.get(BIZ_APPID);
				String selectFields = "id,number,name";
				String[] splitFields = selectFields.split(",");
				Set<String> selectSet = new HashSet<>(splitFields.length);
				Collections.addAll(selectSet, splitFields);
				Map<String, Object> appMap = null;
				DynamicObject appObject = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp");
				if (isDyObjResult) {
				  appMap = DynamicObjectUtil.serializeToMap(appObject, EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
				} else {
					appMap = PropertyHandleUtil.toMap(bizappid, "bos_devportal_bizapp", "$", appObject, selectSet, false);
				}
				boolean manage = NoCodePermHelper.checkUserAppManageInNoCode(RequestContext.get().getCurrUserId(), bizappid.toString());
				appMap.put("manage", manage);
				row.remove(BIZ_APPID);
				row.put("app", appMap);
				// image is set to an empty string first, so the key exists even when no menu image
				// is found.
				row.put("image",  "");
				MenuServiceHelper.getMenuImage((String) bizappid, formId).ifPresent(e -> row.put("image", e));
        		Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());
        		Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        		List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>)formMeta.get(ITEMS);
        		Map<String, Object> formAp = formMetaItems.get(0);
        		// The first formmeta item is taken as the form's own control. Its Setting is a
        		// JSON string, and it is parsed into a map only when it is not blank.
        		String settingStr = (String)formAp.get(DESIGN_SETTING);
        		if(StringUtils.isNotBlank(settingStr)) {
        			@SuppressWarnings("unchecked")
					Map<String, Object> setting =  (Map<String, Object>)SerializationUtils.fromJsonString(settingStr, Map.class);
        			row.put(DESIGN_SETTING_L, setting);
        		}
        		String backImage = (String)formAp.get(BACK_IMAGE);
        		// When the Setting string is blank, the default background path is used whatever
        		// BackImage holds. Otherwise BackImage is returned as stored, which may be null.
        		if(StringUtils.isBlank(settingStr)) {
        			backImage = "/ncp/images/background_1.png";
        		}
        		row.put(BACK_IMAGE_L, backImage);
        		// metadata is compared against the exact string true.
        		if("true".equals(param.getRequest().getHttpQueryString().get("metadata"))) {
        			row.put("metadata", content);
        			List<Map<String, Object>> tableMetas = FormMetadataUtils.getTableMetas(content);
        			row.put("tableMetas", tableMetas);
        		}
			}
		}
    }

    /**
     * Deletes the forms whose keys match the request filter. Delete permission is checked for each
     * form, and each attempted form gets one result entry.
     */
    public static class FormMetaServiceDeleteImpl implements DeleteRestApiService {
    	private static final String KEY_SUCCESS = "success";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // A delete without filters is rejected instead of removing every form.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.loadKDString("删除操作的条件不能为空。", "SysFormMetaServiceImpl_12",
           			     "bos-nocode-service",
           			     new Object[0]) );
            }
            long start = System.currentTimeMillis();
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问。", "SysFormMetaServiceImpl_11",
           			     "bos-nocode-service",
           			     new Object[0]) );
            }
            // Stops when the key list reached the fetch limit.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件。", "SysFormMetaServiceImpl_13",
           			     "service-nocode-service",
           			     new Object[]{Integer.MAX_VALUE}) );
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            // Set before the loop, so the catch block never sees a null entry.
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            try {
                for (Object pkId : pkIds) {
                    // Each entry is added to the results before the permission check, so a form
                    // that fails the check is still counted. An exception ends the whole loop: the
                    // current entry is marked failed with the exception message, and later keys
                    // get no entry. In that case successCount plus failCount can be below
                    // totalCount.
                    data = new RestBaseFilterItemData();
                    resultsData.add(data);
                    // The primary keys of the filtered form are used directly as form ids, so they
                    // must be Strings.
                    String formId = (String)pkId;
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);
                    data.setId(formId);
                    String deleteMsg = deletePage(formId, param.getAppNumber());
                    // Reference-table relations are removed asynchronously, and only when
                    // deletePage returns no message. A delete that failed schedules no cleanup.
                    if (StringUtils.isNotBlank(deleteMsg)) {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    } else {
                        data.setBillStatus(true);
                        //异步删除表单的引用表关系
                        ThreadPools.executeOnce("nocode_asyncUpdateTableMeta",() -> {
                            deleteRefTableRelations(formId);
                        });
                    }
                }
            } catch (Exception e) {
                data.setBillStatus(false);
                data.getErrors().add(e.getMessage());
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse();
            response.setData(result);
            // The overall success flag requires every entry to have succeeded.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
        
        /**
         * Removes reference-table rows where the form is either the owner, in formid, or the
         * referenced form, in refformid.
         */
        private void deleteRefTableRelations(String formId) {
        	QFilter f1 = new QFilter("formid", "=", formId);
        	QFilter f2 = new QFilter("refformid", "=", formId);
        	QFilter f3 = f1.or(f2);
        	DeleteServiceHelper.delete("bos_nc_reftable", new QFilter[] {f3});
        }

        /**
         * Delegates to FormMetadataUtils.deleteForm. Callers here treat a blank return as success
         * and any text as the error.
         */
        public static String deletePage(String formId, String appNumber) {
            return FormMetadataUtils.deleteForm(formId, appNumber);
        }

        /**
         * Deletes each form in turn and keeps going after failures. Returns null for a null or
         * empty set. Otherwise it returns the error messages, each followed by a newline, or an
         * empty string when none failed.
         */
        public static String deletePages(Set<String> formIds, String appId) {
            if (formIds == null || formIds.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String formId : formIds) {
                String sError = deletePage(formId, appId);
                if (StringUtils.isNotBlank(sError)) {
                    sb.append(sError).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Returns the business buttons of one form that the current user may see for one record. The
     * app, form and record ids are read from set positions in the URL.
     */
    public static class FormBizButtonsMetaQueryImpl implements QueryRestApiService {
        public static final String ID = "id";

        /**
         * 表单相关的业务按钮接口
         *
         * @param param 请求参数（如果该接口需要权限的支持，查询条件会被追加权限过滤条件）
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Path segments are counted from the end. In a/APP/form/FORM/bizbuttons/42, the six
            // segments give APP at length-5, FORM at length-3 and 42 at length-1. A URL with fewer
            // than five segments throws ArrayIndexOutOfBoundsException before the blank checks
            // run.
            String[] split = param.getRequest().getUrl().split("/");
            String appId = split[split.length-5];
            if (StringUtils.isBlank(appId)) {
                throw new RestApiException(ResManager.loadKDString("查询操作的条件不能为空。", "SysFormMetaServiceImpl_10",
                        "bos-nocode-service",
                        new Object[0]) );
            }
            String formId = split[split.length-3];
            if (StringUtils.isBlank(formId)) {
                throw new RestApiException(ResManager.loadKDString("查询操作的条件不能为空。", "SysFormMetaServiceImpl_10",
                        "bos-nocode-service",
                        new Object[0]) );
            }
            String pkId = split[split.length-1];
            if (StringUtils.isBlank(pkId)) {
                throw new RestApiException(ResManager.loadKDString("查询操作的条件不能为空。", "SysFormMetaServiceImpl_10",
                        "bos-nocode-service",
                        new Object[0]) );
            }
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = getRows(formId, pkId);
            long endTime = System.currentTimeMillis();
            result.setRows(rows);
            // All visible buttons come back on one page, so totalCount is the row count and
            // lastPage is true. The paging values are copied from the request.
            result.setTotalCount(rows.size());
            result.setLastPage(true);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        private List<Map<String, Object>> getRows(String formId, String pkId) {
            // View permission on the form and data permission on the record are both required, and
            // failing either gives an empty list instead of an error. The record id must parse as
            // a long.
            boolean check = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId);
            if (!check) {
                return Collections.emptyList();
            }
            check = NoCodePermHelper.checkDataPermInNoCode(formId, Long.parseLong(pkId));
            if(!check) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> bizButtonsMeta = getBizButtonsRuntimeMeta(formId , pkId);
            // Buttons whose id is in the user's hidden-field set are dropped. A button without an
            // id is matched as the empty string.
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            bizButtonsMeta.removeIf(s -> (hides.contains(s.getOrDefault(ID,"").toString())));

            if (!bizButtonsMeta.isEmpty()){
                return bizButtonsMeta;
            }
            return Collections.emptyList();
        }

        private List<Map<String, Object>> getBizButtonsRuntimeMeta(String formId , String pkId) {
            List<Map<String, Object>> result = new ArrayList<>();
            if(NcEntityTypeUtil.isFormExist(formId)){
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                // Only NoCodeBizButtonAp controls are kept, ordered by their index. Each one must
                // also pass its enable-filter visibility check for this record before its runtime
                // control map is built. A form that does not exist gives an empty list.
                List<ControlAp<?>> bizButtons = formMetadata.getItems().stream()
                        .filter(i -> i instanceof NoCodeBizButtonAp)
                        .sorted(Comparator.comparingInt(ControlAp::getIndex))
                        .collect(Collectors.toList());
                for (ControlAp<?> bizButton : bizButtons) {
                    NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) bizButton;
                    if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(noCodeBizButtonAp,formId,pkId)) {
                        //需要过滤掉的按钮
                        continue;
                    }
                    Map<String, Object> control = noCodeBizButtonAp.createControl();
                    result.add(control);
                }
            }
            return result;
        }
    }
}
