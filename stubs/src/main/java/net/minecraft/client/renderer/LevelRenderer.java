/*
 * Stand-in of the game (not the game): renders the world from the camera, which here means handing
 * its entities, the player alone, to the entity dispatcher.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Level level, Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getEntityRenderDispatcher().submit(minecraft.player, camera, camera.x(), camera.y(), camera.z());
    }
}
