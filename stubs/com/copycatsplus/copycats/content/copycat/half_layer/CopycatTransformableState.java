// Stand-in for Copycats+'s CopycatTransformableState: the property values of a copycat state,
// carried through a structure transform.
package com.copycatsplus.copycats.content.copycat.half_layer;

import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public record CopycatTransformableState(Map<Property<?>, Comparable<?>> values) {
    public CopycatTransformableState transform(StructureTransform transform) {
        return new CopycatTransformableState(values);
    }
}
