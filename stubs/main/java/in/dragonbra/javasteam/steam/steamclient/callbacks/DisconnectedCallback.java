/* Stand-in for JavaSteam's DisconnectedCallback: the session ended. */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class DisconnectedCallback {
    private final boolean userInitiated;

    public DisconnectedCallback(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }
}
