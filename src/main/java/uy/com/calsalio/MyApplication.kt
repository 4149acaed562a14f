package uy.com.calsalio

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Captura excepciones no atrapadas
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            var causa = e.message
            // The cause's message is appended on a new line when present; a null message appears
            // as "null" in the text.
            if (e.cause!=null) causa+="\n"+e.cause!!.message
            // The toast is posted to the main looper because the failing thread may have no looper
            // of its own.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, "App crashed: ${causa}", Toast.LENGTH_LONG).show()
            }
            Log.e("MyApp", "Uncaught exception: ", e)
            // On the main thread the looper has stopped, so the toast cannot run and the app would
            // stay frozen: the crash goes on to the previous handler, which ends the process.
            if (thread == Looper.getMainLooper().thread) previo?.uncaughtException(thread, e)
        }
    }
}
