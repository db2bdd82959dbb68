/*
 * Pulls a fresh copy of twenty-one server models into the local Realm database for one user, with
 * one independent asynchronous request per model. Each request method asks the download service
 * for its list using the stored user id. It hands an accepted list to a background Realm
 * transaction that inserts or overwrites rows by primary key, then posts a
 * DownloadDataFromServerOnResponseEvent on the default EventBus. The four fields are set once by
 * the constructor and read by every request, so requests answer and save in no fixed order. Every
 * branch of a request posts one event, which lets a subscriber count arrivals.
 */
package obtevik.al.bbd.engine;

import android.content.Context;

import obtevik.al.bbd.R;
import obtevik.al.bbd.data.event.DownloadDataFromServerOnResponseEvent;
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
import obtevik.al.bbd.http.ApiModule;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads every model from the server and stores it in Realm.
 * Failure events tag the model name with "*" for a network failure,
 * "**" for a rejected response and "***" for a failed local save.
 */
public class DownloadDataFromServer {
    /**
     * Android context, read only in downloadData to turn label resource ids into text.
     */
    private Context context;
    /**
     * Instance on which every background write is started. A Realm instance is bound to the thread
     * that opened it, so the response callbacks that use this field must run on that thread. It
     * must also stay open until the last of the twenty-one requests has answered.
     */
    private Realm realm;
    /**
     * Server root with a slash appended, handed to a new ApiModule for each request.
     */
    private String baseUrl;
    /**
     * Sent as the only argument of every download endpoint, so each list is fetched for this one
     * user.
     */
    private int userId;

    public DownloadDataFromServer(Context context, Realm realm, String url, int userId) {
        this.context = context;
        this.realm = realm;
        this.baseUrl = url + "/";
        this.userId = userId;
    }

    /**
     * Queues all twenty-one requests and returns at once; no data is saved when it returns, and
     * results arrive only as later events. Calling it again before the first round has answered
     * runs both rounds side by side, so a subscriber would see twice as many events.
     */
    public void downloadData() {
        // Each line reads one model label from string resources and passes it to its request,
        // where it appears only in failure events. The order here is only the order in which
        // requests are queued, not the order of answers or saves.
        callGetAllSectors(String.valueOf(context.getResources().getString(R.string.database_model_sectors)));
        callGetAllCategories(String.valueOf(context.getResources().getString(R.string.database_model_categories)));
        callGetAllUsers(String.valueOf(context.getResources().getString(R.string.database_model_users)));
        callGetAllDeliveryUsers(String.valueOf(context.getResources().getString(R.string.database_model_delivery_users)));
        callGetAllClients(String.valueOf(context.getResources().getString(R.string.database_model_clients)));
        callGetAllBusinessTypes(String.valueOf(context.getResources().getString(R.string.database_model_business_types)));
        callGetAllCities(String.valueOf(context.getResources().getString(R.string.database_model_cities)));
        callGetAllCarInventory(String.valueOf(context.getResources().getString(R.string.database_model_car_inventory)));
        callGetAllExpressTypes(String.valueOf(context.getResources().getString(R.string.database_model_express_types)));
        callGetAllMeetings(String.valueOf(context.getResources().getString(R.string.database_model_meetings)));
        // Invoices are saved as Invoice objects; the deliveries request below writes the same
        // model type.
        callGetAllInvoices(String.valueOf(context.getResources().getString(R.string.database_model_invoices)));
        callGetAllDebts(String.valueOf(context.getResources().getString(R.string.database_model_debts)));
        callGetAllRepairs(String.valueOf(context.getResources().getString(R.string.database_model_repairs)));
        callGetAllProductsOffers(String.valueOf(context.getResources().getString(R.string.database_model_products_offers)));
        // Deliveries are fetched into the Invoice type, the same as the invoices line above, so
        // both requests write to one Realm table. A row whose primary key appears in both lists
        // keeps the values from whichever transaction commits last.
        callGetAllDeliveries(String.valueOf(context.getResources().getString(R.string.database_model_deliveries)));
        // This label goes with the request that fetches and stores ProductClientPrice rows.
        callGetAllClientsProducts(String.valueOf(context.getResources().getString(R.string.database_model_clients_products)));
        callGetAllCars(String.valueOf(context.getResources().getString(R.string.database_model_cars)));
        callGetAllClientsExpresses(String.valueOf(context.getResources().getString(R.string.database_model_clients_expresses)));
        callGetAllMessages(String.valueOf(context.getResources().getString(R.string.database_model_messages)));
        callGetAllNotes(String.valueOf(context.getResources().getString(R.string.database_model_notes)));
        // Last request queued; it can still be the first to answer, since nothing waits for the
        // calls before it.
        callGetAllDiscountRestriction(String.valueOf(context.getResources().getString(R.string.database_model_discount_restrictions)));
    }

