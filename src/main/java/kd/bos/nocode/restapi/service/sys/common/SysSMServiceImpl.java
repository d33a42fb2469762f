/*
 * Sends a six-digit SMS code to a mobile number and later checks a code the caller submits, as two
 * REST actions under one service. execute reads the action from the request URL and dispatches to
 * sendMessage or verify. The two share state only through NoCodeCacheService entries: a 60-second
 * resend marker and the code itself (300 seconds), both keyed by phone, plus per-IP and per-phone
 * counters kept by limitCount. A successful verify removes the stored code, so each code passes at
 * most once and only after a send within its lifetime.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 系统短信服务
 *
 */

public class SysSMServiceImpl implements SaveRestApiService {

    private final static Log log = LogFactory.getLog(SysSMServiceImpl.class);

    /**
     * Group 1 captures the action; the optional numeric segment in group 3 is not read anywhere in
     * this class.
     */
    private static final String REGEX = "/sms/(send|verify)(/(\\d+))?";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    //短信过期标识
    private static final String EXPIRE_PHONE = "expire";

    // 验证码
    private static final String PHONE_CODE = "verify";

    private static final String SMS_VERIFY_TOKEN_KEY = "SmsVerifyToken";

    private static Random random = new SecureRandom();

    @Override
    public boolean match(String path) {
        // find rather than matches, so any path containing "/sms/send" or "/sms/verify" is
        // claimed, e.g. "/api/sms/send/5" or a path with a trailing segment.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {

        String url = param.getRequest().getFullRequestUrl();
        Matcher matcher = PATTERN.matcher(url);
        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }

