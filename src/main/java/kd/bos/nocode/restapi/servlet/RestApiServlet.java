/*
 * Handles every HTTP request of the REST API. A GET for a stored file is answered with the file
 * itself. Any other request signs the caller in, is turned into a RestApiRequest, and goes to
 * dispatch. dispatch tries the self-matching services, then the file routes, the operation route
 * and DELETE, and finally the sys handler by form id. The result is written as UTF-8 JSON unless a
 * service wrote the response itself. The request's response object is kept in RestApiContext for
 * the whole call and always removed at the end.
 */
package kd.bos.nocode.restapi.servlet;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.SignIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.AttachmentRestApiService;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.ImageRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiFileParam;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.delete.DeleteRestApiServiceImpl;
import kd.bos.nocode.restapi.service.rowstatusconvert.RowStatusConvertApiServiceImpl;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.AttachmentRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.ImageRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.sys.AppExportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.AppImportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.IconServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.SemacodeServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.SysSMServiceImpl;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

import org.eclipse.jetty.server.Request;

/**
 * The one servlet: builds the request and its param, routes it to a service (see README) and
 * writes the answer as JSON.
 */
public class RestApiServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(RestApiServlet.class);

    /**
     * The caller's share id. It is read once for sign-in and copied into every param by fill.
     */
    public static final String SHARE_ID_HEADER = "noCodeShareId";

    /** The services that say themselves which URLs they serve; the first that matches runs. */
    private static final List<Object> SERVICES = List.of(
            new IconServiceQueryImpl(),
            new AppExportServiceImpl(),
            new AppImportServiceImpl(),
            new ListConfigSaveImpl(),
            new PermissionQueryImpl(),
            new SemacodeServiceImpl(),
            new ShareServiceQueryImpl(),
            new ShareServiceSaveImpl(),
            new SysSMServiceImpl());

    /** POST /v2/{appNumber}/image/{action} and /v2/{appNumber}/attachment/{action}. */
    private static final Pattern FILE_ROUTE = Pattern.compile("^/v2/[^/]+/(image|attachment)/([^/]+)$");

    /** POST /v2/{appNumber}/{formId}/op/{operationNumber}. */
    private static final Pattern OPERATION_ROUTE = Pattern.compile("^/v2/[^/]+/[^/]+/op/([^/]+)$");

    /**
     * One stateless-by-use instance, created once and shared by every request, like IMAGE and
     * ATTACHMENT.
     */
    private static final DeleteRestApiService DELETE = new DeleteRestApiServiceImpl();

    /**
     * serveFile looks up a path ending in this text in the temp file cache, with the query string
     * kept as part of the key.
     */
    private static final String TEMP_FILE_PATH = "/tempfile/download.do";

    private static final ImageRestApiService IMAGE = new ImageRestApiServiceImpl();

    private static final AttachmentRestApiService ATTACHMENT = new AttachmentRestApiServiceImpl();

    /**
     * service runs in this order: file download, context and sign-in, request build, dispatch,
     * error mapping, context cleanup, JSON write. Checked IOException and ServletException are not
     * caught and leave the method.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // Stored files are answered before sign-in, so these GETs need no userId header and set no
        // context.
        if ("GET".equals(req.getMethod()) && serveFile(req, resp)) {
            return;
        }
        // Services reach the raw response through the context, for example to stream a download.
        // The finally block below removes it.
        RestApiContext.setResponse(resp);
        SignIn.signIn(req.getHeader("userId"), req.getRemoteAddr(), req.getHeader(SHARE_ID_HEADER));
        String requestUrl = req.getRequestURL().toString();
        RequestContext.get().setClientFullContextPath(
                requestUrl.substring(0, requestUrl.length() - req.getRequestURI().length()) + req.getContextPath());
        RestApiServiceData<?> result;
        try {
            RestApiRequest request = buildRequest(req);
            // filePart runs after buildRequest, because buildRequest sets the multipart config
            // that getPart needs.
            result = dispatch(request, req.getMethod(), filePart(req));
        } catch (RestApiException e) {
            // A RestApiException keeps its own code and message. Any other RuntimeException is
            // logged and reported with the internal-error status code.
            result = RestApiServiceData.ofFalse(e.getErrorCode(), e.getMessage(), null, 0L);
        } catch (RuntimeException e) {
            LOG.error("request failed: " + req.getRequestURI(), e);
            result = RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), String.valueOf(e.getMessage()), null, 0L);
        } finally {
            RestApiContext.remove();
        }
        // A null result means a direct service answered. isCommitted stops a second body from
        // being written after a service has already sent output.
        if (result != null && !resp.isCommitted()) {
            resp.setContentType("application/json;charset=UTF-8");
            // WriteLongAsString sends longs such as ids as strings, so JavaScript clients keep
            // values beyond 2^53 exactly.
            resp.getOutputStream().write(JSON.toJSONString(result, JSONWriter.Feature.WriteLongAsString)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Answers a GET of a stored file's URL with the file: a picture or an attachment by its path,
     * a temp file by its id. False when the URL is no stored file's.
     */
    private static boolean serveFile(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? req.getRequestURI() : req.getPathInfo();
        FileService images = FileServiceFactory.getImageFileService();
        FileService attachments = FileServiceFactory.getAttachmentFileService();
        // Temp files are checked first, then images, then attachments. Only the first store that
        // holds the path is used.
        InputStream in = path.endsWith(TEMP_FILE_PATH)
                ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path + "?" + req.getQueryString())
                : images.exists(path) ? images.getInputStream(path)
                : attachments.exists(path) ? attachments.getInputStream(path) : null;
        if (in == null) {
            return false;
        }
        // The try block closes the stream after it has been copied, whichever store it came from.
        try (InputStream content = in) {
            // The type comes from the file name, so a path ending in .png is sent as image/png.
            // Names it cannot place get application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(path);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            content.transferTo(resp.getOutputStream());
        }
        return true;
    }

    private static boolean isMultipart(HttpServletRequest req) {
        // The check is a prefix match, so "multipart/form-data; boundary=..." counts as multipart.
        return req.getContentType() != null && req.getContentType().startsWith("multipart/form-data");
    }

    /** The part "file" of a multipart request, else null. */
    private static Part filePart(HttpServletRequest req) throws IOException, ServletException {
        return isMultipart(req) ? req.getPart("file") : null;
    }

    /**
     * Builds the request from the URI, the decoded query, every header, and the body. A multipart
     * body becomes a map of its parts, and any other non-blank body is parsed as one JSON object.
     */
    static RestApiRequest buildRequest(HttpServletRequest req) throws IOException, ServletException {
        RestApiRequest request = new RestApiRequest();
        String path = req.getRequestURI();
        String query = req.getQueryString();
        request.setUrl(path);
        request.setFullRequestUrl(query == null ? path : path + "?" + query);
        if (query != null) {
            for (String pair : query.split("&")) {
                // Splitting comes before decoding, so an encoded & or = inside a value stays in
                // that value. "a=1&b" gives {a: "1", b: ""}, and a repeated key keeps its last
                // value.
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                request.getHttpQueryString().put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        // Only the first value of each header name is stored.
        for (String name : Collections.list(req.getHeaderNames())) {
            request.getRequestHeaders().put(name, req.getHeader(name));
        }
        if (isMultipart(req)) {
            // every part but "file" is a field of the data; the part "data" is parsed as JSON
            req.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            // The TreeMap keeps the parts sorted by name.
            Map<String, Object> fields = new TreeMap<>();
            for (Part part : req.getParts()) {
                if (!"file".equals(part.getName())) {
                    String value = new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    fields.put(part.getName(), "data".equals(part.getName()) ? JSON.parseObject(value) : value);
                }
            }
            request.setData(fields);
            // Returns here because the parts have already used up the body, so there is no JSON
            // body left to read.
            return request;
        }
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A blank body leaves the request's data unset.
        if (!body.isBlank()) {
            request.setData(JSON.parseObject(body));
        }
        return request;
    }

    /**
     * Routes a request: the services of SERVICES by match(), then pictures and attachments, then
     * operations on records and deletes, then the sys forms by form id. file is the uploaded file of a multipart request, else null.
     */
    static RestApiServiceData<?> dispatch(RestApiRequest request, String method, Part file) throws IOException {
        String url = request.getUrl();
        // A request is a "save" when it is POST or PUT. Query services accept both as well as GET.
        boolean get = "GET".equals(method);
        boolean save = "POST".equals(method) || "PUT".equals(method);
        // The list order decides which service runs: the first match wins. Within one service the
        // checks run direct, then query, then save.
        for (Object service : SERVICES) {
            if (service instanceof DirectRestApiService && ((DirectRestApiService) service).match(url)) {
                ((DirectRestApiService) service).execute(fill(new RestApiParam<>(), request));
                // A direct service writes its own response, and null tells service() to write
                // nothing more.
                return null;
            }
            if (service instanceof QueryRestApiService && (get || save) && ((QueryRestApiService) service).match(url)) {
                return ((QueryRestApiService) service).execute(queryParam(request));
            }
            if (service instanceof SaveRestApiService && save && ((SaveRestApiService) service).match(url)) {
                return ((SaveRestApiService) service).execute(saveParam(request));
            }
        }
        Matcher files = FILE_ROUTE.matcher(url);
        // Only POST reaches the file routes. For /v2/app1/image/upload, group 1 is "image" and
        // group 2 is the action "upload".
        if ("POST".equals(method) && files.matches()) {
            RestApiFileParam param = formParam("image".equals(files.group(1)) ? new RestApiImageParam() : new RestApiAttachmentParam(), request);
            param.setAction(files.group(2));
            // When there is no file part, the file name and data are null and the service gets the
            // action and flags only.
            param.setFilename(file == null ? null : file.getSubmittedFileName());
            param.setFileData(file == null ? null : file.getInputStream().readAllBytes());
            if (param instanceof RestApiImageParam) {
                RestApiImageParam imageParam = (RestApiImageParam) param;
                // A flag is true only for the text "true" in any case. A missing key becomes
                // "null", which gives false.
                imageParam.setUnCompressPic(flag(request, "unCompressPic"));
                imageParam.setEncryptStorage(flag(request, "encryptStorage"));
                Object thumbParam = data(request).get("thumbParam");
                imageParam.setThumbParam(thumbParam == null ? null : thumbParam.toString());
                return IMAGE.execute(imageParam);
            }
            RestApiAttachmentParam attachmentParam = (RestApiAttachmentParam) param;
            attachmentParam.setTempStorage(flag(request, "tempStorage"));
            attachmentParam.setDesigner(flag(request, "designer"));
            return ATTACHMENT.execute(attachmentParam);
        }
        Matcher operation = OPERATION_ROUTE.matcher(url);
        if ("POST".equals(method) && operation.matches()) {
            // A new service is made for each request because the operation number is set on the
            // instance. For /v2/app1/form1/op/submit, that number is "submit".
            RowStatusConvertApiServiceImpl<RestBaseFilterParam, RestBaseFilterResult> service = new RowStatusConvertApiServiceImpl<>();
            service.setOperationNumber(operation.group(1));
            return service.execute(fill(new RestBaseFilterParam(), request));
        }
        // Every DELETE that did not match the routes above goes to the delete service.
        if ("DELETE".equals(method)) {
            return DELETE.execute(fill(new RestApiDeleteParam(), request));
        }
        // Other methods still reach the sys handler, carrying a delete param.
        RestApiParam<?> param = get ? queryParam(request) : save ? saveParam(request) : fill(new RestApiDeleteParam(), request);
        Pair<Boolean, RestApiServiceData<Object>> handled = SysServiceHelpHandle.sysCustomHandle(param);
        // With no value, the key picks the message: true reports the method and URL as
        // unsupported, false reports an unknown request.
        if (handled.getValue() == null) {
            throw new RestApiException(handled.getKey() ? String.format(ResManager.loadKDString("不支持的请求：%1$s %2$s", "RestApiServlet_1", "bos-nocode-service"), method, url)
                    : ResManager.loadKDString("未知的请求", "RestApiServlet_2", "bos-nocode-service"));
        }
        return handled.getValue();
    }

    private static <P extends RestApiParam<?>> P fill(P param, RestApiRequest request) {
        param.setRequest(request);
        // "/v2/app1/form1/op" splits into "", "v2", "app1", "form1" and "op", so the app is app1
        // and the form is form1. "/v2/app1" gives no form.
        String[] segments = request.getUrl().split("/");
        param.setAppNumber(segments.length > 2 ? segments[2] : null);
        param.setFormId(segments.length > 3 ? segments[3] : null);
        param.setShareId(request.getRequestHeaders().get(SHARE_ID_HEADER));
        return param;
    }

    /** The param of the URL, with the app and form of the data's appNumber and formId when given. */
    private static <P extends RestApiParam<?>> P formParam(P param, RestApiRequest request) {
        // The values from the URL come first, and appNumber or formId in the data override them
        // when not null.
        fill(param, request);
        Map<String, Object> data = data(request);
        if (data.get("appNumber") != null) {
            param.setAppNumber(data.get("appNumber").toString());
        }
        if (data.get("formId") != null) {
            param.setFormId(data.get("formId").toString());
        }
        return param;
    }

    private static boolean flag(RestApiRequest request, String name) {
        return Boolean.parseBoolean(String.valueOf(data(request).get(name)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(RestApiRequest request) {
        // The cast is unchecked, so this assumes the data was parsed as a JSON object or built as
        // the multipart field map.
        return (Map<String, Object>) request.getData();
    }

    private static RestApiQueryParam queryParam(RestApiRequest request) {
        RestApiQueryParam param = fill(new RestApiQueryParam(), request);
        Map<String, String> qs = request.getHttpQueryString();
        if (qs.containsKey("page_no")) {
            // A page_no that is not a number throws NumberFormatException, which service() reports
            // as an internal error. page_size behaves the same way.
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
