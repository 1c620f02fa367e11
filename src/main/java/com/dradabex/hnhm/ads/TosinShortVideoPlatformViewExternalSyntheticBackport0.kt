/*
 * Declares an empty public class with no members or behaviour.
 */
package com.dradabex.hnhm.ads

class TosinShortVideoPlatformViewExternalSyntheticBackport0 {
}
