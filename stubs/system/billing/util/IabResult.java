// Stand-in for the Google Play In-app Billing v3 helper's IabResult: a response code and its message.
package system.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    /** 0 (BILLING_RESPONSE_RESULT_OK) is success; every other code is a failure. */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = (message == null || message.trim().length() == 0)
                ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
