package com.garrito.momdyn.ui.component

// Components in the classic section
val classicComponents = arrayOf(
    "Parameter",
    "Generalized Coordinate",
    "Generalized Speed",
    "Frame",
    "Vector",
    "Point"
)

// Components in the joint section
val jointComponents =
    arrayOf(
        "Rigid Translation",
        "Rigid Rotation",
        "Prismatic",
        "Revolute",
        "Universal",
        "Spherical",
        "Cylindrical",
        "Planar",
        "Free Motion"
    )

// Components in the bodies section
val bodiesComponents =
    arrayOf(
        "Particle",
        "General Rigid Body",
        "Rigid Body Box",
        "Rigid Body Cylinder",
        "Rigid Body Cone")

// Components in the loads section
val loadsComponents =
    arrayOf(
        "External Force",
        "Actuated Force",
        "External Moment",
        "Actuated Moment",
        "Translational Spring",
        "Rotational Spring"
    )

// Components in the sensor section
val sensorComponents =
    arrayOf(
        "Position Sensor",
        "Velocity Sensor",
        "Accelerometer",
        "DCM Sensor",
        "Rate Gyro")
