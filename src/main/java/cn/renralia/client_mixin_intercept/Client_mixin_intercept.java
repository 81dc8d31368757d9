/*
 * On a dedicated server, the constructor reads the ClientMixinMod.txt report in the game
 * directory, counts the distinct mod ids it lists, and logs the localized summary between two
 * separator lines. On any other distribution it does nothing.
 */
package cn.renralia.client_mixin_intercept;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;
import cn.renralia.client_mixin_intercept.report.LocalizedSummary;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(Client_mixin_intercept.MODID)
public final class Client_mixin_intercept {
    public static final String MODID = "client_mixin_intercept";

    private static final Logger LOGGER = LogUtils.getLogger();

    public Client_mixin_intercept() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            Path report = FMLPaths.GAMEDIR.get().resolve("ClientMixinMod.txt");
            // A missing or unreadable report gives a count of zero, so the summary is still
            // logged, with 0.
            int count = ClientMixinReport.affectedModCount(report);
            String message = LocalizedSummary.message(count);
            LOGGER.warn("============================================================");
            LOGGER.warn(message);
            LOGGER.warn("============================================================");
        }
    }
}
