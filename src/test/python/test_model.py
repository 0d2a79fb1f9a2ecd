"""Rules the app's model rests on: the actions, the save file, the equations and the simulation."""
import math
import os
import re
import sys
import tempfile
import unittest

import numpy as np

ROOT = os.path.join(os.path.dirname(__file__), "..", "..", "..")
sys.path.insert(0, os.path.join(ROOT, "src", "main", "python"))

import diagram  # noqa: E402
import getnames  # noqa: E402
import gettypes  # noqa: E402
import mechanismaction as A  # noqa: E402
import printing  # noqa: E402
import tabular  # noqa: E402
from importmechanism import importmechanism  # noqa: E402
from mechanism import Mechanism  # noqa: E402

CONSTANTS = os.path.join(ROOT, "src", "main", "java", "com", "garrito", "momdyn", "ui", "component", "Constants.kt")

# one valid new item of every component, in an order where each finds what it uses
EVERY_COMPONENT = [
    ("param", {"name": "L", "value": 2.0}),
    ("speed", {"name": "w", "initial": 0.5}),
    ("coord", {"name": "a", "initial": 0.1, "equates_to": "w"}),
    ("frame", {"name": "F", "first_angle": "a"}),
    ("vector", {"name": "v", "frame_key": "F", "x": "L"}),
    ("point", {"name": "P", "vector_key": "v"}),
    ("rigid_translation", {"name": "RT", "x": 1.0}),
    ("rigid_rotation", {"name": "RR", "first_angle": 0.3}),
    ("prismatic_joint", {"name": "PJ", "k": 5.0, "c": 1.0}),
    ("revolute_joint", {"name": "RJ", "point_key": "P", "k": 2.0}),
    ("universal_joint", {"name": "UJ", "kr0": 1.0}),
    ("spherical_joint", {"name": "SJ", "cr1": 1.0}),
    ("cylindrical_joint", {"name": "CJ", "kt0": 1.0, "kr": 1.0}),
    ("planar_joint", {"name": "PL"}),
    ("free_motion_joint", {"name": "FM"}),
    ("particle", {"name": "ball", "point_key": "P"}),
    ("general_rigid_body", {"name": "G", "frame_key": "RJ_frame", "point_key": "RJ_point"}),
    ("body_box", {"name": "box", "frame_key": "SJ_frame", "point_key": "SJ_point"}),
    ("body_cylinder", {"name": "cyl", "frame_key": "CJ_frame", "point_key": "CJ_point"}),
    ("body_cone", {"name": "cone", "frame_key": "FM_frame", "point_key": "FM_point"}),
    ("external_force", {"name": "push", "point_key": "P", "y": "-L*t"}),
    ("actuated_force", {"name": "drive", "point_key": "PJ_point", "vector_key": "v", "magnitude": "sin(t)"}),
    ("external_moment", {"name": "twist", "loaded_frame_key": "RJ_frame", "z": "0.1"}),
    ("actuated_moment", {"name": "motor", "loaded_frame_key": "UJ_frame", "vector_key": "v", "magnitude": "1"}),
    ("translational_spring_damper", {"name": "spring", "start_point": "origin", "end_point": "PL_point", "k": 3.0, "equilibrium": 0.5}),
    ("rotational_spring_damper", {"name": "torsion", "second_frame_key": "RJ_frame", "k": 1.0, "c": 0.1}),
    ("position_sensor", {"name": "pos", "point_key": "P"}),
    ("velocity_sensor", {"name": "vel", "point_key": "P", "frame_key": "F"}),
    ("accelerometer", {"name": "acc", "point_key": "P"}),
    ("dcm_sensor", {"name": "dcm", "frame_key": "F"}),
    ("rate_gyro", {"name": "gyro", "frame_key": "RJ_frame"}),
]


def pendulum(**settings):
    """A particle on a massless rod of length 1 about a revolute joint, as the app's actions build it."""
    m = Mechanism()
    m.update_settings(**dict(dict(gravity_method="Uniform", gravity_constant=9.81, gravity_direction="-Y",
                                  time_duration=3.0, simulation_rate=200.0, tol=1e-9), **settings))
    A.apply(m, "create_revolute_joint", None, {"name": "J", "initial_r": 0.05})
    A.apply(m, "create_vector", None, {"name": "rod", "frame_key": "J_frame", "point_key": "J_point", "y": "-1"})
    A.apply(m, "create_point", None, {"name": "bob_point", "ref_point_key": "J_point", "vector_key": "rod"})
    A.apply(m, "create_particle", None, {"name": "bob", "point_key": "bob_point", "mass": 2.0})
    return m


