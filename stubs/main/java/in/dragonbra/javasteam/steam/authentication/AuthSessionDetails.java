/* Stand-in for JavaSteam's AuthSessionDetails: what a sign-in is begun with. */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient;

public class AuthSessionDetails {
    public SteammessagesAuthSteamclient.EAuthTokenPlatformType platformType;
    public EOSType clientOSType;
    public String deviceFriendlyName;
    public boolean persistentSession;
    public String username;
    public String password;
    public IAuthenticator authenticator;
}
