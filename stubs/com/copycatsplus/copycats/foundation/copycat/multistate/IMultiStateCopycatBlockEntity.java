// Stand-in for Copycats+'s IMultiStateCopycatBlockEntity.
package com.copycatsplus.copycats.foundation.copycat.multistate;

public interface IMultiStateCopycatBlockEntity {
}
