/*
 * Holds the fixed label lists and lookup tables for the component UI package as top-level
 * read-only values, which are built once when the file's facade class is first loaded. The joint,
 * body and load arrays hold short display names. NUMERIC_FIELDS, STATIC_DROPDOWNS and
 * BASIC_DROPDOWNS are keyed by snake_case field names. RESULT_MAP turns a "New", "Edit" or
 * "Delete" label into a snake_case action identifier. JOINTS and LOAD_KEYS are derived from the
 * arrays declared above them, so the declaration order in this file matters.
 */
package com.garrito.momdyn.ui.component

/**
 * Joint names that involve rotation, seven in all. Planar, Cylindrical and Free Motion also appear
 * in JOINTS_TRANSLATE.
 */
val JOINTS_ROTATE = arrayOf(
    "Rigid Rotation",
    "Revolute",
    "Planar",
    "Cylindrical",
    "Spherical",
    "Universal",
    "Free Motion",
)

/**
 * Joint names that involve translation. This must stay declared above JOINTS and LOAD_KEYS,
 * because top-level properties initialize in textual order and a later declaration would still be
 * null when those are built.
 */
val JOINTS_TRANSLATE = arrayOf(
    "Rigid Translation",
    "Prismatic",
    "Planar",
    "Cylindrical",
    "Free Motion",
)

/**
 * The set union drops the three shared names, giving 7 + 5 - 3 = 9 entries. toSet and union keep
 * insertion order, so iteration yields the seven rotate names first, then Rigid Translation and
 * Prismatic.
 */
val JOINTS = JOINTS_ROTATE.toSet() union JOINTS_TRANSLATE.toSet()

/**
 * Body type names. The last three are short forms, while the matching SELECT_DROPDOWNS labels and
 * RESULT_MAP keys carry a "Rigid Body " prefix, as in "Rigid Body Box".
 */
val BODY_KEYS = arrayOf(
    "Particle",
    "General Rigid Body",
    "Box",
    "Cylinder",
    "Cone",
)

/**
 * plus returns a new 8-element array: Spring, Force and Moment, followed by the five
 * JOINTS_TRANSLATE names in their declared order.
 */
val LOAD_KEYS = arrayOf(
    "Spring",
    "Force",
    "Moment"
).plus(JOINTS_TRANSLATE)


/**
 * Field names whose values are numbers, grouped by the comments below. Membership tests with `in`
 * scan the array linearly. x, y and z also appear in BASIC_DROPDOWNS.
 */
val NUMERIC_FIELDS = arrayOf(
    // Settings
    "time_duration", "simulation_rate", "gravity_constant", "approximate_size", "playback_speed",
    //Generalized Coordinate
    "initial", "initial_ddt", "value", "rate",
    // Vectors
    "x", "y", "z",
    // Springs
    "k", "c", "equilibrium",
    // Body
    "mass", "ixx", "iyy", "izz", "ixy", "iyz", "izx", "density",
    "length", "width", "height", "radius",
    // Rigid Joints
    "initial_t", "initial_t0", "initial_t1", "initial_t2",
    "initial_r", "initial_r0", "initial_r1", "initial_r2",
    "rate_t",    "rate_t0",    "rate_t1",    "rate_t2",
    "rate_r",    "rate_r0",    "rate_r1",    "rate_r2",
    // Joint stiffness, damping and equilibrium
    "kt0", "kt1", "kt2", "kr",
    "kr0", "kr1", "kr2", "ct0", "ct1",
    "ct2", "cr", "cr0", "cr1",
    "cr2", "equilibrium_t", "equilibrium_t0", "equilibrium_t1",
    "equilibrium_t2", "equilibrium_r", "equilibrium_r0", "equilibrium_r1",
    "equilibrium_r2"
)

/**
 * Each key is "New", "Edit" or "Delete" plus a label, and each value is create, edit or delete
 * plus a lowercase, underscored object name. For example, "Edit Revolute" gives
 * "edit_revolute_joint" and "Delete Rigid Body Box" gives "delete_body_box". Joints other than the
 * two rigid ones gain a _joint suffix, and the spring labels become _spring_damper. get on an
 * unlisted label returns null, and mapOf keeps this entry order.
 */
