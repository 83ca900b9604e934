/*
 * Declares a class with no fields or methods.
 */
package com.seldato.chaoyang.utils;

public class MediaUtils {
}
