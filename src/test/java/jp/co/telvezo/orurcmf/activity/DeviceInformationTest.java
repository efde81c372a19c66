/*
 * Checks the device information sent in answer to the operator's sysinfo command. The battery,
 * storage and connectivity state is set through Robolectric shadows and a sticky broadcast. The
 * sysinfo lines are then collected and checked.
 */
package jp.co.telvezo.orurcmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The device information the operator asks for. */
public class DeviceInformationTest extends ConnectedSession {

    private List<String> sysinfo() throws InterruptedException {
        // Lines without the prefix are skipped. Collection stops at the network line, which comes
        // last, or when nextAnswer times out; in that case the list holds only what arrived.
        mCenter.command("sysinfo");
        List<String> items = new ArrayList<String>();
        String answer;
        while ((answer = nextAnswer()) != null) {
            if (answer.startsWith("sysinfo ")) {
                items.add(answer.substring("sysinfo ".length()));
                if (answer.startsWith("sysinfo network=")) {
                    break;
                }
            }
        }
        return items;
    }

    @Test
    public void theOperatorGetsTheValuesTheDeviceReports() throws Exception {
        // A sticky broadcast stays available, so the app can read this battery state whenever it
        // asks for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // With 4096-byte blocks, 262144 blocks make 1024 MB in total, and 32768 available blocks
        // make the 128 MB the report shows; the free count of 65536 blocks is not the figure
        // reported.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024 * 256, 1024 * 64, 1024 * 32);
        List<String> items = sysinfo();
        assertEquals("OS=", items.get(0));
        assertEquals("Name=Android 15", items.get(1));
        assertTrue(items.toString(), items.contains("Hardware=") && items.contains("Model number=TZ-S01")
                && items.contains("CPU=") && items.contains("Storage=") && items.contains("Device status="));
        boolean su = false;
        // The expected su line is worked out from this JVM's own PATH, so the check follows the
        // machine the test runs on.
        for (String dir : System.getenv("PATH").split(":")) {
            su |= new File(dir, "su").exists();
        }
        assertTrue(items.toString(), items.contains(su ? "su=exists" : "su=does not exist")
                && items.contains("Battery status=charging") && items.contains("Battery voltage=4100 mV"));
        assertTrue(items.toString(), items.contains("Internal=128 MB / 1024 MB"));
    }

    @Test
    public void theNetworkTypeFollowsTheConnectivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<String> items = sysinfo();
        // The network item is always the last one collected, because sysinfo stops there.
        assertEquals("network=Wi-Fi", items.get(items.size() - 1));
    }
}
