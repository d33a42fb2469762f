/* Stand-in of the host platform: what an operation reports about one record. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
