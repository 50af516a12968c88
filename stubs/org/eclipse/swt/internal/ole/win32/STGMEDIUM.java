/*
 * Stand-in for SWT's STGMEDIUM, whose real class takes its size from SWT's
 * Windows library: only the fields that Registry32Util uses.
 */
package org.eclipse.swt.internal.ole.win32;

/**
 * Has no tymed field, unlike SWT's STGMEDIUM.
 */
public final class STGMEDIUM {
    public int unionField;
    public int pUnkForRelease;
}
