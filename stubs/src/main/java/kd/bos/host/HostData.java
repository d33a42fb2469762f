/*
 * Stand-in of the host platform: the rows it starts with (users, apps, rights, templates), read
 * from the files of the setting data.seed (comma-separated) and saved into the store in file order.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostData {

    public static void seed() {
        for (String file : HostSettings.get("data.seed", "/data/seed.json").split(",")) {
            seed(file.trim());
        }
    }

    private static void seed(String file) {
        try (InputStream in = HostData.class.getResourceAsStream(file)) {
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String entity : seed.keySet()) {
                for (Object row : seed.getJSONArray(entity)) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
                    ((Map<?, ?>) row).forEach((key, value) -> object.set((String) key, value));
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
