/*
 * Stand-in of the host platform: the root control of a form.
 */
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<FormAp> {
}
