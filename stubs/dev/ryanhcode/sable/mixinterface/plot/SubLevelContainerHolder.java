// Stand-in for Sable's SubLevelContainerHolder, the interface Sable's mixin adds to each level.
package dev.ryanhcode.sable.mixinterface.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

public interface SubLevelContainerHolder {
    SubLevelContainer sable$getPlotContainer();
}
