package com.example.jingchenlabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsDisconnectedStateAndAsksForMissingPermissions() {
        MainActivity activity = start();

        assertEquals("物流標籤打印", activity.getSupportActionBar().getTitle());
        TextView status = activity.findViewById(R.id.tvConnectionStatus);
        assertEquals("狀態：未連接", status.getText().toString());
        assertEquals(activity.getColor(android.R.color.holo_red_dark), status.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        assertFalse(activity.findViewById(R.id.btnDisconnect).isEnabled());
        assertFalse(activity.findViewById(R.id.btnPrintDelivery).isEnabled());
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
    }
}
