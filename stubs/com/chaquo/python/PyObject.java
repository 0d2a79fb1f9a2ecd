// Stand-in for Chaquopy's com.chaquo.python.PyObject: a handle on an object in the python3 child
// process (see Python). As in Chaquopy, get is getattr giving null when the attribute is missing,
// equals is ==, hashCode is hash(), toString is str(), and Python's None comes back as null.
package com.chaquo.python;

import java.lang.ref.Cleaner;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;

public class PyObject extends AbstractMap<String, PyObject> {
    private static final Cleaner CLEANER = Cleaner.create();
    private final Python python;
    final long id;

    PyObject(Python python, long id) {
        this.python = python;
        this.id = id;
        CLEANER.register(this, () -> python.release(id));
    }

    private Object ask(String op) {
        return python.request("op", op, "id", id);
    }

    private static JSONArray args(Object[] args) {
        JSONArray a = new JSONArray();
        for (Object x : args) a.put(Python.encode(x));
        return a;
    }

    public PyObject call(Object... args) {
        return (PyObject) python.request("op", "call", "id", id, "args", args(args));
    }

    public PyObject callAttr(String name, Object... args) {
        return (PyObject) python.request("op", "callattr", "id", id, "name", name, "args", args(args));
    }

    @Override
    public PyObject get(Object key) {
        return (PyObject) python.request("op", "get", "id", id, "name", String.valueOf(key));
    }

    @SuppressWarnings("unchecked")
    public List<PyObject> asList() { return new ArrayList<>((List<PyObject>) ask("list")); }

    @SuppressWarnings("unchecked")
    public Map<PyObject, PyObject> asMap() {
        // This map is likewise a copy, where Chaquopy's asMap is a view backed by the Python
        // object.
        Map<PyObject, PyObject> map = new LinkedHashMap<>();
        for (Object pair : (List<Object>) ask("map")) map.put((PyObject) ((List<?>) pair).get(0), (PyObject) ((List<?>) pair).get(1));
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Map.Entry<String, PyObject>> entrySet() {
        Set<Map.Entry<String, PyObject>> entries = new LinkedHashSet<>();
        for (Object name : (List<Object>) ask("dir")) entries.add(new SimpleEntry<>((String) name, get(name)));
        return entries;
    }

    public int toInt() { return ((Number) ask("int")).intValue(); }
    public long toLong() { return ((Number) ask("int")).longValue(); }
    public double toDouble() {
        String s = (String) ask("float");
        return s.equals("nan") ? Double.NaN : s.equals("inf") ? Double.POSITIVE_INFINITY : s.equals("-inf") ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
    }
    public float toFloat() { return (float) toDouble(); }
    public boolean toBoolean() { return (Boolean) ask("bool"); }

    @SuppressWarnings("unchecked")
    public <T> T toJava(Class<T> type) {
        if (type == byte[].class) return (T) Base64.getDecoder().decode((String) ask("bytes"));
        if (type == String.class) return (T) toString();
        // Only byte[] and String convert in this stub; Chaquopy's toJava also converts to other
        // types such as boxed numbers, which throw here.
        throw new ClassCastException("Cannot convert to " + type.getName());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PyObject)) return false;
        return (Boolean) python.request("op", "eq", "id", id, "other", Python.encode(other));
    }

    @Override
    public int hashCode() { return (int) ((Number) ask("hash")).longValue(); }

    @Override
    public String toString() { return (String) ask("str"); }
}
