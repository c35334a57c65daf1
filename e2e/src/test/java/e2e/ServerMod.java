/*
 * Test mod: server ticks, stopping, players joining and leaving, commands with their rules, and
 * the server's own actions behind /act.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;
import dev.agility.api.PlayerView;
import dev.agility.api.ServerAccess;

import java.util.List;
import java.util.UUID;

public final class ServerMod implements AgilityMod {
    @Override
    public void onInitialize(ModContext context) {
        ServerAccess server = context.server();
        // Runs every second tick; after four ticks ServerTest expects this line at ticks 2 and 4.
        context.everyTicks("every", 2, tick -> System.out.println("[server] tick " + tick + " count " + server.tickCount()
                + " players " + server.playerCount() + "/" + server.maxPlayers() + " " + server.motd()));
        context.onServerStopping("stopping", () -> System.out.println("[server] stopping"));
        context.onPlayerJoin("join", player -> System.out.println("[server] joined " + player));
        context.onPlayerLeave("leave", player -> System.out.println("[server] left " + player.name()));
        // Level 0 lets anyone run /who; it reports whether the source has level 2, which
        // ServerTest expects to be true for the console and false for Steve.
        context.registerCommand("who", 0, (source, arguments) -> source.reply(source.name() + " player "
                + source.player().isPresent() + " level 2 " + source.hasPermission(2) + " [" + arguments + "]"));
        // Needs level 3, so Steve sees it as an unknown command until he is given that level.
        context.registerCommand("ban", 3, (source, arguments) -> source.fail("cannot ban " + arguments));
        context.registerCommand("boom", 0, (source, arguments) -> {
            throw new IllegalStateException("boom");
        });
        // Closed at once: ServerTest expects "/gone is disabled" until a reload, then an unknown
        // command.
        context.registerCommand("gone", 0, (source, arguments) -> source.reply("still here")).close();
        // "say" clashes with a game command and "who" was registered above; both registrations
        // throw, and their messages are printed.
        for (String taken : List.of("say", "who")) {
            try {
                context.registerCommand(taken, 0, (source, arguments) -> { });
            } catch (IllegalArgumentException refused) {
                System.out.println("[server] " + refused.getMessage());
            }
        }
        context.registerCommand("act", 0, (source, arguments) -> {
            // Splits at the first space only: "run say hi" gives "run" and "say hi".
            String[] words = arguments.split(" ", 2);
            // uuid is null when no player has that name.
            UUID uuid = server.player(words[1]).map(PlayerView::uuid).orElse(null);
            switch (words[0]) {
                case "find" -> source.reply(server.player(uuid).map(PlayerView::name).orElseThrow() + " of "
                        + server.players().stream().map(PlayerView::name).toList());
                case "message" -> source.reply("sent " + server.message(uuid, "psst"));
                case "kick" -> source.reply("kicked " + server.kick(uuid, "bye"));
                case "broadcast" -> server.broadcast(words[1]);
                // Any other first word, such as run, runs the rest as a server command.
                default -> server.runCommand(words[1]);
            }
        });
    }
}
