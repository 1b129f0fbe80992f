/*
 * Declares one Retrofit HTTP GET call to the relative path "check", sending every map entry as a
 * query parameter and returning a coroutine Deferred of the raw response with a String body.
 */
package nl.elrerex.license;

import retrofit2.Response;

import java.util.Map;

import kotlinx.coroutines.Deferred;

public interface LicenseApi {
    @retrofit2.http.GET("check")
    Deferred<Response<String>> checkLicense(@retrofit2.http.QueryMap Map<String, String> params);
}
