/*
 * Holds the built-in SVG icons in two read-only maps from label to SVG text. The JSON resource is
 * parsed once while the class loads, and its "fill" and "line" objects are copied into the two
 * maps. The getters hand back the same map every time.
 */
package kd.bos.nocode.restapi.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The built-in icons, label to SVG text, read once from the resource svg/icons.json: "fill" holds
 * the filled icons, "line" the line icons.
 */
public class SvgUtil {

    /**
     * This field must stay above SVG_MAP and LINE_SVG_MAP. Static fields are set in the order they
     * are written, and toMap reads ICONS.
     */
    private static final JSONObject ICONS = load();

    private static JSONObject load() {
        try (InputStream in = SvgUtil.class.getResourceAsStream("/svg/icons.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is wrapped because a static initializer cannot throw a checked
            // exception. It surfaces as a failure to load the class.
            throw new UncheckedIOException(e);
        }
    }

    private static ImmutableMap<String, String> toMap(String kind) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // Every value under the kind must be a string, or the cast fails while the class loads.
        // The builder keeps the order of the JSON keys.
        ICONS.getJSONObject(kind).forEach((label, svg) -> builder.put(label, (String) svg));
        return builder.build();
    }

    private static final ImmutableMap<String, String> SVG_MAP = toMap("fill");

    private static final ImmutableMap<String, String> LINE_SVG_MAP = toMap("line");

    public static ImmutableMap<String, String> getSvgMap() {
        return SVG_MAP;
    }

    public static ImmutableMap<String, String> getLineSvgMap() {
        return LINE_SVG_MAP;
    }
}
