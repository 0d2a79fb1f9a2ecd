"""The app's multibody model: items, settings, equations of motion and simulation, on sympy.

A Mechanism keeps the specification of each item the user made (component, name and fields) in
order, and builds the sympy objects from them; an edit or a delete rebuilds the whole model, so an
item that others still use can't be deleted. mechanismaction.apply is the only way in, and
save_file_string writes the same calls back out.
"""
import numpy as np
import sympy as sm
import sympy.physics.mechanics as me
from sympy.core.function import AppliedUndef
from sympy.physics.vector.printing import vsprint

t = me.dynamicsymbols._t

SETTINGS = dict(model_name="New Model", model_description="", gravity_method="None",
                gravity_constant=0.0, gravity_direction=None, time_duration=1.0,
                simulation_rate=100.0, simplify_equations=False, integration_method="RKF45",
                tol=1e-3, approximate_size=1.0, playback_speed=1.0)
NUMERIC_SETTINGS = ("gravity_constant", "time_duration", "simulation_rate", "tol",
                    "approximate_size", "playback_speed")
# Settings that change the equations; the others change only the simulation or its playback.
EOM_SETTINGS = ("gravity_method", "gravity_constant", "gravity_direction", "simplify_equations")
AXES = {"X": 0, "Y": 1, "Z": 2}


def mspretty(obj, sub_list=None):
    """A readable string of a sympy vector or expression, with the substitutions applied."""
    if sub_list:
        try:
            obj = obj.subs(sub_list)
        except (AttributeError, TypeError):
            pass
    return vsprint(obj)


def number(value):
    """Short text for a number: 9.81, 2, 0.001."""
    value = float(value)
    return str(int(value)) if value.is_integer() and abs(value) < 1e15 else "%.6g" % value


class Parameter(sm.Symbol):
    """A constant: a sympy symbol with its numeric value."""

    def __new__(cls, name, value=0.0, description=""):
        obj = sm.Symbol.__xnew__(cls, name, real=True)
        obj.value = float(value)
        obj.description = description
        return obj

    @property
    def plain_string(self):
        return "%s = %s" % (self.name, number(self.value))


class Frame(me.ReferenceFrame):
    """A reference frame with the key the app knows it by, and the point it is drawn at."""

    def __init__(self, key, point=None, description=""):
        super().__init__(key)
        self.key = key
        self.point = point
        self.description = description


class Point(me.Point):
    """A point with the key the app knows it by."""

    def __init__(self, key, description=""):
        super().__init__(key)
        self.key = key
        self.description = description


class State:
    """A generalized coordinate or speed: its time function and initial value."""

    def __init__(self, name, initial=0.0, description=""):
        self.name = name
        self.symbol = me.dynamicsymbols(name)
        self.initial = float(initial)
        self.description = description
        self.speed = None


class Item:
    """Any other model item (vector, joint, body, load, sensor): attributes set by its builder."""

    def __init__(self, name, **attributes):
        self.name = name
        self.__dict__.update(attributes)

    def __str__(self):
        return self.name


class Bodies(dict):
    """Bodies by name, with the lists the diagram and report read."""

    def of_kind(self, kind):
        return [b for b in self.values() if b.kind == kind]

    particles = property(lambda self: self.of_kind("particle"))
    general_rigid_bodies = property(lambda self: self.of_kind("general"))
    solid_bodies = property(lambda self: self.of_kind("solid"))
    num_particles = property(lambda self: len(self.particles))
    particle_names = property(lambda self: [b.name for b in self.particles])
    num_general_rigid_bodies = property(lambda self: len(self.general_rigid_bodies))
    general_rigid_body_names = property(lambda self: [b.name for b in self.general_rigid_bodies])
    num_solid_bodies = property(lambda self: len(self.solid_bodies))


class LoadName(str):
    """A key of loads_dict: the load's name, carrying the load's force, moment, type and vector."""

    def __new__(cls, load):
        key = super().__new__(cls, load.name)
        key.load = load
        return key

    def __getattr__(self, attribute):
        if attribute == "load":
            raise AttributeError(attribute)
        return getattr(self.load, attribute)


class Loads(dict):
    """User-defined loads by name."""

    translational_springs = property(lambda self: [l for l in self.values() if l.kind == "translational_spring"])


