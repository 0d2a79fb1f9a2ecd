"""The 30 components of a model: each one's form (SIGNATURES), its help (DOC) and the builder
that turns its fields into sympy objects in a Mechanism (BUILDERS)."""
import numpy as np
import sympy as sm
import sympy.physics.mechanics as me

import mechanism as mech

t = me.dynamicsymbols._t
SPRING = dict(k=0.0, c=0.0, equilibrium=0.0)
PLACE = dict(frame_key="inertial", point_key="origin")

SIGNATURES = {
    "Parameter": dict(name=None, value=0.0, is_form="constant"),
    "Generalized Coordinate": dict(name=None, initial=0.0, initial_ddt=0.0, equates_to=""),
    "Generalized Speed": dict(name=None, initial=0.0),
    "Frame": dict(name=None, ref_frame_key="inertial", rotation_method="Body", rotation_sequence="ZYX",
                  first_angle="", second_angle="", third_angle=""),
    "Vector": dict(name=None, frame_key="inertial", point_key="origin", x="", y="", z=""),
    "Point": dict(name=None, ref_point_key="origin", vector_key=""),
    "Rigid Translation": dict(name=None, **PLACE, x=0.0, y=0.0, z=0.0),
    "Rigid Rotation": dict(name=None, **PLACE, rotation_sequence="ZYX", first_angle=0.0, second_angle=0.0,
                           third_angle=0.0),
    "Prismatic": dict(name=None, **PLACE, motion_axis="+X", initial_t=0.0, rate_t=0.0, **SPRING),
    "Revolute": dict(name=None, **PLACE, normal_axis="Z", initial_r=0.0, rate_r=0.0, **SPRING),
    "Universal": dict(name=None, **PLACE, rotation_pair="XY", initial_r0=0.0, initial_r1=0.0, rate_r0=0.0,
                      rate_r1=0.0, kr0=0.0, kr1=0.0, cr0=0.0, cr1=0.0, equilibrium_r0=0.0, equilibrium_r1=0.0),
    "Spherical": dict(name=None, **PLACE, rotation_sequence="ZYX", initial_r0=0.0, initial_r1=0.0,
                      initial_r2=0.0, rate_r0=0.0, rate_r1=0.0, rate_r2=0.0, kr0=0.0, kr1=0.0, kr2=0.0,
                      cr0=0.0, cr1=0.0, cr2=0.0, equilibrium_r0=0.0, equilibrium_r1=0.0, equilibrium_r2=0.0),
    "Cylindrical": dict(name=None, **PLACE, motion_axis="+X", initial_t=0.0, rate_t=0.0, initial_r=0.0,
                        rate_r=0.0, kt0=0.0, ct0=0.0, equilibrium_t0=0.0, kr=0.0, cr=0.0, equilibrium_r=0.0),
    "Planar": dict(name=None, **PLACE, normal_axis="Z", initial_t0=0.0, initial_t1=0.0, initial_r=0.0,
                   rate_t0=0.0, rate_t1=0.0, rate_r=0.0),
    "Free Motion": dict(name=None, **PLACE, rotation_sequence="ZYX", initial_t0=0.0, initial_t1=0.0,
                        initial_t2=0.0, initial_r0=0.0, initial_r1=0.0, initial_r2=0.0, rate_t0=0.0,
                        rate_t1=0.0, rate_t2=0.0, rate_r0=0.0, rate_r1=0.0, rate_r2=0.0),
    "Particle": dict(name=None, point_key="origin", mass=1.0, color="Blue"),
    "General Rigid Body": dict(name=None, **PLACE, mass=1.0, ixx=1.0, iyy=1.0, izz=1.0, ixy=0.0, iyz=0.0,
                               izx=0.0, color="Green"),
    "Rigid Body Box": dict(name=None, **PLACE, density=1000.0, length=1.0, width=0.1, height=0.1, color="Orange"),
    "Rigid Body Cylinder": dict(name=None, **PLACE, density=1000.0, length=1.0, radius=0.05, color="Teal"),
    "Rigid Body Cone": dict(name=None, **PLACE, density=1000.0, length=1.0, radius=0.1, color="Purple"),
    "External Force": dict(name=None, point_key="origin", frame_key="inertial", x="", y="", z=""),
    "Actuated Force": dict(name=None, point_key="origin", vector_key="", magnitude=""),
    "External Moment": dict(name=None, loaded_frame_key="inertial", frame_key="inertial", x="", y="", z=""),
    "Actuated Moment": dict(name=None, loaded_frame_key="inertial", vector_key="", magnitude=""),
    "Translational Spring": dict(name=None, start_point="origin", end_point="origin", **SPRING),
    "Rotational Spring": dict(name=None, first_frame_key="inertial", second_frame_key="inertial",
                              normal_axis="Z", **SPRING),
    "Position Sensor": dict(name=None, point_key="origin", frame_key="inertial"),
    "Velocity Sensor": dict(name=None, point_key="origin", frame_key="inertial"),
    "Accelerometer": dict(name=None, point_key="origin", frame_key="inertial"),
    "DCM Sensor": dict(name=None, frame_key="inertial", ref_frame_key="inertial"),
    "Rate Gyro": dict(name=None, frame_key="inertial"),
}

