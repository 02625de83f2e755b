package com.quavatro.ezyprocure.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseRestService {

    /**
     * One client, with 30-second read and connect timeouts, shared by every Retrofit built here.
     */
    final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build();

    private Retrofit retrofit;

    public Retrofit getRetrofit(Context context) {
        // Builds a new Retrofit on every call; the context argument is not used.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("backend.url", "https://backend.example/api/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                // Replies reach callers on the main thread, as Retrofit does by itself on a device;
                // the splash shows a dialog from them.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit;
    }
}
