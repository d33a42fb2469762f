/*
 * Maps select-field options to plain maps for the front end.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.entity.field.SelectItem;

/**
 * The options of select fields as the front end shows them.
 */
public class ComboItemUtils {

    /** One map {value, label} per option. */
    public static List<Map<String, Object>> buildComboItemsVOByComboItems(List<SelectItem> items) {
        // The list is sized to the input. A null list throws here; an empty one gives an empty
        // list.
        List<Map<String, Object>> vos = new ArrayList<>(items.size());
        for (SelectItem item : items) {
            Map<String, Object> vo = new HashMap<>();
            vo.put("value", item.getValue());
            // A missing label becomes "", and a present one its current-locale text; the value
            // passes through as it is.
            vo.put("label", item.getLabel() == null ? "" : item.getLabel().getLocaleValue());
            vos.add(vo);
        }
        return vos;
    }
}
