// Stand-in for ModLauncher's IncompatibleEnvironmentException (the host, not served by Maven Central).
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}