PLACE_DOC = (":param str frame_key: the frame the item is fixed in\n"
             ":param str point_key: the point the item is attached to\n")
SPRING_DOC = (":param float k: stiffness, 0 for none\n:param float c: damping, 0 for none\n"
              ":param float equilibrium: the value at which the spring is relaxed\n")


def joint_doc(title, text, fields):
    return ("**%s**\n%s\n**Parameters**\n:param str name: the joint's name; its frame is name_frame and "
            "its point name_point\n%s%s" % (title, text, PLACE_DOC, fields))


DOC = {
    "Parameter": "**Parameter**\nA named constant used in the model's expressions.\n**Parameters**\n"
                 ":param str name: the symbol's name\n:param float value: its numeric value\n"
                 ":param is_form: constant, or degree of freedom to make it a generalized coordinate\n"
                 ":type is_form: str\n",
    "Generalized Coordinate": "**Generalized Coordinate**\nA function of time that, with the others, fixes "
                              "the configuration.\n**Parameters**\n:param str name: the coordinate's name\n"
                              ":param float initial: its value at t = 0\n:param float initial_ddt: its rate "
                              "at t = 0\n:param str equates_to: the speed that is its derivative; blank makes "
                              "u_name\n",
    "Generalized Speed": "**Generalized Speed**\nA speed, the derivative of a coordinate.\n**Parameters**\n"
                         ":param str name: the speed's name\n:param float initial: its value at t = 0\n",
    "Frame": "**Frame**\nA reference frame turned from another by three body-fixed angles.\n**Parameters**\n"
             ":param str name: the frame's name\n:param str ref_frame_key: the frame it is turned from\n"
             ":param str rotation_sequence: the axes of the three turns, e.g. ZYX\n"
             ":param str first_angle: the first angle, a symbol or blank for 0\n"
             ":param str second_angle: the second angle\n:param str third_angle: the third angle\n",
    "Vector": "**Vector**\nA vector given by components in a frame, drawn from a point.\n**Parameters**\n"
              ":param str name: the vector's name\n:param str frame_key: the frame of the components\n"
              ":param str point_key: the point it is drawn from\n:param str x: the x component\n"
              ":param str y: the y component\n:param str z: the z component\n",
    "Point": "**Point**\nA point located from another point by a vector.\n**Parameters**\n"
             ":param str name: the point's name\n:param str ref_point_key: the point it is located from\n"
             ":param str vector_key: the vector from that point\n",
    "Rigid Translation": joint_doc("Rigid Translation", "A point at a fixed offset, with a frame parallel to "
                                   "the parent frame.", ":param float x: offset along x\n:param float y: "
                                   "offset along y\n:param float z: offset along z\n"),
    "Rigid Rotation": joint_doc("Rigid Rotation", "A frame turned by fixed angles (radians).",
                                ":param str rotation_sequence: the axes of the turns\n:param float first_angle: "
                                "the first angle\n:param float second_angle: the second angle\n"
                                ":param float third_angle: the third angle\n"),
    "Prismatic": joint_doc("Prismatic", "One translation along an axis of the parent frame.",
                           ":param str motion_axis: the axis of motion\n:param float initial_t: the "
                           "displacement at t = 0\n:param float rate_t: its rate at t = 0\n" + SPRING_DOC),
    "Revolute": joint_doc("Revolute", "One rotation about an axis of the parent frame.",
                          ":param str normal_axis: the axis of rotation\n:param float initial_r: the angle at "
                          "t = 0\n:param float rate_r: its rate at t = 0\n" + SPRING_DOC),
    "Universal": joint_doc("Universal", "Two rotations, about the pair of axes given.",
                           ":param str rotation_pair: the two axes\n:param float initial_r0: the first angle "
                           "at t = 0\n:param float initial_r1: the second angle at t = 0\n"
                           ":param float kr0: stiffness of the first rotation\n"),
    "Spherical": joint_doc("Spherical", "Three rotations in a body-fixed sequence.",
                           ":param str rotation_sequence: the axes of the three turns\n"
                           ":param float initial_r0: the first angle at t = 0\n"),
    "Cylindrical": joint_doc("Cylindrical", "A translation along and a rotation about one axis.",
                             ":param str motion_axis: the axis\n:param float initial_t: the displacement at "
                             "t = 0\n:param float initial_r: the angle at t = 0\n"),
    "Planar": joint_doc("Planar", "Two translations in a plane and a rotation about its normal.",
                        ":param str normal_axis: the plane's normal\n:param float initial_t0: the first "
                        "displacement at t = 0\n:param float initial_r: the angle at t = 0\n"),
    "Free Motion": joint_doc("Free Motion", "Three translations and three rotations.",
                             ":param str rotation_sequence: the axes of the three turns\n"
                             ":param float initial_t0: x at t = 0\n:param float initial_r0: the first angle "
                             "at t = 0\n"),
    "Particle": "**Particle**\nA point mass.\n**Parameters**\n:param str name: the particle's name\n"
                ":param str point_key: the point where it is\n:param float mass: its mass\n"
                ":param str color: its colour in the diagram\n",
    "General Rigid Body": "**General Rigid Body**\nA body with a mass and an inertia tensor about its mass "
                          "center, in its frame.\n**Parameters**\n:param str name: the body's name\n" + PLACE_DOC +
                          ":param float mass: its mass\n:param float ixx: the moment of inertia about x\n"
                          ":param float ixy: the product of inertia in x and y\n:param str color: its colour\n",
    "Rigid Body Box": "**Rigid Body Box**\nA uniform box along the frame's x axis, its mass and inertia from "
                      "its density and size.\n**Parameters**\n:param str name: the box's name\n" + PLACE_DOC +
                      ":param float density: mass per volume\n:param float length: size along x\n"
                      ":param float width: size along y\n:param float height: size along z\n",
    "Rigid Body Cylinder": "**Rigid Body Cylinder**\nA uniform cylinder along the frame's x axis.\n**Parameters**\n"
                           ":param str name: the cylinder's name\n" + PLACE_DOC + ":param float density: mass per "
                           "volume\n:param float length: its length\n:param float radius: its radius\n",
    "Rigid Body Cone": "**Rigid Body Cone**\nA uniform cone along the frame's x axis, the point at its mass "
                       "center.\n**Parameters**\n:param str name: the cone's name\n" + PLACE_DOC +
                       ":param float density: mass per volume\n:param float length: its height\n"
                       ":param float radius: the radius of its base\n",
    "External Force": "**External Force**\nA force on a point, by components in a frame.\n**Parameters**\n"
                      ":param str name: the force's name\n:param str point_key: the point it acts on\n"
                      ":param str frame_key: the frame of the components\n:param str x: the x component, an "
                      "expression in the model's symbols and t\n",
    "Actuated Force": "**Actuated Force**\nA force of a given magnitude along a vector.\n**Parameters**\n"
                      ":param str name: the force's name\n:param str point_key: the point it acts on\n"
                      ":param str vector_key: its direction\n:param str magnitude: an expression in the "
                      "model's symbols and t\n",
    "External Moment": "**External Moment**\nA moment on a frame, by components in a frame.\n**Parameters**\n"
                       ":param str name: the moment's name\n:param str loaded_frame_key: the frame it acts on\n"
                       ":param str frame_key: the frame of the components\n:param str x: the x component\n",
    "Actuated Moment": "**Actuated Moment**\nA moment of a given magnitude about a vector.\n**Parameters**\n"
                       ":param str name: the moment's name\n:param str loaded_frame_key: the frame it acts on\n"
                       ":param str vector_key: its axis\n:param str magnitude: an expression\n",
    "Translational Spring": "**Translational Spring**\nA spring and damper between two points.\n**Parameters**\n"
                            ":param str name: its name\n:param str start_point: one end\n:param str end_point: "
                            "the other end\n" + SPRING_DOC,
    "Rotational Spring": "**Rotational Spring**\nA torsional spring and damper between two frames, about an "
                         "axis.\n**Parameters**\n:param str name: its name\n:param str first_frame_key: one "
                         "frame\n:param str second_frame_key: the other frame\n:param str normal_axis: the axis "
                         "in the first frame\n" + SPRING_DOC,
    "Position Sensor": "**Position Sensor**\nThe position of a point from the origin, in a frame.\n"
                       "**Parameters**\n:param str name: its name\n:param str point_key: the point\n"
                       ":param str frame_key: the frame of the output\n",
    "Velocity Sensor": "**Velocity Sensor**\nThe velocity of a point in the inertial frame, in a frame.\n"
                       "**Parameters**\n:param str name: its name\n:param str point_key: the point\n"
                       ":param str frame_key: the frame of the output\n",
    "Accelerometer": "**Accelerometer**\nThe acceleration of a point less gravity, in a frame.\n**Parameters**\n"
                     ":param str name: its name\n:param str point_key: the point\n:param str frame_key: the "
                     "frame of the output\n",
    "DCM Sensor": "**DCM Sensor**\nThe direction cosine matrix of a frame relative to another.\n**Parameters**\n"
                  ":param str name: its name\n:param str frame_key: the frame\n:param str ref_frame_key: the "
                  "frame it is measured from\n",
    "Rate Gyro": "**Rate Gyro**\nThe angular velocity of a frame in the inertial frame, in that frame.\n"
                 "**Parameters**\n:param str name: its name\n:param str frame_key: the frame\n",
}


