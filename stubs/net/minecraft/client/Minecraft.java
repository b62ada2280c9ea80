// Stand-in for Minecraft's client: the current screen, the client player and level, a task
// queue run on the client thread (runTasks), and the block renderer.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public int screenWidth = 427;
    public int screenHeight = 240;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, screenWidth, screenHeight);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued client tasks, as the client thread does each frame; returns how many ran. */
    public int runTasks() {
        int ran = 0;
        for (Runnable task; (task = tasks.poll()) != null; ran++) task.run();
        return ran;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }
}
