/*
 * Calls EcrumbService directly against the local test server, checking statuses, bodies and stored
 * data in one flow. A profile is created and must return an ApiToken and a device-id header. A
 * login without a code is refused; a login with the code last emailed for that address gets the
 * same ID back. A new ride then takes one posted point under its token, while a post to an unknown
 * token is rejected. Each request goes through TestSupport.call, which waits until the callback
 * sets a nonzero status.
 */
package com.lanlalix.ecrumb.app;

import static com.lanlalix.ecrumb.app.TestSupport.call;
import static com.lanlalix.ecrumb.app.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;

import com.lanlalix.ecrumb.app.api.EcrumbService;
import com.lanlalix.ecrumb.app.api.models.NewRideResponseModel;
import com.lanlalix.ecrumb.app.api.models.RidePointsModel;
import com.lanlalix.ecrumb.app.api.models.RidePostPointsModel;
import com.lanlalix.ecrumb.app.api.models.UserProfileExistingProfileInputModel;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;
import com.lanlalix.ecrumb.app.location.AlertType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 15: EcrumbService calls reach the server replacement and get its answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @Test
    public void profileIsCreatedThenLoggedIntoWithTheEmailedCodeAndARideTakesPoints() throws Exception {
        EcrumbService service = TestSupport.service();
        Map<String, Object> profile = new HashMap<>();
        profile.put("FirstName", "Ann");
        profile.put("Email", "api@example.com");
        TestSupport.Answer<Map<String, Object>> created = call(a -> service.postProfile(profile, a));
        assertEquals(200, created.status);
        assertNotNull(created.body.get("ApiToken"));
        assertNotNull(created.deviceId);

        UserProfileExistingProfileInputModel login = new UserProfileExistingProfileInputModel("api@example.com");
        // No BindToken is set yet, so the server answers 409 Conflict.
        TestSupport.Answer<Map<String, Object>> conflict = call(a -> service.postProfileLogin(login, a));
        assertEquals(409, conflict.status);
        // Reads the code the server last emailed to this address and retries the login with it.
        login.BindToken = server.lastCodeFor("api@example.com");
        TestSupport.Answer<Map<String, Object>> loggedIn = call(a -> service.postProfileLogin(login, a));
        assertEquals(200, loggedIn.status);
        assertEquals(created.body.get("ID"), loggedIn.body.get("ID"));

        TestSupport.Answer<NewRideResponseModel> ride = call(a -> service.postRide(new HashMap<>(), a));
        String token = ride.body.RideToken;
        RidePostPointsModel points = new RidePostPointsModel(1, token, 80, 1);
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setTime(1_000_000L);
        points.Points.add(new RidePointsModel(new EcrumbLocation(fix), AlertType.Start));
        TestSupport.Answer<Map<String, Object>> posted = call(a -> service.postPoints(token, points, a));
        assertEquals(200, posted.status);
        // The stored point's Latitude reads back as 45.5, the value set on the fix.
        assertEquals(45.5, server.points(token).get(0).get("Latitude"));
        // The same points posted under a token with no ride get 404.
        TestSupport.Answer<Map<String, Object>> unknownRide = call(a -> service.postPoints("unknown", points, a));
        assertEquals(404, unknownRide.status);
    }
}
