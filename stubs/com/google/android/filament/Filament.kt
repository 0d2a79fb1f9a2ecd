// Stand-in for Filament (com.google.android.filament), which is not served here: a renderer is not
// rebuilt. It draws nothing, but keeps what the app tells it (the scene's entities, each entity's
// transform, the camera's exposure, projection and look-at, skybox and light) so it can be read back.
package com.google.android.filament

object Filament {
    var isInitialized = false
        private set

    fun init() { isInitialized = true }
}

class EntityManager private constructor() {
    private var last = 0

    @Synchronized
    fun create(): Int = ++last

    companion object {
        private val instance = EntityManager()
        fun get() = instance
    }
}

class Engine private constructor() {
    val transformManager = TransformManager()

    fun createScene() = Scene()
    fun createCamera(entity: Int) = Camera(entity)

    companion object {
        fun create() = Engine()
    }
}

class TransformManager {
    private val transforms = mutableMapOf<Int, FloatArray>()

    /** An entity's instance is the entity itself here. */
    fun getInstance(entity: Int) = entity

    fun setTransform(instance: Int, localTransform: FloatArray) { transforms[instance] = localTransform.copyOf() }

    /** Column-major 4x4; the identity for an entity never given one. */
    fun getTransform(instance: Int, out: FloatArray? = null): FloatArray {
        val t = transforms[instance] ?: FloatArray(16) { if (it % 5 == 0) 1f else 0f }
        return t.copyInto(out ?: FloatArray(16))
    }
}

class Scene {
    private val entitySet = linkedSetOf<Int>()
    var skybox: Skybox? = null
    var indirectLight: IndirectLight? = null
    val entities: IntArray get() = entitySet.toIntArray()

    fun addEntities(entities: IntArray) { entitySet.addAll(entities.toList()) }
    fun removeEntities(entities: IntArray) { entitySet.removeAll(entities.toSet()) }
}

class Camera(val entity: Int) {
    enum class Fov { VERTICAL, HORIZONTAL }

    var aperture = 0f; private set
    var shutterSpeed = 0f; private set
    var sensitivity = 0f; private set
    var near = 0.0; private set
    var far = 0.0; private set
    val eye = DoubleArray(3)
    val target = DoubleArray(3)
    val up = DoubleArray(3)

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {
        this.aperture = aperture; this.shutterSpeed = shutterSpeed; this.sensitivity = sensitivity
    }

    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {
        this.near = near; this.far = far
    }

    fun lookAt(eyeX: Double, eyeY: Double, eyeZ: Double, centerX: Double, centerY: Double, centerZ: Double,
               upX: Double, upY: Double, upZ: Double) {
        doubleArrayOf(eyeX, eyeY, eyeZ).copyInto(eye)
        doubleArrayOf(centerX, centerY, centerZ).copyInto(target)
        doubleArrayOf(upX, upY, upZ).copyInto(up)
    }
}

class Skybox internal constructor(val color: FloatArray?) {
    class Builder {
        private var color: FloatArray? = null
        fun color(r: Float, g: Float, b: Float, a: Float) = apply { color = floatArrayOf(r, g, b, a) }
        fun build(engine: Engine) = Skybox(color)
    }
}

class IndirectLight {
    var intensity = 30000f
        private set

    fun setIntensity(intensity: Float) { this.intensity = intensity }
}
