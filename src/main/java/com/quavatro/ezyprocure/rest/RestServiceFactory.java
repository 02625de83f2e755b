/*
 * Builds Retrofit calls for the push-notification endpoints, runs them asynchronously and reports
 * the outcome through RestCallBack. One shared instance is reached through getInstance. Each
 * request method asks the inherited getRetrofit for a newly built Retrofit, creates the
 * RetrofitServiceForPush proxy from it, and enqueues the call. Registration hands the response
 * body to onSuccess only for a 2xx reply and turns every other outcome into onFailure, while badge
 * updates discard their outcome.
 */
package com.quavatro.ezyprocure.rest;

import android.content.Context;

import com.quavatro.ezyprocure.interfaces.RestCallBack;
import com.quavatro.ezyprocure.model.PushIdResponse;
import com.quavatro.ezyprocure.rest.dto.requests.BadgeCountUpdateDTO;
import com.quavatro.ezyprocure.rest.dto.requests.PushDataDTO;
import com.quavatro.ezyprocure.utils.AppPreferences;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class RestServiceFactory extends BaseRestService {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static RestServiceFactory instance = new RestServiceFactory();
    private AppPreferences appPreferences;


    /**
     * Retrofit turns these annotated methods into HTTP requests against the base URL, and the
     * Headers annotations fix JSON as both the request and the accepted reply type.
     */
    public interface RetrofitServiceForPush {

        /**
         * The DTO goes as the JSON body and clearBadge as a query parameter, and the reply body is
         * returned raw, with no parsing.
         */
        @PUT("notifications/badge")
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        Call<ResponseBody> updatePushBadgeCount(@Body BadgeCountUpdateDTO badgeCountUpdateDTO,
                                                @Query("clearBadge") boolean clearBadge);

        /**
         * Gson parses the reply body into a PushIdResponse.
         */
        @POST("notifications/create")
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        Call<PushIdResponse> registerToServer(@Body PushDataDTO pushDataDTO);
    }

    public static RestServiceFactory getInstance() {
        return instance;
    }

    /**
     * Register the device token id to server
     * @param context
     * @param pushDataDTO
     * @param restCallBack
     */
    public void registerToServer(Context context, PushDataDTO pushDataDTO, RestCallBack restCallBack) {
        // Every call rebuilds Retrofit and the service proxy; the context is only passed through
        // to getRetrofit.
        Call<PushIdResponse> call = getRetrofit(context).create(RetrofitServiceForPush.class)
                .registerToServer(pushDataDTO);
        // enqueue runs the request off the calling thread, and the callback executor set in
        // getRetrofit brings both callbacks back onto the main looper.
        call.enqueue(new Callback<PushIdResponse>() {
            @Override
            public void onResponse(Call<PushIdResponse> call, Response<PushIdResponse> response) {
                // An error code is passed on as a failure, like a transport failure.
                if (response.isSuccessful()) {
                    // body() can be null even on success, for example on a 204 reply, so callers
                    // test the object for null.
                    restCallBack.onSuccess(response.body());
                } else {
                    // HttpException keeps the status code and the response, so the caller can
                    // inspect what the server sent.
                    restCallBack.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<PushIdResponse> call, Throwable t) {
                // Network and conversion errors arrive here and are forwarded unchanged.
                restCallBack.onFailure(t);
            }
        });
    }
    /**
     *updateBadgeCount
     * @param context
     * @param pushId
     * @param deviceToken
     * @param restCallBack
     */
    public void updateBadgeCount(Context context, int pushId, boolean clearBadge, String deviceToken, RestCallBack restCallBack) {
        // The DTO pairs the push id with the device token to form the JSON body.
        Call<ResponseBody> call = getRetrofit(context).create(RetrofitServiceForPush.class)
                .updatePushBadgeCount(new BadgeCountUpdateDTO(pushId, deviceToken), clearBadge);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
               //nothing
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //nothing
            }
        });
    }
}
