/* Stand-in for JavaSteam's SteammessagesAuthSteamclient: the token platform named in a sign-in. */
package in.dragonbra.javasteam.protobufs.steamclient;

public final class SteammessagesAuthSteamclient {
    private SteammessagesAuthSteamclient() {
    }

    public enum EAuthTokenPlatformType {
        k_EAuthTokenPlatformType_SteamClient
    }
}