def text(value):
    return "" if value is None else str(value).strip()


def parameter(m, item, field, f, component, prefix=None):
    return m.parameter("%s_%s" % (prefix or field, item), f[field], component, "the %s of %s" % (field, item))


# ----- classic -----

def build_parameter(m, name, f):
    if f["is_form"] == "degree of freedom":
        m.state(name, f["value"], 0.0, "Parameter", "a parameter free to move")
    else:
        m.add(name, m.p, mech.Parameter(name, f["value"], "a constant"), "Parameter")


def build_coordinate(m, name, f):
    speed = text(f["equates_to"])
    if not speed:
        m.state(name, f["initial"], f["initial_ddt"], "Generalized Coordinate", "a generalized coordinate")
        return
    if speed not in m.speeds:
        raise ValueError("There is no generalized speed named " + speed)
    m.add(name, m.coordinates, mech.State(name, f["initial"], "a generalized coordinate"),
          "Generalized Coordinate").speed = speed


def build_speed(m, name, f):
    m.add(name, m.speeds, mech.State(name, f["initial"], "a generalized speed"), "Generalized Speed")


def build_frame(m, name, f):
    parent = m.frame(f["ref_frame_key"])
    angles = [m.expression(f[k]) for k in ("first_angle", "second_angle", "third_angle")]
    sequence = text(f["rotation_sequence"]) or "ZYX"
    frame = mech.Frame(name, parent.point, "turned from %s by the body-fixed %s angles %s" % (
        parent.key, sequence, ", ".join(str(a) for a in angles)))
    frame.orient_body_fixed(parent, angles, sequence)
    m.add(name, m.frames, frame, "Frame")


