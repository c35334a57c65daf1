/*
 * One entity being rendered, with the camera, its position and the game's render state objects.
 */
package dev.agility.api.event;

public record EntityRenderEvent(Object entity, Object camera, double cameraX, double cameraY, double cameraZ,
                                Object poseStack, Object bufferSource) {
}