class Mechanism:
    def __init__(self):
        self.settings = dict(SETTINGS)
        self.specs = []
        self.sub_list = None
        self.build()

    # ----- the model -----

    def build(self):
        """Makes every sympy object anew from the specifications, in the order they were made."""
        self.p = {}
        self.coordinates = {}
        self.speeds = {}
        self.frames = {"inertial": Frame("inertial", description="the inertial reference frame")}
        self.points = {"origin": Point("origin", "the fixed origin of the inertial frame")}
        self.points["origin"].set_vel(self.inertial, 0)
        self.inertial.point = self.origin
        self.vectors = {}
        self.bodies_dict = Bodies()
        self.joints = {}
        self.loads_dict = Loads()
        self.sensors = {}
        self.made_by = {}
        from components import BUILDERS
        for spec in self.specs:
            BUILDERS[spec["component"]](self, spec["name"], dict(spec["fields"]))
        self.invalidate()

    @property
    def doc(self):
        """Help text for each component, by its display name."""
        from components import DOC
        return DOC

    inertial = property(lambda self: self.frames["inertial"])
    origin = property(lambda self: self.points["origin"])

    def invalidate(self, eom=True):
        """A change to the model or to the settings makes the equations, or the simulation, stale."""
        if eom:
            self.eom_is_valid = False
        self.has_been_simulated = False

    def find(self, component, name):
        for spec in self.specs:
            if spec["component"] == component and spec["name"] == name:
                return spec
        raise ValueError("There is no %s named %s" % (component, name))

    def names_of(self, component):
        return [s["name"] for s in self.specs if s["component"] == component]

    def add(self, key, registry, item, component):
        """Registers an item a builder made; every name is unique across the model's items."""
        if key in self.made_by or key in ("inertial", "origin", "t"):
            raise ValueError("The name %s is already used" % key)
        if not key or not str(key).replace("_", "a").isalnum() or key[0].isdigit():
            raise ValueError("%r is not a valid name: use letters, digits and _" % key)
        self.made_by[key] = component
        registry[key] = item
        return item

    def parameter(self, name, value, component, description=""):
        """A constant made for an item's number; zero gives 0 itself, so no symbol is made."""
        value = float(value)
        if value == 0.0:
            return sm.S.Zero
        return self.add(name, self.p, Parameter(name, value, description), component)

    def namespace(self):
        names = {"t": t, "pi": sm.pi}
        names.update(self.p)
        names.update({c.name: c.symbol for c in self.coordinates.values()})
        names.update({s.name: s.symbol for s in self.speeds.values()})
        return names

    def expression(self, text):
        """An expression typed by the user, in the model's symbols; blank is 0."""
        text = "" if text is None else str(text).strip()
        if text in ("", "None", "null"):
            return sm.S.Zero
        try:
            expr = sm.sympify(text, locals=self.namespace())
        except (sm.SympifyError, SyntaxError, TypeError) as e:
            raise ValueError("Can't read %r: %s" % (text, e))
        known = set(self.namespace().values())
        unknown = [s for s in expr.free_symbols | expr.atoms(AppliedUndef) if s not in known and s != t]
        if unknown:
            raise ValueError("Unknown symbol %s in %r" % (unknown[0], text))
        return expr

    def frame(self, key):
        if key not in self.frames:
            raise ValueError("There is no frame named %s" % key)
        return self.frames[key]

    def point(self, key):
        if key not in self.points:
            raise ValueError("There is no point named %s" % key)
        return self.points[key]

    def vector(self, key):
        if key not in self.vectors:
            raise ValueError("There is no vector named %s" % key)
        return self.vectors[key].vector

    def axis(self, frame, text):
        """A frame's unit vector from text such as "+X", "-Z" or "Y"."""
        text = (text or "+X").strip()
        sign = -1 if text.startswith("-") else 1
        return sign * [frame.x, frame.y, frame.z][AXES[text[-1].upper()]]

    def state(self, name, initial, rate, component, description=""):
        """A generalized coordinate and the speed that is its derivative."""
        q = self.add(name, self.coordinates, State(name, initial, description), component)
        u = self.add("u_" + name, self.speeds, State("u_" + name, rate, "the rate of " + name), component)
        q.speed = u.name
        return q.symbol, u.symbol

    def get_signature(self, component, name=None, third=None):
        """The fields of a component's form: defaults for a new item, the current values of an
        existing one."""
        from components import SIGNATURES
        if component not in SIGNATURES:
            raise ValueError("Unknown component " + str(component))
        fields = dict(SIGNATURES[component])
        if name not in (None, ""):
            fields.update(self.find(component, name)["fields"])
            fields["name"] = name
        return fields

    # ----- settings -----

    def update_settings(self, **kwargs):
        changed = []
        for key, value in kwargs.items():
            if key not in SETTINGS:
                raise KeyError("Unknown setting " + key)
            if key in NUMERIC_SETTINGS:
                value = float(value)
            elif key == "simplify_equations":
                value = str(value).lower() == "true"
            elif key == "gravity_direction" and value in ("", "None"):
                value = None
            if self.settings[key] != value:
                self.settings[key] = value
                changed.append(key)
        if changed:
            self.invalidate(eom=any(k in EOM_SETTINGS for k in changed))
        return changed

    @property
    def save_file_string(self):
        lines = ["# momdyn model: running this file rebuilds the model as the variable m",
                 "import mechanismaction",
                 "from mechanism import Mechanism",
                 "",
                 "m = Mechanism()",
                 "m.update_settings(**%r)" % (self.settings,)]
        for spec in self.specs:
            action = "create_" + [k for k, v in ACTION_COMPONENTS.items() if v == spec["component"]][0]
            fields = dict(spec["fields"], name=spec["name"])
            lines.append("mechanismaction.apply(m, %r, None, %r)" % (action, fields))
        return "\n".join(lines) + "\n"

    # ----- lists the diagram and report read -----

    def frame_list(self):
        return list(self.frames.values())

    def point_list(self):
        return list(self.points.values())

    def vector_list(self):
        return [[name, v.vector, v.point] for name, v in self.vectors.items()]

    def coordinate_symbols(self):
        return [c.symbol for c in self.coordinates.values()]

    def speed_symbols(self):
        return [s.symbol for s in self.speeds.values()]

    @property
    def initial_coordinates(self):
        """The state at t = 0: each coordinate's initial value, then each speed's."""
        state = {c.symbol: c.initial for c in self.coordinates.values()}
        state.update({s.symbol: s.initial for s in self.speeds.values()})
        return state

    # ----- equations of motion -----

    def gravity(self):
        if self.settings["gravity_method"] != "Uniform" or not self.settings["gravity_direction"]:
            return None
        return self.settings["gravity_constant"] * self.axis(self.inertial, self.settings["gravity_direction"])

    def generate_eom(self):
        """Kane's equations for the model: mass_matrix * speeds' = forcing."""
        self.invalidate()
        q, u = self.coordinate_symbols(), self.speed_symbols()
        if not q or not u:
            raise ValueError("The model has no generalized coordinates or speeds")
        kd = [c.symbol.diff(t) - self.speeds[c.speed].symbol for c in self.coordinates.values()]
        bodies = [b.body for b in self.bodies_dict.values()]
        if not bodies:
            raise ValueError("The model has no bodies")
        loads = []
        g = self.gravity()
        if g is not None:
            loads += [(b.body.masscenter if hasattr(b.body, "masscenter") else b.body.point, b.body.mass * g)
                      for b in self.bodies_dict.values()]
        for item in list(self.joints.values()) + list(self.loads_dict.values()):
            loads += [tuple(pair) for pair in item.load]
        self.kane = me.KanesMethod(self.inertial, q_ind=q, u_ind=u, kd_eqs=kd)
        self.kane.kanes_equations(bodies, loads)
        self.mass_matrix, self.forcing = self.kane.mass_matrix, self.kane.forcing
        if self.settings["simplify_equations"]:
            self.mass_matrix, self.forcing = sm.simplify(self.mass_matrix), sm.simplify(self.forcing)
        self.generalized_speeds = u
        self.kinematic_equations_solved_for_user_specified_speeds = self.kane.kindiffdict()
        self.derivative_of_kd_solved = {qd.diff(t): ud.diff(t) for qd, ud in self.kane.kindiffdict().items()}
        self.eom_is_valid = True

    # ----- simulation -----

    def constants(self):
        return {p: p.value for p in self.p.values()}

    def state_derivative(self):
        """f(t, x) for x = coordinates then speeds, with the parameters' values put in."""
        q, u = self.coordinate_symbols(), self.speed_symbols()
        values = self.constants()
        M = sm.lambdify([t] + q + u, self.mass_matrix.subs(values), "numpy")
        F = sm.lambdify([t] + q + u, self.forcing.subs(values), "numpy")
        qdot = [self.kane.kindiffdict()[qi.diff(t)].subs(values) for qi in q]
        Q = sm.lambdify([t] + q + u, qdot, "numpy")
        n = len(q)

        def f(time, x):
            args = [time] + list(x)
            ud = np.linalg.solve(np.array(M(*args), dtype=float), np.array(F(*args), dtype=float).ravel())
            return np.concatenate([np.array(Q(*args), dtype=float).ravel(), ud])
        return f

    def simulate(self):
        """Integrates from the initial state over time_duration, sampled at simulation_rate, with
        RK4 (one fixed step a sample) or RKF45 (adaptive steps held to tol)."""
        if not self.eom_is_valid:
            self.generate_eom()
        f = self.state_derivative()
        duration, rate = self.settings["time_duration"], self.settings["simulation_rate"]
        if duration <= 0 or rate <= 0:
            raise ValueError("time_duration and simulation_rate must be positive")
        times = np.linspace(0.0, duration, int(round(duration * rate)) + 1)
        x = np.array(list(self.initial_coordinates.values()), dtype=float)
        states = [x]
        for t0, t1 in zip(times[:-1], times[1:]):
            if self.settings["integration_method"] == "RK4":
                x = rk4_step(f, t0, x, t1 - t0)
            else:
                x = rkf45(f, t0, x, t1, self.settings["tol"])
            if not np.all(np.isfinite(x)):
                raise ArithmeticError("The simulation diverged at t = %g" % t1)
            states.append(x)
        self.times = [float(v) for v in times]
        self.states = np.array(states)
        self.sensor_outputs = {name: s.evaluate(self, f) for name, s in self.sensors.items()}
        self.has_been_simulated = True

    def states_at_time(self, time, flag=False):
        """The state at any time within the run, interpolated between samples."""
        from diagram import time_index_and_amount
        i0, i1, a = time_index_and_amount(self.times, time)
        x = self.states[i0] * (1 - a) + self.states[i1] * a
        return {s: float(v) for s, v in zip(list(self.initial_coordinates), x)}


