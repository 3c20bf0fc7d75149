package kr.co.sysavan.unitywrapper;

/**
 * A boolean result for Unity, such as the kids lock's.
 */
public class BooleanResultCallback {
    final boolean result;

    private BooleanResultCallback(boolean result) {
        this.result = result;
    }

    public static BooleanResultCallback result(boolean result) {
        return new BooleanResultCallback(result);
    }
}
