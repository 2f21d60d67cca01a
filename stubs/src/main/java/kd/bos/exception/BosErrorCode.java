/*
 * Stand-in for the platform's BosErrorCode: the platform's error codes that the project raises.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