def rk4_step(f, t0, x, h):
    k1 = f(t0, x)
    k2 = f(t0 + h / 2, x + h / 2 * k1)
    k3 = f(t0 + h / 2, x + h / 2 * k2)
    k4 = f(t0 + h, x + h * k3)
    return x + h / 6 * (k1 + 2 * k2 + 2 * k3 + k4)


def rkf45(f, t0, x, t1, tol):
    """Runge-Kutta-Fehlberg 4(5) from t0 to t1, each step's error estimate held below tol."""
    t_now, h = t0, t1 - t0
    while t_now < t1 - 1e-12 * max(1.0, abs(t1)):
        h = min(h, t1 - t_now)
        k1 = f(t_now, x)
        k2 = f(t_now + h / 4, x + h * k1 / 4)
        k3 = f(t_now + 3 * h / 8, x + h * (3 * k1 + 9 * k2) / 32)
        k4 = f(t_now + 12 * h / 13, x + h * (1932 * k1 - 7200 * k2 + 7296 * k3) / 2197)
        k5 = f(t_now + h, x + h * (439 * k1 / 216 - 8 * k2 + 3680 * k3 / 513 - 845 * k4 / 4104))
        k6 = f(t_now + h / 2, x + h * (-8 * k1 / 27 + 2 * k2 - 3544 * k3 / 2565 + 1859 * k4 / 4104 - 11 * k5 / 40))
        x4 = x + h * (25 * k1 / 216 + 1408 * k3 / 2565 + 2197 * k4 / 4104 - k5 / 5)
        x5 = x + h * (16 * k1 / 135 + 6656 * k3 / 12825 + 28561 * k4 / 56430 - 9 * k5 / 50 + 2 * k6 / 55)
        error = float(np.max(np.abs(x5 - x4))) if len(x) else 0.0
        if error <= tol or h < 1e-10:
            t_now, x = t_now + h, x5
        h = h * min(4.0, max(0.1, 0.84 * (tol / max(error, 1e-300)) ** 0.25))
    return x


