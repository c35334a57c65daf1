/*
 * Stand-in of the game (not the game): takes each entity to draw. There is no renderer behind it,
 * so nothing is drawn.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

public final class EntityRenderDispatcher {
    public void submit(Entity entity, Camera camera, double cameraX, double cameraY, double cameraZ) {
    }
}
