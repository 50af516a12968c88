package com.fenrenix.win32.x86.util;

import com.fenrenix.common.util.RegistryUtil;

import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.internal.ole.win32.STGMEDIUM;
import org.eclipse.swt.internal.win32.FILETIME;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Registry and global-memory helpers built on SWT's Win32 OS calls, where handles and pointers are
 * 32-bit ints.
 */
public class Registry32Util extends RegistryUtil {
    private static final int KEY_READ = 0x20019;
    private static final int REG_SZ = 1; // Unicode nul terminated string
    private static final int ERROR_SUCCESS = 0;
    private static final int MAX_PATH = 260;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    // the maximum length of a key name
    private static final int MAX_KEY_LENGTH = 255;

    public void corecallJavaToNative(TransferData transferData, int size,
            char[] chars) {
        /* Allocate zero-initialised global memory */
        int newPtr = OS.GlobalAlloc(OS.GMEM_FIXED | OS.GMEM_ZEROINIT, size);
        OS.MoveMemory(newPtr, chars, size);
        transferData.stgmedium.unionField = newPtr;
        // No release object is set, so the receiver of the medium is left to free the global
        // memory.
        transferData.stgmedium.pUnkForRelease = 0;
    }

    public Object callNativeToJava(STGMEDIUM stgmedium) {
        String string;
        int hMem = stgmedium.unionField;
        try {
            // Rounds the byte count down to an even number so it splits into whole chars; 7 bytes
            // gives 6 bytes, or 3 chars.
            int size = OS.GlobalSize(hMem) / 2 * 2;
            if (size == 0) {
                return null;
            }
            char[] chars = new char[size / 2];
            int ptr = OS.GlobalLock(hMem);
            if (ptr == 0) {
                return null;
            }
            try {
                OS.MoveMemory(chars, ptr, size);
                int length = chars.length;
                // Stops at the first null so trailing terminators or zero fill are dropped; with
                // no null the whole buffer is used.
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\0') {
                        length = i;
                        break;
                    }
                }
                string = new String(chars, 0, length);
            }
            finally {
                // Reached only after a successful lock, because the inner try begins after the
                // null-pointer check.
                OS.GlobalUnlock(hMem);
            }
        }
        finally {
            // Frees the handle on every path, including the early null returns, so the caller must
            // not free this medium again.
            OS.GlobalFree(hMem);
        }
        return string;
    }
    /**
     * getRegString
     *
     * @param hKey Handle to an open key
     * @return String of the retrieved data
     */
    public String getRegString(int hKey, String subKey, String valueName) {
        TCHAR lpSubKey = new TCHAR(0, subKey, true);
        int[] phkResult = new int[1];
        int stat = OS.RegOpenKeyEx(hKey, lpSubKey, 0, KEY_READ, phkResult);
        if (stat != ERROR_SUCCESS) {
            return null;
        }
        TCHAR lpValueName = new TCHAR(0, valueName, true);
        int[] lpType = new int[1];
        lpType[0] = REG_SZ;
        TCHAR lpData = new TCHAR(0, MAX_PATH);
        int[] lpcbData = new int[1];
        // lpcbData is in-out: the buffer size going in, the reported data length on return.
        lpcbData[0] = MAX_PATH;
        // the lpData buffer must be large enough to hold data and a terminating
        // null
        stat =
                OS.RegQueryValueEx(phkResult[0], lpValueName, 0, lpType, lpData,
                        lpcbData);
        // Closed before the status check so the opened key is released whether or not the query
        // succeeded.
        OS.RegCloseKey(phkResult[0]);
        if (stat != ERROR_SUCCESS) {
            return null;
        }
        return lpData.toString(0, lpcbData[0] - 1).trim();
    }
    /**
     * getSubKeys
     * @return String[] for all registry subkeys
     */
    public String[] getSubKeys(String primaryKey) {
        TCHAR lpSubKey = new TCHAR(0, primaryKey, true);
        int[] phkResult = new int[1];
        int stat =
                OS.RegOpenKeyEx(HKEY_LOCAL_MACHINE, lpSubKey, 0, KEY_READ,
                        phkResult);
        if (stat != ERROR_SUCCESS) {
            return null;
        }
        String[] subKeys = iterateKey(phkResult[0]);
        OS.RegCloseKey(phkResult[0]);
        return subKeys;
    }
    /**
     * Lists the names of all subkeys of an open key.
     *
     * @param hKey handle to an open key
     * @return the subkey names, or null if the key has no subkeys
     */
    @SuppressWarnings("unused")
    private String[] iterateKey(final int hKey) {
        String[] subKeys = null;
        int retCode;
        TCHAR achKey = new TCHAR(0, MAX_KEY_LENGTH); // buffer for subkey name
        int[] cSubKeys = new int[1]; // number of subkeys
        int[] cbMaxSubKey = new int[1]; // longest subkey size
        int[] cValues = new int[1]; // number of values for key
        FILETIME ftLastWriteTime = new FILETIME(); // last write time 

        int[] cchClassName = { 0 };
        int[] cchMaxClass = { 0 };
        int[] cchMaxValue = { 0 };
        int[] cbMaxValueData = { 0 };
        int[] cbSecurityDescriptor = { 0 };
        int[] cbName = { MAX_KEY_LENGTH };

        retCode =
                OS.RegQueryInfoKey(hKey,                     // key handle 
                        0,     // buffer for class name 
                        null,     // size of class string 
                        0,            // reserved 
                        cSubKeys,               // number of subkeys 
                        cbMaxSubKey,            // longest subkey size 
                        cchMaxClass,            // longest class string 
                        cValues,                // number of values for this key 
                        cchMaxValue,            // longest value name 
                        cbMaxValueData,         // longest value data 
                        cbSecurityDescriptor,   // security descriptor 
                        0);       // last write time 
        // Enumerate the subkeys; entries that cannot be read are marked as missing.
        if (cSubKeys[0]!=0) {
            subKeys = new String[cSubKeys[0]];
            for (int i = 0; i < cSubKeys[0]; i++)  {
                // RegEnumKeyEx overwrites cbName with the returned name length, so it is reset
                // each pass to keep the full buffer size.
                cbName[0] = MAX_KEY_LENGTH;
                retCode =
                        OS.RegEnumKeyEx(hKey, i, achKey, cbName, null, null, null,
                                ftLastWriteTime);
                if (retCode == ERROR_SUCCESS) {
                    subKeys[i] = achKey.toString(0, cbName[0]);
                } else {
                    // A placeholder keeps each slot aligned with its enumeration index.
                    subKeys[i] = "<Missing Entry>";
                }
            }
        }
        return subKeys;
    }
    /**
     * isValidSubKey
     *
     * @param hKey
     * @param subKey
     * @return true if valid, false if not
     */
    public boolean isValidSubKey(int hKey, String subKey) {
        TCHAR lpSubKey = new TCHAR(0, subKey, true);
        int[] phkResult = new int[1];
        int stat =
                OS.RegOpenKeyEx(hKey, lpSubKey, 0, KEY_READ, phkResult);
        if (stat != ERROR_SUCCESS) {
            return false;
        }
        OS.RegCloseKey(phkResult[0]);
        return true;
    }

}
