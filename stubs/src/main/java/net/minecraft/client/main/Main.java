/*
 * Stand-in of the game (not the game): the client console. It reads one command a line from
 * standard input and drives the stand-in client, which prints what it did; end of input or quit
 * exits. Key numbers are passed to the game as given.
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public final class Main {
    private Main() {
    }

    /**
     * Unlike the game's entry point, which parses launch options and runs the render loop until
     * the window closes, this stub takes no options and renders only when a tick command asks.
     */
    public static void main(String[] arguments) throws IOException {
        Minecraft minecraft = new Minecraft();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("quit")) {
            String[] words = line.strip().split("\\s+");
            try {
                run(minecraft, words);
            } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
                System.out.println("bad command: " + line.strip() + " (" + error.getMessage() + ")");
            }
        }
        System.out.println("quit");
        System.exit(0);
    }

    private static void run(Minecraft minecraft, String[] words) {
        switch (words[0]) {
            case "" -> { }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int index = 0; index < count; index++) {
                    minecraft.tick();
                    minecraft.runTick(true);
                }
                System.out.println("ticked " + minecraft.ticks());
            }
            case "join" -> minecraft.join("Player");
            case "leave" -> minecraft.leave();
            case "key" -> {
                int action = switch (words[1]) {
                    case "press" -> InputConstants.PRESS;
                    case "release" -> InputConstants.RELEASE;
                    case "repeat" -> InputConstants.REPEAT;
                    default -> throw new IllegalArgumentException("press, release or repeat");
                };
                int key = Integer.parseInt(words[2]);
                minecraft.getWindow().setKey(key, action != InputConstants.RELEASE);
                minecraft.keyboardHandler.keyPress(minecraft.getWindow().handle(), action, new KeyEvent(key,
                        words.length > 3 ? Integer.parseInt(words[3]) : 0, words.length > 4 ? Integer.parseInt(words[4]) : 0));
            }
            case "mouse" -> minecraft.mouseHandler.button(Integer.parseInt(words[2]), words[1].equals("press"),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "drag" -> minecraft.mouseHandler.drag(Integer.parseInt(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
            case "packet" -> {
                if (minecraft.getConnection() == null) {
                    throw new IllegalArgumentException("not connected");
                }
                if (words[1].equals("out")) {
                    minecraft.getConnection().getConnection().send(new Packet(words[2]));
                } else {
                    minecraft.getConnection().getConnection().channelRead0(null, new Packet(words[2]));
                }
            }
            case "move" -> {
                player(minecraft).moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                System.out.println("moved to " + words[1] + " " + words[2] + " " + words[3]);
            }
            case "sprint" -> {
                player(minecraft).setSprinting(words[1].equals("on"));
                System.out.println("sprinting " + words[1]);
            }
            case "equip" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(words[2])),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                stack.setDamageValue(words.length > 4 ? Integer.parseInt(words[4]) : 0);
                if (words.length > 5) {
                    stack.setMaxDamage(Integer.parseInt(words[5]));
                }
                player(minecraft).setItemSlot(EquipmentSlot.valueOf(words[1].toUpperCase(Locale.ROOT)), stack);
                System.out.println("equipped " + words[1] + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
            case "latency" -> {
                minecraft.getConnection().getPlayerInfo(player(minecraft).getUUID()).setLatency(Integer.parseInt(words[1]));
                System.out.println("latency " + words[1]);
            }
            case "hud" -> {
                minecraft.options.hideGui = words[1].equals("hide");
                System.out.println("hud " + words[1]);
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private static LocalPlayer player(Minecraft minecraft) {
        if (minecraft.player == null) {
            throw new IllegalArgumentException("not in a world");
        }
        return minecraft.player;
    }
}
