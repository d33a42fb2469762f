/*
 * Stand-in of the host platform: the stored design of a form: the rows of bos_formmeta (t_meta_formdesign).
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {
}
