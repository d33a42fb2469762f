/*
 * Stand-in of the host platform: the toolbar of an advanced panel.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConToolbarAp extends ContainerAp<AdvConToolbarAp> {
}
