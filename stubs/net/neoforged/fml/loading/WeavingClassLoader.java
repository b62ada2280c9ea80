// Stand-in for the class loading of NeoForge's loader: the classes of the build's output folders
// (the mod, the stand-ins, the tests) are defined here, child-first, each passed through the
// Mixin transformer; JDK and jar classes (Mixin, the bus, JOML, JUnit) come from the parent, so
// there is one copy of each. The launcher's own package stays with the parent.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class WeavingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Set<String> defined = ConcurrentHashMap.newKeySet();
    private volatile IMixinTransformer transformer;

    public WeavingClassLoader(ClassLoader parent) {
        super("weaving", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    boolean isDefined(String name) {
        return defined.contains(name);
    }

    /** The raw bytes of a class in an output folder, or null for JDK and jar classes. */
    static byte[] ownClassBytes(ClassLoader parent, String name) throws IOException {
        if (name.startsWith("java.") || name.startsWith(WeavingClassLoader.class.getPackageName() + ".")) return null;
        URL url = parent.getResource(name.replace('.', '/') + ".class");
        if (url == null || !"file".equals(url.getProtocol())) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = ownClassBytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) return super.loadClass(name, resolve);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
                defined.add(name);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
