/*
 * Declares the Retrofit GET calls that download each kind of record for one user. Each path has
 * the form "login/<collection>/{user_id}", and the int argument fills the {user_id} segment. Every
 * call returns an ApiResponse that wraps one model type, and Retrofit parses that wrapper into the
 * generic type shown. A Call does nothing until it is executed or enqueued, so callers decide the
 * order and the threading. Each Call object can run only once.
 */
package obtevik.al.bbd.http;

import obtevik.al.bbd.data.models.api.ApiResponse;
import obtevik.al.bbd.data.models.api.BusinessType;
import obtevik.al.bbd.data.models.api.Car;
import obtevik.al.bbd.data.models.api.CarInventory;
import obtevik.al.bbd.data.models.api.Category;
import obtevik.al.bbd.data.models.api.City;
import obtevik.al.bbd.data.models.api.Client;
import obtevik.al.bbd.data.models.api.ClientsExpresses;
import obtevik.al.bbd.data.models.api.Debt;
import obtevik.al.bbd.data.models.api.DeliveryUser;
import obtevik.al.bbd.data.models.api.DiscountRestriction;
import obtevik.al.bbd.data.models.api.ExpressType;
import obtevik.al.bbd.data.models.api.Invoice;
import obtevik.al.bbd.data.models.api.Meeting;
import obtevik.al.bbd.data.models.api.Message;
import obtevik.al.bbd.data.models.api.Note;
import obtevik.al.bbd.data.models.api.ProductClientPrice;
import obtevik.al.bbd.data.models.api.ProductOffer;
import obtevik.al.bbd.data.models.api.Repair;
import obtevik.al.bbd.data.models.api.Sector;
import obtevik.al.bbd.data.models.api.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface DownloadDataApi {

    /**
     * The same user_id value is used as the path segment in every method of this interface.
     */
    @GET("login/users/{user_id}")
    Call<ApiResponse<User>> getAllUsers(@Path("user_id") int user_id);

    @GET("login/sectors/{user_id}")
    Call<ApiResponse<Sector>> getAllSectors(@Path("user_id") int user_id);

    @GET("login/clients/{user_id}")
    Call<ApiResponse<Client>> getAllClients(@Path("user_id") int user_id);

    @GET("login/discount_restrictions/{user_id}")
    Call<ApiResponse<DiscountRestriction>> getAllDiscountRestriction(@Path("user_id") int user_id);

    @GET("login/client_products/{user_id}")
    Call<ApiResponse<ProductClientPrice>> getAllProductClientPrices(@Path("user_id") int user_id);

    @GET("login/express_types/{user_id}")
    Call<ApiResponse<ExpressType>> getAllExpressTypes(@Path("user_id") int user_id);

    @GET("login/categories/{user_id}")
    Call<ApiResponse<Category>> getAllCategories(@Path("user_id") int user_id);

    @GET("login/invoices/{user_id}")
    Call<ApiResponse<Invoice>> getAllInvoices(@Path("user_id") int user_id);

    @GET("login/cities/{user_id}")
    Call<ApiResponse<City>> getAllCities(@Path("user_id") int user_id);

    @GET("login/meetings/{user_id}")
    Call<ApiResponse<Meeting>> getAllMeetings(@Path("user_id") int user_id);

    @GET("login/debts/{user_id}")
    Call<ApiResponse<Debt>> getAllDebts(@Path("user_id") int user_id);

    @GET("login/car_inventories/{user_id}")
    Call<ApiResponse<CarInventory>> getAllCarInventory(@Path("user_id") int user_id);

    /**
     * Delivery records share the Invoice model with getAllInvoices but come from a separate
     * endpoint, so callers tell the two apart by which method they called.
     */
    @GET("login/deliveries/{user_id}")
    Call<ApiResponse<Invoice>> getAllDeliveries(@Path("user_id") int user_id);

    @GET("login/products_offers/{user_id}")
    Call<ApiResponse<ProductOffer>> getAllProductOffers(@Path("user_id") int user_id);

    @GET("login/business_types/{user_id}")
    Call<ApiResponse<BusinessType>> getAllBusinessTypes(@Path("user_id") int user_id);

    @GET("login/messages/{user_id}")
    Call<ApiResponse<Message>> getAllMessages(@Path("user_id") int user_id);

    @GET("login/client_expresses/{user_id}")
    Call<ApiResponse<ClientsExpresses>> getAllClientsExpresses(@Path("user_id") int user_id);

    @GET("login/notes/{user_id}")
    Call<ApiResponse<Note>> getAllNotes(@Path("user_id") int user_id);

    /**
     * Delivery users have their own model, separate from the User list returned by getAllUsers.
     */
    @GET("login/delivery_users/{user_id}")
    Call<ApiResponse<DeliveryUser>> getAllDeliveryUsers(@Path("user_id") int user_id);

    @GET("login/cars/{user_id}")
    Call<ApiResponse<Car>> getAllCars(@Path("user_id") int user_id);

    @GET("login/repairs/{user_id}")
    Call<ApiResponse<Repair>> getAllRepairs(@Path("user_id") int user_id);
}
