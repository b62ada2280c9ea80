// Stand-in for catnip's ConfigBase: config values that must be registered before use; setting one
// saves it (here: counts the writes).
package net.createmod.catnip.config;

public abstract class ConfigBase {
    private boolean registered;
    private int saves;

    protected ConfigInt i(int current, int min, int max, String name) {
        return new ConfigInt(current, min, max, name);
    }

    public void register() {
        registered = true;
    }

    public int saves() {
        return saves;
    }

    public class ConfigInt {
        private final int min, max;
        private final String name;
        private int value;

        ConfigInt(int value, int min, int max, String name) {
            this.value = value;
            this.min = min;
            this.max = max;
            this.name = name;
        }

        public Integer get() {
            if (!registered) throw new AssertionError("Config " + name + " was read before it was registered");
            return value;
        }

        public void set(Integer value) {
            if (!registered) throw new AssertionError("Config " + name + " was set before it was registered");
            if (value < min || value > max) throw new IllegalArgumentException(name + " out of range: " + value);
            this.value = value;
            saves++;
        }
    }
}