val RESULT_MAP: Map<String, String> = mapOf(
    // Generalized Coordinate
    "New Generalized Coordinate" to "create_coord",
    "Edit Generalized Coordinate" to "edit_coord",
    "Delete Generalized Coordinate" to "delete_coord",
    // Generalized Speed
    "New Generalized Speed" to "create_speed",
    "Edit Generalized Speed" to "edit_speed",
    "Delete Generalized Speed" to "delete_speed",
    // Parameter
    "New Parameter" to "create_param",
    "Edit Parameter" to "edit_param",
    "Delete Parameter" to "delete_param",
    // Frame
    "New Frame" to "create_frame",
    "Edit Frame" to "edit_frame",
    "Delete Frame" to "delete_frame",
    // Vectors
    "New Vector" to "create_vector",
    "Edit Vector" to "edit_vector",
    "Delete Vector" to "delete_vector",
    // Points
    "New Point" to "create_point",
    "Edit Point" to "edit_point",
    "Delete Point" to "delete_point",
    // Joints
    "New Rigid Translation" to "create_rigid_translation",
    "Edit Rigid Translation" to "edit_rigid_translation",
    "Delete Rigid Translation" to "delete_rigid_translation",
    "New Rigid Rotation" to "create_rigid_rotation",
    "Edit Rigid Rotation" to "edit_rigid_rotation",
    "Delete Rigid Rotation" to "delete_rigid_rotation",
    "New Prismatic" to "create_prismatic_joint",
    "Edit Prismatic" to "edit_prismatic_joint",
    "Delete Prismatic" to "delete_prismatic_joint",
    "New Revolute" to "create_revolute_joint",
    "Edit Revolute" to "edit_revolute_joint",
    "Delete Revolute" to "delete_revolute_joint",
    "New Universal" to "create_universal_joint",
    "Edit Universal" to "edit_universal_joint",
    "Delete Universal" to "delete_universal_joint",
    "New Spherical" to "create_spherical_joint",
    "Edit Spherical" to "edit_spherical_joint",
    "Delete Spherical" to "delete_spherical_joint",
    "New Cylindrical" to "create_cylindrical_joint",
    "Edit Cylindrical" to "edit_cylindrical_joint",
    "Delete Cylindrical" to "delete_cylindrical_joint",
    "New Planar" to "create_planar_joint",
    "Edit Planar" to "edit_planar_joint",
    "Delete Planar" to "delete_planar_joint",
    "New Free Motion" to "create_free_motion_joint",
    "Edit Free Motion" to "edit_free_motion_joint",
    "Delete Free Motion" to "delete_free_motion_joint",
    // Body
    "New Particle" to "create_particle",
    "Edit Particle" to "edit_particle",
    "Delete Particle" to "delete_particle",
    "New General Rigid Body" to "create_general_rigid_body",
    "Edit General Rigid Body" to "edit_general_rigid_body",
    "Delete General Rigid Body" to "delete_general_rigid_body",
    "New Rigid Body Box" to "create_body_box",
    "Edit Rigid Body Box" to "edit_body_box",
    "Delete Rigid Body Box" to "delete_body_box",
    "New Rigid Body Cylinder" to "create_body_cylinder",
    "Edit Rigid Body Cylinder" to "edit_body_cylinder",
    "Delete Rigid Body Cylinder" to "delete_body_cylinder",
    "New Rigid Body Cone" to "create_body_cone",
    "Edit Rigid Body Cone" to "edit_body_cone",
    "Delete Rigid Body Cone" to "delete_body_cone",
    // Loads
    "New External Force" to "create_external_force",
    "Edit External Force" to "edit_external_force",
    "Delete External Force" to "delete_external_force",
    "New Actuated Force" to "create_actuated_force",
    "Edit Actuated Force" to "edit_actuated_force",
    "Delete Actuated Force" to "delete_actuated_force",
    "New External Moment" to "create_external_moment",
    "Edit External Moment" to "edit_external_moment",
    "Delete External Moment" to "delete_external_moment",
    "New Actuated Moment" to "create_actuated_moment",
    "Edit Actuated Moment" to "edit_actuated_moment",
    "Delete Actuated Moment" to "delete_actuated_moment",
    "New Translational Spring" to "create_translational_spring_damper",
    "Edit Translational Spring" to "edit_translational_spring_damper",
    "Delete Translational Spring" to "delete_translational_spring_damper",
    "New Rotational Spring" to "create_rotational_spring_damper",
    "Edit Rotational Spring" to "edit_rotational_spring_damper",
    "Delete Rotational Spring" to "delete_rotational_spring_damper",
    // Sensors
    "New Position Sensor" to "create_position_sensor",
    "Edit Position Sensor" to "edit_position_sensor",
    "Delete Position Sensor" to "delete_position_sensor",
    "New Velocity Sensor" to "create_velocity_sensor",
    "Edit Velocity Sensor" to "edit_velocity_sensor",
    "Delete Velocity Sensor" to "delete_velocity_sensor",
    "New Accelerometer" to "create_accelerometer",
    "Edit Accelerometer" to "edit_accelerometer",
    "Delete Accelerometer" to "delete_accelerometer",
    "New DCM Sensor" to "create_dcm_sensor",
    "Edit DCM Sensor" to "edit_dcm_sensor",
    "Delete DCM Sensor" to "delete_dcm_sensor",
    "New Rate Gyro" to "create_rate_gyro",
    "Edit Rate Gyro" to "edit_rate_gyro",
    "Delete Rate Gyro" to "delete_rate_gyro",
)
/**
 * Fixed option lists keyed by field name. gravity_direction offers an empty string as its first
 * choice. The tol values are written as Java's Double.toString renders them: 0.001 in plain form,
 * and 1.0E-4 and smaller in E notation. simplify_equations offers the strings "true" and "false",
 * not Boolean values.
 */
