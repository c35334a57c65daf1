/*
 * Key codes between the game's SDL3 numbers and the API's GLFW numbers, both ways, with actions
 * and modifier bits.
 */
package dev.agility.bridge;

import com.mojang.blaze3d.platform.InputConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLKeycode;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KeyCodesTest {
    /**
     * Each row converts both ways: 65 and 97 differ only in case, 48 stays the same, and 256 lies
     * outside the printable range, so it goes through the named table.
     */
    @ParameterizedTest
    @CsvSource({
        "65, 97",
        "48, 48",
        "256, 27",
    })
    void convertsBothWays(int glfw, int sdl) {
        assertEquals(sdl, KeyCodes.toSdl(glfw));
        assertEquals(glfw, KeyCodes.toGlfw(sdl));
    }

    @Test
    void reportsKeysWithoutACounterpart() {
        // The two sides report a missing counterpart with different values, NONE and
        // GLFW_KEY_UNKNOWN.
        assertEquals(KeyCodes.NONE, KeyCodes.toSdl(GLFW.GLFW_KEY_WORLD_1));
        assertEquals(GLFW.GLFW_KEY_UNKNOWN, KeyCodes.toGlfw(SDLKeycode.SDLK_LEFTBRACE));
    }

    @Test
    void convertsActionsAndModifiers() {
        assertEquals(GLFW.GLFW_RELEASE, KeyCodes.action(InputConstants.RELEASE));
        // PRESS is not matched by name and reaches GLFW_PRESS through the default branch.
        assertEquals(GLFW.GLFW_PRESS, KeyCodes.action(InputConstants.PRESS));
        assertEquals(GLFW.GLFW_REPEAT, KeyCodes.action(InputConstants.REPEAT));
        // Mixing right and left variants checks that either side of a group sets the one GLFW bit.
        assertEquals(GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_ALT, KeyCodes.modifiers(SDLKeycode.SDL_KMOD_RSHIFT | SDLKeycode.SDL_KMOD_LALT));
        assertEquals(GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER | GLFW.GLFW_MOD_CAPS_LOCK | GLFW.GLFW_MOD_NUM_LOCK,
                KeyCodes.modifiers(SDLKeycode.SDL_KMOD_LCTRL | SDLKeycode.SDL_KMOD_RGUI | SDLKeycode.SDL_KMOD_CAPS | SDLKeycode.SDL_KMOD_NUM));
        // MODE belongs to no group, so nothing is set.
        assertEquals(0, KeyCodes.modifiers(SDLKeycode.SDL_KMOD_MODE));
    }
}
