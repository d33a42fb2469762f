package kd.bos.nocode.restapi.service.wf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kscript.exception.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Description: 流程中心服务
 *
 */
public class WfProcessCenterService {
    private static final Log log= LogFactory.getLog(WfProcessCenterService.class);

    private static final String TASK="task";                // 待办任务

    private static final String TASK_LIST_CONFIG="task_list_config";                // 待办任务列表配置

    public static final String WITH_BUSINESS_DATA="withBusinessData";                // 是否查询业务数据

    public static final String TARGET_FORM_ID="targetFormId";                // 业务实体编码

    public static final String BUSINESS_KEY="businessKey";                // 业务数据id

    public static final String LIST_ITEM_CONFIG="listItemConfig";                // 列表项配置数据

    public static final String NUMBER="number";

    public static final String NOCODE_BILLNO_FIELD="nocodebillnofield";                // 无码单据号字段内码

    public static final String LIST_DATA="listData";                // 列表项数据

    public static final String TYPE="type";                // 待办任务类型

    public static final String TASK_DATA_ERROR_MESSAGE="errMsg";       //待办任务数据异常信息

    public static final String MESSAGE="message";       //待办消息数据

    public static final String COMPLETE="complete";       //任务是否完成

    private static final ExecutorService executorService= ThreadPools.newCachedExecutorService("WfProcessCenterService-Thread", 2, 4);

    WfProcessDataService wfProcessCenterDataService=WfProcessDataService.create();

    NoCodeMessageService wfMessageService=NoCodeMessageService.create();

