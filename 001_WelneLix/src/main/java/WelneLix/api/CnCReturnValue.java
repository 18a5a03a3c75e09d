/*
 * Two shared sentinel instances, with no fields, signal success or failure.
 */
package WelneLix.api;

public class CnCReturnValue {
    public static final CnCReturnValue Success = new CnCReturnValue();
    public static final CnCReturnValue Failure = new CnCReturnValue();
}
