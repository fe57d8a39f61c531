package cn.callalin.weibo;

/**
 * A failed call to a sharing service; an HTTP failure's message names its status.
 */
public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, int statusCode) {
        super(message);
    }

    /**
     * Wraps any other failure, so callers need catch only this type.
     */
    public WeiboException(Throwable cause) {
        super(cause);
    }
}
