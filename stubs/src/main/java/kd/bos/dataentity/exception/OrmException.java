/*
 * Stand-in of the host platform: a failure of the ORM.
 */
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {

    public OrmException(String message) {
        super(message);
    }
}
