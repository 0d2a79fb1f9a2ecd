"""Applies the app's component actions (RESULT_MAP in Constants.kt: create_, edit_ and delete_ for
each of the 30 components) to a Mechanism."""
import copy

from components import SIGNATURES
from mechanism import ACTION_COMPONENTS


def fields_of(component, kwargs):
    """The given fields checked against the component's form: names it knows, numbers where it
    wants them."""
    signature = SIGNATURES[component]
    fields = {}
    for key, value in kwargs.items():
        if key not in signature:
            raise ValueError("%s has no field %s" % (component, key))
        if isinstance(signature[key], float):
            try:
                value = float(value)
            except (TypeError, ValueError):
                raise ValueError("%s must be a number, not %r" % (key, value))
        elif value is not None:
            value = str(value).strip()
        fields[key] = value
    return fields


def apply(m, action, index, kwargs):
    """Runs one action: index names the item picked for edit or delete (None for create), kwargs
    holds the changed fields. The model is rebuilt; when that fails it is left as it was and the
    reason is raised."""
    verb, _, suffix = str(action).partition("_")
    component = ACTION_COMPONENTS.get(suffix)
    if verb not in ("create", "edit", "delete") or component is None:
        raise ValueError("Unknown action %s" % action)
    fields = fields_of(component, dict(kwargs or {}))
    before = copy.deepcopy(m.specs)
    if verb == "create":
        name = fields.pop("name", None)
        if not name:
            raise ValueError("The new %s needs a name" % component)
        spec = dict(SIGNATURES[component])
        del spec["name"]
        spec.update(fields)
        m.specs.append({"component": component, "name": name, "fields": spec})
        done = "Created"
    else:
        if index in (None, ""):
            raise ValueError("Select the %s to %s" % (component, verb))
        spec = m.find(component, index)
        if verb == "edit":
            spec["name"] = fields.pop("name", None) or spec["name"]
            spec["fields"].update(fields)
            name, done = spec["name"], "Edited"
        else:
            m.specs.remove(spec)
            name, done = index, "Deleted"
    try:
        m.build()
    except Exception as e:
        m.specs = before
        m.build()
        raise ValueError("%s %s failed: %s" % (action.replace("_", " ").capitalize(), name, e)) from e
    return "%s %s %s" % (done, component, name)
