// Stand-in for Create's AllConfigs: the server config with its schematics section.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public final class AllConfigs {
    private static final CServer SERVER = new CServer();

    private AllConfigs() {}

    public static CServer server() {
        return SERVER;
    }

    public static final class CServer extends ConfigBase {
        public final CSchematics schematics = new CSchematics();

        @Override
        public void register() {
            super.register();
            schematics.register();
        }
    }

    public static final class CSchematics extends ConfigBase {
        /**
         * Only option kept; Create's section also has limits like maxSchematics and
         * schematicannonDelay.
         */
        public final ConfigInt maxSchematicPacketSize = i(1024, 256, 32767, "maxSchematicPacketSize");
    }
}