def build_vector(m, name, f):
    frame, point = m.frame(f["frame_key"]), m.point(f["point_key"])
    x, y, z = (m.expression(f[k]) for k in "xyz")
    vector = x * frame.x + y * frame.y + z * frame.z
    m.add(name, m.vectors, mech.Item(name, vector=vector, point=point, frame=frame, kind="vector",
                                     description="given in %s, drawn from %s" % (frame.key, point.key)), "Vector")


def locate(m, point, ref, offset):
    point.set_pos(ref, offset)
    point.set_vel(m.inertial, ref.vel(m.inertial) + offset.dt(m.inertial))


def build_point(m, name, f):
    ref = m.point(f["ref_point_key"])
    key = text(f["vector_key"])
    offset = m.vector(key) if key else me.Vector(0)
    point = mech.Point(name, "located from %s by %s" % (ref.key, key or "nothing"))
    locate(m, point, ref, offset)
    m.add(name, m.points, point, "Point")


# ----- joints -----

def rotation_axes(spec, f):
    """The letters of a joint's rotations."""
    if spec == "pair":
        return list(text(f["rotation_pair"]) or "XY")
    if spec == "sequence":
        return list((text(f["rotation_sequence"]) or "ZYX")[:3])
    return [text(f[spec])[-1:] or "Z"]


