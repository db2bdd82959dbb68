package obtevik.al.bbd.http;

import obtevik.al.bbd.data.models.api.ApiResponse;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.LoginResponseData;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.PriceListResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BbdApi {

    @GET("price_lists/get")
    Call<PriceListResponse> getPriceList();

    /**
     * Both values are inserted into the URL path as plain integers.
     */
    @GET("users/{user_id}/get-daily-plan/{day_of_week}")
    Call<ArrayList<Client>> getDailyPlan(@Path("user_id") int userId, @Path("day_of_week") int dayOfWeek);

    /**
     * Signs in; a good answer holds one LoginResponseData, a refused one a non-zero status.
     */
    @FormUrlEncoded
    @POST("login")
    Call<ApiResponse<LoginResponseData>> logIn(@Field("email") String email, @Field("password") String password);

    /**
     * Uploads of the records saved on the device. The server answers each record it stored with
     * the same local id, its online id and isSync set.
     */
    @POST("sync/clients")
    Call<ApiResponse<Client>> uploadClients(@Body List<Client> clients);

    @POST("sync/meetings")
    Call<ApiResponse<Meeting>> uploadMeetings(@Body List<Meeting> meetings);

    @POST("sync/invoices")
    Call<ApiResponse<Invoice>> uploadInvoices(@Body List<Invoice> invoices);

    @POST("sync/repairs")
    Call<ApiResponse<Repair>> uploadRepairs(@Body List<Repair> repairs);

    @POST("sync/notes")
    Call<ApiResponse<Note>> uploadNotes(@Body List<Note> notes);
}
