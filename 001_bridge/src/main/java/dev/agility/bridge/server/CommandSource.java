/*
 * Exposes a game command source through the API's CommandSource interface. Names, permission
 * checks and replies all go to the wrapped source.
 */
package dev.agility.bridge.server;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

final class CommandSource implements dev.agility.api.CommandSource {
    private final CommandSourceStack source;

    CommandSource(CommandSourceStack source) {
        this.source = source;
    }

    @Override
    public String name() {
        return source.getTextName();
    }

    @Override
    public Optional<UUID> player() {
        // This is empty when the source is not a player, as for the console.
        return Optional.ofNullable(source.getPlayer()).map(Entity::getUUID);
    }

    @Override
    public boolean hasPermission(int level) {
        // The check goes through server GameCompat, where level 0 always passes.
        return GameCompat.allowed(source, level);
    }

    @Override
    public void reply(String message) {
        // Messages are sent as plain literal text, with no formatting.
        source.sendSuccess(() -> Component.literal(message), false);
    }

    @Override
    public void fail(String message) {
        source.sendFailure(Component.literal(message));
    }
}
