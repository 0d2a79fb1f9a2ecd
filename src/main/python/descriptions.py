"""One readable sentence for each item of a model, for the report."""


def get_state_descriptions(m, kind):
    """kind is generalized_coordinates or generalized_speeds."""
    states = m.coordinates if kind == "generalized_coordinates" else m.speeds
    out = []
    for s in states.values():
        text = "%s is %s, %s at t = 0" % (s.name, s.description, s.initial)
        if getattr(s, "speed", None):
            text += ", its derivative is %s" % s.speed
        out.append(text + ".")
    return out


def get_frame_description(m, frame):
    return "The %s frame is %s." % (frame.key, frame.description)


def get_point_description(m, point):
    return "The point %s is %s." % (point.key, point.description)
