// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission
// level, and the feedback they were sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(Vec3 position, ServerLevel level, int permissionLevel) {
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    /**
     * Ignores broadcast, which in Minecraft also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { feedback.add(message.get()); }
    public List<Component> feedback() { return feedback; }
}
