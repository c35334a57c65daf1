/*
 * Stand-in of the game (not the game): the dedicated server console. It reads one command a line
 * from standard input and drives the stand-in server, which prints what it did; stop or end of
 * input stops the server and exits.
 */
package net.minecraft.server;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Splits each stripped line into at most three words, so the third word of as or packet keeps its
 * spaces. A slash line goes whole to the command dispatcher, and a bad number, an unknown player
 * or a missing word prints bad command before reading goes on. The arguments are ignored, unlike
 * the game's server, which parses its options.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] arguments) throws IOException {
        MinecraftServer server = new MinecraftServer("A Minecraft Server");
        System.out.println("server started");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
            String[] words = line.strip().split("\\s+", 3);
            try {
                run(server, line.strip(), words);
            } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
                System.out.println("bad command: " + line.strip() + " (" + error.getMessage() + ")");
            }
        }
        server.stopServer();
        System.exit(0);
    }

    private static void run(MinecraftServer server, String line, String[] words) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "" -> { }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int index = 0; index < count; index++) {
                    server.tickServer(() -> true);
                }
                System.out.println("ticked " + server.getTickCount());
            }
            case "join" -> server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND),
                    new ServerPlayer(server, words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "leave" -> server.getPlayerList().remove(player(server, words[1]));
            case "op" -> {
                player(server, words[1]).setPermissionLevel(Integer.parseInt(words[2]));
                System.out.println(words[1] + " has operator level " + words[2]);
            }
            case "as" -> server.getCommands().performPrefixedCommand(player(server, words[1]).createCommandSourceStack(), words[2]);
            case "packet" -> {
                if (server.getPlayerList().getPlayerCount() == 0) {
                    throw new IllegalArgumentException("no player is connected");
                }
                Connection connection = server.getPlayerList().getPlayers().getFirst().connection.getConnection();
                if (words[1].equals("out")) {
                    connection.send(new Packet(words[2]));
                } else {
                    connection.channelRead0(null, new Packet(words[2]));
                }
            }
            case "reload" -> server.reloadCommands();
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }
}
