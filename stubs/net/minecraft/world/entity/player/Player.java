// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: profile, inventory, game mode
// and permission level, and the chat messages shown to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final List<Component> messages = new ArrayList<>();
    protected GameType gameMode = GameType.SURVIVAL;
    protected int permissionLevel;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    /** The off hand is not modelled here. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items[inventory.selected] = stack;
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean canUseGameMasterBlocks() { return isCreative() && permissionLevel >= 2; }
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    /** What this player was shown, oldest first (the stand-in's chat and action bar). */
    public List<Component> receivedMessages() { return messages; }
}
