# momdyn model: running this file rebuilds the model as the variable m
# dRuBbLe: a small figure on a rolling base, its leg and torso joined by sprung revolute joints.
import mechanismaction
from mechanism import Mechanism

m = Mechanism()
m.update_settings(model_name="dRuBbLe", model_description="A figure balancing on a rolling base",
                  gravity_method="Uniform", gravity_constant=9.81, gravity_direction="-Y", time_duration=2.0,
                  simulation_rate=50.0, integration_method="RKF45", tol=1e-5, approximate_size=2.0)
mechanismaction.apply(m, "create_prismatic_joint", None, {"name": "base", "motion_axis": "+X", "rate_t": 0.5})
mechanismaction.apply(m, "create_body_cylinder", None, {"name": "wheel", "frame_key": "base_frame",
                                                          "point_key": "base_point", "density": 500.0,
                                                          "length": 0.1, "radius": 0.3})
mechanismaction.apply(m, "create_revolute_joint", None, {"name": "ankle", "frame_key": "base_frame",
                                                           "point_key": "base_point", "normal_axis": "Z",
                                                           "initial_r": 1.6, "k": 400.0, "c": 10.0,
                                                           "equilibrium": 1.5708})
mechanismaction.apply(m, "create_param", None, {"name": "half_leg", "value": 0.5})
mechanismaction.apply(m, "create_vector", None, {"name": "to_leg", "frame_key": "ankle_frame",
                                                   "point_key": "ankle_point", "x": "half_leg"})
mechanismaction.apply(m, "create_point", None, {"name": "leg_center", "ref_point_key": "ankle_point",
                                                  "vector_key": "to_leg"})
mechanismaction.apply(m, "create_body_cylinder", None, {"name": "leg", "frame_key": "ankle_frame",
                                                          "point_key": "leg_center", "density": 300.0,
                                                          "length": 1.0, "radius": 0.05})
mechanismaction.apply(m, "create_vector", None, {"name": "to_hip", "frame_key": "ankle_frame",
                                                   "point_key": "ankle_point", "x": "2*half_leg"})
mechanismaction.apply(m, "create_point", None, {"name": "hip", "ref_point_key": "ankle_point", "vector_key": "to_hip"})
mechanismaction.apply(m, "create_revolute_joint", None, {"name": "waist", "frame_key": "ankle_frame",
                                                           "point_key": "hip", "normal_axis": "Z", "initial_r": 0.1,
                                                           "k": 200.0, "c": 5.0})
mechanismaction.apply(m, "create_vector", None, {"name": "to_torso", "frame_key": "waist_frame",
                                                   "point_key": "waist_point", "x": "0.3"})
mechanismaction.apply(m, "create_point", None, {"name": "torso_center", "ref_point_key": "waist_point",
                                                  "vector_key": "to_torso"})
mechanismaction.apply(m, "create_body_box", None, {"name": "torso", "frame_key": "waist_frame",
                                                     "point_key": "torso_center", "density": 200.0, "length": 0.6,
                                                     "width": 0.3, "height": 0.2})