val STATIC_DROPDOWNS: Map<String, Array<String>> = mapOf(
    "gravity_method" to arrayOf("None", "Uniform"),
    "gravity_direction" to arrayOf("", "+X", "-X", "+Y", "-Y", "+Z", "-Z"),
    "simplify_equations" to arrayOf("true", "false"),
    "integration_method" to arrayOf("RK4", "RKF45"),
    "tol" to arrayOf("0.001", "1.0E-4" , "1.0E-5", "1.0E-6", "1.0E-7", "1.0E-8", "1.0E-9", "1.0E-10", "1.0E-11", "1.0E-12"),
    // Parameter
    "is_form" to arrayOf("constant", "degree of freedom"),
    // Frames
    "attach_to" to arrayOf("CG", "Fore", "Aft"),
    "motion_axis" to arrayOf("+X", "-X", "+Y", "-Y", "+Z", "-Z"),
    "normal_axis" to arrayOf("X", "Y", "Z"),
    "velocity_in" to arrayOf("Reference Frame", "Created Frame"),

    // Frame rotation
    "rotation_method" to arrayOf("Body"),
    "rotation_sequence" to arrayOf("ZYX", "XYZ", "ZXZ", "ZYZ", "XYX", "XZX"),
    "rotation_pair" to arrayOf("XY", "YX", "YZ", "ZY", "ZX", "XZ"),
)

/**
 * Names of fields shown as dropdowns. It holds every STATIC_DROPDOWNS key except tol and
 * rotation_pair, plus keys such as frame_key, point_key and the "Select ..." labels, which have no
 * fixed option list in this file.
 */
val BASIC_DROPDOWNS: Array<String> = arrayOf(
    "gravity_method", "gravity_direction", "simplify_equations", "integration_method",
    "is_form", "attach_to", "normal_axis","motion_axis", "velocity_in",
    "x", "y", "z", "first_angle", "second_angle", "third_angle",
    "Select Parameter", "Select Coordinate", "Select Speed", "equates_to",
    "frame_key", "ref_frame_key", "first_frame_key", "second_frame_key", "loaded_frame_key", "Select Frame",
    "point_key", "ref_point_key", "start_point", "end_point", "Select Point",
    "vector_key", "Select Vector",
    "rotation_method", "rotation_sequence",
    "color",
)

/**
 * 28 labels: nine joints, five bodies, six loads and eight sensors. Each of the first 25 has New,
 * Edit and Delete keys in RESULT_MAP, while Kinetic Energy Sensor, Load Cell and Torque Sensor
 * have none there.
 */
val SELECT_DROPDOWNS: Array<String> = arrayOf(
    "Rigid Translation",
    "Rigid Rotation",
    "Prismatic",
    "Revolute",
    "Universal",
    "Spherical",
    "Cylindrical",
    "Planar",
    "Free Motion",
    "Particle",
    "General Rigid Body",
    "Rigid Body Box",
    "Rigid Body Cylinder",
    "Rigid Body Cone",
    "External Force",
    "Actuated Force",
    "External Moment",
    "Actuated Moment",
    "Translational Spring",
    "Rotational Spring",
    "Position Sensor",
    "Velocity Sensor",
    "Accelerometer",
    "DCM Sensor",
    "Rate Gyro",
    "Kinetic Energy Sensor",
    "Load Cell",
    "Torque Sensor"
)
