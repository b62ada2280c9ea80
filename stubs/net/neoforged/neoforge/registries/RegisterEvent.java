// Stand-in for NeoForge's RegisterEvent: the mod-bus event on which deferred registers add their entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
