package uy.com.calsalio.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import uy.com.calsalio.WebViewActivity;

//Interface para comunicación entre la aplicación y el WebView
public class PGWebInterface {
    /**
     * This must be a WebViewActivity. Every bridge method except showToast casts it, so any other
     * Context throws ClassCastException on the first call from the page.
     */
    Context mContext;

    /**
     * Constructor de la clase PGWebInterface
     * @param c Contexto de la aplicación
     */

    public PGWebInterface(Context c) {
        // The activity is held for as long as this object lives, so the bridge should not be kept
        // beyond the activity's lifetime.
        mContext = c;
    }


    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @return String con la configuración de la aplicación
     */
    @JavascriptInterface
    public String getConfig() {
        // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
        // thread. Each one forwards to the activity on that same thread, so the activity methods
        // must handle this themselves.
        return ((WebViewActivity) mContext).getConfig();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param config Configuración de la aplicación
     */
    @JavascriptInterface
    public void setConfig(String config) {
        ((WebViewActivity) mContext).setConfig(config);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void getConfigBT() {
        ((WebViewActivity) mContext).getConfigBT();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void openConfig() {
        ((WebViewActivity) mContext).openConfig();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param backFunction Función para retornar desde App
     */
    @JavascriptInterface
    public void setBackFunction(String backFunction) {
        ((WebViewActivity) mContext).setBackFunction(backFunction);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param userAgent Agente de usuario WebView
     */
    @JavascriptInterface
    public void setUserAgent(String userAgent) {
        ((WebViewActivity) mContext).setUserAgent(userAgent);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param callbackFunction Función de Retorno de WebView
     */
    @JavascriptInterface
    public void setCallbackFunction(String callbackFunction) {
        ((WebViewActivity) mContext).setCallbackFunction(callbackFunction);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param callbackFunction Función de Retorno de Error en WebView
     */
    @JavascriptInterface
    public void setCallbackErrorFunction(String callbackFunction) {
        ((WebViewActivity) mContext).setCallbackErrorFunction(callbackFunction);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param message Mensaje a mostrar
     */

    //Funciones Comunes Web <--> Mobile
    @JavascriptInterface
    public void showToast(String message) {
        // This is the only bridge method that works with any Context, because it does not cast to
        // WebViewActivity.
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void getGPS() {
        ((WebViewActivity) mContext).getGPS();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void barcodeScan() {
        ((WebViewActivity) mContext).startBarcodeScan();
    }


    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param url Url de la imagen a imprimir
     * @param item Impresora a utilizar
     */
    //Funciones BT
    @JavascriptInterface
    public void printImageUrl(String url,String item) {
        // The toast is shown before the print is handed to the activity. It therefore appears even
        // if printing later fails or the printer in item is unknown.
        Toast.makeText(mContext, "Imprimiendo ...", Toast.LENGTH_SHORT).show();
        ((WebViewActivity) mContext).printImageUrl(url,item);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param url Url del texto a imprimir
     * @param item Impresora a utilizar
     */
    @JavascriptInterface
    public void printRawUrl(String url,String item) {
        // The toast is shown before forwarding, as in printImageUrl, so it does not confirm that
        // the raw print succeeded.
        Toast.makeText(mContext, "Imprimiendo ...", Toast.LENGTH_SHORT).show();
        ((WebViewActivity) mContext).printRawUrl(url,item);
    }


    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    //Funciones NADGO
    @JavascriptInterface
    public void nadGoStandalone() {
        ((WebViewActivity) mContext).nadStandalone();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param ticket Ticket que realiza una transacción con código
     */
    @JavascriptInterface
    public void nadGoTransaccion(String ticket) {
        ((WebViewActivity) mContext).nadTransaccion(ticket);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void nadGoUltimaTransaccion() {
        ((WebViewActivity) mContext).nadUltimaTransaccion();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param modo Modo de impresión
     */
    @JavascriptInterface
    public void nadGoImprimir(int modo) {
        ((WebViewActivity) mContext).nadPrintTicket(modo);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     */
    @JavascriptInterface
    public void nadGoReImprimir() {
        ((WebViewActivity) mContext).nadReImprimir();
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param modo Modo de cierre de lote
     */
    @JavascriptInterface
    public void nadGoCerrarLote(String modo) {
        ((WebViewActivity) mContext).nadCierreLote(modo);
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param ruta Ruta de Waze
     */
    //Funciones Mapas
    @JavascriptInterface
    public void appWaze(String ruta) {
        ((WebViewActivity) mContext).abrirWaze(Uri.parse(ruta));
    }

    /**
     * Función que se ejecuta cuando se llama desde el WebView
     * @param ruta Ruta de Google Maps
     */
    @JavascriptInterface
    public void appGoogleMaps(String ruta) {
        ((WebViewActivity) mContext).abrirGoogleMaps(Uri.parse(ruta));
    }


}
