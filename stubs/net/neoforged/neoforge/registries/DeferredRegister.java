// Stand-in for NeoForge's DeferredRegister: entries are created and put in the registry when the
// mod bus posts RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    private final List<Runnable> entries = new ArrayList<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public void register(IEventBus bus) {
        // Every RegisterEvent runs all entries, whereas NeoForge registers only when the event's
        // registry matches this register's.
        bus.addListener(RegisterEvent.class, event -> entries.forEach(Runnable::run));
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(namespace);
        }

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
            DeferredItem<I> holder = new DeferredItem<>(id);
            ((DeferredRegister<Item>) this).entries.add(() -> holder.value = BuiltInRegistries.ITEM.register(id, factory.get()));
            return holder;
        }
    }
}
