/*
 * Converts between the game's SDL3 key codes and the GLFW numbers of the API. Printable keys are
 * ASCII in both, upper case in GLFW and lower case in SDL; named keys go through a table of pairs.
 * Actions and modifier bits are converted the same way.
 */
package dev.agility.bridge;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLKeycode;

/**
 * Only static methods; the two maps are filled once during class initialization and only read
 * afterwards, so calls from any thread see the same tables.
 */
final class KeyCodes {
    /** Returned by toSdl for a GLFW key that SDL has no code for. */
    static final int NONE = -1;
    /**
     * Each row is {GLFW, SDL}; both maps are built from these rows, so one added pair converts
     * both ways, and if a code appears twice the later row wins in that direction.
     */
    private static final int[][] NAMED = {
        {GLFW.GLFW_KEY_ESCAPE, SDLKeycode.SDLK_ESCAPE},
        {GLFW.GLFW_KEY_ENTER, SDLKeycode.SDLK_RETURN},
        {GLFW.GLFW_KEY_TAB, SDLKeycode.SDLK_TAB},
        {GLFW.GLFW_KEY_BACKSPACE, SDLKeycode.SDLK_BACKSPACE},
        {GLFW.GLFW_KEY_INSERT, SDLKeycode.SDLK_INSERT},
        {GLFW.GLFW_KEY_DELETE, SDLKeycode.SDLK_DELETE},
        {GLFW.GLFW_KEY_RIGHT, SDLKeycode.SDLK_RIGHT},
        {GLFW.GLFW_KEY_LEFT, SDLKeycode.SDLK_LEFT},
        {GLFW.GLFW_KEY_DOWN, SDLKeycode.SDLK_DOWN},
        {GLFW.GLFW_KEY_UP, SDLKeycode.SDLK_UP},
        {GLFW.GLFW_KEY_PAGE_UP, SDLKeycode.SDLK_PAGEUP},
        {GLFW.GLFW_KEY_PAGE_DOWN, SDLKeycode.SDLK_PAGEDOWN},
        {GLFW.GLFW_KEY_HOME, SDLKeycode.SDLK_HOME},
        {GLFW.GLFW_KEY_END, SDLKeycode.SDLK_END},
        {GLFW.GLFW_KEY_CAPS_LOCK, SDLKeycode.SDLK_CAPSLOCK},
        {GLFW.GLFW_KEY_SCROLL_LOCK, SDLKeycode.SDLK_SCROLLLOCK},
        {GLFW.GLFW_KEY_NUM_LOCK, SDLKeycode.SDLK_NUMLOCKCLEAR},
        {GLFW.GLFW_KEY_PRINT_SCREEN, SDLKeycode.SDLK_PRINTSCREEN},
        {GLFW.GLFW_KEY_PAUSE, SDLKeycode.SDLK_PAUSE},
        {GLFW.GLFW_KEY_F1, SDLKeycode.SDLK_F1},
        {GLFW.GLFW_KEY_F2, SDLKeycode.SDLK_F2},
        {GLFW.GLFW_KEY_F3, SDLKeycode.SDLK_F3},
        {GLFW.GLFW_KEY_F4, SDLKeycode.SDLK_F4},
        {GLFW.GLFW_KEY_F5, SDLKeycode.SDLK_F5},
        {GLFW.GLFW_KEY_F6, SDLKeycode.SDLK_F6},
        {GLFW.GLFW_KEY_F7, SDLKeycode.SDLK_F7},
        {GLFW.GLFW_KEY_F8, SDLKeycode.SDLK_F8},
        {GLFW.GLFW_KEY_F9, SDLKeycode.SDLK_F9},
        {GLFW.GLFW_KEY_F10, SDLKeycode.SDLK_F10},
        {GLFW.GLFW_KEY_F11, SDLKeycode.SDLK_F11},
        {GLFW.GLFW_KEY_F12, SDLKeycode.SDLK_F12},
        {GLFW.GLFW_KEY_KP_0, SDLKeycode.SDLK_KP_0},
        {GLFW.GLFW_KEY_KP_1, SDLKeycode.SDLK_KP_1},
        {GLFW.GLFW_KEY_KP_2, SDLKeycode.SDLK_KP_2},
        {GLFW.GLFW_KEY_KP_3, SDLKeycode.SDLK_KP_3},
        {GLFW.GLFW_KEY_KP_4, SDLKeycode.SDLK_KP_4},
        {GLFW.GLFW_KEY_KP_5, SDLKeycode.SDLK_KP_5},
        {GLFW.GLFW_KEY_KP_6, SDLKeycode.SDLK_KP_6},
        {GLFW.GLFW_KEY_KP_7, SDLKeycode.SDLK_KP_7},
        {GLFW.GLFW_KEY_KP_8, SDLKeycode.SDLK_KP_8},
        {GLFW.GLFW_KEY_KP_9, SDLKeycode.SDLK_KP_9},
        {GLFW.GLFW_KEY_KP_DECIMAL, SDLKeycode.SDLK_KP_PERIOD},
        {GLFW.GLFW_KEY_KP_DIVIDE, SDLKeycode.SDLK_KP_DIVIDE},
        {GLFW.GLFW_KEY_KP_MULTIPLY, SDLKeycode.SDLK_KP_MULTIPLY},
        {GLFW.GLFW_KEY_KP_SUBTRACT, SDLKeycode.SDLK_KP_MINUS},
        {GLFW.GLFW_KEY_KP_ADD, SDLKeycode.SDLK_KP_PLUS},
        {GLFW.GLFW_KEY_KP_ENTER, SDLKeycode.SDLK_KP_ENTER},
        {GLFW.GLFW_KEY_KP_EQUAL, SDLKeycode.SDLK_KP_EQUALS},
        {GLFW.GLFW_KEY_LEFT_SHIFT, SDLKeycode.SDLK_LSHIFT},
        {GLFW.GLFW_KEY_LEFT_CONTROL, SDLKeycode.SDLK_LCTRL},
        {GLFW.GLFW_KEY_LEFT_ALT, SDLKeycode.SDLK_LALT},
        {GLFW.GLFW_KEY_LEFT_SUPER, SDLKeycode.SDLK_LGUI},
        {GLFW.GLFW_KEY_RIGHT_SHIFT, SDLKeycode.SDLK_RSHIFT},
        {GLFW.GLFW_KEY_RIGHT_CONTROL, SDLKeycode.SDLK_RCTRL},
        {GLFW.GLFW_KEY_RIGHT_ALT, SDLKeycode.SDLK_RALT},
        {GLFW.GLFW_KEY_RIGHT_SUPER, SDLKeycode.SDLK_RGUI},
        {GLFW.GLFW_KEY_MENU, SDLKeycode.SDLK_MENU},
    };
    /** SDL modifier groups and the GLFW bit each one sets. */
    private static final int[][] MODIFIERS = {
        {SDLKeycode.SDL_KMOD_SHIFT, GLFW.GLFW_MOD_SHIFT},
        {SDLKeycode.SDL_KMOD_CTRL, GLFW.GLFW_MOD_CONTROL},
        {SDLKeycode.SDL_KMOD_ALT, GLFW.GLFW_MOD_ALT},
        {SDLKeycode.SDL_KMOD_GUI, GLFW.GLFW_MOD_SUPER},
        {SDLKeycode.SDL_KMOD_CAPS, GLFW.GLFW_MOD_CAPS_LOCK},
        {SDLKeycode.SDL_KMOD_NUM, GLFW.GLFW_MOD_NUM_LOCK},
    };
    /**
     * Keyed by GLFW code; consulted only for keys outside the printable range.
     */
    private static final Map<Integer, Integer> TO_SDL = new HashMap<>();
    /**
     * Keyed by SDL code; the reverse of TO_SDL built from the same rows.
     */
    private static final Map<Integer, Integer> TO_GLFW = new HashMap<>();