    public <T,R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiQueryParam) {
            WfProcessCenterQueryServiceImpl queryService = new WfProcessCenterQueryServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiSaveParam) {
            WfProcessCenterSaveServiceImpl saveService = new WfProcessCenterSaveServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持。", "WfProcessCenterService_0", "bos-nocode-service", new Object[0]));
    }

    public class WfProcessCenterQueryServiceImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            String url = param.getRequest().getUrl();
            // 用户
            long currUserId = RequestContext.get().getCurrUserId();
            if (url.endsWith(TASK)) {
                // 业务数据也一起查询,查4条
                // 根据用户和待办类型查询待办数量
                long total;
                boolean withBusinessData = Boolean.parseBoolean(param.getRequest().getHttpQueryString().get(WITH_BUSINESS_DATA));
                if(withBusinessData){
                    total=4L;
                    param.setPage_size((int)total);
                }else{
                    total = getTaskCount(param);
                }
                // 根据用户和待办类型查询待办列表
                List<Map<String,Object>> taskList = getTaskList(param);
                if(withBusinessData){
                    populateData(taskList);
                }
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(taskList,param,total),startTime,endTime);
            } else if (url.endsWith(TASK_LIST_CONFIG)) {
                // 根据用户和待办类型查询待办列表配置
                String type = param.getRequest().getHttpQueryString().get(TYPE);
                WfTaskTypeEnum wfTaskType;
                if (StringUtils.isEmpty(type)) {
                    wfTaskType = WfTaskTypeEnum.toHandle;
                } else {
                    wfTaskType = WfTaskTypeEnum.valueOf(type);
                }
                List<Map<String,Object>> taskListConfig = WfProcessUtils.getTaskListConfig(wfTaskType);
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(taskListConfig,param,-1),startTime,endTime);
            } else if (url.endsWith("message")) {
                List<MessageInfo> allMessage = wfMessageService.getAllMessage(currUserId,param.getPage_no(),param.getPage_size());
                long total = wfMessageService.countAllMessage(currUserId);
                long endTime = System.currentTimeMillis();
                List<Map<String,Object>> rows = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(allMessage),Map.class);
                return RestApiServiceData.ofTrue(getQueryResponse(rows,param,total),startTime,endTime);
            } else if (url.endsWith("message_count")) {
                String readType = param.getRequest().getHttpQueryString().get("readType");
                long total;
                if ("unread".equalsIgnoreCase(readType)){
                    total =  wfMessageService.countUnreadMessage(currUserId);
                }else{
                    total =  wfMessageService.countAllMessage(currUserId);
                }
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0),param,total),startTime,endTime);
            } else if (url.endsWith(COMPLETE)){
                String taskId = param.getRequest().getHttpQueryString().get("taskId");
                log.info("传参进来的taskId"+taskId);
                String s = NoCodeCacheService.getInstance().get("TASK_COMPLETE" + taskId);
                RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
                RestApiQueryResult result = new RestApiQueryResult();
                response.setData(result);
                long endTime = System.currentTimeMillis();
                if("completed".equals(s)){
                    return RestApiServiceData.ofTrue(response,endTime-startTime);
                }else {
                    return RestApiServiceData.ofFalse("999","任务未完成",response,endTime-startTime);
                }
            }
            throw new RestApiException(ResManager.loadKDString("非法请求。", "WfProcessCenterService_1", "bos-nocode-service", new Object[0]));
        }

        /**
         * 填充数据
         * @param taskList 待办任务列表
         */
        private void populateData(List<Map<String, Object>> taskList) {
            CompletableFuture.allOf(taskList.stream()
                            .map(this::populateDataAsync)
                            .toArray(CompletableFuture[]::new))
                    .join();
        }


        private CompletableFuture<Void> populateDataAsync(Map<String, Object> task) {
            return CompletableFuture.runAsync(() -> doPopulateData(task), executorService);
        }

        private void doPopulateData(Map<String, Object> task) {
            String entityNumber = (String)task.get(TARGET_FORM_ID);
            String businessKey = (String)task.get(BUSINESS_KEY);
            try {
                if(!FormMetadataUtils.existByFormNumber(entityNumber)){
                    throw new RestApiException(ResManager.loadKDString("实体%s已不存在。", "WfProcessCenterService_2", "bos-nocode-service", new Object[]{entityNumber}));
                }
                if (!ORM.create().exists(entityNumber, new QFilter("id", "=", Long.parseLong(businessKey)).toArray())) {
                    throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问。", "WfProcessCenterService_3", "bos-nocode-service", new Object[0]));
                }
                // 获取列表配置
                List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(entityNumber);
                // 缓存起来
                task.put(LIST_ITEM_CONFIG, listItemConfig);
                // 获取数据
                DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(businessKey), entityNumber);
                Set<String> selectSet = ListConfigUtils.sureSelectSet(entityNumber);
                selectSet = ComparatorUtil.getSelect(selectSet);
                List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(entityNumber, "$", new DynamicObject[]{dynObj}, selectSet);
                Map<String, Object> data = rows.get(0);
                if(existsBillNoField(listItemConfig)){
                    // 移除单据编号字段
                    removeBillNoField(listItemConfig);
                    task.put(NOCODE_BILLNO_FIELD, data.remove(NOCODE_BILLNO_FIELD));
                }
                task.put(LIST_DATA, data);
            } catch (Exception e) {
                // 吐掉异常，不然一个出错，全军覆没
                task.put(TASK_DATA_ERROR_MESSAGE,e.getMessage());
                log.debug("获取待办任务数据出现异常：{}，entityNumber={}，businessKey={}",e.getMessage(),entityNumber,businessKey,e);
            }
        }

        // 从列表配置中移除单据编号字段
        private void removeBillNoField(List<Map<String, Object>> listItemConfig) {
            listItemConfig.removeIf(item-> NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase((String)item.get(NUMBER)));
        }

        // 列表配置中是否有单据编号字段
        private boolean existsBillNoField(List<Map<String, Object>> listItemConfig) {
            return listItemConfig.stream().anyMatch(item -> NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase((String)item.get(NUMBER)));
        }


        // 获取待办总数
        private long getTaskCount(RestApiQueryParam param) {
            // 接收参数中的待办类型
            // 用户
            long currUserId = RequestContext.get().getCurrUserId();
            String type = param.getRequest().getHttpQueryString().get(TYPE);
            WfTaskTypeEnum wfTaskType = StringUtils.isEmpty(type) ? WfTaskTypeEnum.toHandle : WfTaskTypeEnum.valueOf(type);
            return wfProcessCenterDataService.getTaskCount(currUserId,wfTaskType);
        }

        // 获取待办信息
        private List<Map<String,Object>> getTaskList(RestApiQueryParam param) {
            // 用户
            long currUserId = RequestContext.get().getCurrUserId();
            // 接收参数中的待办类型
            String type = param.getRequest().getHttpQueryString().get(TYPE);
            WfTaskTypeEnum wfTaskType = StringUtils.isEmpty(type) ? WfTaskTypeEnum.toHandle : WfTaskTypeEnum.valueOf(type);
            int pageNo = param.getPage_no();
            int pageSize = param.getPage_size();
            return wfProcessCenterDataService.getTaskList(currUserId,wfTaskType,pageNo,pageSize);
        }

        // 返回查询结果
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String,Object>> rows, RestApiQueryParam param, long total) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            int pageNo = param.getPage_no();
            result.setPageNo(pageNo);
            int pageSize = param.getPage_size();
            result.setPageSize(pageSize);
            result.setTotalCount((int) total);
            double totalPage = Math.ceil((total + 0.0d) / (double)pageSize);
            result.setLastPage(pageNo>=totalPage);
            result.setRows(rows);
            return response;
        }
    }

    public class WfProcessCenterSaveServiceImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            String url = param.getRequest().getUrl();
            if(url.endsWith(TASK)){
                for (Map<String, Object> item : dataList) {
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    String action = (String) item.get("action");
                    WfTaskActionEnum actionEnum = WfTaskActionEnum.get(action);

                    long taskId = Long.parseLong((String) item.get("taskId"));
                    String message = (String) item.get(MESSAGE);
                    if(message!=null && message.indexOf("\t")!=-1){
                        message=message.replace("\t","\\u0009");
                    }


                    String nextNodeId = (String) item.get("nextNodeId");
                    switch (actionEnum) {
                        case Consent:
                            // 同意并提交
                            wfProcessCenterDataService.consent(taskId,message);
                            break;
                        case Terminate:
                            // 拒绝并终止
                            wfProcessCenterDataService.terminate(taskId, message);
                            break;
                        case Reject:
                            // 拒绝并驳回
                            wfProcessCenterDataService.reject(taskId, message, nextNodeId);
                            break;
                        default:
                            wfProcessCenterDataService.completeTask(taskId, action, message);
                    }
                    apiSaveData.setId(taskId+"");
                    apiSaveData.setNumber(taskId+"");
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                }
            }else if (url.endsWith("message")){
                for (Map<String, Object> item : dataList) {
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    List<String> msgIds = (List<String>) item.get("msgIds");
                    wfMessageService.setMessageReaded(msgIds);
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                }
            }else if (url.endsWith("withdraw")){
                for (Map<String, Object> item : dataList) {
                    String procInstId = (String) item.get("procInstId");
                    wfProcessCenterDataService.withdraw(procInstId);
                }
            }
            return getSaveResultData(results, startTime);
        }

        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if(allMatch){
                return RestApiServiceData.ofTrue(response,endTime-startTime);
            }else{
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response,endTime-startTime);
            }
        }
    }
}
