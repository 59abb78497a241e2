// Stand-in for Chaquopy's runtime (tests and the start only): hands each call on to one Debian python3 process
// with src/main/python on its path, which keeps the Python objects by id and answers a JSON line a call.
package com.chaquo.python

import org.json.JSONArray
import org.json.JSONObject

class Python private constructor(private val process: Process) {

    open class Platform

    private val answers = process.inputStream.bufferedReader()

    fun getModule(name: String) = call(JSONObject().put("import", name))

    @Synchronized internal fun call(request: JSONObject): PyObject {
        process.outputStream.run { write("$request\n".toByteArray()); flush() }
        val answer = JSONObject(answers.readLine())
        // Failures come back as a plain RuntimeException carrying the Python repr, unlike
        // Chaquopy, which throws PyException.
        if (answer.has("error")) throw RuntimeException(answer.getString("error"))
        return PyObject(this, answer.getLong("id"))
    }

    companion object {
        private const val RUNTIME = """
import importlib, json, sys
out, sys.stdout, objects = sys.stdout, sys.stderr, {}
for line in sys.stdin:
    call = json.loads(line)
    try:
        if 'import' in call:
            value = importlib.import_module(call['import'])
        else:
            value = getattr(objects[call['id']], call['name'])
            if 'args' in call:
                value = value(*call['args'])
        objects[id(value)] = value
        answer = {'id': id(value)}
    except Exception as error:
        answer = {'error': repr(error)}
    print(json.dumps(answer), file=out, flush=True)
"""
        private var instance: Python? = null

        @JvmStatic @Synchronized fun isStarted() = instance != null

        @JvmStatic @Synchronized fun getInstance() = instance!!

        // The process reads its calls from the JVM, so it ends with it.
        @JvmStatic @Synchronized fun start(platform: Platform) {
            // The platform argument is ignored, unlike Chaquopy, which starts Python from it; each
            // start launches a new python3 process.
            val python = ProcessBuilder("python3", "-c", RUNTIME).redirectError(ProcessBuilder.Redirect.INHERIT)
            python.environment()["PYTHONPATH"] = "src/main/python"
            instance = Python(python.start())
        }
    }
}

class PyObject internal constructor(private val python: Python, private val id: Long) {

    operator fun get(key: Any?): Any? = python.call(JSONObject().put("id", id).put("name", key))

    fun callAttr(name: String, vararg args: Any?) =
        python.call(JSONObject().put("id", id).put("name", name).put("args", JSONArray(args)))
}
