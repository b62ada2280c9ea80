// Stand-in for NeoForge's IFluidHandler: something that holds fluid tanks.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
    int getTanks();
}
