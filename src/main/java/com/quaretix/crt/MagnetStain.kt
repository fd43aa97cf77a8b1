/*
 * Holds one magnet stain's normalised position, radius and strength as plain values.
 */
package com.quaretix.crt

data class MagnetStain(val x: Float, val y: Float, val radius: Float = 0.14f, val strength: Float = 1f)
