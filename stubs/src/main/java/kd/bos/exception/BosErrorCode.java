/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "%s");
    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "%s");
}
