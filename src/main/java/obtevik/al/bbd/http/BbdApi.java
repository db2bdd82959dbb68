package obtevik.al.bbd.http;

import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.PriceListResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BbdApi {

    @GET("price_lists/get")
    Call<PriceListResponse> getPriceList();

    /**
     * Both values are inserted into the URL path as plain integers.
     */
    @GET("users/{user_id}/get-daily-plan/{day_of_week}")
    Call<ArrayList<Client>> getDailyPlan(@Path("user_id") int userId, @Path("day_of_week") int dayOfWeek);
}
