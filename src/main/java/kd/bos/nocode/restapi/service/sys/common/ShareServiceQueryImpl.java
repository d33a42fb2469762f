/*
 * Serves the read-only share endpoints whose path matches list, config or verify_config,
 * optionally followed by a slash and digits. execute runs the same pattern again on the full
 * request URL and takes the action from group 1 and the trailing number from group 3. The list
 * path pages bos_nocode_share records for one app, newest first. It joins each record to its
 * bos_svc_share record through shareid to report the URL, expiry and validity, and counts all of
 * the app's records for the paging totals. Both config paths return the share configuration for
 * the request's share id, which may be enriched with the creation time of one form record.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShareServiceQueryImpl implements QueryRestApiService {

    private static final Log log = LogFactory.getLog(ShareServiceQueryImpl.class);

    /**
     * Group 1 is the action and group 3 the optional digits. Because callers use find() rather
     * than matches(), the pattern may appear anywhere inside a longer path.
     */
    private static final String REGEX = "/share/(list|config|verify_config)(/(\\d+))?";

    private static final Pattern PATTERN = Pattern.compile(REGEX);


    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        String url = param.getRequest().getFullRequestUrl();
        // The URL is matched again here because match only returns a boolean. Group 3 is null when
        // no trailing digits are present.
        Matcher matcher = PATTERN.matcher(url);

        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }


        assert action != null;

        switch (action) {
            case "list":
                // For list, the trailing number is passed through unchanged as the value of the
                // appid filter.
                String appid = matcher.group(3);
                return list(appid, param);
            case "config":
            case "verify_config":
                return shareConfig(param);
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData<RestApiQueryResult> list(String appid, RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String select1 = "title,image,icon,creator,shareid,url,createdatefield";
        QFilter f1 = new QFilter("appid", "=", appid);
        int pageIndex = param.getPage_no();

        DynamicObject[] shares = new DynamicObject[0];
        // A page_no of 0 loads every matching record. Any other value is treated as one-based and
        // passed on as pageIndex - 1, so page_no 2 with page_size 10 asks for the second page.
        if (pageIndex == 0) {
            shares = BusinessDataServiceHelper.load("bos_nocode_share", select1, new QFilter[]{f1}, "createdatefield desc");
        } else {
            shares = BusinessDataServiceHelper.load("bos_nocode_share", select1, new QFilter[]{f1}, "createdatefield desc", pageIndex - 1, param.getPage_size());
        }
        // These shareid values are the keys looked up in bos_svc_share, and duplicate values
        // collapse into one.
        Set<Long> ids = Arrays.stream(shares).map(s -> s.getLong("shareid")).collect(Collectors.toSet());

        QFilter f2 = new QFilter("id", "in", ids);
        String select2 = "url,expiretime,state";
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_svc_share", select2, new QFilter[]{f2}, null);

        // The map is keyed by the id as a string so that the shareid string read from each share
        // row below matches it.
        Map<String, DynamicObject> map = Arrays.stream(load).collect(Collectors.toMap(d -> d.getString("id"), d -> d));

        RestApiQueryResult result = new RestApiQueryResult();
        List<Map<String, Object>> rows = new ArrayList<>(8);
        result.setRows(rows);

        for (DynamicObject share : shares) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("title", share.getString("title"));
            row.put("icon", share.getString("icon"));
            row.put("bgImage", share.getString("image"));
            DynamicObject creator = share.getDynamicObject("creator");
            row.put("creator", creator.getString("name"));
            row.put("shareTime", share.get("createdatefield"));
            row.put("id", share.get("id"));
            String shareid = share.getString("shareid");
            DynamicObject s = map.get(shareid);
            boolean valid = false;
            // A row with no matching bos_svc_share record keeps valid false and gets no url or
            // expireTime. valid is true only when state is "0" and the expiry is still in the
            // future, so a share whose expiretime was moved to now reads as invalid.
            if (s != null) {
                row.put("url", share.getString("url"));
                Date expiretime = s.getDate("expiretime");
                row.put("expireTime", expiretime);
                String state = s.getString("state");
                int compare = expiretime.compareTo(new Date());
                valid = "0".equals(state) && compare > 0;
            }
            row.put("valid", valid);

            rows.add(row);

        }

        // The total is counted over all of the app's records, regardless of the page loaded above.
        // Try-with-resources closes the data set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_nocode_share", "id", new QFilter[]{f1}, null);){
            int totalCount = dataSet.count("id", true);
            result.setTotalCount(totalCount);
            result.setPageNo(pageIndex);
            int pageSize = param.getPage_size();
            // This is ceiling division: 21 records at page size 10 gives (20)/10+1 = 3 pages. Zero
            // records gives (-1)/10+1 = 1, because integer division truncates toward zero.
            // lastPage becomes true once page_no reaches that count.
            int totalPage = (totalCount - 1) / pageSize + 1;
            result.setPageSize(pageSize);
            result.setLastPage(pageIndex >= totalPage);
        }
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, end);
    }
    private RestApiServiceData<RestApiQueryResult> shareConfig(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String shareId = param.getShareId();
        RestApiQueryResult result = new RestApiQueryResult();
        // The map from NoCodePermHelper becomes the single result row, so the createTime added
        // below appears in the response.
        Map<String, Object> shareConfig = NoCodePermHelper.getShareConfig(shareId);

        Map<String, String> queryString = param.getRequest().getHttpQueryString();
        // Both query parameters are required, and pkId must parse as a long, otherwise parseLong
        // throws NumberFormatException. createTime is added only when the form named by formId has
        // a record with that id.
        if (queryString.containsKey("formId") && queryString.containsKey("pkId")) {
            String formId = queryString.get("formId");
            String pkId = queryString.get("pkId");
            QFilter filter = new QFilter("id", "=", Long.parseLong(pkId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(formId, "nocodecreatedatefield", filter.toArray());
            if (dynamicObject != null) {
                Timestamp createDateStamp = (Timestamp) dynamicObject.get("nocodecreatedatefield");
                shareConfig.put("createTime", createDateStamp);
            }
        }
        result.getRows().add(shareConfig);
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, end);
    }
}
