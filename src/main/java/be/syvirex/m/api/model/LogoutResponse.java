/*
 * Holds the logout API response. It counts as successful only when the base error check passes and
 * an inner result exists with success equal to 1.
 */
package be.syvirex.m.api.model;

public class LogoutResponse extends BaseResponse {

    public LogoutResponseInner result;

    @Override
    public boolean isSuccessful() {
        // The null check comes before reading result.success, so a missing result gives false
        // instead of NullPointerException.
        return super.isSuccessful() && result != null && result.success == 1;
    }

    @Override
    public String toString() {
        return "LogoutResponse{" +
                "error=" + error +
                ", error_codes=" + error_codes +
                ", result=" + result +
                '}';
    }

    public static class LogoutResponseInner {
        public int success;

        @Override
        public String toString() {
            return "LogoutResponseInner{" +
                    "success=" + success +
                    '}';
        }
    }
}
