/*
 * Handles two QR code steps, "make" and "identify". make creates a short-lived share for a form
 * URL and returns its id. It caches the latest share id per form and the creating user under the
 * share id, both for 300. identify is called by the scanner with that id in the "noCodeShareId"
 * header; it looks up the creator and pushes a recognition message to them once per share. State
 * is shared only through cache keys built from the constants below and a distributed lock per
 * share id. identify therefore needs make to have run for the same share id while its cache
 * entries still exist.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;

public class SemacodeServiceImpl implements QueryRestApiService {
	private static final Log log = LogFactory.getLog(SemacodeServiceImpl.class);
	/**
	 * Matched with find, so the action can appear anywhere in the path; group 1 holds "make" or
	 * "identify".
	 */
	private static final String REGEX = "/semacode/(make|identify)";
	private static final Pattern PATTERN = Pattern.compile(REGEX);
	private static final String semacodeCache = "NOCODE_OCR_SEMACODE_CACHE_";
	private static final String ocrLoginCookie = "NOCODE_OCR_IMG_COOKIE";
	private static final String lockSource = "LOCKED_SHAREID_";
	private static final String ocrLockPath = "/nocode/ocr/locked/";

	@Override
	public boolean match(String path) {
		return PATTERN.matcher(path).find();
	}

	@Override
	public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
		// The full URL is matched again to pull out the action, and the first occurrence wins.
		String url = param.getRequest().getFullRequestUrl();
		Matcher matcher = PATTERN.matcher(url);
		String action = null;
		if (matcher.find()) {
			action = matcher.group(1);
		}
		assert action != null;
		switch (action) {
		case "make":
			return makeSemaCode(param);
		case "identify":
			return identifySemaCode(param);
		default:

			throw new RestApiException("unknown request");
		}
	}

	private RestApiServiceData<RestApiQueryResult> makeSemaCode(RestApiQueryParam param) {
		// 1. 获取当前生成二维码的表单id
		long startTime = System.currentTimeMillis();
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) param.getRequest().getData()).get("data");
		String url = data.get("url").toString();
		String[] strings = url.split("/");
		// The form id is the last path segment of data.url; for example ".../form/abc" gives
		// "abc".
		String formId = strings[strings.length - 1];

		// 判断当前请求是否含有分享id，有分享id，说明是第二次调用(已经到扫描界面)
		String shareId = null;
		if (param.getRequest().getRequestHeaders().containsKey("noCodeShareId")) {
			shareId = param.getRequest().getRequestHeaders().get("noCodeShareId");
		}

		// A new share is created on every call, before the previous one is looked at.
		String newShareId = makeShareId(url);

		// 判断缓存中是否有之前的分享id，将之前的已经生成的分享给清除
		String previousShareId = NoCodeCacheService.getInstance().get(semacodeCache + formId);

		if (shareId == null) {// 说明在生成的二维码信息界面
			if (previousShareId == null) {
				// 将当前生成的shareid放入缓存中
				NoCodeCacheService.getInstance().put(semacodeCache + formId, newShareId, 300);
			} else {
				// The part of the cached share id before the first underscore is used as the
				// primary key of the bos_svc_share record. The record is deleted only if it still
				// loads. This happens only when no share id header was sent.
				String s = previousShareId.split("_")[0];

				DynamicObject dy = BusinessDataServiceHelper.loadSingle(s, "bos_svc_share");
				if (dy != null) {
					QFilter filter = new QFilter("id", "=", Long.parseLong(s));
					DeleteServiceHelper.delete("bos_svc_share", filter.toArray());
				}
			}
		}

		// 将当前生成的分享id放进缓存
		NoCodeCacheService.getInstance().put(semacodeCache + formId, newShareId, 300);

		// 2. 将当前生成二维码的用户id，放入缓存中
		long userId = RequestContext.get().getCurrUserId();
		// The key without a share id holds only the most recent creator across all forms. identify
		// reads the key with the share id appended.
		NoCodeCacheService.getInstance().put(ocrLoginCookie, String.valueOf(userId), 300);
		NoCodeCacheService.getInstance().put(ocrLoginCookie + newShareId, String.valueOf(userId), 300);

		// 3. 将生成的分享id放入返回参数中，返回
		RestApiQueryResult result = new RestApiQueryResult();

		// 封装数据
		List<Map<String, Object>> rows = new ArrayList<>();
		Map<String, Object> row = new HashMap<>();
		row.put("shareId", newShareId);
		rows.add(row);

		result.setRows(rows);
		RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
		response.setData(result);
		long endTime = System.currentTimeMillis();
		return RestApiServiceData.ofTrue(response, startTime, endTime);
	}

	// 扫描二维码：向生成二维码的用户推送识别消息
	private RestApiServiceData<RestApiQueryResult> identifySemaCode(RestApiQueryParam param) {
		// 1. 获取当前扫描二维码对应的分享id
		long startTime = System.currentTimeMillis();
		String shareId = null;
		if (param.getRequest().getRequestHeaders().containsKey("noCodeShareId")) {
			shareId = param.getRequest().getRequestHeaders().get("noCodeShareId");
		}
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) param.getRequest().getData()).get("data");
		String formId = (String) data.get("formId");

		// 使用分布式锁
		DLock lock = DLock.create(ocrLockPath + shareId);
		log.info("二维码分布式锁地址：" + ocrLockPath + shareId);
		RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
		if (NoCodeCacheService.getInstance().get(lockSource + shareId) != null) {
			log.info("二维码已经获取过锁");
			// 界面给出【重复扫描】的提示
			return RestApiServiceData.ofFalse("999", "扫描失败，请勿重复扫描", response, System.currentTimeMillis() - startTime);
		}
		boolean locked = lock.tryLock();
		if (locked) {
			try {
				log.info("二维码拿到锁了");
				// 拿到锁后再确认未被扫描过
				if (NoCodeCacheService.getInstance().get(lockSource + shareId) != null) {
					return RestApiServiceData.ofFalse("999", "扫描失败，请勿重复扫描", response, System.currentTimeMillis() - startTime);
				}
				// 2. 将获取的登录用户id，进行消息的推送
				String ocr_img_cookie = NoCodeCacheService.getInstance().get(ocrLoginCookie + shareId);
				// The creator id stored by make for this share id. Parsing fails once that entry
				// has expired.
				long curUserId = Long.parseLong(ocr_img_cookie);
				WsMessageSender.sendSemaCodeIdentify(curUserId,true,formId);// 进行消息推送

				// 3. 在这个地方将这个二维码资源进行锁定，防止重复扫描
				log.info("二维码锁住资源:LOCKED_SHAREID_" + shareId);
				// Stored without a lifetime argument. From then on, every scan of this share id is
				// rejected by the checks above.
				NoCodeCacheService.getInstance().put(lockSource + shareId, "lcoked");
			} finally {
				// Released even if the push throws. It is the cached marker, not the lock, that
				// keeps rejecting later scans.
				lock.unlock();
			}
			long endTime=System.currentTimeMillis();
			return RestApiServiceData.ofTrue(response, startTime, endTime);
		} else {
			log.info("二维码没拿到锁，直接返回错误信息");
			// 界面给出【拿不到锁】的提示
			return RestApiServiceData.ofFalse("999", "扫描失败，请勿重复扫描", response, System.currentTimeMillis() - startTime);
		}
	}

	// 生成分享并返回分享id
	private String makeShareId(String url) {
		long start = System.currentTimeMillis();
		// 1. 生成数据
		NoCodeShare config = new NoCodeShare();
		config.setShareTime(start);
		config.setExpireTime(start + 5 * 60 * 1000);
		config.setUrl(url);

		// 2. 获取生成的分享id
		String share = new NoCodeShareSerivce().share(config);

		// 3. 将其他部分进行去除，只保留id
		return share.substring(share.indexOf("/share/") + "/share/".length());
	}
}
