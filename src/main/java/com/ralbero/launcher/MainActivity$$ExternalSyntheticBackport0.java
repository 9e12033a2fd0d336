/*
 * Declares an empty public final class with no fields or methods.
 */
package com.ralbero.launcher;

public final class MainActivity$$ExternalSyntheticBackport0 {}
