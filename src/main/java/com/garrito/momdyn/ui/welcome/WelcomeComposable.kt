package com.garrito.momdyn.ui.welcome

import android.content.res.Resources
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.BottomSheetState
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Colors
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.DrawerState
import androidx.compose.material.DrawerValue
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garrito.momdyn.MainViewModel
import com.garrito.momdyn.R
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.rememberPagerState
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import androidx.compose.ui.tooling.preview.Preview

/**
 * WelcomeComposable builds the app's landing page, with options to explore momdyn functions and example
 * simulations.
 * The screen has a Header featuring the mom icon, the app name and a drawing of the dRuBbLe model,
 * Tips for getting started with momdyn, and Buttons to choose how to work with momdyn.
 *
 * The landing page also features a sliding menu for the following options:
 * Create: create and simulate a mechanism
 * Import: import a mechanism from a python file
 * Help: details and instructions about the momdyn API
 *
 */
class WelcomeComposable(var mainViewModel: MainViewModel, var viewModel : WelcomeViewModel){

    /*
    * Components for menu in slide-up sheet of Welcome layout
     */

    // Import section map
    private val examples = mapOf("Three Link Pendulum" to "examples/ThreeLinkPendulum",
                                    "Spinning Box" to  "examples/SpinningBox",
                                        "dRuBbLe" to "examples/drubble",)
    // Pager state in tips
    lateinit var pagerState: PagerState
    /**
     * pagerState is assigned only when Tips composes. Reading it earlier throws, so callers should
     * check this first.
     */
    val pagerStateIsInitialized get() = this:: pagerState.isInitialized

    // Scaffold state for menu
    val bottomSheetScaffoldState: MutableState<BottomSheetScaffoldState> =
        mutableStateOf(BottomSheetScaffoldState(
            BottomSheetState(initialValue = BottomSheetValue.Collapsed, density = Density(Resources.getSystem().displayMetrics.density)),
            snackbarHostState = SnackbarHostState())
        )

    // Scaffold content for menu
    val bottomSheetScaffoldContent: MutableState<String> = mutableStateOf("none")


    @Composable
    fun Screen() {
        // Create and remember the coroutine scope for slide-up actions
        val coroutineScope = rememberCoroutineScope()
        // get description string
        val screenDescription = stringResource(R.string.welcome_screen_description)
        // The scaffold state is read from a MutableState. Assigning a new value recomposes Screen
        // with that state.
        val scaffoldState = bottomSheetScaffoldState.value
        // With sheetPeekHeight at 0.dp, a collapsed sheet is fully hidden. It appears only when a
        // button action expands it.
        BottomSheetScaffold(
            sheetContent = { screenSheet(screenDescription, this@WelcomeComposable) },
            scaffoldState = scaffoldState,
            sheetShape = RoundedCornerShape(36.dp),
            sheetElevation = 12.dp,
            sheetBackgroundColor = Color.Transparent,
            sheetPeekHeight = 0.dp,
            backgroundColor = Color.Transparent,
            content = { screenContent(coroutineScope, this@WelcomeComposable) }

        )
    }

    /**
     * Header contains the mom icon, the momdyn app name and a drawing of the dRuBbLe model.
     *
     */
    @Composable
    fun Header(){
        // Get Header description
        val headerDescription = stringResource(R.string.welcome_header_description)
        // Set the width of the header container to 420.dp and attach its description
        val headerModifier = Modifier.width(420.dp).semantics(properties=headerSemantics(headerDescription))

        // Children of the Box overlap. Each one is placed by its own alignment or padding within
        // the 420.dp width.
        Box(contentAlignment = Alignment.TopStart, modifier = headerModifier){
            // Display the mom icon on the top left
            //get mom icon description
            val momIconDescription = stringResource(R.string.mom_icon_description)
            // Picture of the mom icon
            Image(
                painter = painterResource(R.mipmap.ic_mom_foreground),
                contentDescription = momIconDescription,
                modifier = Modifier.padding(top = 32.dp),
            )
            // Momdyn title in the center
            val title = stringResource(id = R.string.nav_header_title)
            // The bottom padding is included in the centred size, so the title sits 12.dp above
            // the true centre.
            Text(
                text = title,
                modifier = Modifier
                    .padding(bottom = 24.dp)
                    .align(alignment = Alignment.Center),
                color = colorResource(R.color.pink_500),
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif,
                style = MaterialTheme.typography.h3,
            )

            // Drawing of the dRuBbLe model on the top-right
            Image(
                painter= painterResource(R.drawable.drubble),
                contentDescription = "Depiction of dRuBbLe model",
                modifier = Modifier
                    .padding(start=260.dp)
                    .height(184.dp)
            )
        }

    }

