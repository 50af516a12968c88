/*
 * Prints whether the key named by the first argument exists under HKEY_LOCAL_MACHINE, then its
 * subkeys. For each further argument, it reads the string value of that name under the key. A
 * value that is found is copied into native global memory with corecallJavaToNative and read back
 * with callNativeToJava before it is printed. A missing value prints as null.
 */
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.internal.ole.win32.STGMEDIUM;

import com.fenrenix.win32.x86.util.Registry32Util;

/**
 * Prints whether a key under HKEY_LOCAL_MACHINE exists, its subkeys and the
 * values named after it, each passed through native memory.
 */
public class RegistryExample {
    public static void main(String[] args) {
        Registry32Util util = new Registry32Util();
        int hKey = Registry32Util.HKEY_LOCAL_MACHINE;
        // At least one argument is needed, or args[0] throws ArrayIndexOutOfBoundsException.
        System.out.println(args[0] + " exists: "
                + util.isValidSubKey(hKey, args[0]));
        String[] subKeys = util.getSubKeys(args[0]);
        // getSubKeys gives null, not an empty array, for a key with no subkeys, so the null is
        // printed as "none".
        System.out.println("subkeys: "
                + (subKeys == null ? "none" : String.join(", ", subKeys)));
        for (int i = 1; i < args.length; i++) {
            String value = util.getRegString(hKey, args[0], args[i]);
            if (value != null) {
                // A terminating NUL is appended so the native copy ends where the string ends. The
                // byte count is two per UTF-16 char, so "abc" becomes 4 chars and 8 bytes.
                char[] chars = (value + "\0").toCharArray();
                TransferData transferData = new TransferData();
                transferData.stgmedium = new STGMEDIUM();
                util.corecallJavaToNative(transferData, chars.length * 2, chars);
                value = (String) util.callNativeToJava(transferData.stgmedium);
            }
            System.out.println(args[i] + " = " + value);
        }
    }
}
