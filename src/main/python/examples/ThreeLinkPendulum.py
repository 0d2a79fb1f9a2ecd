# momdyn model: running this file rebuilds the model as the variable m
# A three-link planar pendulum under gravity: three revolute joints, a particle at each link's end.
import mechanismaction
from mechanism import Mechanism

m = Mechanism()
m.update_settings(model_name="Three Link Pendulum", model_description="Three links swinging in the XY plane",
                  gravity_method="Uniform", gravity_constant=9.81, gravity_direction="-Y", time_duration=2.0,
                  simulation_rate=50.0, integration_method="RKF45", tol=1e-6, approximate_size=3.0)
mechanismaction.apply(m, "create_param", None, {"name": "L", "value": 1.0})
parent_frame, parent_point = "inertial", "origin"
for i, angle in ((1, 0.6), (2, 0.3), (3, 0.0)):
    mechanismaction.apply(m, "create_revolute_joint", None, {"name": "J%d" % i, "frame_key": parent_frame,
                                                               "point_key": parent_point, "normal_axis": "Z",
                                                               "initial_r": angle})
    mechanismaction.apply(m, "create_vector", None, {"name": "link%d" % i, "frame_key": "J%d_frame" % i,
                                                       "point_key": "J%d_point" % i, "y": "-L"})
    mechanismaction.apply(m, "create_point", None, {"name": "P%d" % i, "ref_point_key": "J%d_point" % i,
                                                      "vector_key": "link%d" % i})
    mechanismaction.apply(m, "create_particle", None, {"name": "bob%d" % i, "point_key": "P%d" % i, "mass": 1.0})
    parent_frame, parent_point = "J%d_frame" % i, "P%d" % i
