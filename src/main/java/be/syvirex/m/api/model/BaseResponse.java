/*
 * Holds the fields every API response shares. Success is judged only by error_codes being absent,
 * so an error message on its own does not make a response unsuccessful.
 */
package be.syvirex.m.api.model;

import java.util.List;

public class BaseResponse {
    public String error;
    public String next_page;
    public List<String> error_codes;

    public boolean isSuccessful() {
        // An empty but non-null error_codes list still counts as failure.
        return error_codes == null;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "error='" + error + '\'' +
                ", error_codes=" + error_codes +
                '}';
    }
}
