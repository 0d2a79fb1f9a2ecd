"""The diagram's pose functions: each item's position and orientation as numeric functions f(t, q)
of the time and the state vector (coordinates then speeds), lambdified from the model."""
import bisect

import numpy as np
import sympy as sm
import sympy.physics.mechanics as me

t = me.dynamicsymbols._t


def coordinates_from_simulation_output(m):
    """The simulated states, one row a time."""
    return m.states


def time_index_and_amount(times, time):
    """[i, i + 1, fraction] with time between samples i and i + 1 (clamped to the run)."""
    times = [float(v) for v in times]
    if len(times) < 2 or time <= times[0]:
        return [0, min(1, len(times) - 1), 0.0]
    if time >= times[-1]:
        return [len(times) - 2, len(times) - 1, 1.0]
    i = bisect.bisect_right(times, time) - 1
    return [i, i + 1, (time - times[i]) / (times[i + 1] - times[i])]


def equation_evaluations(equation, times, states):
    """Each output of equation over the run: one row an output, one float a time."""
    columns = [equation(time, state) for time, state in zip(times, states)]
    return np.array(columns, dtype=float).T.tolist()


def numeric(m, exprs):
    """f(t, q) for a list of expressions in the states."""
    values = m.constants()
    qdot = {}
    if getattr(m, "eom_is_valid", False):
        qdot = m.kinematic_equations_solved_for_user_specified_speeds
    states = m.coordinate_symbols() + m.speed_symbols()
    fn = sm.lambdify([t] + states, [sm.sympify(e).subs(qdot).subs(values) for e in exprs], "numpy")

    def f(time, q):
        return [float(v) for v in np.broadcast_to(np.array(fn(float(time), *[float(x) for x in q]), dtype=float), (len(exprs),))]
    return f


def frame_pos_equation(m, frame):
    point = frame.point or m.origin
    return numeric(m, list(point.pos_from(m.origin).to_matrix(m.inertial)))


def frame_dcm_equation(m, frame):
    """The 9 entries, row by row, of the matrix whose columns are the frame's axes in the inertial frame."""
    return numeric(m, list(m.inertial.dcm(frame)))


def point_pos_equation(m, point):
    return numeric(m, list(point.pos_from(m.origin).to_matrix(m.inertial)))


def arrow(position, vector):
    """translate x y z, angle, axis x y z, length: the turn that takes +X onto the vector."""
    v = np.array(vector, dtype=float)
    length = float(np.linalg.norm(v))
    if length == 0.0:
        return list(position) + [0.0, 0.0, 0.0, 1.0, 0.0]
    d = v / length
    axis = np.cross([1.0, 0.0, 0.0], d)
    s = float(np.linalg.norm(axis))
    angle = float(np.arctan2(s, d[0]))
    axis = axis / s if s > 1e-12 else np.array([0.0, 0.0, 1.0])
    return list(position) + [angle] + list(axis) + [length]


def vector_equations(m, vector, point):
    ends = numeric(m, list(point.pos_from(m.origin).to_matrix(m.inertial)) + list(vector.to_matrix(m.inertial)))

    def f(time, q):
        e = ends(time, q)
        return arrow(e[:3], e[3:])
    return f


def vector_equations_two_points(m, start, end):
    return vector_equations(m, end.pos_from(start), start)


class GeneralRigidBodyEquations:
    def __init__(self, m, body):
        self.pos_equation = point_pos_equation(m, body.masscenter)
        self.dcm_equation = frame_dcm_equation(m, body.ref_frame)
        values = m.constants()
        mass = float(sm.sympify(body.mass).subs(values)) or 1.0
        moments = [float(sm.sympify(getattr(body, k)).subs(values)) for k in ("ixx", "iyy", "izz")]
        # the sides of the uniform box with this mass and these moments of inertia
        sides = [np.sqrt(max(6.0 * (moments[(i + 1) % 3] + moments[(i + 2) % 3] - moments[i]) / mass, 0.0))
                 for i in range(3)]
        self.length_scales = [0.5 * s for s in sides]


def general_rigid_body_equations(m, body):
    return GeneralRigidBodyEquations(m, body)
