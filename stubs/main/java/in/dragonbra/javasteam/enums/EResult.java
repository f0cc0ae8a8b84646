/* Stand-in for JavaSteam's EResult: the logon results the in-process Steam stand-in gives. */
package in.dragonbra.javasteam.enums;

public enum EResult {
    OK,
    AccessDenied
}
