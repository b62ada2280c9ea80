// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block
// state property. Properties are equal by name, so a property read back from NBT matches the
// block's own.
package net.minecraft.world.level.block.state.properties;

import java.util.function.Function;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final Function<String, T> parser;

    public Property(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public static Property<String> named(String name) {
        return new Property<>(name, value -> value);
    }

    public String getName() { return name; }
    public T parse(String value) { return parser.apply(value); }
    public String getName(Comparable<?> value) { return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value); }

    @Override public boolean equals(Object other) { return other instanceof Property<?> p && p.name.equals(name); }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return name; }
}
