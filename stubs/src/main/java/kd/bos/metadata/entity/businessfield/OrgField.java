/* Stand-in of the host platform: a field referring to an organisation. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class OrgField extends Field<OrgField> {
}
