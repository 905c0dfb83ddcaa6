package com.webaction.uuid;

/**
 * Stand-in for the streaming server's identifier of compiled objects: a random UUID.
 */
public class UUID {

    private final java.util.UUID value = java.util.UUID.randomUUID();

    @Override
    public String toString() {
        return value.toString();
    }
}
