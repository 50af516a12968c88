/*
 * Stand-in for Windows behind SWT's OS: the registry comes from the .reg file
 * named by the property "registry", global memory is held in byte arrays.
 */
package org.eclipse.swt.internal.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class OS {
    public static final boolean IsUnicode = true;
    private static final String[] ROOTS = { "HKEY_CLASSES_ROOT",
            "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS" };
    private static final TreeSet<String> keys =
            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /** Values by key path, a newline, and value name. */
    private static final Map<String, String> values =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<Integer, String> handles = new HashMap<>();
    private static final Map<Integer, byte[]> blocks = new HashMap<>();
    private static int nextHandle = 1;

    static {
        for (int i = 0; i < ROOTS.length; i++) {
            handles.put(0x80000000 + i, ROOTS[i]);
        }
        String key = null;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty(
                    "registry", "stubs/registry.reg")), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf("\"=\"");
                if (line.startsWith("[") && line.endsWith("]")) {
                    key = line.substring(1, line.length() - 1);
                    for (int i = 0; i >= 0; i = key.indexOf('\\', i + 1)) {
                        keys.add(i == 0 ? key : key.substring(0, i));
                    }
                } else if (key != null && line.startsWith("\"") && eq > 0) {
                    values.put(key + "\n" + unescape(line.substring(1, eq)),
                            unescape(line.substring(eq + 3, line.length() - 1)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }

    private static String string(TCHAR tchar) {
        return tchar.toString(0, tchar.strlen());
    }

    /** Names of the subkeys of an open key, in sorted order. */
    private static String[] subKeys(int hKey) {
        String prefix = handles.get(hKey) + "\\";
        return keys.stream().filter(key -> key.regionMatches(true, 0, prefix, 0,
                prefix.length()) && key.indexOf('\\', prefix.length()) < 0)
                .map(key -> key.substring(prefix.length()))
                .toArray(String[]::new);
    }

    public static final int FILETIME_sizeof() {
        return 8;
    }

    /**
     * uFlags is ignored, and every block here starts zeroed, whereas Windows zeroes memory only
     * when GMEM_ZEROINIT is passed.
     */
    public static final int GlobalAlloc(int uFlags, int dwBytes) {
        blocks.put(nextHandle, new byte[dwBytes]);
        return nextHandle++;
    }

    public static final int GlobalLock(int hMem) {
        return hMem;
    }

    public static final int GlobalSize(int hMem) {
        return blocks.get(hMem).length;
    }

    /**
     * Always returns false, whereas Windows returns nonzero while the block is still locked.
     */
    public static final boolean GlobalUnlock(int hMem) {
        return false;
    }

    public static final int GlobalFree(int hMem) {
        blocks.remove(hMem);
        return 0;
    }

    public static final void MoveMemory(int Destination, char[] Source,
            int Length) {
        byte[] block = blocks.get(Destination);
        for (int i = 0; i < Length; i++) {
            block[i] = (byte) (Source[i / 2] >> i % 2 * 8);
        }
    }

    public static final void MoveMemory(char[] Destination, int Source,
            int Length) {
        byte[] block = blocks.get(Source);
        for (int i = 0; i < Length / 2; i++) {
            Destination[i] = (char) (block[2 * i] & 0xff | block[2 * i + 1] << 8);
        }
    }

    public static final int RegOpenKeyEx(int hKey, TCHAR lpSubKey,
            int ulOptions, int samDesired, int[] phkResult) {
        String key = handles.get(hKey) + "\\" + string(lpSubKey);
        if (!keys.contains(key)) {
            return 2; // ERROR_FILE_NOT_FOUND
        }
        phkResult[0] = nextHandle++;
        handles.put(phkResult[0], key);
        return 0;
    }

    /**
     * lpType is never written, unlike Windows, which reports the value type there. The size in
     * lpcbData is in bytes and includes the NUL, as in Windows.
     */
    public static final int RegQueryValueEx(int hKey, TCHAR lpValueName,
            int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
        String value = values.get(handles.get(hKey) + "\n" + string(lpValueName));
        if (value == null) {
            return 2; // ERROR_FILE_NOT_FOUND
        }
        value += "\0";
        int size = lpcbData[0];
        lpcbData[0] = value.length() * 2;
        if (size < lpcbData[0]) {
            return 234; // ERROR_MORE_DATA
        }
        value.getChars(0, value.length(), lpData.chars, 0);
        return 0;
    }

    /**
     * Only lpcSubKeys is filled; the other counts and lengths are left as they were, unlike
     * Windows, which fills every out-parameter that is not null.
     */
    public static final int RegQueryInfoKey(int hKey, int lpClass,
            int[] lpcClass, int lpReserved, int[] lpcSubKeys,
            int[] lpcMaxSubKeyLen, int[] lpcMaxClassLen, int[] lpcValues,
            int[] lpcMaxValueNameLen, int[] lpcMaxValueLen,
            int[] lpcbSecurityDescriptor, int lpftLastWriteTime) {
        lpcSubKeys[0] = subKeys(hKey).length;
        return 0;
    }

    /**
     * The incoming lpcName buffer size is ignored, so no ERROR_MORE_DATA is returned for a short
     * buffer as Windows would. The names come out in sorted order.
     */
    public static final int RegEnumKeyEx(int hKey, int dwIndex, TCHAR lpName,
            int[] lpcName, int[] lpReserved, TCHAR lpClass, int[] lpcClass,
            FILETIME lpftLastWriteTime) {
        String[] names = subKeys(hKey);
        if (dwIndex >= names.length) {
            return 259; // ERROR_NO_MORE_ITEMS
        }
        String name = names[dwIndex] + "\0";
        name.getChars(0, name.length(), lpName.chars, 0);
        lpcName[0] = name.length() - 1;
        return 0;
    }

    public static final int RegCloseKey(int hKey) {
        handles.remove(hKey);
        return 0;
    }
}
