package uy.com.calsalio.webview;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

//Clase para controlar el acceso a los recursos de la web
public class MyWebChromeClient extends WebChromeClient {

    /**
     * Grants geolocation to every origin that asks. With remember false the grant is not stored,
     * so this prompt runs again on later requests.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        //Concede la geolocalización al origen sin recordar el permiso
        final boolean remember = false;
        callback.invoke(origin, true, remember);
    }

    //Controla los permisos de la cámara y audio
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (request.getResources().length > 0) {
            String[] grantedPermissions = new String[request.getResources().length];
            for (int i = 0; i < request.getResources().length; i++) {
                // Only camera and microphone entries are copied. Every other requested resource
                // leaves a null in its slot.
                if (request.getResources()[i].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ||
                        request.getResources()[i].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    grantedPermissions[i] = request.getResources()[i];
                }
            }
            // Nulls are dropped here, so only the matched capture resources are granted. If
            // nothing matched, the array passed is empty.
            request.grant(java.util.Arrays.stream(grantedPermissions).filter(java.util.Objects::nonNull).toArray(String[]::new));
        } else {
            // A request with no resources is denied outright.
            request.deny();
        }
    }

    //Obtiene los nombres de los recursos solicitados
    private String getResourceNames(String[] resources) {
        StringBuilder resourceNames = new StringBuilder();
        for (String resource : resources) {
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                resourceNames.append("Camera, ");
            } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                resourceNames.append("Microphone, ");
            }
        }
        if (resourceNames.length() > 0) {
            resourceNames.setLength(resourceNames.length() - 2); //Elimina la última coma
        }
        return resourceNames.toString();
    }
}