    /**
     * Tips displays useful information and instructions to get started with momdyn.
     *
     */
    @Composable
    fun Tips(){
        // get the tips json
        // get asset folder
        val context = LocalContext.current
        // get the tips.json file name
        val tipsFile = context.assets.open("data/tips.json")
        // get text from json file
        val jsonString = tipsFile.bufferedReader().use{it.readText()}
        // convert string to JSON object
        val jsonObj = JSONObject(jsonString)
        // list of tips map (string to array string)
        val tipsMap = mutableMapOf<String, Array<String>>()
        // the keys of the JSON map to be used as the tips map titles
        val jsonObjKeys = jsonObj.keys()
        // iterate the keys and add to the tipsMap map
        jsonObjKeys.forEach {
            // Every top-level key in tips.json must hold an array; getJSONArray throws otherwise.
            // Elements are turned into text with toString, so numbers or nested objects appear as
            // their string form.
            val tipsArray = jsonObj.getJSONArray(it)
            val tipTextContent = Array(tipsArray.length()) {""}
            // The array is stored before it is filled; the map holds the same array, so later
            // writes show up in it. mutableMapOf keeps insertion order, so page order follows
            // keys() iteration.
            tipsMap[it] = tipTextContent
            for (j in 0 until tipsArray.length()) {
                tipTextContent[j] = tipsArray.get(j).toString()
            }

        }
        // create an array of map keys (titles) to be used for the HorizontalPager
        val titles = tipsMap.keys.toTypedArray()

        // remember the pager state
        pagerState = rememberPagerState(viewModel.tipPosition)
        // get the description for the HorizontalPager
        val tipsDescription = stringResource(R.string.welcome_tips_description)
        // arrange everything in a horizontal pager
        HorizontalPager(
            count=titles.size,
            state=pagerState
        ){
            tipsPage(pagerState.currentPage, titles, tipsDescription, this@WelcomeComposable, tipsMap)
        }
    }

