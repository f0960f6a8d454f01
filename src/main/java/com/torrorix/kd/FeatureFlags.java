/*
 * Holds a single compile-time constant flag, fixed at true.
 */
package com.torrorix.kd;

public final class FeatureFlags {

    public static final boolean enabled = true;
}
