/*
 * Stand-in of the host platform: calls of other platform services by name. It answers the calls
 * the code makes from the settings: the attachment settings and the system parameter maxuploadsize.
 */
package kd.bos.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostSettings;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        String call = serviceName + "." + methodName;
        switch (call) {
            case "IAttachmentService.getAttSetting":
                Map<String, Object> setting = new HashMap<>();
                setting.put("forbidfiletype", list(HostSettings.get("attachment.forbidfiletype", "")));
                setting.put("whitelist", list(HostSettings.get("attachment.whitelist", "")));
                return setting;
            case "IAttachmentService.isEncrptyPath":
                return Boolean.parseBoolean(HostSettings.get("attachment.encryptPath", "false"));
            case "SystemParamService.loadPublicParameterFromCache":
                return HostSettings.get(String.valueOf(args[0]), null);
            default:
                throw new UnsupportedOperationException("no service call " + call);
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>(Arrays.asList(commaSeparated.split(",")));
        items.replaceAll(String::trim);
        items.removeIf(String::isEmpty);
        return items;
    }
}
