"""Names for the app's dropdowns."""


def for_selected_component(m, component, k=0):
    """The items of a component type (its display name), or of all_frames, all_points, Symbol,
    Vector or equates_to. k skips the fixed first entries (the inertial frame, the origin) for
    Frame and Point."""
    if component == "all_frames":
        return [f.key for f in m.frame_list()]
    if component == "all_points":
        return [p.key for p in m.point_list()]
    if component == "Symbol":
        return list(m.p) + list(m.coordinates) + list(m.speeds)
    if component == "Vector":
        return list(m.vectors)
    if component == "equates_to":
        return list(m.speeds)
    if component == "Frame":
        return [f.key for f in m.frame_list()[k:] if m.made_by.get(f.key) == "Frame"]
    if component == "Point":
        return [p.key for p in m.point_list()[k:] if m.made_by.get(p.key) == "Point"]
    return m.names_of(component)
