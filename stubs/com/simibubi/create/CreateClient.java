// Stand-in for Create's client entry point: its schematic handlers.
package com.simibubi.create;

import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;
import com.simibubi.create.content.schematics.client.SchematicHandler;

/**
 * Create's class holds many more client handlers.
 */
public final class CreateClient {
    public static final SchematicAndQuillHandler SCHEMATIC_AND_QUILL_HANDLER = new SchematicAndQuillHandler();
    public static final SchematicHandler SCHEMATIC_HANDLER = new SchematicHandler();

    private CreateClient() {}
}
