package com.fenrenix.common.util;

/**
 * Base class of the platform registry utilities.
 */
public abstract class RegistryUtil {
}
