package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.activity.ForensicsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Evidence and load-factor uploads and their records (ForensicsActivity, LoadFactorCheckActivity). */
@RunWith(RobolectricTestRunner.class)
public class EvidenceTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void photoTakenStampedAndUploaded() throws Exception {
        Activity main = host.login("W001", "123456");
        locate(22.5611, 113.9675);
        ForensicsActivity f = (ForensicsActivity) tile(main, R.drawable.forensic_upload);
        System.out.println(Host.screen(f));
        RecyclerView grid = (RecyclerView) f.findViewById(R.id.pic_list);
        host.idle();
        System.out.println("children " + grid.getChildCount() + " items " + grid.getAdapter().getItemCount());
        grid.getChildAt(0).findViewById(R.id.rlPhoto).performClick();
        System.out.println("toast " + toast());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.editable_dialog_positive).performClick();
        camera(f);
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) p.getContentView().findViewById(R.id.preview_remark)).setText("前方施工");
        p.getContentView().findViewById(R.id.uploading).performClick();
        host.waitUntil(() -> host.backend().store.all("evidence").size() == 3);
        host.waitUntil(() -> ((Integer) ((RadioGroup) ((ViewGroup) f.findViewById(R.id.af_ll_rgcontainer)).getChildAt(0)).getTag()) == 4);
        System.out.println("toast " + toast());
        System.out.println(host.backend().store.all("evidence"));
        System.out.println(Host.screen(f));
    }

    // ---- the host's part ----

    /** The main screen's tile with this picture, tapped; the screen it opens. */
    private Activity tile(Activity main, int drawable) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++)
            if ((Integer) grid.getItemAtPosition(i) == drawable) grid.performItemClick(grid.getChildAt(i), i, i);
        return host.next(main);
    }

    /** A location fix from the device's providers, as the AMap client and the GPS listeners get it. */
    private void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        host.idle();
    }

    /** The camera app: writes a small JPEG to the EXTRA_OUTPUT the app asked for and returns RESULT_OK. */
    private void camera(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = from.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
        shadowOf(from).receiveResult(i, Activity.RESULT_OK, null);
        host.idle();
    }

    /** The text of the last toast shown. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return "";
        View v = t.getView();
        TextView tv = v == null ? null : (TextView) v.findViewById(R.id.toast_message);
        if (tv == null && v != null) tv = (TextView) v.findViewById(R.id.app_notify_message);
        return tv == null ? ShadowToast.getTextOfLatestToast() : tv.getText().toString();
    }
}
