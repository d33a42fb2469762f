/* Stand-in of the host platform: how a "like" value is matched; CONTAINS matches it anywhere. */
package kd.bos.orm.query;

public enum LikeHint {
    CONTAINS
}