def crossings(m):
    q = m.states[:, 0]
    return [m.times[i - 1] + (m.times[i] - m.times[i - 1]) * q[i - 1] / (q[i - 1] - q[i])
            for i in range(1, len(q)) if q[i - 1] > 0 >= q[i]]


class ActionsTest(unittest.TestCase):
    def test_every_result_map_action_runs(self):
        with open(CONSTANTS) as f:
            result_map = f.read().split("val RESULT_MAP")[1].split("val STATIC_DROPDOWNS")[0]
        actions = set(re.findall(r'to "(\w+)"', result_map))
        m = Mechanism()
        for suffix, fields in EVERY_COMPONENT:
            A.apply(m, "create_" + suffix, None, fields)
        for suffix, fields in EVERY_COMPONENT:
            A.apply(m, "edit_" + suffix, fields["name"], {})
        for suffix, fields in reversed(EVERY_COMPONENT):
            A.apply(m, "delete_" + suffix, fields["name"], {})
        ran = {v + "_" + s for s, _ in EVERY_COMPONENT for v in ("create", "edit", "delete")}
        self.assertEqual(actions, ran)
        self.assertEqual(["inertial"], list(m.frames))

    def test_refused_actions_leave_the_model_as_it_was(self):
        m = pendulum()
        before = m.save_file_string
        cases = [("create_particle", None, {"name": "x", "mass": "heavy"}, "mass must be a number"),
                 ("create_particle", None, {"name": "x", "point_key": "nowhere"}, "no point named nowhere"),
                 ("create_particle", None, {"mass": 1.0}, "needs a name"),
                 ("create_particle", None, {"name": "bob"}, "already used"),
                 ("create_vector", None, {"name": "u", "x": "q9"}, "Unknown symbol q9"),
                 ("delete_point", "bob_point", {}, "no point named bob_point"),
                 ("edit_particle", "ghost", {}, "no Particle named ghost"),
                 ("edit_particle", None, {}, "Select the Particle"),
                 ("create_wing", None, {}, "Unknown action")]
        for action, index, fields, message in cases:
            with self.assertRaisesRegex(ValueError, message):
                A.apply(m, action, index, fields)
        self.assertEqual(before, m.save_file_string)

    def test_an_edit_changes_only_the_given_fields(self):
        m = pendulum()
        A.apply(m, "edit_particle", "bob", {"mass": 3.0})
        self.assertEqual(3.0, m.bodies_dict["bob"].mass.value)
        self.assertEqual("bob_point", m.get_signature("Particle", "bob")["point_key"])
        self.assertIsNone(m.get_signature("Particle")["name"])

    def test_the_save_file_rebuilds_the_same_model(self):
        m = Mechanism()
        for suffix, fields in EVERY_COMPONENT:
            A.apply(m, "create_" + suffix, None, fields)
        m.update_settings(model_name="Round trip", gravity_method="Uniform", gravity_constant=9.81, gravity_direction="-Z")
        with tempfile.TemporaryDirectory() as d:
            path = os.path.join(d, "momdyn_model.py")
            with open(path, "w") as f:
                f.write(m.save_file_string)
            copy = importmechanism(path).m
        self.assertEqual(m.specs, copy.specs)
        self.assertEqual(m.settings, copy.settings)
        self.assertEqual(m.save_file_string, copy.save_file_string)


class SettingsTest(unittest.TestCase):
    def test_equation_settings_invalidate_the_equations_and_the_others_only_the_run(self):
        m = pendulum()
        m.simulate()
        self.assertEqual(["playback_speed", "time_duration"], sorted(m.update_settings(time_duration=2.0, playback_speed=2)))
        self.assertTrue(m.eom_is_valid)
        self.assertFalse(m.has_been_simulated)
        self.assertEqual([], m.update_settings(time_duration="2.0"))
        m.update_settings(gravity_direction="None")
        self.assertIsNone(m.settings["gravity_direction"])
        self.assertFalse(m.eom_is_valid)
        A.apply(m, "create_param", None, {"name": "k", "value": 1.0})
        self.assertFalse(m.eom_is_valid)


