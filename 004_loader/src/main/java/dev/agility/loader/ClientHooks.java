/*
 * Static targets of the code woven into the client and of the bridge's GameHooks. Each forwards to
 * the LoaderRuntime that the agent installed.
 */
package dev.agility.loader;

import dev.agility.api.ui.Canvas;

public final class ClientHooks {
    /**
     * The runtime field is volatile so hooks on any thread see the value install stored; every
     * hook dereferences it, so a hook that fires before install throws a NullPointerException.
     */
    private static volatile LoaderRuntime runtime;

    private ClientHooks() {
    }

    static void install(LoaderRuntime value) {
        runtime = value;
    }

    public static void afterTick() {
        runtime.tick();
    }

    public static void afterFrame() {
        runtime.frame();
    }

    /**
     * Passes the runtime's boolean straight back to the woven call site. The hook itself neither
     * reads nor changes it.
     */
    public static boolean key(int key, int scancode, int action, int modifiers) {
        return runtime.key(key, scancode, action, modifiers);
    }

    public static void hud(Canvas canvas) {
        runtime.hud(canvas);
    }

    /**
     * The same method serves both directions, and outbound tells them apart. The runtime's boolean
     * answer is returned to the caller unchanged.
     */
    public static boolean packet(Object connection, Object packet, boolean outbound) {
        return runtime.packet(connection, packet, outbound);
    }

    public static void worldRender(Object renderer, Object camera) {
        runtime.worldRender(renderer, camera);
    }

    /**
     * The camera position arrives as three doubles next to the camera object. They are forwarded
     * in the same order, as are the untyped pose stack and buffer source.
     */
    public static void entityRender(Object entity, Object camera, double cameraX, double cameraY, double cameraZ,
                                    Object poseStack, Object bufferSource) {
        runtime.entityRender(entity, camera, cameraX, cameraY, cameraZ, poseStack, bufferSource);
    }
}
