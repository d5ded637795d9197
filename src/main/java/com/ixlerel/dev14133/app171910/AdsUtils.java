/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixlerel.dev14133.app171910;

public final class AdsUtils {
}
