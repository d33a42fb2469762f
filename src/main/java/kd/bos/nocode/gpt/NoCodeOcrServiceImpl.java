/*
 * Turns OCR output into a new no-code form. The picture is read as a data URI and the recognition
 * gives a list of labels. Each label becomes a text field of a blank model, and the designer then
 * saves that model.
 */
package kd.bos.nocode.gpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.ocr.OcrServer;

/**
 * Forms made from photographed paper forms.
 */
public class NoCodeOcrServiceImpl {

    /**
     * Recognises the labels of the paper form in the stored picture at filePath (type: the
     * recognition variant) and creates a bill with a text field for each. Answers the save's
     * {success, errors} and the new formId.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createOcrBill(String filePath, String type) {
        // split(",")[1] drops the "data:image/...;base64," prefix that ImageUtil adds, leaving
        // only the bare base64 text for OcrServer.
        List<String> labels = OcrServer.recognize(ImageUtil.getImageBase64(filePath).split(",")[1], type);
        String formId = FormMetaUtil.genIdUrlFriendly();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", formId);
        parameters.put("name", new LocaleString(ResManager.loadKDString("识别表单", "NoCodeOcrServiceImpl_0", "bos-nocode-service")));
        parameters.put("modelType", "NoCodeModel");
        NoCodeDesignerData designerData = new NoCodeDesignerData();
        Map<String, Object> content = designerData.createBlankModel(parameters);
        // The first element of entitymeta.Items is treated as the model's main entity.
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        // The table is named after the form id, so id X gives t_nc_X.
        items.get(0).put("TableName", "t_nc_" + formId);
        // With no labels, a form with no text fields is still saved.
        for (int i = 0; i < labels.size(); i++) {
            NoCodeTextField field = new NoCodeTextField();
            // Ids count from 1: the third label gives id and key nocodetextfield3 and field name
            // fnocodetextfield3.
            field.setId("nocodetextfield" + (i + 1));
            field.setKey(field.getId());
            field.setFieldName("f" + field.getId());
            // Every field is placed under the root entity, in label order.
            field.setParentId("root");
            field.setName(new LocaleString(labels.get(i)));
            items.add(MetadataSerializer.toMap(field));
        }
        // Both false flags go to save as they are; formId is then added to the same map that save
        // returned.
        Map<String, Object> result = designerData.save(content, false, false);
        result.put("formId", formId);
        return result;
    }
}