JOINTS = {
    # display name: (type, translations [(dof, axis field or fixed axis)], rotations spec, springs {dof: fields})
    "Rigid Translation": ("rigid translation", [], None, {}),
    "Rigid Rotation": ("rigid rotation", [], None, {}),
    "Prismatic": ("prismatic", [("t", "motion_axis")], None, {"t": ("k", "c", "equilibrium")}),
    "Revolute": ("revolute", [], "normal_axis", {"r": ("k", "c", "equilibrium")}),
    "Universal": ("universal", [], "pair", {"r0": ("kr0", "cr0", "equilibrium_r0"), "r1": ("kr1", "cr1", "equilibrium_r1")}),
    "Spherical": ("spherical", [], "sequence", {"r%d" % i: ("kr%d" % i, "cr%d" % i, "equilibrium_r%d" % i) for i in range(3)}),
    "Cylindrical": ("cylindrical", [("t", "motion_axis")], "motion_axis",
                    {"t": ("kt0", "ct0", "equilibrium_t0"), "r": ("kr", "cr", "equilibrium_r")}),
    "Planar": ("planar", [("t0", "plane0"), ("t1", "plane1")], "normal_axis", {}),
    "Free Motion": ("free motion", [("t0", "+X"), ("t1", "+Y"), ("t2", "+Z")], "sequence", {}),
}


def build_joint(component):
    kind, translations, rotations, springs = JOINTS[component]

    def build(m, name, f):
        parent_frame, parent_point = m.frame(f["frame_key"]), m.point(f["point_key"])
        point = mech.Point(name + "_point", "the point of the %s joint %s" % (kind, name))
        frame = mech.Frame(name + "_frame", point, "the frame of the %s joint %s" % (kind, name))
        dofs = {}
        offset = me.Vector(0)
        if kind == "rigid translation":
            offset = sum((parameter(m, name, k, f, component) * v for k, v in
                          zip("xyz", (parent_frame.x, parent_frame.y, parent_frame.z))), me.Vector(0))
        normal = text(f.get("normal_axis"))[-1:] or "Z"
        plane = [a for a in "XYZ" if a != normal]
        for dof, axis in translations:
            axis = {"plane0": "+" + plane[0], "plane1": "+" + plane[1]}.get(axis, f.get(axis, axis))
            q, u = m.state("%s_%s" % (name, dof), f.get("initial_" + dof, 0.0), f.get("rate_" + dof, 0.0), component)
            direction = m.axis(parent_frame, axis)
            offset += q * direction
            dofs[dof] = (q, u, direction, point, parent_point)
        previous = parent_frame
        if kind == "rigid rotation":
            angles = [float(f[k] or 0) for k in ("first_angle", "second_angle", "third_angle")]
            frame.orient_body_fixed(parent_frame, angles, text(f["rotation_sequence"]) or "ZYX")
        elif rotations:
            letters = rotation_axes(rotations, f)
            for i, letter in enumerate(letters):
                dof = "r" if len(letters) == 1 else "r%d" % i
                q, u = m.state("%s_%s" % (name, dof), f.get("initial_" + dof, 0.0), f.get("rate_" + dof, 0.0), component)
                turned = frame if i == len(letters) - 1 else me.ReferenceFrame("%s_%s" % (name, dof))
                direction = m.axis(previous, letter)
                turned.orient_axis(previous, direction, q)
                turned.set_ang_vel(previous, u * direction)
                dofs[dof] = (q, u, direction, turned, previous)
                previous = turned
        else:
            frame.orient_axis(parent_frame, parent_frame.z, 0)
        locate(m, point, parent_point, offset)
        load, spring = [], dict(k=sm.S.Zero, c=sm.S.Zero, equilibrium=sm.S.Zero)
        force = moment = vector = me.Vector(0)
        for dof, (kf, cf, ef) in springs.items():
            q, u, direction, child, parent = dofs[dof]
            k, c, eq = (parameter(m, name, x, f, component) for x in (kf, cf, ef))
            if k == 0 and c == 0:
                continue
            generalized = -(k * (q - eq) + c * u)
            load += [[child, generalized * direction], [parent, -generalized * direction]]
            if dof.startswith("t"):
                force, vector = force + generalized * direction, direction
            else:
                moment, vector = moment + generalized * direction, direction
            if len(springs) == 1 or dof in ("t", "r"):
                spring = dict(k=k, c=c, equilibrium=eq)
        item = mech.Item(name, type=kind, kind="joint", frame=frame, point=point, parent_frame=parent_frame,
                         parent_point=parent_point, load=load, force=force, moment=moment, vector=vector,
                         description="a %s joint from %s at %s" % (kind, parent_frame.key, parent_point.key), **spring)
        m.add(name, m.joints, item, component)
        m.add(point.key, m.points, point, component)
        m.add(frame.key, m.frames, frame, component)
    return build


