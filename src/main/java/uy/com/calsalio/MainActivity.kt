/*
 * Runs the launch screen: it loads stored preferences and device details into the shared
 * PGAppConfig singleton, then shows a Compose panel for an 8-character code. The code goes to
 * RestUtils.cfgServer inside a coroutine. On success the configuration is saved, permissions are
 * requested and WebViewActivity is started. On failure a dialog shows the error message. The
 * composables and the coroutine share UI state through MutableState objects handed down from
 * PanelField, while the code and permission flags travel through PGAppConfig.INSTANCE.
 */
package uy.com.calsalio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalvivo.integration.endpoints.standalone.StandaloneUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uy.com.calsalio.ui.theme.PGAppTheme
import uy.com.calsalio.utils.IMinUtils
import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.utils.RestUtils

class MainActivity : ComponentActivity() {
    /**
     * Plain field rather than Compose state, so changing it never triggers recomposition. It
     * resets to true whenever the activity is recreated, which allows the automatic load in
     * PanelField to run once per activity instance.
     */
    var primeraVez = true

    val restUtil = RestUtils()


    private val standaloneUseCase = StandaloneUseCase(this)


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The callback always continues to requestConfigPermissions,
     * whether the Bluetooth permission was granted or denied, so the camera and location request
     * follows the Bluetooth answer.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("Bluetooth", "BLUETOOTH_CONNECT granted")
            } else {
                Log.d("Bluetooth", "BLUETOOTH_CONNECT denied")
            }
            requestConfigPermissions()
        }


    /**
     * Launches the request only when the permission is missing. When it is already granted the
     * launcher callback never fires, which is why GoConfigServerCoroutine works out beforehand
     * whether it must call requestConfigPermissions itself.
     */
    fun checkAndRequestBluetoothConnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Check if the permission is already granted
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted, request it
                requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                // Permission is already granted
                Log.d("Bluetooth", "BLUETOOTH_CONNECT already granted")
            }
        } else {
            // BLUETOOTH_CONNECT became a runtime permission in API 31, so earlier versions have
            // nothing to request here.
            Log.d("Bluetooth", "Running on older Android, BLUETOOTH_CONNECT not directly needed.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // send logo to LCD on I22T01 devices
        if ( android.os.Build.DEVICE == "I22T01" ) {
            // The logo is decoded only when the device name matches, so other devices never load
            // this drawable.
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.calsalio_320)
            IMinUtils.INSTANCE.sendLCDBitmap(this, bitmap)
        }



        // The preference store is assigned before loadPrefs runs, and both happen before
        // setContent, which reads PGAppConfig.INSTANCE.HASH.
        PGAppConfig.INSTANCE.shared = this.getSharedPreferences("PGApp", Context.MODE_PRIVATE)
        PGAppConfig.INSTANCE.loadPrefs()

        // ANDROID_ID is a hex string that is stable for this app-signing key, user and device.
        PGAppConfig.INSTANCE.DISP_ID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Produces a pipe-separated summary shaped like "device | model | maker | Android 14 sdk
        // 34 | PGApp v1.2". A null versionName prints as "null".
        PGAppConfig.INSTANCE.DISP_INFO =
            "${android.os.Build.DEVICE} | ${android.os.Build.MODEL} | ${android.os.Build.MANUFACTURER} | Android ${android.os.Build.VERSION.RELEASE} sdk ${android.os.Build.VERSION.SDK_INT} | PGApp v${packageManager.getPackageInfo(packageName,0).versionName}"
        setContent {
            val scope = rememberCoroutineScope()
            PGAppTheme {
                // The activity is passed in explicitly so the composable can reach restUtil and
                // the PanelField member function.
                OnCreateContent(this)
            }
        }
    }

    /**
     * The remember blocks read hashInicial only on the first composition, so later changes to the
     * stored HASH do not reset the panel. A non-empty stored code makes the panel start in the
     * loading state with the retry path. An empty one starts with the input field.
     */
    @Composable
    fun PanelField(restUtil: RestUtils, hashInicial:String) {
        val scope = rememberCoroutineScope()
        val hashValue =  remember {mutableStateOf(hashInicial)}

        var aviso = remember {
            mutableStateOf(false)
        }
        var avisoText = remember { mutableStateOf("") }

        val showGetHash = remember { mutableStateOf(hashInicial != "") }
        val loading = remember { mutableStateOf(hashInicial != "") }

        Column (
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .defaultMinSize(minHeight = 240.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ){
            // Dismissing the dialog is the only place loading is cleared. This brings back the
            // retry button or the input field after a validation message or a failed request.
            SimpleAlertDialog(
                shown = aviso.value,
                onDismiss = {
                    loading.value=false
                    aviso.value=false
                },
                title = "",
                message = avisoText.value
            )
            // loading stays true after a successful request, so the panel keeps showing this text
            // while WebViewActivity is being started.
            if(loading.value){
                Text(
                    text = "Cargando ...",
                    modifier = Modifier.padding(top = 46.dp).fillMaxWidth(),
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }else {
                if (showGetHash.value) {
                    Button(
                        onClick = {
                            loading.value = true
                            goConfigServer(loading,scope,restUtil,this@MainActivity,showGetHash,avisoText,aviso)
                        },
                        modifier = Modifier
                            .fillMaxWidth().padding(top = 30.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xDD1EBEF5))
                    ) {
                        Text(text = "Reintentar")
                    }
                } else {
                    OutlinedTextField(
                        value = hashValue.value,
                        onValueChange = {
                            if(it.length > 7) {
                                hashValue.value = it.substring(0, 8).uppercase()
                            }else {
                                hashValue.value = it.uppercase()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 50.dp),
                        textStyle = LocalTextStyle.current.copy(fontSize = 28.sp, textAlign = TextAlign.Center),
                        label = { Text(text = "Código") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            errorContainerColor = Color.Transparent,
                            unfocusedBorderColor = Color.White,
                            unfocusedLabelColor = Color.White,
                            unfocusedPlaceholderColor = Color.White,
                        )

                    )
                    Button(
                        onClick = {
                            if (hashValue.value.length< 8) {
                                avisoText.value = "Debe ingresar un código de 8 caracteres"
                                aviso.value = true
                            } else {
                                PGAppConfig.INSTANCE.HASH = hashValue.value
                                goConfigServer(loading,scope,restUtil,this@MainActivity,showGetHash,avisoText,aviso)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 30.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xDD1EBEF5))
                    ) {
                        Text(text = "Validar")
                    }
                }
            }
        }

        // a stored hash loads the configuration automatically on first composition
        if(showGetHash.value && primeraVez){
            primeraVez = false
            goConfigServer(loading,scope,restUtil,this@MainActivity,showGetHash,avisoText,aviso)
        }
    }

    /**
     * The coroutine runs on the composition's scope, so it is cancelled if PanelField leaves the
     * composition. loading is set here as well, which covers the automatic and Validar paths that
     * did not set it themselves.
     */
    private fun goConfigServer(
        loading:MutableState<Boolean>,
        scope: CoroutineScope,
        restUtil: RestUtils,
        activity: MainActivity,
        showGetHash: MutableState<Boolean>,
        avisoText: MutableState<String>,
        aviso: MutableState<Boolean>
    ) {
        loading.value = true
        scope.launch {
            GoConfigServerCoroutine(
                restUtil,
                activity,
                showGetHash,
                avisoText,
                aviso
            )
        }
    }

    @Composable
    fun HashField(defValue:String){
        var hashValue =  remember {mutableStateOf(defValue)}

    }

    /**
     * Emits nothing when shown is false. Tapping outside is disabled, but the back button still
     * goes through onDismissRequest, so both exits run the same onDismiss.
     */
    @Composable
    fun SimpleAlertDialog(
        shown: Boolean,
        onDismiss: () -> Unit,
        title: String,
        message: String
    ) {
        if (shown) {

            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    SimpleAlertDialogConfirm(
                        onClick = { onDismiss() }
                    )
                },
                modifier = Modifier.padding(0.dp),
                text = { SimpleAlertDialogText(message = message) },
                shape = RoundedCornerShape(4.dp),
                containerColor = Color(0xFF424242),
                textContentColor = Color.White,
                properties = DialogProperties(dismissOnClickOutside = false)
            )
        }
    }


    @Composable
    fun OnCreateContent(activity: MainActivity) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF10233F))
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painter = painterResource(R.drawable.logo_pg_white), contentDescription = "PGApp")
            activity.PanelField(activity.restUtil, PGAppConfig.INSTANCE.HASH)
        }
    }

    /**
     * cfgServer returns a Result whose two branches are handled by fold. btPendiente is computed
     * before the Bluetooth request: if that request will go through the launcher, its callback
     * asks for the remaining permissions. Otherwise they are asked for directly, so they are never
     * requested twice. WebViewActivity is started without waiting for any permission answer.
     */
    suspend fun GoConfigServerCoroutine(
        restUtil: RestUtils,
        activity: MainActivity,
        showGetHash: MutableState<Boolean>,
        avisoText: MutableState<String>,
        aviso: MutableState<Boolean>
    ) {
        restUtil.cfgServer().fold(onSuccess = {
            PGAppConfig.INSTANCE.savePrefs()
            // the configuration turns on the permissions the web app will use; Android takes one
            // request at a time, so a Bluetooth request asks for the rest when it is answered
            val btPendiente = PGAppConfig.INSTANCE.PERM_BT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            if (PGAppConfig.INSTANCE.PERM_BT) activity.checkAndRequestBluetoothConnect()
            if (!btPendiente) activity.requestConfigPermissions()
            activity.startActivity(Intent(activity, WebViewActivity::class.java))
        }, onFailure = {
            // a refused code was cleared: forget it and ask for it again
            if (PGAppConfig.INSTANCE.HASH == "") {
                // Persists the cleared code and swaps the retry button for the input field. A code
                // that is still set keeps the retry path.
                PGAppConfig.INSTANCE.savePrefs()
                showGetHash.value = false
            }
            avisoText.value = it.message ?: ""
            aviso.value = true
        })
    }

    /**
     * Builds the list from the configuration flags. GPS adds both fine and coarse location, since
     * newer Android versions expect both together. An empty list sends no request, and request
     * code 234 links the answer to onRequestPermissionsResult.
     */
    fun requestConfigPermissions() {
        val permisos = mutableListOf<String>()
        if (PGAppConfig.INSTANCE.PERM_CAMERA) permisos.add(Manifest.permission.CAMERA)
        if (PGAppConfig.INSTANCE.PERM_GPS) {
            permisos.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permisos.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (permisos.isNotEmpty()) ActivityCompat.requestPermissions(this, permisos.toTypedArray(), 234)
    }

    /**
     * Used as the dialog's confirm button, with SimpleAlertDialog passing its onDismiss as
     * onClick, so accepting and dismissing behave the same.
     */
    @Composable
    fun SimpleAlertDialogConfirm(onClick: () -> Unit) {
        TextButton(onClick = onClick) {
            Text(text = "Aceptar", color = Color.White)
        }
    }

    @Composable
    fun SimpleAlertDialogText(message: String) {
        Text(text = message)
    }

    /**
     * This overload receives the id of the device the request ran on and forwards it to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray, deviceId: Int
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId)
        when (requestCode) {
            // Only the first result is checked. That entry is CAMERA when the camera flag is on,
            // otherwise ACCESS_FINE_LOCATION. An empty grantResults, which Android sends when the
            // request is interrupted, also shows the toast.
            234 -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this, "Camera permission denied.", Toast.LENGTH_SHORT
                ).show()
            }
        }
    }




}
