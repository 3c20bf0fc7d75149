package kr.co.sysavan.unitywrapper;

/**
 * A status for Unity, such as whether the logout confirm popup opened.
 */
public class StatusResultCallback {
    final Boolean status;

    private StatusResultCallback(Boolean status) {
        this.status = status;
    }

    public static StatusResultCallback result(Boolean status) {
        return new StatusResultCallback(status);
    }
}
