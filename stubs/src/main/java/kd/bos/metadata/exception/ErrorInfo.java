/*
 * Stand-in for the platform's ErrorInfo: one error found when checking or saving metadata.
 */
package kd.bos.metadata.exception;

public class ErrorInfo {
    private String error;

    public ErrorInfo() {
    }

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return error;
    }
}
