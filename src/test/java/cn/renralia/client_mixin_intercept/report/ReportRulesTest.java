/*
 * Tests two report rules. ClientMixinReport.affectedModCount counts each valid mod id in the
 * written file once and ignores other lines. LocalizedSummary picks Chinese only for China zone
 * ids and a fixed UTC+8 offset, and reads the zone from user.timezone with a fallback.
 */
package cn.renralia.client_mixin_intercept.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport.ProblemType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportRulesTest {
    @Test
    void writtenReportCountsEachValidModIdOnce(@TempDir Path directory) throws Exception {
        Path path = directory.resolve("ClientMixinMod.txt");
        ClientMixinReport report = new ClientMixinReport(path);
        report.reset();
        report.record(ProblemType.DIRECT_CLIENT_TARGET, Set.of("alpha"), "a.A");
        report.record(ProblemType.CLIENT_REFERENCE, Set.of("alpha", "beta"), "b.B");
        // alpha is recorded twice and beta once, and the empty set adds nothing, so the count is
        // 2.
        report.record(ProblemType.NORMAL_CLASS_REFERENCE, Set.of(), "c.C");
        assertEquals(2, ClientMixinReport.affectedModCount(path));

        // The three appended lines leave the count at 2, so none of them is counted as a mod id.
        Files.writeString(path, Files.readString(path) + "x\nNot_An_Id\n# gamma\n");
        assertEquals(2, ClientMixinReport.affectedModCount(path));
        report.reset();
        // reset leaves no ids behind, so the count drops to 0.
        assertEquals(0, ClientMixinReport.affectedModCount(path));
    }

    @Test
    void chineseIsChosenByChinaZonesAndFixedPlusEightOnly() {
        assertTrue(LocalizedSummary.useChinese(ZoneId.of("Asia/Shanghai")));
        assertTrue(LocalizedSummary.useChinese(ZoneId.of("PRC")));
        assertTrue(LocalizedSummary.useChinese(ZoneOffset.ofHours(8)));
        // Singapore is also UTC+8, so the choice follows the zone id rather than the current
        // offset; only a fixed +8 offset qualifies by offset alone.
        assertFalse(LocalizedSummary.useChinese(ZoneId.of("Asia/Singapore")));
        assertFalse(LocalizedSummary.useChinese(ZoneOffset.ofHours(9)));

        String before = System.getProperty("user.timezone");
        try {
            // "CTT" is one of Java's short zone ids and resolves to Asia/Shanghai; an id that
            // cannot be parsed falls back to the system default zone.
            System.setProperty("user.timezone", "CTT");
            assertEquals(ZoneId.of("Asia/Shanghai"), LocalizedSummary.effectiveZoneId());
            System.setProperty("user.timezone", "Not/AZone");
            assertEquals(ZoneId.systemDefault(), LocalizedSummary.effectiveZoneId());
        } finally {
            // The saved value is put back so later tests see the original zone.
            System.setProperty("user.timezone", before);
        }
    }
}
