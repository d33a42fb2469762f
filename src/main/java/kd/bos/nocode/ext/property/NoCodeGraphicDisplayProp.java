package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A graphic shown on a no-code form.
 */
public class NoCodeGraphicDisplayProp extends TextProp {
}
