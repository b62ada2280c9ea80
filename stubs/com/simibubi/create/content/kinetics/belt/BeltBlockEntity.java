// Stand-in for Create's BeltBlockEntity: only its casing type is used.
package com.simibubi.create.content.kinetics.belt;

public class BeltBlockEntity {
    public enum CasingType {
        NONE, ANDESITE, BRASS
    }
}
