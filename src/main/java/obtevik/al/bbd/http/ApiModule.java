package obtevik.al.bbd.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services for one server address. The base url must end with "/".
 * Dates use the same format as the app's own Gson parsers, and JSON keys are the model field
 * names (no naming policy), so a model reads the same through Retrofit and through retrieveStream.
 */
public class ApiModule {
    private Retrofit retrofit;

    public ApiModule(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()))
                // Callbacks on the main thread, as Retrofit does on a device (it tells a device by
                // the VM's name, so on the JVM it would call back on OkHttp's threads).
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
    }

    public DownloadDataApi provideDownloadDataService() {
        return retrofit.create(DownloadDataApi.class);
    }

    public BbdApi provideBbdService() {
        return retrofit.create(BbdApi.class);
    }
}
