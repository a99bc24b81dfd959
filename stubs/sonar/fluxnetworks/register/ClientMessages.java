// Stand-in for the base mod's client-to-server messages: a network update request re-syncs the menu's client copy.
package sonar.fluxnetworks.register;

import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;

public class ClientMessages {

    public static void updateNetwork(int token, FluxNetwork network, byte type) {
        FluxMenu menu = FluxMenu.byToken(token);
        if (menu != null) {
            menu.syncFromDevice();
        }
    }
}
