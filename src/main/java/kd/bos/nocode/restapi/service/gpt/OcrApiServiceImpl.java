/*
 * Routes OCR REST requests by parameter type to a nested save or query service. The query service
 * inspects the full request URL. For ocr_meta paths that are neither viewmeta nor imgconvert, it
 * notifies the current user and creates an OCR bill from file_path and type, returning its base
 * information. For /ocr_meta/viewmeta, it loads the designer metadata of formId and returns the
 * form's XML. Any other parameter type raises RestApiException.
 */
package kd.bos.nocode.restapi.service.gpt;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.gpt.NoCodeOcrServiceImpl;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.ws.WsMessageSender;

public class OcrApiServiceImpl {

    /**
     * Dispatches on the runtime class of param; the unchecked casts rely on the caller's R
     * matching the result type of the chosen service.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            OcrSaveApiServiceImpl saveService = new OcrSaveApiServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }  else if (param instanceof RestApiQueryParam) {
            OcrQueryApiServiceImpl queryService = new OcrQueryApiServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else {
            throw new RestApiException(ResManager.loadKDString("请求不支持", "OcrApiServiceImpl_0",
                    "bos-nocode-service", new Object[0]));
        }
    }

    private static class OcrSaveApiServiceImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
           return null;
        }
    }

    private static class OcrQueryApiServiceImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            RestApiQueryResult result = new RestApiQueryResult();
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            // The URL checks are substring tests in order: a URL with both ocr_meta and viewmeta
            // falls to the second branch, while one containing imgconvert matches neither and
            // returns an empty result.
            String url = param.getRequest().getFullRequestUrl();
            if (url.contains("ocr_meta") && !url.contains("viewmeta") && !url.contains("imgconvert")){
                String filePath = param.getRequest().getHttpQueryString().get("file_path");
                String type = param.getRequest().getHttpQueryString().get("type");
                // A blank or missing type is replaced by a random value of 0, 1 or 2.
                if (StringUtils.isBlank(type)) {
                    SecureRandom random = new SecureRandom();
                    type = String.valueOf(random.nextInt(3));
                }
                // The loading message goes to the current user before the bill is created.
                WsMessageSender.sendOcrLoaddingMsg(RequestContext.get().getCurrUserId());
                NoCodeOcrServiceImpl ocrService = new NoCodeOcrServiceImpl();
                Map<String, Object> baseInfo = ocrService.createOcrBill(filePath, type);
                result.setExtra(baseInfo);
            }
            else if (url.contains("/ocr_meta/viewmeta")){
                String formId = param.getRequest().getHttpQueryString().get("formId");
                Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId,RequestContext.get().getLang().toString());
                NoCodeDesignerData designerData = new NoCodeDesignerData();
                // text stays empty when no DesignFormMeta is present; if several are present, the
                // last one wins.
                String text = "";
                List<AbstractDesignMeta> designMetas = designerData.getDesignerMeatadata(content);

                for (AbstractDesignMeta m : designMetas) {
                    if (m instanceof DesignFormMeta) {
                        text = m.getDataXml();
                    }
                }

                Map<String,Object> map  = new HashMap<>(16);
                map.put("xml_meta",text);
                map.put("success",true);
                result.setExtra(map);
            }
            long endTime = System.currentTimeMillis();
            // Success is always reported here; exceptions from the OCR or metadata calls propagate
            // instead.
            return RestApiServiceData.ofTrue(response, startTime ,endTime);
        }

    }

}
