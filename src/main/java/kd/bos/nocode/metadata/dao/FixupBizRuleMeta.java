/*
 * A static hook that takes a form's metadata and its runtime rows; its body is empty, so both are
 * left unchanged.
 */
package kd.bos.nocode.metadata.dao;

import java.util.List;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;

/**
 * Prepares the business rules of a form for its runtime rows. The rules of a no-code form are
 * kept in bos_nocode_rule and read from there when the form runs, so the published rows carry no
 * rule content that would need changing.
 */
public class FixupBizRuleMeta {

    /**
     * A private constructor, so only the static method can be used.
     */
    private FixupBizRuleMeta() {
    }

    public static void fixup(FormMetadata formMeta, List<RuntimeFormMeta> runtimeMetas) {
    }
}
