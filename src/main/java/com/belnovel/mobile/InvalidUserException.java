/*
 * Checked exception whose message says either that the session user is missing or which user id is
 * invalid.
 */
package com.belnovel.mobile;

/**
 * Thrown when an action needs a session user and there is none, or it is not valid.
 */
public class InvalidUserException extends Exception {

    public InvalidUserException(User user) {
        super(user == null ? "No session user" : "Invalid user " + user.getId());
    }
}