# ----- bodies -----

def build_particle(m, name, f):
    point = m.point(f["point_key"])
    mass = parameter(m, name, "mass", f, "Particle", "m")
    body = me.Particle(name, point, mass)
    m.add(name, m.bodies_dict, mech.Item(name, kind="particle", type="Particle", body=body, point=point, mass=mass,
                                         color=text(f["color"]) or "Blue",
                                         description="a particle of mass %s at %s" % (mass, point.key)), "Particle")


def build_general_body(m, name, f):
    frame, point = m.frame(f["frame_key"]), m.point(f["point_key"])
    mass = parameter(m, name, "mass", f, "General Rigid Body", "m")
    moments = {k: parameter(m, name, k, f, "General Rigid Body", "I" + k[1:]) for k in
               ("ixx", "iyy", "izz", "ixy", "iyz", "izx")}
    inertia = me.inertia(frame, moments["ixx"], moments["iyy"], moments["izz"], moments["ixy"], moments["iyz"],
                         moments["izx"])
    body = me.RigidBody(name, point, frame, mass, (inertia, point))
    m.add(name, m.bodies_dict, mech.Item(name, kind="general", type="General Rigid Body", body=body, masscenter=point,
                                         ref_frame=frame, mass=mass, color=text(f["color"]) or "Green",
                                         description="a rigid body with its mass center at %s, fixed in the %s frame."
                                                     % (point.key, frame.key), **moments), "General Rigid Body")


class Solid(mech.Item):
    """A uniform box, cylinder or cone along its frame's x axis."""

    def mass(self, symbolic=True):
        return sm.Symbol("m_" + self.name) if symbolic else self.mass_expression

    def moment(self, axis, symbolic, expand):
        if symbolic:
            return sm.Symbol("I%s_%s" % (axis, self.name))
        expr = self.moments[axis]
        return expr.subs(self.mass(), self.mass_expression) if expand else expr

    def ixx(self, symbolic=True, expand=False):
        return self.moment("xx", symbolic, expand)

    def iyy(self, symbolic=True, expand=False):
        return self.moment("yy", symbolic, expand)

    def izz(self, symbolic=True, expand=False):
        return self.moment("zz", symbolic, expand)


