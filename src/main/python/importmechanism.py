"""Imports a model file (the save-file form: a script that leaves the model in a variable m)."""
import importlib.util
import os
import sys


def importmechanism(path):
    name = "momdyn_model_" + os.path.splitext(os.path.basename(path))[0]
    spec = importlib.util.spec_from_file_location(name, path)
    if spec is None:
        raise ImportError("Cannot import " + path)
    module = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(module)
    sys.modules[name] = module
    return module
