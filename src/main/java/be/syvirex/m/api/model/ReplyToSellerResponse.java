/*
 * Succeeds only when the base check passes and result is exactly "message sent"; the comparison is
 * case-sensitive and returns false for a null result.
 */
package be.syvirex.m.api.model;

public class ReplyToSellerResponse extends BaseResponse {

    private String result;

    @Override
    public boolean isSuccessful() {
        return super.isSuccessful() && "message sent".equals(result);
    }
}
