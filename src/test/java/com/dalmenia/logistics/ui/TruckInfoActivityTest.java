/*
 * Checks the 我的车辆 tab with a truck already stored on the server. The plate, its province prefix,
 * length and type, and check date are shown. The status button flips between two backgrounds,
 * sending EPH 107 each time: the first tap gives intCarStatus 1, the second 0, and the button
 * stays enabled between taps.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.PublishActivityTest.openTab;
import static com.dalmenia.logistics.ui.PublishActivityTest.registered;
import static com.dalmenia.logistics.ui.PublishActivityTest.tap;
import static com.dalmenia.logistics.ui.PublishActivityTest.text;
import static com.dalmenia.logistics.ui.PublishActivityTest.toasted;
import static com.dalmenia.logistics.ui.PublishActivityTest.truckOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.Endpoint;

/** J15: 我的车辆 (tab 2) shows the truck and switches its load status. */
@RunWith(RobolectricTestRunner.class)
public class TruckInfoActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    private static int background(View view) {
        // Compares the drawable resource the background was created from, via Robolectric's
        // shadow, rather than its pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void myTruckShowsTheTruckAndSwitchesTheLoadStatus() {
        registered(app);
        truckOnServer(app);
        TruckInfoActivity truck = (TruckInfoActivity) openTab(app, R.id.mytruck_btn, "tab2");
        // The page counts as loaded only once both the plate and the status label are shown.
        assertTrue(app.waitFor(() -> text(truck, R.id.carno_tv).equals("粤A12345")
                && text(truck, R.id.status_lab).equals("配载状态"), 10000));
        // carprov_tv shows the first two characters of the plate, 粤A of 粤A12345.
        assertEquals("粤A", text(truck, R.id.carprov_tv));
        // Length and type are joined by two spaces.
        assertEquals("9.6米  厢式车", text(truck, R.id.carinfo_tv));
        assertEquals("2023-05-20", text(truck, R.id.checkdate_tv));
        View status = truck.findViewById(R.id.status_btn);
        // status_jh is the starting background; each tap flips it and the toast names the new
        // state.
        assertEquals(R.drawable.status_jh, background(status));

        tap(app, truck, R.id.status_btn);
        assertTrue(toasted(app, "已切换为满载"));
        assertEquals(R.drawable.status_mz, background(status));
        assertTrue(status.isEnabled());
        tap(app, truck, R.id.status_btn);
        assertTrue(toasted(app, "已切换为空车"));
        assertEquals(R.drawable.status_jh, background(status));
        assertEquals("[1, 0]", app.server.received(Endpoint.EPH, "107").stream()
                .map(d -> d.getString("intCarStatus")).toList().toString());
    }
}