    static {
        for (int[] pair : NAMED) {
            TO_SDL.put(pair[0], pair[1]);
            TO_GLFW.put(pair[1], pair[0]);
        }
    }

    /**
     * No instances.
     */
    private KeyCodes() {
    }

    /**
     * GLFW space through grave accent are ASCII, so lowering the case is the whole conversion: 65
     * ('A') gives 97, while 48 ('0') and punctuation come back unchanged. Anything else goes
     * through the table, and a key missing there, such as GLFW_KEY_WORLD_1, gives NONE.
     */
    static int toSdl(int glfwKey) {
        if (glfwKey >= GLFW.GLFW_KEY_SPACE && glfwKey <= GLFW.GLFW_KEY_GRAVE_ACCENT) {
            return Character.toLowerCase(glfwKey);
        }
        return TO_SDL.getOrDefault(glfwKey, NONE);
    }

    /**
     * SDL lower-case letters lie outside the space-to-grave range, so they need the second range,
     * and upper-casing turns 97 back into 65. Codes outside both ranges and missing from the
     * table, such as SDLK_LEFTBRACE, give GLFW_KEY_UNKNOWN rather than NONE.
     */
    static int toGlfw(int sdlKey) {
        if (sdlKey >= SDLKeycode.SDLK_SPACE && sdlKey <= SDLKeycode.SDLK_GRAVE
                || sdlKey >= SDLKeycode.SDLK_A && sdlKey <= SDLKeycode.SDLK_Z) {
            return Character.toUpperCase(sdlKey);
        }
        return TO_GLFW.getOrDefault(sdlKey, GLFW.GLFW_KEY_UNKNOWN);
    }

    /**
     * Only RELEASE and REPEAT are matched; PRESS and any unexpected value both fall to GLFW_PRESS.
     */
    static int action(int action) {
        return switch (action) {
            case InputConstants.RELEASE -> GLFW.GLFW_RELEASE;
            case InputConstants.REPEAT -> GLFW.GLFW_REPEAT;
            default -> GLFW.GLFW_PRESS;
        };
    }

    /**
     * Each SDL group constant is tested with AND, so either side's bit sets the GLFW bit:
     * RSHIFT|LALT gives SHIFT|ALT. Bits in no group, such as SDL_KMOD_MODE, are dropped, and 0
     * gives 0.
     */
    static int modifiers(int sdlModifiers) {
        int glfw = 0;
        for (int[] pair : MODIFIERS) {
            if ((sdlModifiers & pair[0]) != 0) {
                glfw |= pair[1];
            }
        }
        return glfw;
    }
}
