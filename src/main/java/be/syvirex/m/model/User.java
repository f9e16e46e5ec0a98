/*
 * Account value with a name, an email, a numeric uid and an encrypted uid string. Two users are
 * equal only when all four fields match. JSON conversion uses a new Jackson ObjectMapper on each
 * call, and both directions wrap Jackson's IOException in an unchecked IllegalArgumentException.
 */
package be.syvirex.m.model;

import be.syvirex.m.Logger;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.map.ObjectMapper;

public class User implements Serializable {

    private String name;
    private String email;
    private int uid;
    private String encryptedUidForDfp;

    /**
     * fromJson relies on this no-argument constructor, because its ObjectMapper creates the
     * instance before filling in the fields.
     */
    public User() {}

    public User(String name, int uid) {
        this(name, uid, null);
    }

    /**
     * The email is not a constructor argument and stays null until setEmail is called.
     */
    public User(String name, int uid, String encryptedUidForDfp) {
        this.name = name;
        this.uid = uid;
        this.encryptedUidForDfp = encryptedUidForDfp;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getUid() {
        return uid;
    }

    public String getEncryptedUidForDfp() {
        return encryptedUidForDfp;
    }

    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (IOException e) {
            // Serialization failure becomes unchecked, so callers of toJson need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public static User fromJson(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, User.class);
        } catch (IOException e) {
            // Both the log line and the exception message include the raw JSON text that failed to
            // parse.
            Logger.e("TWH", "Cannot parse json to User: " + json, e);
            throw new IllegalArgumentException("Cannot parse json to User: " + json);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof User) {
            User other = (User) o;
            if (uid == other.uid
                    && (email != null ? email.equals(other.email) : other.email == null)
                    && (name != null ? name.equals(other.name) : other.name == null)
                    && (encryptedUidForDfp != null ? encryptedUidForDfp.equals(other.encryptedUidForDfp) : other.encryptedUidForDfp == null))
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal users hash equally. For
        // example, with uid 5 and every string null, the steps give 0, 0, 5 and then 31 * 5 = 155.
        final int prime = 31;
        int result = 0;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + uid;
        result = prime * result + ((encryptedUidForDfp == null) ? 0 : encryptedUidForDfp.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "User{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", uid=" + uid +
                ", encryptedUidForDfp=" + encryptedUidForDfp +
                '}';
    }
}
