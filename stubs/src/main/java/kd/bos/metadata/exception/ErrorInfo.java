/*
 * Stand-in of the host platform: a build error of a metadata; level 2 stops a publish.
 */
package kd.bos.metadata.exception;

public class ErrorInfo {

    private int level;

    private String error;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
