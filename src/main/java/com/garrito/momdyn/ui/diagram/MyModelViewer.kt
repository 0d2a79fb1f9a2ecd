package com.garrito.momdyn.ui.diagram

private const val kSensitivity = 100.0f

/**
 * Shutter open 1/125 s, about 0.008 seconds, at f/16.
 */
private const val kShutterSpeed = 1.0f/125.0f

private const val kAperture = 16f

// Near and far plane parameters for the camera.
private const val kNearPlane = 0.05
/**
 * Far to near ratio is 20000; lowering the near plane costs depth precision.
 */
private const val kFarPlane = 1000.0
