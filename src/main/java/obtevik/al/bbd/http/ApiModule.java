package obtevik.al.bbd.http;

import com.google.gson.GsonBuilder;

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
                .build();
    }

    public DownloadDataApi provideDownloadDataService() {
        return retrofit.create(DownloadDataApi.class);
    }

    public BbdApi provideBbdService() {
        return retrofit.create(BbdApi.class);
    }
}
