// Stand-in for Filament's math types: plain value types.
package io.github.drametor.filament.utils

data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f)

data class Float3(val x: Float, val y: Float, val z: Float) {
    constructor(v: Float) : this(v, v, v)
}
