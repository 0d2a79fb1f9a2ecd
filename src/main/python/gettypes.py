"""What kind of value a form field holds."""
import numbers


def istype(value):
    if value is None:
        return "None"
    if isinstance(value, numbers.Number) and not isinstance(value, bool):
        return "number"
    return "text"
