package com.torrorix.kd.activity;

import static com.torrorix.kd.activity.DiscoveryScreensTest.rowText;
import static com.torrorix.kd.activity.DiscoveryScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.torrorix.kd.R;
import com.torrorix.kd.server.KdServer;
import com.torrorix.kd.storage.SettingsPrefs;

/** Support centres: dealers near the phone's location, from the server and location stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SupportCentersActivityTest {
  private KdServer server;
  private Application app;

  @Before
  public void setUp() {
    server = KdServer.start();
    app = RuntimeEnvironment.getApplication();
    // Without these grants the screen could not read the last known fix that locateAt sets.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Makes the given point the enabled network provider's last known fix, stamped with the current
   * time.
   */
  private void locateAt(double latitude, double longitude) {
    Location here = new Location(LocationManager.NETWORK_PROVIDER);
    here.setLatitude(latitude);
    here.setLongitude(longitude);
    here.setTime(System.currentTimeMillis());
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
  }

  private SettingsPrefs prefs() {
    // The screen reads and writes its saved country, last position and dealer data in this
    // preference file.
    return new SettingsPrefs(app, "torrorix_kdcn_saveUser");
  }

  /** The dealers list once the screen has shown count dealers. */
  private ListView dealersShown(SupportCentersActivity screen, int count) throws Exception {
    ListView list = (ListView) screen.findViewById(R.id.listView_localdealers);
    // The adapter holds one row besides the dealers, at position 0, with dealers read from 1; two
    // dealers therefore mean a count of 3. This polls because the dealers arrive from background
    // work.
    waitFor(() -> list.getAdapter().getCount() == count + 1);
    return list;
  }

  @Test
  public void abroadTheCountrysDealersAreListedNearestFirst() throws Exception {
    // A position in the United States. The screen saves the country as "US" and the latitude as
    // "34.06" from 34.0600.
    locateAt(34.0600, -118.2400);
    SupportCentersActivity screen = DiscoveryScreensTest.open(SupportCentersActivity.class);
    ListView list = dealersShown(screen, 2);
    assertEquals("KD West Coast", rowText(list, 1, R.id.dealer_title_tv));
    assertEquals("KD Pasadena", rowText(list, 2, R.id.dealer_title_tv));
    assertEquals("US", prefs().getCurrentShortName());
    assertEquals("34.06", prefs().getLastLat());
    assertEquals(app.getString(R.string.local_dealers_recsuccess), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void inChinaOnlyTheNearestDealerIsShown() throws Exception {
    // Only the nearest dealer is listed for this position, with its phone number.
    locateAt(22.5431, 114.0579);
    SupportCentersActivity screen = DiscoveryScreensTest.open(SupportCentersActivity.class);
    ListView list = dealersShown(screen, 1);
    assertEquals("KD福田服务点", rowText(list, 1, R.id.dealer_title_tv));
    assertEquals("0755-83000002", rowText(list, 1, R.id.dealers_phone_tv));
  }

  @Test
  public void dealerTapShowsItOnTheMapUnlessItHasNoPosition() throws Exception {
    locateAt(34.0600, -118.2400);
    SupportCentersActivity screen = DiscoveryScreensTest.open(SupportCentersActivity.class);
    ListView list = dealersShown(screen, 2);
    // Position 1 is the first dealer, since position 0 is the extra row. The map link is a geo URI
    // with the dealer's latitude, longitude and street as the query.
    list.performItemClick(null, 1, 1);
    Intent map = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    assertEquals("geo:34.05,-118.25?q=100 Main St", map.getData().toString());
    // The second dealer has no usable position, so a toast shows instead of the map.
    list.performItemClick(null, 2, 2);
    assertEquals(app.getString(R.string.addr_is_incomplete), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void offlineTheSavedDealersShowNearestFirst() throws Exception {
    prefs().setCurrentShortName("US");
    prefs().setLastLat("34.06");
    prefs().setLastLng("-118.24");
    // Each record starts with '#'. Longitude comes before latitude: KD Near sits at -118.25,
    // 34.05. Far is saved first but Near is listed first, so the order is by distance from the
    // saved last position.
    prefs().setSupportCenterData("#/California,KD Far,1,Far St,-118.0000,34.5000, "
        + "#California,KD Near,2,Near St,-118.2500,34.0500, ");
    // With no active network, the screen falls back to the saved dealers and says so in a toast.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    SupportCentersActivity screen = DiscoveryScreensTest.open(SupportCentersActivity.class);
    ListView list = dealersShown(screen, 2);
    assertEquals("KD Near", rowText(list, 1, R.id.dealer_title_tv));
    assertEquals(app.getString(R.string.network_not_used), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRowShownAgainForADealerWithoutRemarkShowsNone() throws Exception {
    prefs().setCurrentShortName("US");
    prefs().setLastLat("34.06");
    prefs().setLastLng("-118.24");
    // The second record ends without a remark field.
    prefs().setSupportCenterData("#/California,KD Far,1,Far St,-118.0000,34.5000,Open late"
        + "#California,KD Near,2,Near St,-118.2500,34.0500");
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    ListView list = dealersShown(DiscoveryScreensTest.open(SupportCentersActivity.class), 2);
    // Row 2 (KD Far, remark "Open late") is reused as the view for row 1 (KD Near). The note must
    // be hidden on reuse, not left over from the earlier binding.
    View row = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
    assertEquals("KD Near", ((TextView) row.findViewById(R.id.dealer_title_tv)).getText().toString());
    assertEquals(View.GONE, row.findViewById(R.id.dealer_note_tv).getVisibility());
  }

  @Test
  public void withoutALocationTheQueryTimesOut() throws Exception {
    SupportCentersActivity screen = DiscoveryScreensTest.open(SupportCentersActivity.class);
    // The timeout starts once the saved list has been read in the background.
    DiscoveryScreensTest.waitFor(() -> {
      // Advancing 21 seconds per poll lets the timeout elapse once the background read has
      // scheduled it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
      return app.getString(R.string.dealersdownfailed).equals(ShadowToast.getTextOfLatestToast());
    });
    // Minus the extra row: no dealers are listed.
    assertEquals(0, ((ListView) screen.findViewById(R.id.listView_localdealers)).getAdapter().getCount() - 1);
  }
}
