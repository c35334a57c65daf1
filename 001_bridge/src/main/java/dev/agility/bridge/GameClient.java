/*
 * Gives the shared client API read access to game state and control over which screen is shown.
 * Every public call first confirms that it runs on the client thread. Screens supplied through the
 * API are wrapped in GameScreen, which records the screen to return to. Player and armour data are
 * copied into plain snapshot objects, so callers never hold game objects.
 */
package dev.agility.bridge;

import dev.agility.api.ArmorSlot;
import dev.agility.api.ClientAccess;
import dev.agility.api.ItemView;
import dev.agility.api.PlayerSnapshot;
import dev.agility.api.ui.ClientScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class GameClient implements ClientAccess {
    private final Minecraft minecraft = Minecraft.getInstance();

    public GameClient() {
        // Construction is also restricted to the client thread, so an instance cannot be built
        // anywhere else.
        checkThread();
    }

    private void checkThread() {
        // Any call from another thread fails fast with IllegalStateException and never touches
        // game state.
        if (!minecraft.isSameThread())
            throw new IllegalStateException("Minecraft client access requires the client thread");
    }

    @Override
    public int fps() {
        checkThread();
        return minecraft.getFps();
    }

    @Override
    public boolean inWorld() {
        checkThread();
        // Both the level and the player must exist, because each is null while the game is loading
        // or in menus.
        return minecraft.level != null && minecraft.player != null;
    }

    @Override
    public boolean screenOpen() {
        checkThread();
        return GameCompat.screen() != null;
    }

    @Override
    public boolean isCurrentScreen(ClientScreen screen) {
        checkThread();
        // Wrappers are compared by delegate identity, so only the exact ClientScreen instance
        // counts as current.
        return GameCompat.screen() instanceof GameScreen view && view.delegate == screen;
    }

    @Override
    public boolean keyDown(int key) {
        checkThread();
        return GameCompat.keyDown(key);
    }

    @Override
    public boolean mouseDown(int button) {
        checkThread();
        // Buttons 0, 1 and 2 map to left, right and middle. Any other number reports false.
        return switch (button) {
            case 0 -> minecraft.mouseHandler.isLeftPressed();
            case 1 -> minecraft.mouseHandler.isRightPressed();
            case 2 -> minecraft.mouseHandler.isMiddlePressed();
            default -> false;
        };
    }

    @Override
    public void openScreen(ClientScreen screen) {
        checkThread();
        Screen current = GameCompat.screen();
        // When the current screen is already a wrapper, its own parent is reused. Opening one API
        // screen over another therefore replaces it, and closing returns to the screen beneath
        // both.
        Screen parent = current instanceof GameScreen view ? view.previous : current;
        minecraft.setScreenAndShow(new GameScreen(screen, parent));
    }

    @Override
    public void closeScreen() {
        checkThread();
        // This does nothing unless the screen on show is a wrapper.
        if (GameCompat.screen() instanceof GameScreen view) minecraft.setScreenAndShow(view.previous);
    }

    @Override
    public PlayerSnapshot player() {
        checkThread();
        LocalPlayer player = minecraft.player;
        // PlayerSnapshot.EMPTY stands for having no player or world.
        if (player == null || minecraft.level == null) return PlayerSnapshot.EMPTY;
        ClientPacketListener connection = minecraft.getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(player.getUUID());
        // Horizontal movement per tick times 20 gives blocks per second at the standard 20 ticks
        // per second. Latency is -1 when there is no connection or no tab-list entry for the
        // player.
        return new PlayerSnapshot(true, player.getX(), player.getY(), player.getZ(),
                player.getDeltaMovement().horizontalDistance() * 20.0,
                info == null ? -1 : info.getLatency(), player.isSprinting());
    }

    @Override
    public ItemView armor(ArmorSlot slot) {
        checkThread();
        if (minecraft.player == null) return ItemView.EMPTY;
        EquipmentSlot target = switch (slot) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
        };
        ItemStack stack = minecraft.player.getItemBySlot(target);
        // The id is the item's registry key. An empty slot always maps to ItemView.EMPTY.
        return stack.isEmpty() ? ItemView.EMPTY : new ItemView(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getHoverName().getString(), stack.getCount(),
                stack.getDamageValue(), stack.getMaxDamage());
    }
}