# action suffix (create_<suffix> in RESULT_MAP) -> component display name
ACTION_COMPONENTS = {
    "param": "Parameter", "coord": "Generalized Coordinate", "speed": "Generalized Speed",
    "frame": "Frame", "vector": "Vector", "point": "Point",
    "rigid_translation": "Rigid Translation", "rigid_rotation": "Rigid Rotation",
    "prismatic_joint": "Prismatic", "revolute_joint": "Revolute", "universal_joint": "Universal",
    "spherical_joint": "Spherical", "cylindrical_joint": "Cylindrical", "planar_joint": "Planar",
    "free_motion_joint": "Free Motion",
    "particle": "Particle", "general_rigid_body": "General Rigid Body", "body_box": "Rigid Body Box",
    "body_cylinder": "Rigid Body Cylinder", "body_cone": "Rigid Body Cone",
    "external_force": "External Force", "actuated_force": "Actuated Force",
    "external_moment": "External Moment", "actuated_moment": "Actuated Moment",
    "translational_spring_damper": "Translational Spring", "rotational_spring_damper": "Rotational Spring",
    "position_sensor": "Position Sensor", "velocity_sensor": "Velocity Sensor",
    "accelerometer": "Accelerometer", "dcm_sensor": "DCM Sensor", "rate_gyro": "Rate Gyro",
}
