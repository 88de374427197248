package rxlifecycle;

/**
 * Unchecked, since it extends IllegalStateException. RxFunctions.isOutsideScope turns this type
 * into true instead of passing it on.
 */
public class OutsideScopeException extends IllegalStateException {
    public OutsideScopeException(String msg) {
        super(msg);
    }
}