def build_solid(component):
    shape = component.split()[-1].lower()

    def build(m, name, f):
        frame, point = m.frame(f["frame_key"]), m.point(f["point_key"])
        rho = parameter(m, name, "density", f, component, "rho")
        length = parameter(m, name, "length", f, component, "L")
        dims = dict(length=length)
        mass = sm.Symbol("m_" + name)
        if shape == "box":
            width, height = parameter(m, name, "width", f, component, "W"), parameter(m, name, "height", f, component, "H")
            dims.update(width=width, height=height)
            mass_expression = rho * length * width * height
            moments = {"xx": mass * (width ** 2 + height ** 2) / 12, "yy": mass * (length ** 2 + height ** 2) / 12,
                       "zz": mass * (length ** 2 + width ** 2) / 12}
        else:
            radius = parameter(m, name, "radius", f, component, "R")
            dims.update(radius=radius)
            if shape == "cylinder":
                mass_expression = sm.pi * rho * radius ** 2 * length
                across = mass * (3 * radius ** 2 + length ** 2) / 12
                moments = {"xx": mass * radius ** 2 / 2, "yy": across, "zz": across}
            else:
                mass_expression = sm.pi * rho * radius ** 2 * length / 3
                across = 3 * mass * radius ** 2 / 20 + 3 * mass * length ** 2 / 80
                moments = {"xx": 3 * mass * radius ** 2 / 10, "yy": across, "zz": across}
        values = m.constants()
        solid = Solid(name, kind="solid", type=component, masscenter=point, ref_frame=frame,
                      color=text(f["color"]) or "Orange", mass_expression=mass_expression, moments=moments,
                      description="a uniform %s with its mass center at %s, fixed in the %s frame." % (
                          shape, point.key, frame.key), **dims)
        solid.mass_value = float(mass_expression.subs(values))
        for axis in ("xx", "yy", "zz"):
            setattr(solid, "i%s_value" % axis, float(solid.moment(axis, False, True).subs(values)))
        inertia = me.inertia(frame, *(solid.moment(a, False, True) for a in ("xx", "yy", "zz")))
        solid.body = me.RigidBody(name, point, frame, mass_expression, (inertia, point))
        m.add(name, m.bodies_dict, solid, component)
    return build


# ----- loads -----

def components_in(m, f, frame):
    x, y, z = (m.expression(f[k]) for k in "xyz")
    return x * frame.x + y * frame.y + z * frame.z


def direction(m, f):
    vector = m.vector(text(f["vector_key"]))
    if vector == me.Vector(0):
        raise ValueError("The vector %s has no length" % f["vector_key"])
    return vector.normalize()


def add_load(m, name, component, **attributes):
    load = mech.Item(name, kind=attributes.pop("kind", "load"), type=component, k=sm.S.Zero, c=sm.S.Zero,
                     equilibrium=sm.S.Zero, force=None, moment=None, vector=None)
    load.__dict__.update(attributes)
    m.add(mech.LoadName(load), m.loads_dict, load, component)


def build_external_force(m, name, f):
    point, frame = m.point(f["point_key"]), m.frame(f["frame_key"])
    force = components_in(m, f, frame)
    add_load(m, name, "External Force", force=force, vector=force, load=[[point, force]],
             description="a force on %s, given in %s" % (point.key, frame.key))


def build_actuated_force(m, name, f):
    point = m.point(f["point_key"])
    axis = direction(m, f)
    force = m.expression(f["magnitude"]) * axis
    add_load(m, name, "Actuated Force", force=force, vector=axis, load=[[point, force]],
             description="a force of %s on %s along %s" % (text(f["magnitude"]) or 0, point.key, f["vector_key"]))


def build_external_moment(m, name, f):
    loaded, frame = m.frame(f["loaded_frame_key"]), m.frame(f["frame_key"])
    moment = components_in(m, f, frame)
    add_load(m, name, "External Moment", moment=moment, load=[[loaded, moment]],
             description="a moment on %s, given in %s" % (loaded.key, frame.key))


def build_actuated_moment(m, name, f):
    loaded = m.frame(f["loaded_frame_key"])
    moment = m.expression(f["magnitude"]) * direction(m, f)
    add_load(m, name, "Actuated Moment", moment=moment, load=[[loaded, moment]],
             description="a moment of %s on %s about %s" % (text(f["magnitude"]) or 0, loaded.key, f["vector_key"]))


def spring_parameters(m, name, f, component):
    return [parameter(m, name, x, f, component) for x in ("k", "c", "equilibrium")]


def build_translational_spring(m, name, f):
    start, end = m.point(f["start_point"]), m.point(f["end_point"])
    if start is end:
        raise ValueError("A spring needs two different points")
    k, c, eq = spring_parameters(m, name, f, "Translational Spring")
    span = end.pos_from(start)
    length = sm.sqrt(span.dot(span))
    along = span / length
    tension = k * (length - eq) + c * span.dt(m.inertial).dot(along)
    kinds = "tKC" if k != 0 and c != 0 else "tK" if k != 0 else "tC"
    add_load(m, name, "Translational Spring", kind="translational_spring", k=k, c=c, equilibrium=eq,
             start_point=start, end_point=end, force=tension * along, vector=span,
             load=[[start, tension * along], [end, -tension * along]],
             description="a spring and damper from %s to %s" % (start.key, end.key))
    m.loads_dict[name].name = "%s_%s" % (name, kinds)


