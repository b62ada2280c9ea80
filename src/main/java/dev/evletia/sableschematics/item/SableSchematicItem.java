package dev.evletia.sableschematics.item;

import com.simibubi.create.content.schematics.SchematicItem;

/**
 * The Sable schematic: a Create schematic item whose build file also carries the ships. Create's
 * tools accept it through the mod's mixins.
 */
public class SableSchematicItem extends SchematicItem {
    public SableSchematicItem(Properties properties) {
        super(properties);
    }
}
