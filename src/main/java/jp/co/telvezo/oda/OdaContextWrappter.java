/*
 * Chooses among several device-access means by asking each one, in array order, whether it is
 * usable, so the array order sets the priority.
 */
package jp.co.telvezo.oda;

/**
 * IOdaContext の配列に対する操作です。
 */
public class OdaContextWrappter {

    public static boolean hasAvailable(IOdaContext[] contexts) {
        return findFirstAvailable(contexts) != null;
    }

    /**
     * @return 配列の順で最初に使える IOdaContext。無ければ null。
     */
    public static IOdaContext findFirstAvailable(IOdaContext[] contexts) {
        // A null array, and null entries within it, are skipped, so the result is null rather than
        // an exception.
        if (contexts != null) {
            for (IOdaContext context : contexts) {
                if (context != null && context.isAvailable()) {
                    return context;
                }
            }
        }
        return null;
    }
}
