package com.garsavio.ob.ocsipra;

/**
 * The user part of a URI, before the '@', with its optional password (null when absent).
 */
public final class UserInfo {
    private final String user;
    private final String password;

    public UserInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
