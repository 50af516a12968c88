/*
 * Tests Registry32Util against whatever registry the OS class on the classpath exposes. The
 * expected values assume a Viewer key under HKLM that holds InstallPath, has no Missing value, and
 * has exactly the subkeys Plugins and Settings, where Plugins has none of its own. The last test
 * round-trips text through native global memory using a TransferData whose STGMEDIUM is created
 * first.
 */
package com.fenrenix.win32.x86.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.internal.ole.win32.STGMEDIUM;
import org.junit.Test;

public class Registry32UtilTest {
    private static final int HKLM = Registry32Util.HKEY_LOCAL_MACHINE;
    private static final String VIEWER = "SOFTWARE\\Fenrenix\\Viewer";
    private final Registry32Util util = new Registry32Util();

    @Test
    public void getRegString() {
        assertEquals("C:\\Program Files\\Fenrenix\\Viewer",
                util.getRegString(HKLM, VIEWER, "InstallPath"));
        assertNull(util.getRegString(HKLM, VIEWER, "Missing"));
        // A missing key gives null just as a missing value does, not an error.
        assertNull(util.getRegString(HKLM, VIEWER + "\\Missing", "Version"));
    }

    @Test
    public void getSubKeys() {
        // Subkeys are expected in sorted order.
        assertArrayEquals(new String[] { "Plugins", "Settings" },
                util.getSubKeys(VIEWER));
        // A key without subkeys yields null rather than an empty array.
        assertNull(util.getSubKeys(VIEWER + "\\Plugins"));
    }

    @Test
    public void isValidSubKey() {
        assertTrue(util.isValidSubKey(HKLM, VIEWER + "\\Plugins"));
        assertFalse(util.isValidSubKey(HKLM, VIEWER + "\\Missing"));
    }

    @Test
    public void textRoundTripsThroughNativeMemory() {
        // "C:\\Temp" is 7 chars, and the two NULs make 9 chars, or 18 bytes. Reading back stops at
        // the first NUL, so the expected string has no terminator.
        char[] chars = "C:\\Temp\0\0".toCharArray();
        TransferData transferData = new TransferData();
        transferData.stgmedium = new STGMEDIUM();
        util.corecallJavaToNative(transferData, chars.length * 2, chars);
        assertEquals("C:\\Temp", util.callNativeToJava(transferData.stgmedium));
        // Storing zero bytes from an empty array must read back as null rather than an empty
        // string.
        util.corecallJavaToNative(transferData, 0, new char[0]);
        assertNull(util.callNativeToJava(transferData.stgmedium));
    }
}
