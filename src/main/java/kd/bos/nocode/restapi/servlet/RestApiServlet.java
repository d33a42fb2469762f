package kd.bos.nocode.restapi.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.sys.common.IconServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.SemacodeServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.SysSMServiceImpl;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

/**
 * The one servlet: builds the request and its param, routes it to a service (see README) and
 * writes the answer as JSON.
 */
public class RestApiServlet extends HttpServlet {

    public static final String SHARE_ID_HEADER = "noCodeShareId";

    /** The services that say themselves which URLs they serve; the first that matches runs. */
    private static final List<Object> SERVICES = List.of(
            new IconServiceQueryImpl(),
            new ListConfigSaveImpl(),
            new PermissionQueryImpl(),
            new SemacodeServiceImpl(),
            new ShareServiceQueryImpl(),
            new ShareServiceSaveImpl(),
            new SysSMServiceImpl());

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RestApiContext.setResponse(resp);
        SignIn.signIn(req.getHeader("userId"), req.getRemoteAddr());
        RestApiServiceData<?> result;
        try {
            result = dispatch(buildRequest(req), req.getMethod());
        } catch (RestApiException e) {
            result = RestApiServiceData.ofFalse(e.getErrorCode(), e.getMessage(), null, 0L);
        } catch (RuntimeException e) {
            result = RestApiServiceData.ofFalse("500", String.valueOf(e.getMessage()), null, 0L);
        } finally {
            RestApiContext.remove();
        }
        if (result != null && !resp.isCommitted()) {
            resp.setContentType("application/json;charset=UTF-8");
            resp.getOutputStream().write(com.alibaba.fastjson2.JSON.toJSONString(result, JSONWriter.Feature.WriteLongAsString)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    static RestApiRequest buildRequest(HttpServletRequest req) throws IOException {
        RestApiRequest request = new RestApiRequest();
        String path = req.getRequestURI();
        String query = req.getQueryString();
        request.setUrl(path);
        request.setFullRequestUrl(query == null ? path : path + "?" + query);
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                request.getHttpQueryString().put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        for (String name : Collections.list(req.getHeaderNames())) {
            request.getRequestHeaders().put(name, req.getHeader(name));
        }
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            request.setData(JSON.parseObject(body));
        }
        return request;
    }

    /**
     * Routes a request: the services of SERVICES by match(), then the sys forms by form id.
     */
    static RestApiServiceData<?> dispatch(RestApiRequest request, String method) {
        String url = request.getUrl();
        boolean get = "GET".equals(method);
        boolean save = "POST".equals(method) || "PUT".equals(method);
        for (Object service : SERVICES) {
            if (service instanceof DirectRestApiService && ((DirectRestApiService) service).match(url)) {
                ((DirectRestApiService) service).execute(fill(new RestApiParam<>(), request));
                return null;
            }
            if (service instanceof QueryRestApiService && (get || save) && ((QueryRestApiService) service).match(url)) {
                return ((QueryRestApiService) service).execute(queryParam(request));
            }
            if (service instanceof SaveRestApiService && save && ((SaveRestApiService) service).match(url)) {
                return ((SaveRestApiService) service).execute(saveParam(request));
            }
        }
        RestApiParam<?> param = get ? queryParam(request) : save ? saveParam(request) : fill(new RestApiDeleteParam(), request);
        RestApiServiceData<?> handled = SysServiceHelpHandle.sysCustomHandle(param).getValue();
        if (handled == null) {
            throw new RestApiException("unknown request");
        }
        return handled;
    }

    private static <P extends RestApiParam<?>> P fill(P param, RestApiRequest request) {
        param.setRequest(request);
        String[] segments = request.getUrl().split("/");
        param.setAppNumber(segments.length > 2 ? segments[2] : null);
        param.setFormId(segments.length > 3 ? segments[3] : null);
        param.setShareId(request.getRequestHeaders().get(SHARE_ID_HEADER));
        return param;
    }

    private static RestApiQueryParam queryParam(RestApiRequest request) {
        RestApiQueryParam param = fill(new RestApiQueryParam(), request);
        Map<String, String> qs = request.getHttpQueryString();
        if (qs.containsKey("page_no")) {
            param.setPage_no(Integer.parseInt(qs.get("page_no")));
        }
        if (qs.containsKey("page_size")) {
            param.setPage_size(Integer.parseInt(qs.get("page_size")));
        }
        return param;
    }

    @SuppressWarnings("unchecked")
    private static RestApiSaveParam saveParam(RestApiRequest request) {
        RestApiSaveParam param = fill(new RestApiSaveParam(), request);
        Object data = ((Map<String, Object>) request.getData()).get("data");
        if (data instanceof List) {
            param.setDataList(new ArrayList<>((List<Map<String, Object>>) data));
        } else if (data instanceof Map) {
            param.getDataList().add((Map<String, Object>) data);
        }
        return param;
    }
}
