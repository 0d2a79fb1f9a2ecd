/*
 * Holds one Python mechanism object, reached through Chaquopy, and runs creation, loading, edits,
 * equation generation and simulation on it in coroutines on the Default dispatcher. Each of those
 * operations first posts or sets false on mechanismIsReady; generateEom, simulate and applyAction
 * always finish with true, while newMechanism and loadMechanism post true only on success.
 * newMechanism, loadMechanism and applyAction write the mechanism's save_file_string to
 * working_file.py, so filesDir must be assigned before any of them runs. canGenerateEquations and
 * canSimulate are false after a new model, null after a load or an action, and hold the latest
 * success flag after generateEom or simulate.
 */
package com.garrito.momdyn

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrito.momdyn.ui.settings.MechanismSettings
import com.chaquo.python.Kwarg
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainViewModel : ViewModel() {

    val SHOW_ADS = true
    val AD_NETWORK: String = "facebook"
    val DEBUG_MODE = false
    val USE_TEST_AD = false
    var mechanism : PyObject? = null
    private lateinit var mechanismModule : PyObject

    /**
     * Starts as false, so observers see no ready mechanism until newMechanism or loadMechanism
     * succeeds.
     */
    val mechanismIsReady = MutableLiveData<Boolean>().apply{postValue(false)}
    /**
     * Null means the outcome is unknown because the model changed after the last attempt.
     */
    var canGenerateEquations : Boolean? = null
    var canSimulate : Boolean? = null

    var numberOfUserActions = MutableLiveData<Int>().apply{ postValue(0) }
    val numberOfActionsUntilReviewRequest = 37
    /**
     * A value of 36 becomes 37, the same as numberOfActionsUntilReviewRequest; if the LiveData
     * holds no value yet, the count becomes 0 rather than 1.
     */
    fun incrementActions(){
        val count = numberOfUserActions.value
        val newCount = if (count != null) count+1 else 0
        numberOfUserActions.postValue(newCount)
        println("numberOfUserActions = $newCount")
    }

    val message = MutableLiveData<String>().apply{postValue(null)}

    lateinit var filesDir : File
    var isTablet = false
    var workInProgress : Boolean = false
    var loadInProgress : Boolean = false
    var generateEquationsJob : Job? = null
    var simulateJob : Job? = null
    var lastAction : String? = null
    /**
     * Builds a fresh MechanismSettings on every read and fills it from the Python "settings"
     * attribute; with no mechanism, or a null attribute, the defaults are returned.
     */
    val settings : MechanismSettings
        get(){
            val settings = MechanismSettings()
            settings.fromPySettings( mechanism?.get("settings") ?: return settings)
            return settings
        }
    val workingFile : String
        get() = "${filesDir}/working_file.py"
    val documentsDir : File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"MobileMultibodyDynamics")
    /**
     * Resolves to filesDir/Models/<model_name>, so its value follows the current settings and
     * changes if model_name changes.
     */
    val exportDir : String?
        get() =
            if (mechanism != null)
                "${filesDir}/Models/${settings.model_name}"
            else
                null
    /**
     * True when exportDir directly contains at least one regular file; maxDepth(1) keeps
     * subfolders made by tagging from counting, and it relies on exportDir being set, which needs
     * a mechanism.
     */
    val oldExportExists : Boolean
        get() = File(exportDir).walk()
            .maxDepth(1)
            .any { it.isFile }
    val isNew: Boolean
        get() = (mechanism == null)

    /**
     * onComplete runs on the background thread and only on success; on failure only message is
     * posted and mechanismIsReady stays false.
     */
    fun newMechanism(onComplete : () -> Unit) {
        println("mainViewModel newMechanism ...")
        mechanismIsReady.postValue(false)
        loadInProgress = true
        lastAction = "new"
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val py = Python.getInstance()
                mechanismModule = py.getModule("mechanism")
                mechanism = mechanismModule.callAttr("Mechanism")
                saveWorkingFile()
                canGenerateEquations = false
                canSimulate = false
                mechanismIsReady.postValue(true)
                onComplete()
            } catch (e: Exception) {
                message.postValue("Failed to import the mechanism module. Please try again")
            }
            loadInProgress = false
        }
    }

    /**
     * A modelName that contains the filesDir path is imported as a file through importmechanism;
     * any other name is imported as a Python module, and either result must expose an attribute
     * "m".
     */
    fun loadMechanism(modelName: String, onFail : (Exception) -> Unit){
        println("mainViewModel loadMechanism $modelName")
        mechanismIsReady.postValue(false)
        loadInProgress = true
        lastAction = "load"
        viewModelScope.launch(Dispatchers.Default) {
            val m : PyObject
            try {
                val py = Python.getInstance()
                m = if (modelName.contains(filesDir.toString())) {
                    py.getModule("importmechanism").callAttr("importmechanism", modelName)
                } else {
                    py.getModule(modelName)
                } ?: throw Exception("got null model, "+py.builtins.get("importlib"))
                mechanism = m.get("m")!!
                println("  mainViewModel loadMechanism COMPLETE")
                canGenerateEquations = null
                canSimulate = null
                saveWorkingFile()
                mechanismIsReady.postValue(true)
            } catch (e: Exception) {
                println("  mainViewModel loadMechanism FAILED")
                e.printStackTrace()
                // In DEBUG_MODE the exception is rethrown inside the coroutine instead of calling
                // onFail, and loadInProgress is then left true.
                if (DEBUG_MODE) {
                     throw e
                } else {
                    onFail(e)
                }
            }
            loadInProgress = false
        }
    }

    /**
     * Errors while writing the file are only printed, while errors while reading save_file_string
     * from Python reach the user through message.
     */
    fun saveWorkingFile(){
        println("saveWorkingFile ${workingFile}")
        try {
            val pystring: PyObject? = mechanism?.get("save_file_string")
            if (pystring != null) {
                try {
                    File(workingFile).writeText(pystring.toString())
                } catch (e: Exception){
                    println("  Save failed because $e")
                    e.printStackTrace()
                }
            } else {
                println("  Save failed because a null was received")
            }
        } catch(e: Exception){
            message.postValue("Failed to save working file because $e")
            e.printStackTrace()
        }
    }

    /**
     * With oldExport "Tag", the files already in the model folder are copied into a subfolder
     * named with the pattern yyyyMMdd_HHmm before new files are written.
     */
    fun exportModel(selections: Map<String, Boolean> = mapOf("save" to true, "python" to true, "tabular" to false, "plots" to false), oldExport: String = "Over-Write"){
        val modelsDir = File(filesDir, "Models")
        if (!modelsDir.exists()) { modelsDir.mkdir() }

        val modelDir = File(exportDir)
        if (!modelDir.exists()) { modelDir.mkdir() }

        var tag : String? = null
        if (oldExport == "Tag") {
            // walk yields modelDir itself first, so the tag is taken from the folder's own
            // last-modified time, and the file copies overwrite any copies already in that
            // subfolder.
            modelDir.walk()
                .maxDepth(1)
                .forEach {
                    println("${exportDir}/${it}")
                    if (tag == null) {
                        tag = SimpleDateFormat("yyyyMMdd_HHmm").format(it.lastModified())
                        File("${exportDir}/${tag}").mkdir()
                    }
                    if (it.isFile) {
                        it.copyTo(File("${exportDir}/${tag}/${it.name}"), true)
                    }
                }
        }

        println("Exporting ...")
        // "save" and "python" write the same save_file_string, under two different file names.
        if (selections["save"] == true) {
            File("${exportDir}/momdyn_model.py").writeText(mechanism?.get("save_file_string").toString())
            println("  - ${exportDir}/momdyn_model.py")
        }

        if (selections["python"] == true) {
            File("${exportDir}/py_model.py").writeText(mechanism?.get("save_file_string").toString())
            println("  - ${exportDir}/py_model.py")
        }

        // Tabular and plot exports are produced by the Python modules tabular and plotting, which
        // are given the mechanism and the export path.
        val py = Python.getInstance()
        if (selections["tabular"] == true) {
            py.getModule("tabular").callAttr("save", mechanism, "${exportDir}/simulation.csv")
            println("  - ${exportDir}/simulation.csv")
        }

        if (selections["plots"] == true) {
            py.getModule("plotting").callAttr("save_plots", mechanism, exportDir)
            println("  - ${exportDir}/coords.png\n  - ${exportDir}/speeds.png")
        }
    }

    /**
     * Only an active job is cancelled, so a finished or null job is left alone.
     */
    private fun checkJobAndCancel(job: Job?) {
        if (job?.isActive == true) {
            job.cancel()
        }
    }

    /**
     * setValue must run on the main thread, so generateEom has to be called from there; any
     * running equation job is cancelled before the new one starts.
     */
    fun generateEom(onComplete: () -> Unit){
        mechanismIsReady.setValue(false)
        lastAction = "eom"
        workInProgress = true
        checkJobAndCancel(generateEquationsJob)
        generateEquationsJob = viewModelScope.launch(Dispatchers.Default) {
            val succeeded = try{
                mechanism?.callAttr("generate_eom")
                println("  mass_matrix = ${mechanism?.get("mass_matrix")}")
                println("  forcing = ${mechanism?.get("forcing")}\n\n")
                true
            } catch (e: Exception){
                false
            }
            // The flag is stored and mechanismIsReady posted true whether the Python call
            // succeeded or failed, so observers always leave the busy state.
            canGenerateEquations = succeeded
            workInProgress = false
            mechanismIsReady.postValue(true)
            onComplete()
        }
    }

    /**
     * Mirrors generateEom for the Python "simulate" call, with its own job and the canSimulate
     * flag.
     */
    fun simulate(onComplete: () -> Unit){
        mechanismIsReady.setValue(false)
        lastAction = "simulate"
        workInProgress = true
        checkJobAndCancel(simulateJob)
        simulateJob = viewModelScope.launch(Dispatchers.Default) {
            val succeeded = try{
                mechanism?.callAttr("simulate")
                true
            } catch (e: Exception){
                false
            }
            canSimulate = succeeded
            workInProgress = false
            mechanismIsReady.postValue(true)
            onComplete()
        }
    }

    fun applyAction(action: String, valueMap: Map<String, Any>) : PyObject? {
        println("mainviewModel.applyAction($action, $valueMap)")
        mechanismIsReady.postValue(false)
        // Any action name containing sensor, accelerometer or gyro is recorded as "sensor", so
        // "add_gyro" gives "sensor" and "add_body" gives "apply".
        lastAction = if (action.contains("sensor") or action.contains("accelerometer") or action.contains("gyro")) "sensor" else "apply"
        println("action = $action, lastAction = $lastAction")

        var msg: PyObject? = null
        // Waits for the action, so its message can be returned to the caller.
        runBlocking(Dispatchers.Default) {
            try {
                val py = Python.getInstance()
                val kwargs = py.builtins.get("dict")?.call()
                //Pass every value as a kwarg, except the 'Select' entry which picks the target
                var index: String? = null
                // For {"bodySelect": 2, "mass": 1.5}, index becomes "2" and only mass=1.5 goes
                // into kwargs; if several keys contain "Select", the last one iterated wins.
                for ((pyname,value) in valueMap) {
                    if (pyname.contains("Select")) {
                        index = value.toString()
                    } else {
                        kwargs?.callAttr("update", Kwarg(pyname, value))
                    }
                }
                val module = py.getModule("mechanismaction")
                msg = module.callAttr("apply", mechanism, action, index, kwargs)
                println(msg)
                canGenerateEquations = null
                canSimulate = null
            } catch (e : Exception){
                e.printStackTrace()
                message.postValue("Action failed: $e")
            }
            // The working file is saved and readiness restored even when the action failed, in
            // which case null is returned.
            saveWorkingFile()
            mechanismIsReady.postValue(true)
        }
        return msg
    }

    /**
     * An empty bodyName is sent as None. Each value is classified by the Python istype helper:
     * "number" gives a Float, "None" gives null and anything else a String. With no mechanism the
     * map is empty.
     */
    fun getComponentSignature(component:String, bodyName: String? = null, componentsToSearch: String? = null) : Map<String, Any?> /** keys are string type, values any type **/ {
        val nameArg = if (bodyName == "") null else bodyName
        val pySignature = mechanism?.callAttr("get_signature", component, nameArg, componentsToSearch)
        val typeModule = Python.getInstance().getModule("gettypes")
        val outMap = mutableMapOf<String, Any?>()
        pySignature?.asMap()?.forEach {
            val valueType = typeModule.callAttr("istype", it.value).toString()
            val k = it.key.toString()
            when(valueType) {
                "number" -> outMap[k] = it.value.toFloat()
                "None" -> outMap[k] = null
                else -> outMap[k] = it.value.toString()
            }
        }
        return outMap.toMap()
    }

    /**
     * The result always begins with an empty entry, so Python names ["a", "b"] give ["", "a",
     * "b"], and a list holding only "" means there were no names.
     */
    fun getNames(component:String, k: Int = 0) : Array<String> {
        val pythonModule = Python.getInstance().getModule("getnames")
        val names = pythonModule.callAttr("for_selected_component",  mechanism, component, k)
        val out = mutableListOf("")
        names.asList().forEach {
            out.add(it.toString())
        }
        return out.toTypedArray()
    }

    /**
     * With no mechanism, or a null attribute, the model counts as not simulated.
     */
    val hasBeenSimulated: Boolean
        get(){ return mechanism?.get("has_been_simulated")?.toBoolean() ?: false }

    val eomIsValid: Boolean
        get(){ return mechanism?.get("eom_is_valid")?.toBoolean() ?: false }

    /**
     * times and coords stay null until the mechanism reports that it has been simulated.
     */
    val times: PyObject?
        get(){  return if (hasBeenSimulated) mechanism?.get("times") else null}

    /**
     * Coordinates are recomputed by the diagram module on every read, so a caller that needs them
     * more than once should keep the result.
     */
    val coords: PyObject?
        get() {
            return if (hasBeenSimulated) {
                val diagramModule = Python.getInstance().getModule("diagram")
                diagramModule.callAttr("coordinates_from_simulation_output", mechanism)
            } else
                null
        }
}
