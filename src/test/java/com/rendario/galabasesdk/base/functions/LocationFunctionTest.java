package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.rendario.galabasesdk.base.GalaActivityManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LocationFunctionTest.SaigonGeocoder.class)
public class LocationFunctionTest {
    private static final String RESULT = "on_base_call_back_sdk_get_location_info";
    private Activity activity;

    /** The geocoder service: every position near 10.8N 106.7E is in Ho Chi Minh City. */
    @Implements(Geocoder.class)
    public static class SaigonGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            if (Math.abs(latitude - 10.8) > 0.5 || Math.abs(longitude - 106.7) > 0.5) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setCountryName("Vietnam");
            address.setAdminArea("Ho Chi Minh City");
            address.setLocality("District 1");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameEvents.clear();
    }

    private Object call(String key, String data) {
        return GameEvents.call(activity, key, data);
    }

    @Test
    public void aFixIsTurnedIntoCountryProvinceAndCity() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        call(FUNCTION_GET_LOCATION_INFO, "");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(10.78);
        fix.setLongitude(106.70);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        JSONObject found = new JSONObject(GameEvents.await(RESULT));
        assertEquals(0, found.getInt("code"));
        assertEquals("{\"country\":\"Vietnam\",\"province\":\"Ho Chi Minh City\",\"city\":\"District 1\"}",
                found.getJSONObject("data").toString());

        // a place the geocoder does not know: failed
        call(FUNCTION_GET_LOCATION_INFO, "");
        fix.setLatitude(-40);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(1, new JSONObject(GameEvents.await(RESULT, 2)).getInt("code"));
    }

    @Test
    public void aRefusalIsReportedAndOpensTheAppSettings() throws Exception {
        call(FUNCTION_GET_LOCATION_INFO, "");
        assertEquals(GetLocationInfoFunction.REQUEST_CODE_GET_LOCATION_INFO, shadowOf(activity).getLastRequestedPermission().requestCode);
        GalaActivityManager.onRequestPermissionsResult(activity, GetLocationInfoFunction.REQUEST_CODE_GET_LOCATION_INFO,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        assertEquals(1001, new JSONObject(GameEvents.await(RESULT)).getInt("code"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
