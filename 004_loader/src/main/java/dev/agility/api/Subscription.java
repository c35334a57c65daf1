/*
 * A live registration. Closing it stops further calls; a callback that fails is closed by the
 * loader, after which isActive is false.
 */
package dev.agility.api;

public interface Subscription {
    boolean isActive();
    void close();
}
