"""Display text for the report: sympy objects as readable strings, and labels marked up with the
[sub]…[/sub] and [sup]…[/sup] tags the app turns into subscripts and superscripts."""
import re

from sympy.physics.vector.printing import vsprint


def msprint(obj):
    """A sympy object, vector or matrix as text, with (t) dropped and ' for time derivatives."""
    return vsprint(obj)


def eqn_label(label):
    """Marks up {a}_{b} and a_b as subscripts, {a}^{b}, a^b and a**b as superscripts."""
    s = label if isinstance(label, str) else msprint(label)
    s = re.sub(r"\*\*\(([^()]*)\)", r"[sup]\1[/sup]", s)
    s = re.sub(r"\*\*([\w.]+)", r"[sup]\1[/sup]", s)
    s = re.sub(r"\{([^{}]*)\}_\{([^{}]*)\}", r"\1[sub]\2[/sub]", s)
    s = re.sub(r"\{([^{}]*)\}\^\{([^{}]*)\}", r"\1[sup]\2[/sup]", s)
    s = re.sub(r"_\{([^{}]*)\}", r"[sub]\1[/sub]", s)
    s = re.sub(r"\^\{([^{}]*)\}", r"[sup]\1[/sup]", s)
    s = re.sub(r"\^(\w+)", r"[sup]\1[/sup]", s)
    s = re.sub(r"(?<=[A-Za-z0-9])_([A-Za-z0-9]+(?:_[A-Za-z0-9]+)*)", r"[sub]\1[/sub]", s)
    return s.replace("{", "").replace("}", "")
