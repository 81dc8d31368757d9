/*
 * Builds the one-line summary of handled mods in Chinese or English. The language is chosen by
 * time zone: the user.timezone system property when it parses, otherwise the JVM default zone.
 */
package cn.renralia.client_mixin_intercept.report;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Set;

public final class LocalizedSummary {
    private static final Set<String> CHINESE_ZONE_IDS = Set.of(
            "asia/shanghai",
            "asia/chongqing",
            "asia/chungking",
            "asia/hong_kong",
            "asia/macau",
            "asia/macao",
            "asia/taipei",
            "asia/urumqi",
            "prc",
            "ctt");

    private LocalizedSummary() {
    }

    public static String message(int count) {
        return message(count, effectiveZoneId());
    }

    public static ZoneId effectiveZoneId() {
        String jvmOverride = System.getProperty("user.timezone");
        if (jvmOverride != null && !jvmOverride.isBlank()) {
            try {
                // SHORT_IDS lets three-letter aliases such as CTT resolve; an unknown or malformed
                // value throws and falls through to the default zone.
                return ZoneId.of(jvmOverride, ZoneId.SHORT_IDS);
            } catch (RuntimeException ignored) {
                // Fall back to the default zone below
            }
        }
        return ZoneId.systemDefault();
    }

    public static String message(int count, ZoneId zoneId) {
        if (useChinese(zoneId)) {
            return "已处理 " + count + " 个包含可能导致服务端崩溃的 Mixin 或普通类的模组，详情查看 ClientMixinMod.txt！";
        }
        return "Handled " + count + " mod(s) containing Mixins or normal classes that could crash " +
                "the dedicated server. See ClientMixinMod.txt for details!";
    }

    public static boolean useChinese(ZoneId zoneId) {
        String id = zoneId.getId().toLowerCase(Locale.ROOT);
        if (CHINESE_ZONE_IDS.contains(id)) {
            return true;
        }

        // Fixed-offset zones such as GMT+08:00 count as Chinese. Region zones that are not in the
        // set, such as Asia/Singapore, do not, even at the same offset, because their rules are
        // not fixed.
        return zoneId.getRules().isFixedOffset() &&
                zoneId.getRules().getOffset(Instant.now()).equals(ZoneOffset.ofHours(8));
    }
}
