/*
 * Draws on the HUD once a frame while the player is in a world with no screen open.
 */
package dev.agility.api.ui;

@FunctionalInterface
public interface HudCallback {
    void render(Canvas canvas) throws Exception;
}
