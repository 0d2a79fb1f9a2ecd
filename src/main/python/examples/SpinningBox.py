# momdyn model: running this file rebuilds the model as the variable m
# A box spinning freely about its mass center: a spherical joint, no gravity, no torque.
import mechanismaction
from mechanism import Mechanism

m = Mechanism()
m.update_settings(model_name="Spinning Box", model_description="A torque-free box spinning about its mass center",
                  gravity_method="None", time_duration=2.0, simulation_rate=50.0, integration_method="RKF45",
                  tol=1e-7, approximate_size=1.0)
mechanismaction.apply(m, "create_spherical_joint", None, {"name": "S", "rotation_sequence": "ZYX",
                                                            "rate_r0": 0.2, "rate_r2": 6.0})
mechanismaction.apply(m, "create_body_box", None, {"name": "Box", "frame_key": "S_frame", "point_key": "S_point",
                                                     "density": 100.0, "length": 1.0, "width": 0.5, "height": 0.2})
mechanismaction.apply(m, "create_rate_gyro", None, {"name": "gyro", "frame_key": "S_frame"})
