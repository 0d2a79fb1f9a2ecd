// Stand-in for Filament's utils (com.google.android.filament.utils), part of the Filament stand-in:
// vectors, the KTX loaders (light and skybox objects, nothing drawn) and the camera manipulator,
// whose orbit, zoom and bookmarks are computed for real so the viewer's camera follows them.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Skybox
import java.nio.Buffer
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object Utils {
    fun init() {}
}

data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    operator fun get(index: Int) = when (index) { 0 -> x; 1 -> y; 2 -> z; else -> throw IndexOutOfBoundsException() }
}

data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f) {
    operator fun get(index: Int) = when (index) { 0 -> x; 1 -> y; 2 -> z; 3 -> w; else -> throw IndexOutOfBoundsException() }
}

object KTXLoader {
    fun createIndirectLight(engine: Engine, buffer: Buffer) = IndirectLight()
    fun createSkybox(engine: Engine, buffer: Buffer) = Skybox.Builder().build(engine)
}

class Bookmark internal constructor(val eye: FloatArray, val target: FloatArray, val up: FloatArray)

/** An orbit camera: the eye turns about the target on a drag and moves along the view line on scroll. */
class Manipulator private constructor(private var eye: FloatArray, private var target: FloatArray,
                                      private var up: FloatArray, private val width: Int, private val height: Int) {
    enum class Mode { ORBIT }

    private var grab: FloatArray? = null

    class Builder {
        private var target = floatArrayOf(0f, 0f, 0f)
        private var home = floatArrayOf(0f, 0f, 1f)
        private var up = floatArrayOf(0f, 1f, 0f)
        private var width = 0
        private var height = 0
        fun targetPosition(x: Float, y: Float, z: Float) = apply { target = floatArrayOf(x, y, z) }
        fun orbitHomePosition(x: Float, y: Float, z: Float) = apply { home = floatArrayOf(x, y, z) }
        fun upVector(x: Float, y: Float, z: Float) = apply { up = floatArrayOf(x, y, z) }
        fun viewport(width: Int, height: Int) = apply { this.width = width; this.height = height }
        fun build(mode: Mode) = Manipulator(home, target, up, width, height)
    }

    fun getLookAt(eyePosition: FloatArray, targetPosition: FloatArray, upward: FloatArray) {
        eye.copyInto(eyePosition); target.copyInto(targetPosition); up.copyInto(upward)
    }

    /** A positive delta moves the eye away from the target, a negative one toward it, 0.01 units a step. */
    fun scroll(x: Int, y: Int, delta: Float) {
        val d = FloatArray(3) { eye[it] - target[it] }
        val distance = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        val scale = max(0.01f, distance + 0.01f * delta) / distance
        eye = FloatArray(3) { target[it] + d[it] * scale }
    }

    fun grabBegin(x: Int, y: Int, strafe: Boolean) { grab = floatArrayOf(x.toFloat(), y.toFloat()) }

    /** Turns the eye about the up vector by the horizontal drag, 0.01 radians a pixel. */
    fun grabUpdate(x: Int, y: Int) {
        val start = grab ?: return
        val angle = 0.01f * (start[0] - x)
        val d = FloatArray(3) { eye[it] - target[it] }
        val n = sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2])
        val k = FloatArray(3) { up[it] / n }
        val kd = k[0] * d[0] + k[1] * d[1] + k[2] * d[2]
        val cross = floatArrayOf(k[1] * d[2] - k[2] * d[1], k[2] * d[0] - k[0] * d[2], k[0] * d[1] - k[1] * d[0])
        eye = FloatArray(3) { target[it] + d[it] * cos(angle) + cross[it] * sin(angle) + k[it] * kd * (1 - cos(angle)) }
        grab = floatArrayOf(x.toFloat(), y.toFloat())
    }

    fun grabEnd() { grab = null }

    val currentBookmark: Bookmark get() = Bookmark(eye.copyOf(), target.copyOf(), up.copyOf())

    fun jumpToBookmark(bookmark: Bookmark) {
        eye = bookmark.eye.copyOf(); target = bookmark.target.copyOf(); up = bookmark.up.copyOf()
    }
}
