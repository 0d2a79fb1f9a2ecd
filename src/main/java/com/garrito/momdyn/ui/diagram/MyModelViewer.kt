/*
 * Shows diagram objects as glTF assets in a Filament scene and aims the camera from an orbit
 * manipulator that touch input moves. Loading an asset registers it for its object and at once
 * applies that object's pose; setAssetTransform can be called again later to update it. Touch only
 * changes the manipulator, so the camera follows at the next render call, which reads it. The
 * assets map is the state shared by loading, posing and destroyModel.
 */
package com.garrito.momdyn.ui.diagram

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Manipulator
import java.nio.Buffer
import java.util.IdentityHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Exposure inputs for setExposure: ISO sensitivity, shutter time in seconds and f-stop.
 */
private const val kSensitivity = 100.0f

private const val kShutterSpeed = 1.0f/125.0f

private const val kAperture = 16f

// Near and far plane parameters for the camera.
private const val kNearPlane = 0.05
private const val kFarPlane = 1000.0

/**
 * Shows one glTF asset per diagram object in a Filament scene, posed by the object's transform,
 * with the camera driven by an orbit manipulator that the surface's touches move.
 */
class MyModelViewer(
    val surfaceView: SurfaceView,
    val engine: Engine = Engine.create(),
    private val manipulator: Manipulator
) : View.OnTouchListener {
    val scene = engine.createScene()
    val camera: Camera = engine.createCamera(EntityManager.get().create()).apply {
        setExposure(kAperture, kShutterSpeed, kSensitivity)
    }
    private val assetLoader = AssetLoader(engine)
    // Keyed by identity: DiagramObject equality looks only at the dcm.
    private val assets = IdentityHashMap<DiagramObject, FilamentAsset>()
    /**
     * Scratch arrays that getLookAt fills on every render.
     */
    private val eye = FloatArray(3)
    private val target = FloatArray(3)
    private val up = FloatArray(3)

    fun destroyModel() {
        // Takes each asset's entities out of the scene and then forgets all assets, so later
        // setAssetTransform calls for those objects return early.
        assets.values.forEach { scene.removeEntities(it.entities) }
        assets.clear()
    }

    fun loadModelGlb(buffer: Buffer, diagramObject: DiagramObject, destroy: Boolean = false) {
        // Without destroy, an earlier asset for the same object stays in the scene while the map
        // now points to the new one.
        if (destroy) assets.remove(diagramObject)?.let { scene.removeEntities(it.entities) }
        // On a failed load nothing is registered or added.
        val asset = assetLoader.createAsset(buffer) ?: return
        assets[diagramObject] = asset
        scene.addEntities(asset.entities)
        // The new asset gets the object's current pose straight away.
        setAssetTransform(diagramObject)
    }

    /**
     * Column-major translate * rotate * scale. The rotation comes from the dcm (row-major, the
     * object's axes as columns), else the quaternion (x, y, z, w), else the angle (radians) about
     * the axis.
     */
    fun setAssetTransform(diagramObject: DiagramObject) {
        // Objects with no loaded asset are ignored.
        val asset = assets[diagramObject] ?: return
        val r = diagramObject.dcm ?: diagramObject.quaternion?.let {
            val (x, y, z, w) = it
            // Unit quaternion to row-major matrix. Example: (0, 0, √½, √½) gives a 90° turn about
            // z with first row (0, -1, 0).
            floatArrayOf(1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y))
        } ?: rotationAboutAxis(diagramObject.angle ?: 0f, diagramObject.axis)
        // Per-axis scale times the shared scaleFactor; e.g. sx = 2 with scaleFactor 0.5 gives 1.
        val s = floatArrayOf(diagramObject.sx, diagramObject.sy, diagramObject.sz).map { it * diagramObject.scaleFactor }
        val m = FloatArray(16)
        // Element (row, col) of the row-major r goes to m[col*4 + row], scaled by s[col]; e.g.
        // r[1], row 0 col 1, lands at m[4]. The bottom row of the first three columns stays 0.
        for (col in 0..2) for (row in 0..2) m[col * 4 + row] = r[row * 3 + col] * s[col]
        // Translation fills the fourth column, and m[15] = 1 makes the matrix affine.
        m[12] = diagramObject.translate.x; m[13] = diagramObject.translate.y; m[14] = diagramObject.translate.z; m[15] = 1f
        val tm = engine.transformManager
        // Only the root entity is posed; the asset's other entities sit under it.
        tm.setTransform(tm.getInstance(asset.root), m)
    }

    private fun rotationAboutAxis(angle: Float, axis: Float3?): FloatArray {
        // A null or zero-length axis gives the identity; otherwise the axis is normalized, so any
        // length works.
        val n = axis?.let { sqrt(it.x * it.x + it.y * it.y + it.z * it.z) } ?: 0f
        if (n == 0f) return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        val x = axis!!.x / n; val y = axis.y / n; val z = axis.z / n
        val c = cos(angle); val s = sin(angle); val t = 1 - c
        // Axis-angle formula. Example: angle π/2 about (0, 0, 2) normalizes to z, with c = 0, s =
        // 1, t = 1, giving first row (0, -1, 0), the same as the quaternion example.
        return floatArrayOf(t * x * x + c, t * x * y - s * z, t * x * z + s * y,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c)
    }

    /** Places the camera where the manipulator looks from; the stand-in renderer draws nothing. */
    fun render(frameTimeNanos: Long) {
        manipulator.getLookAt(eye, target, up)
        // A zero height falls back to a square aspect instead of dividing by zero.
        val aspect = if (surfaceView.height > 0) surfaceView.width.toDouble() / surfaceView.height else 1.0
        // 45° vertical field of view.
        camera.setProjection(45.0, aspect, kNearPlane, kFarPlane, Camera.Fov.VERTICAL)
        camera.lookAt(eye[0].toDouble(), eye[1].toDouble(), eye[2].toDouble(),
            target[0].toDouble(), target[1].toDouble(), target[2].toDouble(),
            up[0].toDouble(), up[1].toDouble(), up[2].toDouble())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Passing false for the third argument starts an orbit grab rather than a strafe.
            MotionEvent.ACTION_DOWN -> manipulator.grabBegin(event.x.toInt(), event.y.toInt(), false)
            MotionEvent.ACTION_MOVE -> manipulator.grabUpdate(event.x.toInt(), event.y.toInt())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> manipulator.grabEnd()
        }
        // Returning true for the DOWN keeps the later MOVE and UP events coming to this listener.
        return true
    }
}
