/*
 * Declares the HTTP API as a Retrofit interface: every method returns void and takes a Callback,
 * so each call runs asynchronously and the parsed response body, or the error, arrives in that
 * callback. Paths are relative to the endpoint the adapter is built with. Bodies and responses are
 * converted to and from JSON, with loosely structured payloads passed as maps of names to values.
 */
package com.lanlalix.ecrumb.app.api;

import com.lanlalix.ecrumb.app.api.models.NewRideResponseModel;
import com.lanlalix.ecrumb.app.api.models.RidePostAlertModel;
import com.lanlalix.ecrumb.app.api.models.RidePostPointsModel;
import com.lanlalix.ecrumb.app.api.models.UserProfileExistingProfileInputModel;
import com.lanlalix.ecrumb.app.api.models.UserProfileSubscribeEndSummaryInputModel;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface EcrumbService {

    @POST("/profile")
    public void postProfile(@Body Map<String,Object> profile, Callback<Map<String, Object>> cb);

    /**
     * Profiles are addressed by a numeric id, while the ride calls below take a string ride id in
     * the path.
     */
    @PUT("/profile/{profileid}")
    void updateProfile(@Path("profileid") int profileid, @Body Map<String,Object> profile, Callback<Map<String, Object>> cb);

    @POST("/profilelogin")
    void postProfileLogin(@Body UserProfileExistingProfileInputModel loginModel, Callback<Map<String, Object>> cb);

    @GET("/profile/{profileid}/sendverify")
    void sendProfileVerify(@Path("profileid") int profileid, Callback<Map<String, Object>> cb);

    @GET("/profile/{profileid}/isverified")
    void isProfileVerified(@Path("profileid") int profileid, Callback<Map<String, Object>> cb);

    @GET("/status")
    void apiStatus(Callback<Map<String, Object>> cb);

    /**
     * Unlike most calls here, the response is bound to a typed model rather than a generic map.
     */
    @POST("/ride")
    void postRide(@Body Map<String, Object> ride, Callback<NewRideResponseModel> cb);

    @POST("/ride/{rideid}/points")
    void postPoints(@Path("rideid") String rideid, @Body RidePostPointsModel points, Callback<Map<String, Object>> cb);

    @POST("/alert")
    void postAlert(@Body RidePostAlertModel points, Callback<Map<String, Object>> cb);

    @POST("/ride/{rideid}/endMessage")
    void postRideEndMessage(@Path("rideid") String rideid, @Body Map<String,Object> rideEndMessageModel, Callback<Map<String, Object>> cb );

    @POST("/feedback")
    void postFeedback(@Body Map<String, Object> feedback, Callback<Map<String, Object>> cb);

    @POST("/profile/{profileid}/SubscribeEndSummary")
    void updateSubscribeEndSummary(@Path("profileid") int profileid,@Body UserProfileSubscribeEndSummaryInputModel model, Callback<Map<String, Object>> cb);

}
