/* Stand-in for JavaSteam's EOSType: the client OS named in a sign-in. */
package in.dragonbra.javasteam.enums;

public enum EOSType {
    Windows10
}
