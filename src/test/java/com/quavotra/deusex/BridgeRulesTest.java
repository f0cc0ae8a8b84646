/*
 * Checks two formatting rules through the host: how the bridge snapshot escapes values, and how
 * UpdateChecker parses and orders version strings.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgeRulesTest extends HostTest {
    @Test
    public void snapshotKeepsEachValueOnOneLine() throws Exception {
        start(false);
        AndroidBridge bridge = bridge();
        // Backslashes are doubled and a CRLF pair collapses to a literal \n. A null detail comes
        // out as an empty value, so every key stays on its own line.
        bridge.status = "C:\\dx\\new\r\nline 2\n";
        bridge.detail = null;
        String snapshot = QuavoTraActivity.bridgeGetSnapshot();
        assertTrue(snapshot, snapshot.contains("\nstatus=C:\\\\dx\\\\new\\nline 2\\n\ndetail=\n"));
        // The fixed line count shows that the embedded line breaks added no extra snapshot lines.
        assertEquals(25, snapshot.split("\n").length);
    }

    @Test
    public void versionsCompareByTheirFirstDottedNumber() {
        assertArrayEquals(new int[]{1, 2, 3}, UpdateChecker.parseVersion("v1.2.3-rc4"));
        // Only the first run of dotted digits counts, so 2024 wins over the later v1.5.
        assertArrayEquals(new int[]{2024}, UpdateChecker.parseVersion("build 2024 v1.5"));
        // 99999999999 does not fit in an int, so that part is read as 0.
        assertArrayEquals(new int[]{0, 1}, UpdateChecker.parseVersion("99999999999.1"));
        assertArrayEquals(new int[]{0}, UpdateChecker.parseVersion("latest"));
        assertArrayEquals(new int[]{0}, UpdateChecker.parseVersion(null));
        // Missing trailing parts count as zero, so 2 equals 2.0. Parts compare as numbers, which
        // is why 9 ranks below 10 on the last line.
        assertEquals(0, UpdateChecker.compareVersions(new int[]{2, 0}, new int[]{2}));
        assertEquals(1, UpdateChecker.compareVersions(new int[]{2, 1}, new int[]{2, 0, 9}));
        assertEquals(-1, UpdateChecker.compareVersions(new int[]{1}, new int[]{1, 0, 1}));
        assertEquals(-1, UpdateChecker.compareVersions(new int[]{1, 9}, new int[]{1, 10}));
    }
}
