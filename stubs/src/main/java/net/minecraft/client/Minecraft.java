/*
 * Stand-in of the game (not the game): the client. It starts on the title screen; tick advances the
 * game and runTick renders one frame: the world when there is one, the GUI, then the open screen.
 * Everything runs on the thread that built it.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.level.Level;

import java.util.ArrayDeque;
import java.util.Deque;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    public Level level;
    public LocalPlayer player;
    private final Thread thread = Thread.currentThread();
    private final Window window = new Window();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Deque<Long> frameTimes = new ArrayDeque<>();
    private ClientPacketListener connection;
    private long ticks;

    public Minecraft() {
        instance = this;
        setScreenAndShow(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public Window getWindow() {
        return window;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Frames rendered in the last second. */
    public int getFps() {
        return frameTimes.size();
    }

    public long ticks() {
        return ticks;
    }

    public void setScreenAndShow(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        System.out.println("screen " + (next == null ? "none" : next.getTitle().getString()));
    }

    public void join(String name) {
        level = new Level("minecraft:overworld");
        player = new LocalPlayer(name);
        connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND), player.getUUID());
        System.out.println("joined " + level.dimension().identifier() + " as " + name);
        setScreenAndShow(null);
    }

    public void leave() {
        level = null;
        player = null;
        connection = null;
        System.out.println("left the world");
        setScreenAndShow(new TitleScreen());
    }

    public void tick() {
        ticks++;
    }

    /**
     * Unlike the game's runTick, which also runs as many game ticks as its timer has due, this
     * stub renders one frame only, so tick must be called on its own.
     */
    public void runTick(boolean renderLevel) {
        long now = System.nanoTime();
        frameTimes.addLast(now);
        while (now - frameTimes.getFirst() > 1_000_000_000L) {
            frameTimes.removeFirst();
        }
        // The GUI size here is always 320 by 240, where the game takes it from the window's scaled
        // size.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
        if (renderLevel && level != null) {
            levelRenderer.renderLevel(deltaTracker, false, level, new Camera(player.getX(), player.getY() + 1.62, player.getZ()));
        }
        gui.render(graphics, deltaTracker);
        if (screen != null) {
            screen.render(graphics, (int) mouseHandler.x, (int) mouseHandler.y, 1.0F);
        }
    }
}
