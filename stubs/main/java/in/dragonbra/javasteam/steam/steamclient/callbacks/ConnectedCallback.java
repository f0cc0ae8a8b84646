/* Stand-in for JavaSteam's ConnectedCallback: the client is connected. */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class ConnectedCallback {
}
