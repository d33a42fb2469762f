package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A rich-text field of a no-code form.
 */
public class NoCodeRichTextProp extends TextProp {
}
