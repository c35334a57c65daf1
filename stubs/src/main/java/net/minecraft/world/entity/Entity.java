/*
 * Stand-in of the game (not the game): something in the world, with its id, position and last
 * movement.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Entity {
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;

    /** Offline-mode players get the UUID derived from their name. */
    protected Entity(String name) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    /** Moves to the position; the step taken becomes the movement. */
    public void moveTo(double x, double y, double z) {
        deltaMovement = new Vec3(x - this.x, y - this.y, z - this.z);
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