    /**
     * Fetches the sector list for userId and saves it. modelBroken is declared final so the
     * anonymous callbacks can capture it, and it is never sent to the server.
     */
    private void callGetAllSectors(final String modelBroken) {
        // A new ApiModule and service are built for this one call. enqueue sends the request in
        // the background and returns at once; Retrofit later calls either onResponse or onFailure.
        new ApiModule(baseUrl).provideDownloadDataService().getAllSectors(userId).enqueue(new Callback<ApiResponse<Sector>>() {
            @Override
            public void onResponse(Call<ApiResponse<Sector>> call, Response<ApiResponse<Sector>> response) {
                // A list is accepted only when the HTTP code is 2xx, a body was parsed and the
                // body's own status is 0. The checks run left to right, so getResponseStatus is
                // never called on a null body. For example, HTTP 200 with status 1 falls to the
                // else branch, as does HTTP 404.
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    // A missing data list is treated as an empty one, so the transaction below
                    // still runs, saves nothing and posts a success event.
                    final ArrayList<Sector> data = response.body().getResponseData() == null ? new ArrayList<Sector>() : response.body().getResponseData();
                    // The write runs on a Realm background thread, and OnSuccess and OnError are
                    // delivered back on the thread that started it, which Realm requires to have a
                    // Looper.
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The realm parameter here is the background thread's own instance and
                            // shadows the field, which belongs to another thread and is not used
                            // inside execute. copyToRealmOrUpdate inserts rows with new primary
                            // keys and overwrites rows whose key already exists. Rows the server
                            // no longer returns are left in place.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // Success events carry no label, so a subscriber can count successes
                            // but cannot tell which model a success belongs to.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // Reached when the transaction throws. Realm then cancels the whole
                            // write, so none of the sector list is stored, not even the rows
                            // before the failing one. The Throwable itself is not passed on in the
                            // event.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // Covers every rejected answer: an HTTP error code, no parsed body, or a body
                    // whose status is not 0.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Sector>> call, Throwable e) {
                // Retrofit calls this when no HTTP response arrived, such as a timeout or no
                // connection. It also calls it when the response body could not be converted, so a
                // malformed body is tagged with one star rather than two.
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Same flow as the sector request, for categories. It is queued second but may answer and save
     * before or after any other model.
     */
    private void callGetAllCategories(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllCategories(userId).enqueue(new Callback<ApiResponse<Category>>() {
            @Override
            public void onResponse(Call<ApiResponse<Category>> call, Response<ApiResponse<Category>> response) {
                // Status 0 is the only body status accepted; any other value is reported as a
                // rejection even when the HTTP call itself succeeded.
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Category> data = response.body().getResponseData() == null ? new ArrayList<Category>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Stored categories whose keys are absent from this list keep their
                            // old values; only rows with keys in the list are inserted or
                            // replaced.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // With a label of categories, a failed save posts categories***. All
                            // three tags end in a star, so only the number of trailing stars tells
                            // a save failure from categories** or categories*.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Category>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Downloads the user list for the same userId passed as the request argument and merges it
     * into Realm like the other models.
     */
    private void callGetAllUsers(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllUsers(userId).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    // Retrofit's body() returns the same parsed object on each call, so the
                    // repeated calls above read one response. The list is kept final so the
                    // anonymous transaction can read it on the background thread.
                    final ArrayList<User> data = response.body().getResponseData() == null ? new ArrayList<User>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // Posted on the thread that started the transaction. A subscriber
                            // using EventBus's default posting mode therefore also runs on that
                            // thread.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // A failed user save is reported with the users label and three stars.
                            // User rows already stored from earlier runs stay unchanged because
                            // the transaction is rolled back.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable e) {
                // The call and the Throwable are not inspected, so a subscriber learns only that
                // this model's request failed before any answer was usable.
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Fetches delivery users as DeliveryUser objects, a model type separate from the User rows
     * saved by the previous request.
     */
    private void callGetAllDeliveryUsers(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllDeliveryUsers(userId).enqueue(new Callback<ApiResponse<DeliveryUser>>() {
            @Override
            public void onResponse(Call<ApiResponse<DeliveryUser>> call, Response<ApiResponse<DeliveryUser>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    // A null data field yields an empty list. An empty list from the server also
                    // saves nothing and still posts a plain success, so the event alone cannot
                    // tell an empty result from a full one.
                    final ArrayList<DeliveryUser> data = response.body().getResponseData() == null ? new ArrayList<DeliveryUser>() : response.body().getResponseData();

                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Runs in a single transaction per model, so either the whole
                            // delivery-user list is stored or none of it is.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // Only the transaction outcome decides this event; a download that
                            // arrived intact can still end here with three stars.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DeliveryUser>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Client list download. No request here retries, so a failure only posts its event, and the
     * client rows in Realm stay as they were before the call.
     */
    private void callGetAllClients(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllClients(userId).enqueue(new Callback<ApiResponse<Client>>() {
            @Override
            public void onResponse(Call<ApiResponse<Client>> call, Response<ApiResponse<Client>> response) {
                // A failure of any other model's request has no effect here; each of the
                // twenty-one requests is judged only on its own response.
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Client> data = response.body().getResponseData() == null ? new ArrayList<Client>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Existing client rows with matching primary keys are replaced by the
                            // server's values, overwriting any local edits to them.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // For example, a client request answered with HTTP 500 posts a failure event
                    // whose label is the clients text plus two stars.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Client>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Business types follow the same path: fetch for userId, accept on status 0, merge into Realm,
     * then post one event.
     */
    private void callGetAllBusinessTypes(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllBusinessTypes(userId).enqueue(new Callback<ApiResponse<BusinessType>>() {
            @Override
            public void onResponse(Call<ApiResponse<BusinessType>> call, Response<ApiResponse<BusinessType>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    // Only the response data list is saved; any other fields of the response body
                    // are dropped here.
                    final ArrayList<BusinessType> data = response.body().getResponseData() == null ? new ArrayList<BusinessType>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // These anonymous classes keep a reference to this
                            // DownloadDataFromServer instance, so it stays reachable until every
                            // callback has run.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BusinessType>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Fetches cities and merges them into Realm by primary key.
     */
    private void callGetAllCities(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllCities(userId).enqueue(new Callback<ApiResponse<City>>() {
            @Override
            public void onResponse(Call<ApiResponse<City>> call, Response<ApiResponse<City>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    // Null data becomes a fresh empty list, so the transaction always receives a
                    // non-null collection.
                    final ArrayList<City> data = response.body().getResponseData() == null ? new ArrayList<City>() : response.body().getResponseData();

                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // The HTTP code is not included in the event, so a 401 and a 500 both reach
                    // the subscriber as the same two-star tag.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<City>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Car inventory download; the items are stored as CarInventory objects, separate from the Car
     * objects saved by the cars request.
     */
    private void callGetAllCarInventory(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllCarInventory(userId).enqueue(new Callback<ApiResponse<CarInventory>>() {
            @Override
            public void onResponse(Call<ApiResponse<CarInventory>> call, Response<ApiResponse<CarInventory>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<CarInventory> data = response.body().getResponseData() == null ? new ArrayList<CarInventory>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The inventory list is copied into Realm as a whole; rows removed on
                            // the server remain stored locally.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // Any answer whose body status is not 0 lands here, even if the body also
                    // contains data.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<CarInventory>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Express types are fetched and merged the same way as the other reference lists.
     */
    private void callGetAllExpressTypes(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllExpressTypes(userId).enqueue(new Callback<ApiResponse<ExpressType>>() {
            @Override
            public void onResponse(Call<ApiResponse<ExpressType>> call, Response<ApiResponse<ExpressType>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<ExpressType> data = response.body().getResponseData() == null ? new ArrayList<ExpressType>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Runs off the calling thread, so nothing that depends on these rows
                            // should read them until the success event has arrived.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ExpressType>> call, Throwable e) {
                // One star for express types means the list never arrived, so nothing was written
                // for this model.
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Meetings for userId are fetched and merged into Realm; meetings already stored but missing
     * from the answer are kept.
     */
    private void callGetAllMeetings(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllMeetings(userId).enqueue(new Callback<ApiResponse<Meeting>>() {
            @Override
            public void onResponse(Call<ApiResponse<Meeting>> call, Response<ApiResponse<Meeting>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Meeting> data = response.body().getResponseData() == null ? new ArrayList<Meeting>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Each meeting with an already stored key is replaced by the server
                            // copy; new keys are added.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Meeting>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Invoice download; its rows share the Invoice table with the deliveries request, and the two
     * transactions may commit in either order.
     */
    private void callGetAllInvoices(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllInvoices(userId).enqueue(new Callback<ApiResponse<Invoice>>() {
            @Override
            public void onResponse(Call<ApiResponse<Invoice>> call, Response<ApiResponse<Invoice>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Invoice> data = response.body().getResponseData() == null ? new ArrayList<Invoice>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // If a delivery with the same primary key is saved later, it replaces
                            // the invoice written here.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Invoice>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Debts are fetched for userId and merged into Realm by primary key.
     */
    private void callGetAllDebts(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllDebts(userId).enqueue(new Callback<ApiResponse<Debt>>() {
            @Override
            public void onResponse(Call<ApiResponse<Debt>> call, Response<ApiResponse<Debt>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Debt> data = response.body().getResponseData() == null ? new ArrayList<Debt>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // The save failed after a good download; the debt rows in Realm remain
                            // as before this run.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Debt>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Repair list download, using the same accept, save and report steps as every other model.
     */
    private void callGetAllRepairs(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllRepairs(userId).enqueue(new Callback<ApiResponse<Repair>>() {
            @Override
            public void onResponse(Call<ApiResponse<Repair>> call, Response<ApiResponse<Repair>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Repair> data = response.body().getResponseData() == null ? new ArrayList<Repair>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Merges repairs into Realm; a repair stored earlier and absent from
                            // the server's answer is not removed.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Repair>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * The service method is getAllProductOffers, while this method and its label use the products
     * offers name; the rows are stored as ProductOffer.
     */
    private void callGetAllProductsOffers(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllProductOffers(userId).enqueue(new Callback<ApiResponse<ProductOffer>>() {
            @Override
            public void onResponse(Call<ApiResponse<ProductOffer>> call, Response<ApiResponse<ProductOffer>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<ProductOffer> data = response.body().getResponseData() == null ? new ArrayList<ProductOffer>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // A success here means the transaction committed, including the case
                            // where the offer list was empty or missing.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ProductOffer>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Cars are fetched and stored as Car objects, separate from the CarInventory rows.
     */
    private void callGetAllCars(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllCars(userId).enqueue(new Callback<ApiResponse<Car>>() {
            @Override
            public void onResponse(Call<ApiResponse<Car>> call, Response<ApiResponse<Car>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Car> data = response.body().getResponseData() == null ? new ArrayList<Car>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // Rejected car answers leave the stored cars untouched, since no transaction
                    // is started on this branch.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Car>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Fetches client-express records as ClientsExpresses objects and merges them into Realm.
     */
    private void callGetAllClientsExpresses(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllClientsExpresses(userId).enqueue(new Callback<ApiResponse<ClientsExpresses>>() {
            @Override
            public void onResponse(Call<ApiResponse<ClientsExpresses>> call, Response<ApiResponse<ClientsExpresses>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<ClientsExpresses> data = response.body().getResponseData() == null ? new ArrayList<ClientsExpresses>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // All client-express rows in the answer are written in one
                            // transaction; a failure on any one rolls back the rest.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ClientsExpresses>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Deliveries arrive as Invoice objects and are written to the same table as the invoices
     * request. Rows from both lists that share a primary key overwrite each other.
     */
    private void callGetAllDeliveries(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllDeliveries(userId).enqueue(new Callback<ApiResponse<Invoice>>() {
            @Override
            public void onResponse(Call<ApiResponse<Invoice>> call, Response<ApiResponse<Invoice>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Invoice> data = response.body().getResponseData() == null ? new ArrayList<Invoice>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // If this commits after the invoice save, a delivery with an invoice's
                            // key wins; if it commits first, the invoice wins.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    // Tagged with the deliveries label, so a rejection here is told apart from one
                    // for invoices even though both store Invoice rows.
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Invoice>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * The label names client products, while the service call is getAllProductClientPrices and the
     * rows are stored as ProductClientPrice.
     */
    private void callGetAllClientsProducts(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllProductClientPrices(userId).enqueue(new Callback<ApiResponse<ProductClientPrice>>() {
            @Override
            public void onResponse(Call<ApiResponse<ProductClientPrice>> call, Response<ApiResponse<ProductClientPrice>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<ProductClientPrice> data = response.body().getResponseData() == null ? new ArrayList<ProductClientPrice>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Each price row is matched by primary key; new keys are inserted and
                            // existing ones overwritten.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ProductClientPrice>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Messages for userId are downloaded and merged; stored messages missing from the answer stay
     * in Realm.
     */
    private void callGetAllMessages(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllMessages(userId).enqueue(new Callback<ApiResponse<Message>>() {
            @Override
            public void onResponse(Call<ApiResponse<Message>> call, Response<ApiResponse<Message>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Message> data = response.body().getResponseData() == null ? new ArrayList<Message>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // A message already stored under the same key is replaced by the
                            // server copy, including any field the server sends as null.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Message>> call, Throwable e) {
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * Notes follow the same path: fetch, accept on status 0, merge in one background transaction,
     * post one event.
     */
    private void callGetAllNotes(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllNotes(userId).enqueue(new Callback<ApiResponse<Note>>() {
            @Override
            public void onResponse(Call<ApiResponse<Note>> call, Response<ApiResponse<Note>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<Note> data = response.body().getResponseData() == null ? new ArrayList<Note>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Note>> call, Throwable e) {
                // A note request that never got a usable answer posts the notes label plus one
                // star, and no transaction is started.
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }

    /**
     * The last model queued by downloadData, fetched as DiscountRestriction objects and merged
     * into Realm.
     */
    private void callGetAllDiscountRestriction(final String modelBroken) {
        new ApiModule(baseUrl).provideDownloadDataService().getAllDiscountRestriction(userId).enqueue(new Callback<ApiResponse<DiscountRestriction>>() {
            @Override
            public void onResponse(Call<ApiResponse<DiscountRestriction>> call, Response<ApiResponse<DiscountRestriction>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getResponseStatus() == 0) {
                    final ArrayList<DiscountRestriction> data = response.body().getResponseData() == null ? new ArrayList<DiscountRestriction>() : response.body().getResponseData();
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Merges the discount restrictions by primary key in one transaction,
                            // all or nothing.
                            realm.copyToRealmOrUpdate(data);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // This success is not the end of the whole download; the other twenty
                            // requests may still be pending, so only a count of all twenty-one
                            // events shows completion.
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(true, null));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "***"));
                        }
                    });
                } else {
                    EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "**"));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DiscountRestriction>> call, Throwable e) {
                // A network or conversion failure for this model posts its label with one star;
                // the other requests are not affected.
                EventBus.getDefault().post(new DownloadDataFromServerOnResponseEvent(false, modelBroken + "*"));
            }
        });
    }
}
