/* Stand-in of the host platform: a picture field; the column (VARCHAR) holds a JSON list of {name, url, ...}. */
package kd.bos.entity.property;

public class PictureProp extends TextProp {
}
