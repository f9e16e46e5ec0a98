/*
 * Jackson-mapped API error payload: an api_base_error object holding the HTTP status code and a
 * list of error entries, each with a code and a message.
 */
package nl.brisabex.android.capi;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApiError {

    @JsonProperty(value = "api_base_error")
    public ApiBaseError baseError;

    public static class ApiBaseError {
        @JsonProperty(value = "http_status_code") public Integer statusCode;
        public List<Error> errors;
    }
    public static class Error {
        @JsonProperty(value = "code") public String code;
        public String message;
    }

}