    /**
     * Buttons provides three options to get started with momdyn:
     * Create: create a new mechanism model
     * Import: import a mechanism model or one of the example models
     * Help: instructions about navigation and troubleshooting
     *
     */
    @Composable
    fun Buttons(){
        // box to contain buttons
        BoxWithConstraints(Modifier.fillMaxWidth().padding(12.dp)) {
            // check if horizontal or vertical space is larger
            val isWider= maxWidth>=maxHeight
            // if width is greater than height, buttons work best horizontally
            // otherwise the buttons work best stacked vertically
            val buttonRowWidth=400.dp
            // The three 128.dp buttons plus two 8.dp spacers add up to 3 * 128 + 2 * 8 = 400.dp. A
            // row is used only when it fits and the box is at least as wide as it is tall;
            // otherwise the buttons stack.
            if(isWider && maxWidth>=buttonRowWidth){
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start,){
                    // Equal weights on both sides split the leftover width evenly, which centres
                    // the buttons.
                    Spacer(Modifier.weight(1f))
                    ButtonList()
                    Spacer(Modifier.weight(1f))
                }

            }
            else{
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    ButtonList()
                }
            }
        }

    }

    @Composable
    fun ButtonList(){
        CreateButton()
        // size sets both width and height, so the same spacer gives an 8.dp gap whether ButtonList
        // sits in a Row or a Column.
        Spacer(Modifier.size(8.dp))
        ImportButton()
        Spacer(Modifier.size(8.dp))
        HelpButton()
    }

    @Composable
    fun CreateButton(){
        // Create and remember the coroutine scope for slide-up actions
        val coroutineScope = rememberCoroutineScope()
        // The sheet content key is set before the launch, so the sheet shows the matching section
        // when it expands. incrementActions runs at once, without waiting for the launched action.
        ButtonTemplate(
            text =stringResource(R.string.welcome_create),
            iconId = R.drawable.ic_baseline_add_24,
            onClick = {
                // Set scaffold content
                bottomSheetScaffoldContent.value = "create"
                coroutineScope.launch {
                    // createAction is suspending work, so it runs in the remembered scope rather
                    // than inside onClick.
                    createAction(this@WelcomeComposable)
                }
                // count user actions
                mainViewModel.incrementActions()


            }
        )
    }
    @Composable
    fun ImportButton(){
        // Create and remember the coroutine scope for slide-up actions
        val coroutineScope = rememberCoroutineScope()
        ButtonTemplate(
            text = stringResource(R.string.welcome_import),
            iconId = R.drawable.outline_input,
            onClick = {
                // Set scaffold content
                bottomSheetScaffoldContent.value = "import"
                coroutineScope.launch {
                    importAction(this@WelcomeComposable)
                }
                // count user actions
                mainViewModel.incrementActions()

            }
            )
    }

    /**
     * ImportContent lists the import interface in the menu sliding panel
     * @return Unit list out the bottom sheet
     */
    @Composable
    fun ImportContent(){
        // get models folder
        val modelsDir = File("${mainViewModel.filesDir}/Models/")
        // walk through user files and move to their respective folders
        val userDir = File("${mainViewModel.filesDir}/user")
        // This block runs on every composition of the sheet and moves files. Each .py file found
        // anywhere under user goes to Models/<name>/momdyn_model.py. If that folder already
        // exists, it goes instead to a subfolder named from the file's last-modified time. The
        // source is deleted only after copyTo returns, so a failed copy leaves it in place.
        val userMechs = mutableMapOf<String, String>()
        userDir.walk().forEach {
            // Each file is tried on its own, so one failed move does not stop the walk.
            try {
                if (it.extension == "py") {
                    // get the destination string (prepend to model file)
                    // create folder based on the filename
                    val modelFolder =
                        File(modelsDir, File(it.nameWithoutExtension).toString())
                    // isDirectory is false when the path does not exist. In that case a new folder
                    // is made and the file is placed directly inside it.
                    if (modelFolder.isDirectory) {
                        // create folder for timestamped file
                        val dateTime = SimpleDateFormat("yyyyddMM_HHmm")
                        val timeModified = dateTime.format(it.lastModified())
                        val timeModifiedFolder = File("$modelFolder", timeModified)
                        timeModifiedFolder.mkdir()
                        // get the filename for copying
                        val dest = "${timeModifiedFolder}/momdyn_model.py"
                        it.copyTo(File(dest), true)
                        // delete file from user
                        it.delete()
                    } else {
                        modelFolder.mkdir()
                        val dest = "${modelFolder}/momdyn_model.py"
                        it.copyTo(File(dest), true)
                        // delete file from user
                        it.delete()
                    }
                }
            }
            catch (e : Exception){
                println("Failed copying $it because $e")
            }
        }
        // look for documents and place
        val documentsDir = File("${mainViewModel.filesDir}/Documents")
        // walk() visits the Documents directory itself at depth 0 as well as its direct entries.
        // maxDepth(1) keeps it from descending further.
        documentsDir.walk().maxDepth(1).forEach {
            try {
                val destination =
                    File(modelsDir, File(it.name).toString())
                if (destination.isDirectory) {
                    // copy into the existing folder under the time modified name
                    val dateTime = SimpleDateFormat("yyyyddMM_HHmm")
                    val timeModified = dateTime.format(it.lastModified())
                    // With overwrite false, copyTo throws if the target already exists. The catch
                    // below then skips the delete, so the Documents entry stays where it is.
                    it.copyTo(File(destination, timeModified), false)
                    it.delete()

                } else {
                    it.copyTo(File(destination.toString()), false)
                    // delete file from Documents
                    it.delete()
                }
            }
            catch (e : Exception){
                println("Failed copying $it because $e")
            }
        }
        // now list momdyn_model.py from the entire folder
        modelsDir.walk().maxDepth(2).forEach {
            if(it.name == "momdyn_model.py"){
                val key = it.parentFile.name
                val value = it.toString()
                userMechs[key] = value
            }
        }
        // import interface
        MaterialTheme {
            // The column scrolls so that long example and user lists stay reachable inside the
            // sheet.
            Column(modifier = Modifier
                .background(
                    themeColors().surface
                )
                .padding(8.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val importDescription = stringResource(R.string.welcome_import)
                Text(text= importDescription,
                    color = themeColors().primary,
                    style = MaterialTheme.typography.h5)
                val examplesDescription=stringResource(R.string.examples)
                Text(text= examplesDescription,
                    color = themeColors().primaryVariant,
                    style = MaterialTheme.typography.body1)
                // Show examples to import in a list
                ImportList(examples)
                // The divider and the user section appear only when at least one momdyn_model.py
                // was found.
                if(userMechs.isNotEmpty()){
                    // show divider line
                    Divider(modifier = Modifier.padding(6.dp),
                        color = themeColors().background,
                        thickness = 2.dp)
                    // show "User-generated" text
                    val userGenerated = stringResource(R.string.user_generated)
                    Text(text=userGenerated,
                        color = themeColors().primaryVariant,
                        style = MaterialTheme.typography.body1
                    )
                    // show user generated files
                    ImportList(userMechs)
                }
            }

        }
    }

    /**
     * In each entry, the map key is the label shown on the button and the map value is the path
     * passed to loadMechanism.
     */
    @Composable
    fun ImportList(fileMap : Map<String, String>){
        val context = LocalContext.current
        val importedToast =  stringResource(R.string.welcome_imported)
        // Create and remember the coroutine scope for slide-up actions
        val coroutineScope = rememberCoroutineScope()
        // List files with import buttons
        for ((label, path) in fileMap) {
            TextButton(
                onClick = {
                    // load the selected mechanism
                    mainViewModel.loadMechanism(path, importListCallback())
                    // collapse panel
                    coroutineScope.launch {
                        // The toast below is shown right after loadMechanism is called. It does
                        // not wait for this launched action to finish.
                        importListAction(this@WelcomeComposable)
                    }
                    // toast message
                    Toast.makeText(context, "$importedToast $label",
                            Toast.LENGTH_SHORT).show()
                }
            ) {
                Text(text=label,
                    color = themeColors().secondary,
                    style = MaterialTheme.typography.body2)
            }
        }
    }
    @Composable
    fun HelpButton(){
        // Create and remember the coroutine scope for slide-up actions
        val coroutineScope = rememberCoroutineScope()
        ButtonTemplate(
            text = stringResource(R.string.welcome_help),
            iconId = R.drawable.outline_help,
            onClick = {
                // Set scaffold sheet content
                bottomSheetScaffoldContent.value = "help"
                coroutineScope.launch {
                    helpAction(this@WelcomeComposable)
                }
                // count user actions
                mainViewModel.incrementActions()
            }
        )
    }
    /**
     * HelpContent lists the help interface in the menu sliding panel
     * @return Unit list out the bottom sheet
     */
    @Composable
    fun HelpContent(){
        // Map to documentation links
        val documentationLinks = mapOf(stringResource(R.string.help_documentation) to "https://docs.example",
        stringResource(R.string.help_pendulum) to "https://docs.example/html/tutorials/pendulum.html",
        stringResource(R.string.help_oscillator) to "https://docs.example/html/tutorials/oscillator.html")

        // get current uri handler
        val uriHandler = LocalUriHandler.current

        // help interface
        MaterialTheme {
            Column(modifier = Modifier
                .background(
                    themeColors().surface
                )
                .fillMaxWidth()
                .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val helpDescription= stringResource(R.string.welcome_help)
                Text(text= helpDescription,
                    color = themeColors().primary,
                    style = MaterialTheme.typography.h5)
                // add getting started label
                val helpInstructionsDescription = stringResource(R.string.welcome_help_getting_started)
                Text(text= helpInstructionsDescription,
                    color = themeColors().primaryVariant,
                    style = MaterialTheme.typography.body1)
                // documentation button
                // loop through doc links
                for ((label, url) in documentationLinks) {
                    // helpLinkAction is called during composition, and the function it returns
                    // becomes the click handler for this link.
                    TextButton(
                        onClick = helpLinkAction(uriHandler, url)
                    ) { helpLabel(this@WelcomeComposable, label) }
                }
            }
        }
    }

    /**
     * @param text : button label
     * @param iconId : button icon resource
     * @param onClick : button click action
     */
    @Composable
    fun ButtonTemplate(
        text: String,
        iconId: Int,
        onClick: () -> Unit = {}){
        // The fixed 128.dp width is what the 400.dp row threshold in Buttons is based on.
        Button(
            onClick = onClick,
            modifier = Modifier.width(128.dp),
            shape = RoundedCornerShape(24.dp),
            colors = buttonColors()
        ) {
            buttonContent(iconId, text)
        }
    }

    /**
     * onFail of loadMechanism for an imported file: the reason goes to the view model's message.
     */
    fun importListCallback(): (Exception) -> Unit = {
        mainViewModel.message.postValue("Failed to import the model because $it")
    }

    /**
     * Collect theme colors
     */
    @Composable
    fun themeColors(): Colors{
        // Colours not passed here keep the darkColors or lightColors defaults. This is
        // re-evaluated on each call, so it follows system theme changes.
        return if(isSystemInDarkTheme()){
            darkColors(
                primary = colorResource(R.color.pink_200),
                primaryVariant = colorResource(R.color.pink_500),
                secondary = colorResource(R.color.green_200),
                secondaryVariant = colorResource(R.color.green_500),
                surface = colorResource(R.color.gray_900))
        }
        else{
            lightColors(
                primary = colorResource(R.color.pink_500),
                primaryVariant = colorResource(R.color.pink_700),
                secondary = colorResource(R.color.green_500),
                secondaryVariant = colorResource(R.color.green_700),
                surface = colorResource(R.color.gray_50)
            )
        }


    }

    /**
     * Button colors
     */
    @Composable
    fun buttonColors(): ButtonColors{
        // The same indigo background and white content are used in both light and dark themes.
        return  ButtonDefaults.buttonColors(
            backgroundColor = colorResource(R.color.indigo_500),
            contentColor = Color.White
        )
    }

}