class MotionTest(unittest.TestCase):
    def test_a_small_swing_has_the_period_theory_gives_with_either_integrator(self):
        for method in ("RK4", "RKF45"):
            m = pendulum(integration_method=method)
            m.simulate()
            period = np.diff(crossings(m)).mean()
            self.assertAlmostEqual(2 * math.pi / math.sqrt(9.81), period, delta=0.01 * period, msg=method)

    def test_without_damping_the_energy_stays_and_without_gravity_it_rests(self):
        m = pendulum(integration_method="RKF45")
        m.simulate()
        q, u = m.states[:, 0], m.states[:, 1]
        energy = 0.5 * 2.0 * u ** 2 - 2.0 * 9.81 * np.cos(q)
        self.assertLess(np.ptp(energy), 1e-6 * abs(energy[0]))
        m = pendulum(gravity_method="None")
        m.simulate()
        self.assertTrue(np.allclose(m.states[:, 0], 0.05) and np.allclose(m.states[:, 1], 0.0))

    def test_the_gravity_direction_sets_where_the_pendulum_hangs(self):
        m = pendulum(gravity_direction="+X")
        m.generate_eom()
        forcing = float(m.forcing.subs(m.constants()).subs(m.coordinate_symbols()[0], 0)[0])
        self.assertAlmostEqual(2.0 * 9.81, forcing)
        m.update_settings(gravity_method="None")
        m.generate_eom()
        self.assertEqual(0, m.forcing[0])

    def test_a_torque_free_spinning_box_keeps_its_angular_momentum(self):
        m = importmechanism(os.path.join(ROOT, "src", "main", "python", "examples", "SpinningBox.py")).m
        m.simulate()
        box = m.bodies_dict["Box"].body
        values = m.constants()
        h = box.angular_momentum(box.masscenter, m.inertial).to_matrix(m.inertial).subs(
            m.kinematic_equations_solved_for_user_specified_speeds).subs(values)
        fn = diagram.numeric(m, list(h))
        start, end = fn(0, m.states[0]), fn(m.times[-1], m.states[-1])
        self.assertTrue(np.allclose(start, end, rtol=1e-4, atol=1e-6), (start, end))
        gyro = m.sensor_outputs["gyro"]
        self.assertEqual((len(m.times), 3), gyro.shape)

    def test_a_model_without_bodies_or_states_is_refused(self):
        m = Mechanism()
        with self.assertRaisesRegex(ValueError, "no generalized coordinates"):
            m.generate_eom()
        A.apply(m, "create_revolute_joint", None, {"name": "J"})
        with self.assertRaisesRegex(ValueError, "no bodies"):
            m.generate_eom()


class OutputTest(unittest.TestCase):
    def test_labels_are_marked_up_for_the_report(self):
        self.assertEqual("r[sub]P[/sub]", printing.eqn_label("{r}_{P}"))
        self.assertEqual("m[sub]bob[/sub]*L[sup]2[/sup]", printing.eqn_label("m_bob*L**2"))
        self.assertEqual("[R][sub]B[/sub]", printing.eqn_label("[R]_{B}"))

    def test_times_are_found_and_clamped(self):
        times = [0.0, 0.5, 1.0]
        self.assertEqual([1, 2, 0.5], diagram.time_index_and_amount(times, 0.75))
        self.assertEqual([0, 1, 0.0], diagram.time_index_and_amount(times, -1))
        self.assertEqual([1, 2, 1.0], diagram.time_index_and_amount(times, 5))

    def test_the_table_holds_a_row_a_sample(self):
        m = pendulum(time_duration=0.5)
        A.apply(m, "create_position_sensor", None, {"name": "pos", "point_key": "bob_point"})
        m.simulate()
        with tempfile.TemporaryDirectory() as d:
            tabular.save(m, os.path.join(d, "s.csv"))
            with open(os.path.join(d, "s.csv")) as f:
                rows = f.read().splitlines()
        self.assertEqual("time,J_r,u_J_r,pos_x,pos_y,pos_z", rows[0])
        self.assertEqual(len(m.times) + 1, len(rows))
        t, q, u, x, y, z = map(float, rows[-1].split(","))
        self.assertAlmostEqual(math.sin(q), x)
        self.assertAlmostEqual(-math.cos(q), y)

    def test_names_and_types_for_the_forms(self):
        m = pendulum()
        A.apply(m, "create_frame", None, {"name": "F"})
        self.assertEqual(["F"], getnames.for_selected_component(m, "Frame", 1))
        self.assertEqual(["origin", "J_point", "bob_point"], getnames.for_selected_component(m, "all_points", 0))
        self.assertEqual(["bob"], getnames.for_selected_component(m, "Particle", 0))
        self.assertEqual(["m_bob", "J_r", "u_J_r"], getnames.for_selected_component(m, "Symbol", 0))
        self.assertEqual(["number", "None", "text", "text"], [gettypes.istype(v) for v in (1.5, None, "x", True)])


if __name__ == "__main__":
    unittest.main()
