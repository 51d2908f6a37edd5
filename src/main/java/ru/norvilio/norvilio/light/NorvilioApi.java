/*
 * Declares the HTTP endpoints as Retrofit methods. Each returns a Call that the app runs with a
 * callback, such as the Callback classes here, which then read the typed body. Paths are relative,
 * so they resolve against the base URL of the Retrofit instance that creates this interface.
 */
package ru.norvilio.norvilio.light;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The vendor's server as the app calls it (Retrofit). Requests carry their authorisation in the
 * body (CodeSend, SendToken or the multipart "token" part).
 */
public interface NorvilioApi {

    /**
     * These are the only endpoints without a request body: getDemo takes nothing, and getCafe
     * sends idcafe in the query string.
     */
    @GET("api/getDemo")
    Call<Cafe> getDemo();

    @GET("api/getCafe")
    Call<Cafe> getCafe(@Query("idcafe") String idcafe);

    @POST("api/getSett")
    Call<Cafe> getSett(@Body CodeSend code);

    @POST("api/checkUpdate")
    Call<ResultSmlyServer> checkUpdate(@Body CodeSend code);

    @POST("api/regCafe")
    Call<RegAnswer> regCafe(@Body AskRegistration askRegistration);

    @POST("api/sendKassa")
    Call<DataResiveOrder> sendKassa(@Body SendOrders sendOrders);

    @POST("api/openSmena")
    Call<SmenaFull> openSmena(@Body SendOrders sendOrders);

    @POST("api/getProd")
    Call<Cafe> getProd(@Body SendOrders sendOrders);

    @POST("api/getOrders")
    Call<GetOrders> getOrders(@Body SendPayPlans sendPayPlans);

    @POST("api/entryPayPlans")
    Call<Result> entryPayPlans(@Body SendPayPlans sendPayPlans);

    @POST("api/sendQueryProduct")
    Call<Result> sendQueryProduct(@Body SendQueryProduct sendQueryProduct);

    @POST("api/sendPrice")
    Call<Result> sendPrice(@Body SendPrice sendPrice);

    @POST("api/sendAddBarcode")
    Call<Result> sendAddBarcode(@Body SendBarcode sendBarcode);

    @POST("api/sendDelBarcode")
    Call<Result> sendDelBarcode(@Body SendBarcode sendBarcode);

    /**
     * editProduct and sendProduct answer with their own types, while the delete calls and
     * sendOption answer with AnswerOK.
     */
    @POST("api/editProduct")
    Call<SendProductResive> editProduct(@Body SendProduct sendProduct);

    @POST("api/delProduct")
    Call<AnswerOK> delProduct(@Body SendToken sendToken);

    @POST("api/delOption")
    Call<AnswerOK> delOption(@Body SendToken sendToken);

    @POST("api/sendProduct")
    Call<AnswerProduct> sendProduct(@Body SendItem sendItem);

    @POST("api/sendOption")
    Call<AnswerOK> sendOption(@Body SendOption sendOption);

    /**
     * id and token travel as separate form parts beside the photo part, not in a JSON body.
     */
    @Multipart
    @POST("api/sendPhoto")
    Call<AnswerProduct> sendPhoto(@Part("id") RequestBody id, @Part("token") RequestBody token,
                                  @Part MultipartBody.Part photo);

    /**
     * The four SBP calls share SendQueryQrSbp as request and QrSbpResive as reply; which reply
     * fields are filled depends on the call.
     */
    @POST("api/creationSbpQr")
    Call<QrSbpResive> creationSbpQr(@Body SendQueryQrSbp sendQueryQrSbp);

    @POST("api/cancelSbpQr")
    Call<QrSbpResive> cancelSbpQr(@Body SendQueryQrSbp sendQueryQrSbp);

    @POST("api/revocationSbpQr")
    Call<QrSbpResive> revocationSbpQr(@Body SendQueryQrSbp sendQueryQrSbp);

    @POST("api/statusSbpQr")
    Call<QrSbpResive> statusSbpQr(@Body SendQueryQrSbp sendQueryQrSbp);
}
