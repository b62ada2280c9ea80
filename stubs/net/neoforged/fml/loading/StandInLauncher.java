// Stand-in for NeoForge's loader start: boots Mixin with the mixin config that the mod's
// neoforge.mods.toml names, moves the Mixin environment to its default phase, and loads the mods
// through ModLoader inside the weaving class loader; then prints what got registered. Given a
// class name as argument, it runs that class's main inside the same woven world afterwards.
package net.neoforged.fml.loading;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;

public final class StandInLauncher {
    private static WeavingClassLoader loader;
    private static List<String> report;
    /** The mod's mixin configs, kept before Mixin takes them off its queue on selecting them. */
    public static final List<IMixinConfig> CONFIGS = new ArrayList<>();

    private StandInLauncher() {}

    public static void main(String[] args) throws Exception {
        ClassLoader woven = boot();
        report.forEach(line -> System.out.println("[Stand-in host] " + line));
        if (args.length > 0 && !args[0].isBlank()) {
            Method main = Class.forName(args[0], true, woven).getMethod("main", String[].class);
            main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /** Boots once per JVM and returns the weaving class loader, also set as the thread's context loader. */
    @SuppressWarnings("unchecked")
    public static synchronized ClassLoader boot() throws Exception {
        if (loader == null) {
            ClassLoader parent = StandInLauncher.class.getClassLoader();
            loader = new WeavingClassLoader(parent);
            StandInMixinService.loader = loader;
            System.setProperty("mixin.service", StandInMixinService.class.getName());
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            MixinBootstrap.init();
            Mixins.addConfiguration(mixinConfig(parent));
            Mixins.getConfigs().forEach(config -> CONFIGS.add(config.getConfig()));
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            Thread.currentThread().setContextClassLoader(loader);
            report = (List<String>) Class.forName("net.neoforged.fml.ModLoader", true, loader).getMethod("loadMods").invoke(null);
        }
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }

    private static String mixinConfig(ClassLoader parent) throws Exception {
        try (InputStream in = parent.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            Matcher matcher = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) throw new IllegalStateException("neoforge.mods.toml names no mixin config");
            return matcher.group(1);
        }
    }
}
