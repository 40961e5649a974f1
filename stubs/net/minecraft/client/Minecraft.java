/*
 * Stand-in for the game client: the screen holder, font, clipboard, particle engine, camera and
 * sound manager, the player and level while in a world, the connection, and the task queue that
 * the stand-in game runs once per tick.
 */
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener value) {
        connection = value;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Runs the task on the next tick. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task at once, since the stand-in has only the client thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Runs the tasks queued before this call. */
    public void runTasks() {
        for (int pending = tasks.size(); pending > 0; pending--) tasks.poll().run();
    }
}
