/*
 * ModLauncher transformation service that acts only when the launch target looks like a dedicated
 * server. In initialize it resets the report, optionally settles and applies quarantine of
 * client-only mod files, and scans the mods folder into ownership and Mixin-protection indexes. It
 * then registers the failure registry and error handler, and replaces the Mixin service's bytecode
 * provider with an intercepting wrapper built from those objects. The installed flag lets both
 * initialize and onLoad request the installation, while only the first call replaces the provider.
 * transformers adds a class quarantine transformer only when ordinary-class handling is enabled.
 */
package cn.renralia.client_mixin_intercept.transform;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

public final class ClientMixinInterceptTransformationService implements ITransformationService {
    public static final Logger LOGGER = LoggerFactory.getLogger("ClientMixinIntercept");

    /**
     * Set only in initialize; while it is false, onLoad and transformers do nothing, so the guard
     * is never built from unset indexes.
     */
    private boolean dedicatedServer;
    private Path gameDirectory;
    private ModOwnershipIndex ownershipIndex;
    private MixinProtectionIndex protectionIndex;
    private ClientMixinReport report;
    private ClientModQuarantine clientModQuarantine;
    private boolean installed;
    private boolean normalClassHandling;

    @Override
    public String name() {
        return "client_mixin_intercept";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // A missing launch target becomes the empty string, which is not a server target.
        String launchTarget = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        dedicatedServer = isDedicatedServerTarget(launchTarget);
        if (!dedicatedServer) {
            LOGGER.debug("Mixin client-target guard is disabled for launch target {}", launchTarget);
            return;
        }

        // Without a GAMEDIR property, the absolute current directory is used.
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .orElseGet(() -> Path.of(".").toAbsolutePath().normalize());
        report = new ClientMixinReport(gameDirectory.resolve("ClientMixinMod.txt"));
        // The report must exist and be emptied before quarantine restoration or scanning records
        // anything into it.
        report.reset();
        normalClassHandling = NormalClassHandlingConfig.load(gameDirectory);
        if (normalClassHandling) {
            // Settle pending quarantine state before the mods folder is scanned.
            ClientModQuarantine.restoreAndApplyPending(gameDirectory, report);
        }
        ownershipIndex = ModOwnershipIndex.scan(gameDirectory.resolve("mods"), normalClassHandling);
        if (normalClassHandling) {
            clientModQuarantine = new ClientModQuarantine(gameDirectory, ownershipIndex, report);
            // When quarantine returns true, the mods folder is rescanned so that ownership matches
            // the files that remain, and the quarantine is rebuilt on the new index.
            if (clientModQuarantine.quarantineDeclaredClientMods()) {
                ownershipIndex = ModOwnershipIndex.scan(gameDirectory.resolve("mods"), true);
                clientModQuarantine = new ClientModQuarantine(gameDirectory, ownershipIndex, report);
            }
        }
        // Scanned after quarantine, so it reflects the final contents of the mods folder.
        protectionIndex = MixinProtectionIndex.scan(gameDirectory.resolve("mods"));
        DirectMixinFailureRegistry.initialize(report);
        Mixins.registerErrorHandlerClass(ClientMixinErrorHandler.class.getName());

        LOGGER.info("Client Mixin interception enabled; report: {}", report.path());
        LOGGER.info("Ordinary client-mod quarantine is {}", normalClassHandling ? "enabled" : "disabled");
        installMixinGuard();
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException {
        if (!dedicatedServer) return;
        installMixinGuard();
    }

    private void installMixinGuard() {
        if (installed) {
            return;
        }
        try {
            IMixinService mixinService = MixinService.getService();
            IClassBytecodeProvider originalProvider = mixinService.getBytecodeProvider();
            // A provider that is already wrapped is not wrapped again; only the flag is set.
            if (originalProvider instanceof InterceptingMixinBytecodeProvider) {
                installed = true;
                return;
            }

            // Replace the service's bytecode provider with the intercepting wrapper.
            Field providerField = findProviderField(mixinService.getClass());
            providerField.setAccessible(true);
            providerField.set(mixinService, new InterceptingMixinBytecodeProvider(
                    originalProvider, ownershipIndex, protectionIndex, report, clientModQuarantine));
            installed = true;
            LOGGER.info("Installed the dedicated-server Mixin client-target guard");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any failure propagates out of initialize or onLoad as an IllegalStateException.
            throw new IllegalStateException("Unable to install the client Mixin interception service", exception);
        }
    }

    @Override
    public List<ITransformer> transformers() {
        // The quarantine transformer needs both the index and the quarantine, which exist only
        // when handling was enabled in initialize.
        if (!dedicatedServer || !normalClassHandling || ownershipIndex == null || clientModQuarantine == null) {
            return List.of();
        }
        return List.of(new ModClassQuarantineTransformer(ownershipIndex, clientModQuarantine));
    }

    private static boolean isDedicatedServerTarget(String launchTarget) {
        String normalized = launchTarget.toLowerCase(Locale.ROOT);
        // For example, 'forgeserver' passes and 'forgeclient' fails. Any target containing 'data'
        // also fails, even if it contains 'server'.
        return normalized.contains("server") && !normalized.contains("data");
    }

    private static Field findProviderField(Class<?> serviceClass) throws NoSuchFieldException {
        // Walks from the runtime class up through its superclasses, so a field declared in a
        // parent service class is also found.
        for (Class<?> current = serviceClass; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (IClassBytecodeProvider.class.isAssignableFrom(field.getType())) {
                    return field;
                }
            }
        }
        throw new NoSuchFieldException("IClassBytecodeProvider field in " + serviceClass.getName());
    }
}
