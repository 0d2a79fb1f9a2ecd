# Stand-in for Chaquopy's embedded interpreter: the Python half of stubs/com/chaquo/python.
# Python.start() runs this file under Debian's python3. It reads one JSON request a line on stdin
# and answers one JSON line carrying the request's number; objects stay here and travel to the JVM
# as numbered handles. Each request runs in its own thread, so JVM threads call in at once, as
# they do into Chaquopy's interpreter.
import base64, builtins, importlib, importlib.util, itertools, json, os, sys, threading, traceback

root = os.path.abspath(sys.argv[1])
sys.path.insert(0, root)
proto = os.fdopen(os.dup(1), "w")   # answers; what the app's Python prints goes to stderr
os.dup2(2, 1)
sys.stdout = sys.stderr
objects, next_id, write_lock = {}, itertools.count(1), threading.Lock()
try:  # the app's modules all stand on sympy: load it at start, as Chaquopy loads its runtime
    import sympy.physics.mechanics  # noqa: F401
except ImportError:
    pass


def ref(obj):
    if obj is None:
        return None
    number = next(next_id)
    objects[number] = obj
    return {"ref": number}


def value(v):
    if isinstance(v, dict):
        return objects[v["ref"]]
    if isinstance(v, list):
        return [value(x) for x in v]
    return v


def arguments(req):
    args, kwargs = [], {}
    for a in req.get("args", []):
        if isinstance(a, dict) and "kw" in a:
            kwargs[a["kw"]] = value(a["v"])
        else:
            args.append(value(a))
    return args, kwargs


def import_module(name):
    if "/" not in name:
        return importlib.import_module(name)
    if name in sys.modules:
        return sys.modules[name]
    spec = importlib.util.spec_from_file_location(name, os.path.join(root, name + ".py"))
    if spec is None or not os.path.exists(spec.origin):
        raise ModuleNotFoundError("No module named '%s'" % name)
    module = importlib.util.module_from_spec(spec)
    sys.modules[name] = module
    spec.loader.exec_module(module)
    return module


def handle(req):
    op = req["op"]
    if op == "import":
        return ref(builtins if req["name"] == "builtins" else import_module(req["name"]))
    obj = objects[req["id"]]
    if op == "get":
        return ref(getattr(obj, req["name"], None))
    if op == "call":
        args, kwargs = arguments(req)
        return ref(obj(*args, **kwargs))
    if op == "callattr":
        args, kwargs = arguments(req)
        return ref(getattr(obj, req["name"])(*args, **kwargs))
    if op == "str":
        return str(obj)
    if op == "eq":
        return bool(obj == value(req["other"]))
    if op == "hash":
        return hash(obj) & 0xFFFFFFFF
    if op == "list":
        return [ref(x) for x in list(obj)]
    if op == "map":
        return [[ref(k), ref(v)] for k, v in obj.items()]
    if op == "dir":
        return [n for n in dir(obj) if not n.startswith("__")]
    if op == "int":
        return int(obj)
    if op == "float":
        return repr(float(obj))
    if op == "bool":
        return bool(obj)
    if op == "bytes":
        return base64.b64encode(bytes(obj)).decode()
    raise ValueError("unknown op " + op)


def serve(req):
    for i in req.get("release", []):
        objects.pop(i, None)
    try:
        answer = {"ok": handle(req)}
    except BaseException as e:
        answer = {"error": type(e).__name__, "message": str(e), "trace": traceback.format_exc()}
    answer["n"] = req["n"]
    with write_lock:
        proto.write(json.dumps(answer) + "\n")
        proto.flush()


for line in sys.stdin:
    threading.Thread(target=serve, args=(json.loads(line),), daemon=True).start()
