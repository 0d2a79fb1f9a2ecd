// Stand-in for Chaquopy's com.chaquo.python.Python, which has no JVM build: the interpreter is a
// child process running Debian's python3 on server.py beside this file, over a JSON line protocol.
// Settings (system properties): momdyn.python.path, the app's Python sources (src/main/python);
// chaquopy.python, the interpreter (/usr/bin/python3); chaquopy.server, the server script.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
    public static class Platform {}

    private static Python instance;
    private final Process process;
    private final Writer out;
    private final List<Long> released = new ArrayList<>();
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicLong numbers = new AtomicLong();

    private Python() {
        try {
            String sources = System.getProperty("momdyn.python.path", "src/main/python");
            String server = System.getProperty("chaquopy.server", "stubs/com/chaquo/python/server.py");
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("chaquopy.python", "/usr/bin/python3"),
                    new File(server).getAbsolutePath(), new File(sources).getAbsolutePath());
            pb.environment().put("MPLBACKEND", "Agg");
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            process = pb.start();
            out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> readAnswers(in), "python3 answers");
            reader.setDaemon(true);
            reader.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        } catch (Exception e) {
            throw new PyException(e.toString());
        }
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized boolean isStarted() { return instance != null; }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return (PyObject) request("op", "import", "name", name);
    }

    public PyObject getBuiltins() { return getModule("builtins"); }

    void release(long id) {
        synchronized (released) { released.add(id); }
    }

    /** Hands each answer to the request with its number; when python3 ends, every request waiting fails. */
    private void readAnswers(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject answer = new JSONObject(line);
                CompletableFuture<JSONObject> waiting = pending.remove(answer.getLong("n"));
                if (waiting != null) waiting.complete(answer);
            }
        } catch (Exception ignored) {
            // the process is gone: fall through and fail what still waits
        }
        for (CompletableFuture<JSONObject> waiting : pending.values()) waiting.completeExceptionally(new PyException("python3 exited"));
    }

    /** One request and its answer; a handle in the answer becomes a PyObject, a Python error a PyException. */
    Object request(Object... keysAndValues) {
        try {
            long n = numbers.incrementAndGet();
            JSONObject req = new JSONObject().put("n", n);
            for (int i = 0; i < keysAndValues.length; i += 2) req.put((String) keysAndValues[i], keysAndValues[i + 1]);
            synchronized (released) {
                if (!released.isEmpty()) req.put("release", new JSONArray(released));
                released.clear();
            }
            CompletableFuture<JSONObject> waiting = new CompletableFuture<>();
            pending.put(n, waiting);
            synchronized (out) {
                if (!process.isAlive()) throw new PyException("python3 exited with " + process.exitValue());
                out.write(req.toString() + "\n");
                out.flush();
            }
            JSONObject answer;
            try {
                answer = waiting.get();
            } catch (ExecutionException e) {
                throw (RuntimeException) e.getCause();
            }
            if (answer.has("error")) {
                throw new PyException(answer.getString("error") + ": " + answer.getString("message") + "\n" + answer.getString("trace"));
            }
            return decode(answer.opt("ok"));
        } catch (PyException e) {
            throw e;
        } catch (Exception e) {
            throw new PyException(e.toString());
        }
    }

    Object decode(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return new PyObject(this, ((JSONObject) v).optLong("ref"));
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(decode(a.opt(i)));
            return list;
        }
        return v;
    }

    static Object encode(Object v) {
        try {
            return encodeValue(v);
        } catch (org.json.JSONException e) {
            throw new PyException(e.toString());
        }
    }

    private static Object encodeValue(Object v) throws org.json.JSONException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof PyObject) return new JSONObject().put("ref", ((PyObject) v).id);
        if (v instanceof Kwarg) return new JSONObject().put("kw", ((Kwarg) v).name).put("v", encode(((Kwarg) v).value));
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d) : d;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
        if (v instanceof CharSequence || v instanceof Character) return v.toString();
        // Any Iterable or Object[] is sent as a JSON array of its encoded items, a copy, whereas
        // Chaquopy passes a Java object to Python as a proxy on that same object.
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            for (Object x : (Iterable<?>) v) a.put(encode(x));
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : (Object[]) v) a.put(encode(x));
            return a;
        }
        // Other Java values, primitive arrays among them, are refused with a PyException in this
        // stub, while Chaquopy accepts any Java object as an argument.
        throw new PyException("TypeError: cannot pass " + v.getClass().getName() + " to Python");
    }
}
