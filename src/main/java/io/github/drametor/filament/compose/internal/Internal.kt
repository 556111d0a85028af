/*
 * Helpers for the scene composables: a warning written to standard error, and the 4×4 matrix used
 * to place entities.
 */
package io.github.drametor.filament.compose.internal

import io.github.drametor.filament.utils.Float3
import io.github.drametor.filament.utils.Quaternion

internal fun logWarn(message: String) {
    System.err.println(message)
}

/** Column-major translate(position) · rotate(rotation) · scale(scale) · translate(-pivot); a null part is the identity. */
internal fun transformMatrix(position: Float3?, rotation: Quaternion?, scale: Float3?, pivot: Float3?): FloatArray {
    val (x, y, z, w) = rotation ?: Quaternion()
    val s = scale ?: Float3(1f)
    val p = position ?: Float3(0f)
    val v = pivot ?: Float3(0f)
    val m = floatArrayOf(
        (1 - 2 * (y * y + z * z)) * s.x, 2 * (x * y + z * w) * s.x, 2 * (x * z - y * w) * s.x, 0f,
        2 * (x * y - z * w) * s.y, (1 - 2 * (x * x + z * z)) * s.y, 2 * (y * z + x * w) * s.y, 0f,
        2 * (x * z + y * w) * s.z, 2 * (y * z - x * w) * s.z, (1 - 2 * (x * x + y * y)) * s.z, 0f,
        p.x, p.y, p.z, 1f,
    )
    // Folds in translate(-pivot), so the translation becomes position − (R·S)·pivot. For example,
    // scale 2, pivot (1, 0, 0) and position (1, 2, 3) give (−1, 2, 3).
    for (row in 0..2) m[12 + row] -= m[row] * v.x + m[4 + row] * v.y + m[8 + row] * v.z
    return m
}
