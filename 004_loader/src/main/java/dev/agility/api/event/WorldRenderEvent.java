/*
 * The world being rendered: the game's level renderer and camera.
 */
package dev.agility.api.event;

public record WorldRenderEvent(Object renderer, Object camera) {
}
