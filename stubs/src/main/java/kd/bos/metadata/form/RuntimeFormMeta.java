/*
 * Stand-in of the host platform: one published row of a form (stored in t_meta_formruntime).
 */
package kd.bos.metadata.form;

import kd.bos.metadata.RuntimeMeta;

public class RuntimeFormMeta extends RuntimeMeta {
}
