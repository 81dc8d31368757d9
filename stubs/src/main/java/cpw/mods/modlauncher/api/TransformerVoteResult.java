// Stand-in for ModLauncher's TransformerVoteResult (the host, not served by Maven Central): only what the mod uses.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    /**
     * Only YES here; ModLauncher's enum also has NO, REJECT and DEFER.
     */
    YES
}
