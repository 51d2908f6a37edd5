/*
 * Creates a fresh Retrofit client for the NorvilioApi interface on every getApi call; nothing is
 * cached between calls.
 */
package ru.norvilio.norvilio.light;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the client of the vendor's server. Its address is the system property "norvilio.server"
 * (e.g. http://127.0.0.1:8095/) and MainActivity.SERVERADDRESS when that is unset. The Gson is a
 * plain one, since most request classes carry no @Expose. Answers reach their callbacks on the main
 * thread, as Retrofit does on a device.
 */
public class Controller {

    public static NorvilioApi getApi() {
        // The base address must end with "/", as Retrofit rejects one without it; the lenient Gson
        // accepts JSON that a strict reader would refuse.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("norvilio.server", MainActivity.SERVERADDRESS))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(NorvilioApi.class);
    }
}
