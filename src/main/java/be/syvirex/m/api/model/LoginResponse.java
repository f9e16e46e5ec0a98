/*
 * Holds the login API response. Its inner result carries the authentication token, user details
 * and a new-user flag. setResult also builds a User from the result's name, uid and dfp_uid, so
 * getUser returns null until setResult runs. Assigning the public result field directly skips
 * building the User.
 */
package be.syvirex.m.api.model;

import be.syvirex.m.model.User;

public class LoginResponse extends BaseResponse {

    public LoginResponseInner result;
    private User user;

    public User getUser() {
        return user;
    }

    public String getToken() {
        // Throws NullPointerException if result was never set.
        return result.authentication_token;
    }

    public boolean isNewUser() {
        // is_new is an int flag; only the value 1 counts as a new user.
        return result.is_new == 1;
    }

    public void setResult(LoginResponseInner result) {
        this.result = result;
        // A null result throws NullPointerException here.
        user = new User(result.name, result.uid, result.dfp_uid);
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "result=" + result +
                '}';
    }

    public static class LoginResponseInner {
        public int success;
        public String name;
        public String authentication_token;
        public int uid;
        public int is_new;
        public String dfp_uid;

        @Override
        public String toString() {
            // The output includes the authentication token.
            return "LoginResponseInner{" +
                    "success=" + success +
                    ", name='" + name + '\'' +
                    ", authentication_token='" + authentication_token + '\'' +
                    ", uid=" + uid +
                    ", dfp_uid=" + dfp_uid +
                    '}';
        }
    }
}
