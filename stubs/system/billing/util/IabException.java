// Stand-in for the Google Play In-app Billing v3 helper's IabException: a failure carrying its IabResult.
package system.billing.util;

public class IabException extends Exception {

    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return result;
    }
}
