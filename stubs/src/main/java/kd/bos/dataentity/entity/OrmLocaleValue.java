/*
 * Stand-in of the host platform: a text in several languages as the ORM reads it.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
}
