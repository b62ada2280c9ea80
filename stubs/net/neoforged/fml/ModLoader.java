// Stand-in for NeoForge's mod loading, run inside the woven class loader: loads Create and Sable
// (their blocks, items and configs), constructs each @Mod class with a mod bus, registers each
// @EventBusSubscriber class on the game bus, posts the mod's lifecycle events (RegisterEvent and
// RegisterPayloadHandlersEvent on the mod bus; ServerAboutToStartEvent and RegisterCommandsEvent
// on the game bus, for the integrated server it starts), loads every mixin target class and
// reports what got registered.
package net.neoforged.fml;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.fml.loading.StandInMixinService;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    public static final List<String> MOD_CLASSES = new ArrayList<>();
    public static final List<String> SUBSCRIBERS = new ArrayList<>();

    private ModLoader() {}

    public static List<String> loadMods() throws Exception {
        // Create and Sable load first: their blocks, items and configs.
        for (Class<?> type : List.of(AllBlocks.class, AllItems.class)) Class.forName(type.getName(), true, type.getClassLoader());
        AllConfigs.server().register();
        Path root = Path.of(ModLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        scan(root);
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (String name : MOD_CLASSES) Class.forName(name, true, loader).getConstructor(IEventBus.class).newInstance(modBus);
        for (String name : SUBSCRIBERS) NeoForge.EVENT_BUS.register(Class.forName(name, true, loader));
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        for (var config : StandInLauncher.CONFIGS) for (String target : config.getTargets()) Class.forName(target, true, loader);

        List<String> report = new ArrayList<>();
        report.add("Mods: " + MOD_CLASSES);
        BuiltInRegistries.ITEM.entries().keySet().stream().filter(id -> !id.getNamespace().equals("minecraft") && !id.getNamespace().equals("create"))
            .forEach(id -> report.add("Item: " + id));
        PayloadRegistrar.TO_SERVER.keySet().forEach(id -> report.add("Payload to server: " + id));
        PayloadRegistrar.TO_CLIENT.keySet().forEach(id -> report.add("Payload to client: " + id));
        server.getCommands().getDispatcher().getRoot().getChildren().forEach(node -> report.add("Command: /" + node.getName()));
        SUBSCRIBERS.forEach(name -> report.add("Subscriber: " + name));
        StandInMixinService.APPLIED.forEach((target, mixins) -> report.add("Mixins applied to " + target + ": " + mixins));
        return report;
    }

    /** Reads the annotations of every class under the mod's folder without loading the classes. */
    private static void scan(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                ClassNode node = new ClassNode();
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    String name = node.name.replace('/', '.');
                    if (annotation.desc.equals("Lnet/neoforged/fml/common/Mod;")) MOD_CLASSES.add(name);
                    if (annotation.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) SUBSCRIBERS.add(name);
                }
            }
        }
    }
}