@Preview
@Composable
fun PreviewWelcome() {
    // Builds the view models directly, since a preview has no activity to scope them to.
    WelcomeComposable(MainViewModel(), WelcomeViewModel()).Screen()
}

/** The header's content description. */
fun headerSemantics(description: String): SemanticsPropertyReceiver.() -> Unit = { contentDescription = description }

/** Create, Import and Help open the sheet, which then shows the section they picked. */
suspend fun createAction(composable: WelcomeComposable) = composable.bottomSheetScaffoldState.value.bottomSheetState.expand()

suspend fun importAction(composable: WelcomeComposable) = composable.bottomSheetScaffoldState.value.bottomSheetState.expand()

suspend fun helpAction(composable: WelcomeComposable) = composable.bottomSheetScaffoldState.value.bottomSheetState.expand()

/** Picking a model to import closes the sheet. */
suspend fun importListAction(composable: WelcomeComposable) = composable.bottomSheetScaffoldState.value.bottomSheetState.collapse()

/** Opens a documentation link through the platform's URI handler. */
fun helpLinkAction(uriHandler: UriHandler, url: String): () -> Unit = { uriHandler.openUri(url) }

/** A documentation link's label. */
@Composable
fun helpLabel(composable: WelcomeComposable, text: String) {
    Text(text = text, color = composable.themeColors().secondary, style = MaterialTheme.typography.body2)
}

/** A Welcome button's icon and label. */
@Composable
fun RowScope.buttonContent(iconId: Int, text: String) {
    Icon(painter = painterResource(iconId), contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text = text)
}