def build_rotational_spring(m, name, f):
    first, second = m.frame(f["first_frame_key"]), m.frame(f["second_frame_key"])
    k, c, eq = spring_parameters(m, name, f, "Rotational Spring")
    axis_letter = text(f["normal_axis"])[-1:] or "Z"
    i = "XYZ".index(axis_letter.upper())
    a, b = [first.x, first.y, first.z][(i + 1) % 3], [first.x, first.y, first.z][(i + 2) % 3]
    reference = [second.x, second.y, second.z][(i + 1) % 3]
    angle = sm.atan2(reference.dot(b), reference.dot(a))
    axis = [first.x, first.y, first.z][i]
    torque = -(k * (angle - eq) + c * second.ang_vel_in(first).dot(axis)) * axis
    add_load(m, name, "Rotational Spring", kind="rotational_spring", k=k, c=c, equilibrium=eq, moment=torque,
             vector=axis, load=[[second, torque], [first, -torque]],
             description="a torsional spring and damper between %s and %s about %s" % (first.key, second.key, axis_letter))


# ----- sensors -----

class Sensor(mech.Item):
    """Outputs that are expressions in the states (and the speeds' derivatives), evaluated over a run."""

    def evaluate(self, m, f):
        """f is the run's state derivative, which gives the speeds' derivatives at each sample."""
        q, u = m.coordinate_symbols(), m.speed_symbols()
        ud = [s.diff(t) for s in u]
        dummies = sm.symbols("ud0:%d" % len(u))
        kd = m.kane.kindiffdict()
        exprs = [sm.sympify(e).subs(m.derivative_of_kd_solved).subs(kd).subs(dict(zip(ud, dummies))).subs(m.constants())
                 for e in self.expressions]
        fn = sm.lambdify([t] + q + u + list(dummies), exprs, "numpy")
        rows = []
        for time, x in zip(m.times, m.states):
            accel = f(time, x)[len(q):]
            rows.append(np.array(fn(time, *x, *accel), dtype=float).ravel())
        return np.array(rows)


def build_sensor(component):
    def build(m, name, f):
        frame = m.frame(f["frame_key"])
        if component == "DCM Sensor":
            ref = m.frame(f["ref_frame_key"])
            labels = ["%s_%d%d" % (name, i, j) for i in range(1, 4) for j in range(1, 4)]
            expressions = list(ref.dcm(frame))
        elif component == "Rate Gyro":
            labels = ["%s_%s" % (name, a) for a in "xyz"]
            expressions = list(frame.ang_vel_in(m.inertial).to_matrix(frame))
        else:
            point = m.point(f["point_key"])
            labels = ["%s_%s" % (name, a) for a in "xyz"]
            if component == "Position Sensor":
                vector = point.pos_from(m.origin)
            elif component == "Velocity Sensor":
                vector = point.vel(m.inertial)
            else:
                vector = point.acc(m.inertial) - (m.gravity() or me.Vector(0))
            expressions = list(vector.to_matrix(frame))
        m.add(name, m.sensors, Sensor(name, kind="sensor", type=component, labels=labels, expressions=expressions),
              component)
    return build


BUILDERS = {
    "Parameter": build_parameter, "Generalized Coordinate": build_coordinate, "Generalized Speed": build_speed,
    "Frame": build_frame, "Vector": build_vector, "Point": build_point,
    "Particle": build_particle, "General Rigid Body": build_general_body,
    "External Force": build_external_force, "Actuated Force": build_actuated_force,
    "External Moment": build_external_moment, "Actuated Moment": build_actuated_moment,
    "Translational Spring": build_translational_spring, "Rotational Spring": build_rotational_spring,
}
BUILDERS.update({c: build_joint(c) for c in JOINTS})
BUILDERS.update({c: build_solid(c) for c in ("Rigid Body Box", "Rigid Body Cylinder", "Rigid Body Cone")})
BUILDERS.update({c: build_sensor(c) for c in ("Position Sensor", "Velocity Sensor", "Accelerometer", "DCM Sensor",
                                              "Rate Gyro")})
