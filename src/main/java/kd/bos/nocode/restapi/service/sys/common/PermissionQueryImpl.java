/*
 * Serves read-only permission queries under a "/perm" path and routes on the segment after it:
 * function permissions of a form, management permissions of an app, or the forms an app exposes.
 * Each handler reads its inputs from the HTTP query string, builds a map or a list of rows, and
 * wraps it in a query result timed from start to end. Function permissions are built in layers in
 * one map. Template apps get everything; otherwise base items are loaded, widened by share
 * settings, narrowed by the record's edit time limit and data permissions, then reopened for the
 * user assigned to the current workflow node. Later steps overwrite earlier ones, so their order
 * decides the outcome.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.MyApiUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

public class PermissionQueryImpl implements QueryRestApiService {

    /**
     * Needs "/perm" at the end of the path or followed by a slash, so "/x/perm" and "/x/perm/func"
     * match while "/x/permission" does not.
     */
    private static final String REGEX = "/perm(/.*)?$";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    /**
     * Takes the text after the first "/perm" in the URL and drops everything up to its first
     * slash. For example ".../perm/func" splits into "..." and "/func", giving "func". A URL
     * ending in "/perm" splits into one element, giving "". ".../perm/func/x" gives "func/x".
     */
    private String getRouter(RestApiQueryParam param) {
        String url = param.getRequest().getUrl();
        String[] split = url.split("/perm");
        if (split.length < 2) {
            return "";
        }
        String ret = split[1];
        if (ret.contains("/")) {
            return ret.substring(ret.indexOf('/') + 1);
        }
        return ret;
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        String router = getRouter(param);
        // A bare "/perm" is treated like "func". Any other value, including a nested one such as
        // "func/x", ends in a RestApiException.
        switch (router) {
            case "":
            case "func":
                return this.getFuncPermItems(param);
            case "manage":
                return getManagePerm(param);
            case "forms":
                return this.getForms(param);
            default:

                throw new RestApiException("unknown request");
        }
    }


    /**
     * Valid menu entries that have a form id become rows with formId, name and menu type. Forms
     * recorded as applied app permissions are then appended with formId and name only. The page
     * number and size are echoed from the request and are not applied to the rows.
     */
    private RestApiServiceData<RestApiQueryResult> getForms(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appid = param.getRequest().getHttpQueryString().get("appid");
        List<AppMenuInfo> menuInfos = FormMetaUtil.getValidMenusByAppId(appid);
        List<Map<String, Object>> rows = menuInfos.stream().filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                .map(menu -> Maps.of("formId", menu.getFormId(), "name", menu.getName().toString(), "type", menu.getMenuType())).collect(Collectors.toList());

        // Queried for this app alone. An app missing from the result adds no extra rows.
        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        Set<String> formids = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        for (String formid : formids) {
            String name = getFormName(formid);
            rows.add(Maps.of("formId", formid, "name", name));
        }

        RestApiQueryResult result = new RestApiQueryResult();
        long endTime = System.currentTimeMillis();
        result.setRows(rows);
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        result.setTotalCount(rows.size());
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * Reads the display name in the current locale from cached entity metadata.
     */
    private String getFormName(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        return dt.getDisplayName().getLocaleValue();
    }

    /**
     * Requires formid and appid, while pkid is optional. Returns one row that maps each item
     * number to a boolean.
     */
    private RestApiServiceData<RestApiQueryResult> getFuncPermItems(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String formId = param.getRequest().getHttpQueryString().get("formid");
        String appId = param.getRequest().getHttpQueryString().get("appid");
        String pkid = param.getRequest().getHttpQueryString().get("pkid");
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(appId)) {
          throw new RestApiException(ResManager.loadKDString("应用id或表单id不能为空。",
                "PermissionQueryImpl_0", "bos-nocode-service", new Object[0]));
        }
        HashMap<String, Object> ret = new HashMap<>();
        // Computed once and used twice: it decides whether share settings widen the result, and it
        // turns off the per-record data permission check below.
        boolean share = NoCodePermHelper.isShare(appId, formId, param.getShareId());
        
        // Template apps get every item set to true and skip the share and time-limit steps. The
        // workflow step still runs, and so does the data check when a pkid is given without a
        // share.
        if(NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                ret.put(item.getNumber(), true);
            }
        } else {
            // Fills the map with the user's own items for the form. The share steps below only add
            // entries or overwrite them.
            NoCodePermHelper.queryFuncPermItems(formId, ret);
            if (share) {
                if (NoCodePermHelper.isViewShare(param.getShareId())) {
                    ret.put(FuncPermItemEnum.view.getNumber(), true);
                }
                Map<String,Object> shareConfig = NoCodePermHelper.getShareConfig(param.getShareId());
                if(shareConfig!=null){
                     // Matched by substring, so a value such as "view,edit" grants both, and any
                     // text containing "view" grants view.
                     if(shareConfig.containsKey("viewEdit")){
                        Object viewEditValue= shareConfig.get("viewEdit");
                        if(viewEditValue!=null){
                            String viewEditStr = viewEditValue.toString();
                            if(viewEditStr.contains("view")){
                                ret.put(FuncPermItemEnum.view.getNumber(), true);
                            }
                            if(viewEditStr.contains("edit")){
                                ret.put(FuncPermItemEnum.edit.getNumber(), true);
                            }
                        }
                    }
                }
                if (NoCodePermHelper.isAddShare(param.getShareId())) {
                    // Set only when input was absent or false before the share granted it. This
                    // lets the caller see that input comes only from the share.
                    if(!(Boolean)ret.getOrDefault(FuncPermItemEnum.input.getNumber(), false)){
                        // 原本没有录入权限，录入权限仅来自分享
                        ret.put("add_fixed", true);
                    }
                    ret.put(FuncPermItemEnum.input.getNumber(), true);
                    ret.put(FuncPermItemEnum.view.getNumber(), true);
                    NoCodePermHelper.getAddShareMode(param.getShareId());
                }

                // 共享分享时间限制
               
                if(pkid!=null &&!pkid.isEmpty()){
                     // 判断时间编辑限制
                    if(shareConfig!=null){
                    //表单记录创建时间
                        if(shareConfig.containsKey("editTimeLimit")){ 
                             // The limit is added to the record's creation time in milliseconds
                             // and compared with the current time. For example, a record created
                             // at 1,000,000 with a limit of 3,600,000 loses edit once the clock
                             // passes 4,600,000. This runs after viewEdit may have granted edit,
                             // so the limit wins. pkid must parse as a long.
                             QFilter filter = new QFilter("id", "=", Long.parseLong(pkid));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId,"nocodecreatedatefield", filter.toArray());
                    Timestamp createDateStamp = (Timestamp)dynamicObject.get("nocodecreatedatefield");
                    long createDate = createDateStamp.getTime();
                    long currentTimeMillis = System.currentTimeMillis();
                    long editTimeLimit = Long.parseLong(shareConfig.get("editTimeLimit").toString());
                    if(createDate + editTimeLimit < currentTimeMillis){
                         // 已超出编辑期限 不能编辑
                        ret.put(FuncPermItemEnum.edit.getNumber(), false);
                    }
                        }
                       
                    }
                    
                }

            }
        }

        // Runs only for non-shared access to one record. Data permissions are keyed by item id,
        // while the map uses item numbers. Without view every item becomes false; with view only
        // edit and delete can drop, and the rest stay as computed.
        if (StringUtils.isNotEmpty(pkid) && !share) {
            Map<String, Boolean> perms = NoCodePermHelper.checkAllDataPermInNoCode(formId, Long.parseLong(pkid));
            boolean view = perms.getOrDefault(FuncPermItemEnum.view.getId(), false);
            if (!view) {
                for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                    ret.put(item.getNumber(), false);
                }
            } else {
                // 只控制编辑和删除
                if (!perms.getOrDefault(FuncPermItemEnum.edit.getId(), false)) {
                    ret.put(FuncPermItemEnum.edit.getNumber(), false);
                }
                if (!perms.getOrDefault(FuncPermItemEnum.delete.getId(), false)) {
                    ret.put(FuncPermItemEnum.delete.getNumber(), false);
                }
            }
        }
        // Runs last, so a match on the workflow node overrides every denial above, including the
        // data permissions and the edit time limit.
        passWf(param,ret);
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    // 校验流程节点。若该节点处理人=当前用户
    // 则 对所有操作界面均放开权限
    private void passWf(RestApiQueryParam param,HashMap<String, Object> ret){
        // Acts only when userTaskActivityId, procInstId and formid are all present and the process
        // instance belongs to that form. The current user id is compared as a string with each
        // person on the node's input users.
        String userTaskActivityId = param.getRequest().getHttpQueryString().get("userTaskActivityId");
        String procInstId = param.getRequest().getHttpQueryString().get("procInstId");
        String formId = param.getRequest().getHttpQueryString().get("formid");
        if(StringUtils.isNotEmpty(userTaskActivityId)&&StringUtils.isNotEmpty(procInstId)
                && isProcessOfForm(procInstId, formId)){
            NoCodeWfNodeUserInput node = getUserTaskActivityNode(userTaskActivityId, procInstId);
            if(node!=null){
                long uid = RequestContext.get().getCurrUserId();
                String user = String.valueOf(uid);
                for (String person : node.getInputUser().getPerson()) {
                    if(person.equals(user)){
                        // 对当前节点的操作进行全部放开
                        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                            ret.put(item.getNumber(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for an empty form id or an instance with no definition. Otherwise it compares
     * the definition's entity id with the form id, ignoring case. procInstId must parse as a long.
     */
    private boolean isProcessOfForm(String procInstId, String formId) {
        if (StringUtils.isEmpty(formId)) {
            return false;
        }
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(Long.parseLong(procInstId));
        return procDefInfo != null && formId.equalsIgnoreCase(procDefInfo.getEntityId());
    }

    /**
     * Template apps report manage false and use true. Other apps copy whatever keys
     * queryManagePerm returns. apiEnabled is always added last, so it replaces any key of the same
     * name.
     */
    private RestApiServiceData<RestApiQueryResult> getManagePerm(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appId = param.getRequest().getHttpQueryString().get("appid");
        if (StringUtils.isEmpty(appId)) {
             throw new RestApiException(ResManager.loadKDString("应用id不能为空。",
                "PermissionQueryImpl_1", "bos-nocode-service", new Object[0]));
        }
        HashMap<String, Object> ret = new HashMap<>();
        if(NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            ret.put("manage", false);
            ret.put("use", true);
        } else {
            Map<String,Object> map = NoCodePermHelper.queryManagePerm(appId);
            ret.putAll(map);
        }
       
        ret.put("apiEnabled", MyApiUtil.isEnableMyApi());
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    /**
     * Wraps the whole map as the only row, with no paging fields set.
     */
    private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        result.setRows(Lists.newArrayList(resultMap));
        return response;
    }

    /**
     * Loads the process definition of the instance, deserializes its JSON model and returns the
     * first user-input node whose id equals userTaskActivityId, ignoring case. Returns null when
     * there is no definition or no such node. Throws when procInstId or the definition data is
     * blank.
     */
    private NoCodeWfNodeUserInput getUserTaskActivityNode(String userTaskActivityId, String procInstId) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(procInstId)) {
            throw new KDBizException("need procInstId param");
        }

       
        long lProcInstId = Long.parseLong(procInstId);

        // Used here only to carry entity id, app id and definition data. Only the data is read
        // back before deserializing.
        ProcessModel procModel = new ProcessModel();
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
        if(procDefInfo==null){
            return null;
        }
        String entityId = procDefInfo.getEntityId();
        procModel.setEntityId(entityId);

        String appIdByFormId = FormMetaUtil.getAppIdByFormId(entityId);
        procModel.setAppId(appIdByFormId);
        procModel.setData(procDefInfo.getData());

        if (kd.bos.dataentity.utils.StringUtils.isBlank(procModel.getData())) {
            throw new KDBizException(ResManager.loadKDString("获取流程定义模型失败：",
                "PermissionQueryImpl_2", "bos-nocode-service", new Object[0]) + procDefInfo.getId());
        }

        // 解析流程定义模型
        @SuppressWarnings("unchecked")
        Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);

        // Non-user-input nodes are skipped, so a matching id on another node type still yields
        // null.
        return noCodeWfMetaData.getNodes().stream()
                .filter(NoCodeWfNodeUserInput.class::isInstance)
                .map(NoCodeWfNodeUserInput.class::cast)
                .filter(u -> u.getId().equalsIgnoreCase(userTaskActivityId))
                .findFirst()
                .orElse(null);
    }

}
