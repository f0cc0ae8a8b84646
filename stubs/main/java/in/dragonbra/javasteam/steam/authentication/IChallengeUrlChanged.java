/* Stand-in for JavaSteam's listener of a QR session's new challenge URL. */
package in.dragonbra.javasteam.steam.authentication;

public interface IChallengeUrlChanged {
    void onChanged(QrAuthSession session);
}