        assert action != null;
        // The alternation in REGEX lets group 1 be only "send" or "verify", so the default branch
        // is reached only when find failed and action stayed null with assertions disabled.
        switch (action) {
            case "send":
                return sendMessage(param);
            case "verify":
                return verify(param);
            default:
                throw new RestApiException("unknown request");
        }

    }

    /**
     * 发送短信验证码
     */
    private RestApiServiceData<RestApiQuerySingleResult> sendMessage(RestApiSaveParam param) {

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        long start = System.currentTimeMillis();

        MessageInfo messageInfo = new MessageInfo();
        // 入参phone为手机号码
        String userPhone = param.getDataList().get(0).get("phone").toString();
        // The number from the first data row is checked before any counter or cache entry is
        // touched, so malformed numbers consume no quota.
        boolean isPhone = validatePhoneNumber(userPhone);
        if (!isPhone) {
            return RestApiServiceData.ofFalse("999", "手机号格式不正确。", response, System.currentTimeMillis() - start);
        }

        //限制同一ip一天内获取验证码次数为60次
        String ip = RequestContext.get().getLoginIP();
        // The counter expires at midnight; for example, at 23:00:00 the timeout is 3600 seconds.
        // limitCount increments before the 60-second resend check below, so requests refused there
        // still count toward the 60.
        if (!limitCount(ip, 60, getSecondsRemainingInDay())) {
            return RestApiServiceData.ofFalse("999", "当前ip申请的短信验证码数量已经达到上限。", response, System.currentTimeMillis() - start);
        }

        messageInfo.setMessageTitle(new LocaleString("【无代码平台】"));
        StringBuilder showInfo = new StringBuilder();
        StringBuilder denseInfo = new StringBuilder();
        // The code is generated before the resend check and is simply discarded if that check
        // refuses the request.
        String code = smsCodeGenerator();
        showInfo.append("您的验证码为").append(code).append(",请尽快填写");
        // Masked copy of the text with the digits replaced, set as the desensitised content next
        // to the real one.
        denseInfo.append("您的验证码为******").append(",请尽快填写");
        messageInfo.setMessageContent(new LocaleString(showInfo.toString()));
        messageInfo.setDesensMessageContent(new LocaleString(denseInfo.toString()));
        // Resend guard: the "expire" entry exists for 60 seconds after a successful send to this
        // number.
        if (NoCodeCacheService.getInstance().get(EXPIRE_PHONE + userPhone) != null) {
            return RestApiServiceData.ofFalse("999", "60s内只能发送一次验证码。", response, System.currentTimeMillis() - start);
        }

        // A new send overwrites any earlier code for the number, so only the latest code can pass
        // verify.
        NoCodeCacheService.getInstance().put(EXPIRE_PHONE + userPhone, "", 60);
        NoCodeCacheService.getInstance().put(PHONE_CODE + userPhone, code, 300);

        messageInfo.setType("message");
        messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
        // No user ids are set; the recipient is given only by the phone list placed in params
        // below.
        messageInfo.setUserIds(null);
        // 使用旧版短信模板
        Map<String, Object> params = new HashMap<>();
        List<String> phones = new ArrayList<>();
        phones.add(userPhone);
        params.put("phone", phones);
        params.put("bizDescription", "bizUseOldImpl");
        messageInfo.setParams(params);
        // The id returned by the message center is the only field in the success row.
        long messageId = MessageCenterServiceHelper.sendMessage(messageInfo);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        Map<String, Object> row = new HashMap<>();
        row.put("id", messageId);
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);

        return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
    }

    /**
     * 验证手机和短信验证码
     */
    private RestApiServiceData<RestApiQuerySingleResult> verify(RestApiSaveParam param) {

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        long start = System.currentTimeMillis();

        // 入参phone为手机号码
        String phone = param.getDataList().get(0).get("phone").toString();
        String verifyCode = param.getDataList().get(0).get("verifyCode").toString();
        // Null when no code was sent, the 300-second entry expired, or an earlier successful
        // verify removed it.
        String code = NoCodeCacheService.getInstance().get(PHONE_CODE + phone);

        boolean isPhone = validatePhoneNumber(phone);
        if (!isPhone) {
            return RestApiServiceData.ofFalse("999", "手机号格式不正确。", response, System.currentTimeMillis() - start);
        }

        // 验证码是否存在
        if (code == null) {
            return RestApiServiceData.ofFalse("999", "验证码错误。", response, System.currentTimeMillis() - start);
        }

        // 验证码限制次数
        String verifyCountKey = phone + "_VERIFY_COUNT";
        // Counted per phone, and correct attempts count too; after 10 attempts even the right code
        // is refused. Each increment writes the counter with a fresh 300-second timeout.
        if (!limitCount(verifyCountKey, 10, 300)) {
            return RestApiServiceData.ofFalse("999", "超过验证次数。", response, System.currentTimeMillis() - start);
        }

        // 验证短信
        boolean pass = verifyCode.equals(code);

        if (pass) {
            // 校验通过, 更新缓存; 验证码只可用一次
            NoCodeCacheService.getInstance().remove(PHONE_CODE + phone);
            long userId = RequestContext.get().getCurrUserId();
            // Records which phone the current user verified, under the user id as a string, with
            // no timeout given.
            NoCodeCacheService.getInstance().put(String.valueOf(userId), phone);

            RestApiQuerySingleResult result = new RestApiQuerySingleResult();
            // Twelve random characters followed by the Base64 of the millisecond timestamp; a
            // 13-digit timestamp gives 13 bytes, which encode to 20 characters, for 32 in all.
            String verifyToken = generateUniqueRandom(12);
            Map<String, Object> row = new HashMap<>();
            row.put("pass", pass);
            row.put("verifyToken", verifyToken);
            // The token is cached with no timeout, unlike the code and counters.
            NoCodeCacheService.getInstance().put(verifyToken, "logining");
            result.setRow(row);
            result.setTotalCount(1);
            response.setData(result);

            return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
        }
        return RestApiServiceData.ofFalse("999", "验证码错误。", response, System.currentTimeMillis() - start);
    }


    /**
     * SMS短信六位随机数
     */
    private String smsCodeGenerator() {
        StringBuilder smsCode = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Each digit is drawn independently from 0 to 9 and leading zeros are kept, so results
            // run from "000000" to "999999".
            smsCode.append(random.nextInt(10));
        }
        return smsCode.toString();
    }

    /**
     * 限制次数
     */
    private boolean limitCount(String key, int limitCount, int timeCountSeconds) {
        String countStr = NoCodeCacheService.getInstance().get(key);
        if (countStr == null) {
            NoCodeCacheService.getInstance().put(key, "1", timeCountSeconds);
        } else {
            int count = Integer.parseInt(countStr);
            // With limitCount 60, calls 1 to 60 pass and the 61st fails; a refused call does not
            // increment or rewrite the counter.
            if (count >= limitCount) {
                return false;
            }
            NoCodeCacheService.getInstance().put(key, String.valueOf(count + 1), timeCountSeconds);
        }
        return true;
    }

    /**
     * 获取当天剩余时间
     */
    private int getSecondsRemainingInDay() {
        LocalDateTime now = LocalDateTime.now();
        int hours = now.getHour();
        int minutes = now.getMinute();
        int seconds = now.getSecond();
        int totalSecondsInDay = 24 * 3600;
        int secondsElapsed = hours * 3600 + minutes * 60 + seconds;
        // For example, at 23:59:30 elapsed is 86370 and the result is 30; elapsed is at most
        // 86399, so the result is at least 1.
        return totalSecondsInDay - secondsElapsed;
    }

    /**
     * 校验手机号格式
     */
    private boolean validatePhoneNumber(String phoneNumber) {
        // 正则表达式来匹配手机号码的基本格式
        String regex = "(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\d{8}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNumber);
        // matches requires the whole string to fit, so exactly 11 digits with a listed three-digit
        // prefix: "13812345678" passes, while "+8613812345678" or a number with spaces fails.
        return matcher.matches();
    }

    /**
     * 生成指定位数的随机字符串，末尾附加Base64编码的时间戳
     */
    public String generateUniqueRandom(int length) {
        StringBuilder sb = new StringBuilder();
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        // 获取当前时间戳并转为Base64编码
        long date = new Date().getTime();
        // The timestamp text is only ASCII digits, so the platform default charset does not change
        // the bytes.
        byte[] bytes = String.valueOf(date).getBytes();
        byte[] encode = Base64.getEncoder().encode(bytes);
        String encodedTime = new String(encode, StandardCharsets.UTF_8);

        // 随机数生成器
        SecureRandom random = new SecureRandom();

        // 生成指定长度的字符串
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each position uniformly from the letters and digits above.
            int index = random.nextInt(characters.length());
            sb.append(characters.charAt(index));
        }
        // 将编码后的时间戳附加到随机字符串的末尾
        sb.append(encodedTime);
        return sb.toString();
    }
}
