package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.container.AdvConAp;

/**
 * The advanced panel around a detail table of a no-code form.
 */
public class NoCodeAdvConAp extends AdvConAp {
}
