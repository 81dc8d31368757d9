// Stand-in for ModLauncher's ITransformerVotingContext (the host, not served by Maven Central): only what the mod calls.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
    String getReason();
}
