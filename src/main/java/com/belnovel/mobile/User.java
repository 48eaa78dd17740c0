/*
 * Immutable holder of a user's id, the only state a user has.
 */
package com.belnovel.mobile;

/**
 * The user a session belongs to.
 */
public class User {

    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
