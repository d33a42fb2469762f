/* Stand-in of the host platform: how a "not like" value is matched; NOT_CONTAINS: nowhere. */
package kd.bos.orm.query;

public enum NotLikeHint {
    NOT_CONTAINS
}
