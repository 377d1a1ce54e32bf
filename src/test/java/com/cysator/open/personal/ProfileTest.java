/*
 * Tests PersonalMessageActivity, the screen where a logged-in broker edits their profile. The
 * first test changes name, sex and age and checks the result twice, in the user that DbUtil holds
 * on the device and in the profile the test server returns from User/getProfile, using the helpers
 * stored, onServer and saved. The second test follows a photo from the gallery and from the camera
 * into the crop screen and then into an avatar upload. For the camera path, MediaStandIn is
 * registered as the media provider and receives the scan call and the insert. The last test checks
 * that a refused permission opens the app's system settings page.
 */
package com.cysator.open.personal;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cysator.open.AppTestBase;
import com.cysator.open.R;
import com.cysator.open.activity.personal.PersonalMessageActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.util.DbUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    private static CmlUser stored() {
        // Called again on each use instead of being kept in a variable, so the polling loops at 94
        // and 195 see the user as DbUtil has it at that moment.
        return DbUtil.getInstance(RuntimeEnvironment.getApplication()).getUser();
    }

    /** The first NumberPicker under root. */
    private static NumberPicker wheel(View root) {
        // The search is depth-first and pre-order, visiting children in index order. The loop
        // condition tests instanceof, so a leaf view ends the loop at once and gives null. The
        // first match found is returned. If no NumberPicker exists, the result is null, and the
        // caller at 78 uses it without checking.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            NumberPicker found = child instanceof NumberPicker ? (NumberPicker) child : wheel(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nameSexAndAgeAreSavedAndKept() throws Exception {
        loginBroker();
        PersonalMessageActivity screen = start(PersonalMessageActivity.class);
        // Before any edit, the sex row shows 男.
        assertEquals("男", ((TextView) screen.findViewById(R.id.personal_sex)).getText().toString());
        type(screen, R.id.user_name, "张伟伟");
        click(screen, R.id.personal_sex_layout);
        // Position 1 of the sex list is 女. It is saved as sex 1, as the assertion at 88 shows, and
        // it is displayed again at 91.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        View age = screen.findViewById(R.id.personal_age_layout);
        // The age row is opened with a raw ACTION_DOWN at (1, 1) instead of the click helper, so
        // the row is driven by touch events here.
        age.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        NumberPicker wheel = wheel(picker);
        String[] ages = wheel.getDisplayedValues();
        // The wheel starts on 26, and its labels run from 15 to 75. So index i shows age 15 + i.
        assertEquals("26 15 75", ages[wheel.getValue()] + " " + ages[0] + " " + ages[ages.length - 1]);
        // Index 25 is label "40", because 40 - 15 = 25. The text asserted at 85 confirms it.
        wheel.setValue(40 - 15);
        ArrayList<View> ok = new ArrayList<View>();
        // The confirm button is found by its text, not by an id.
        picker.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals("40", ((TextView) screen.findViewById(R.id.personal_age)).getText().toString());
        click(screen, R.id.sure_change);
        assertEquals("个人信息修改成功", toast());
        // The expected format is name, sex and age from the device user, then the same three
        // fields from the server.
        assertEquals("张伟伟 1 40 / 张伟伟 1 40", saved());
        // a later edit of the name alone keeps the sex shown
        screen = start(PersonalMessageActivity.class);
        assertEquals("女", ((TextView) screen.findViewById(R.id.personal_sex)).getText().toString());
        type(screen, R.id.user_name, "张伟");
        click(screen, R.id.sure_change);
        // This save is awaited by polling the stored name instead of reading a toast. The check at
        // 95 then expects the sex and age from the first save to be unchanged.
        waitUntil(() -> "张伟".equals(stored().getName()));
        assertEquals("张伟 1 40 / 张伟 1 40", saved());
    }

    /** Name, sex and age as the stored user, then the stand-in, have them. */
    private static String saved() throws Exception {
        CmlUser user = stored();
        // Example result: "张伟伟 1 40 / 张伟伟 1 40".
        return user.getName() + " " + user.getSex() + " " + user.getAge() + " / " + onServer("name", "sex", "age");
    }

    /** The broker's fields as the stand-in's User/getProfile gives them. */
    private static String onServer(String... keys) throws Exception {
        // The query always asks for userId 3, whichever user loginBroker returned.
        Scanner in = new Scanner(new URL(server.baseUrl() + "User/getProfile?userId=3").openStream(), "UTF-8");
        // The "\\A" delimiter makes the whole response a single token. The profile object is read
        // from the reply's "data" member.
        JSONObject user = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        in.close();
        String values = "";
        for (String key : keys) {
            // The values are joined with single spaces in the order of keys. JSONObject.get throws
            // JSONException for a key the profile lacks.
            values += (values.isEmpty() ? "" : " ") + user.get(key);
        }
        return values;
    }

    /** The system's media provider, as far as the camera flow uses it: a scan and an insert. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Holds the arg of the last call(). The test writes the camera photo to that path at 183,
         * so the screen must pass a file path there.
         */
        String scanned;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method is, the reply always names media image 1 under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert returns the same URI, whatever URI or values are given. Together with
            // the output stream registered at 166, this makes the image the screen writes land in
            // the test's byte buffer.
            return INSERTED;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // ContentResolver.query hands this null straight to the caller, so any query the flow
            // makes gets no rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update always reports one row changed, and delete at 155 always reports none.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Image 2 differs from the image 1 that call() returns. This lets the assertion at 190 tell
     * that the camera crop uses the inserted image.
     */
    private static final Uri INSERTED = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");

    @Test
    public void cameraOrGalleryPhotoIsCroppedAndTheAvatarUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY sends the resolver's media URIs to this provider
        // instead of to the system's.
        MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream inserted = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(INSERTED, inserted);
        loginBroker();
        // The controller is kept so the same screen can be recreated at 187.
        ActivityController<PersonalMessageActivity> shown = Robolectric.buildActivity(PersonalMessageActivity.class).setup();
        PersonalMessageActivity screen = shown.get();
        click(screen, R.id.personal_photo);
        // Item 1 of the photo dialog is the gallery (ACTION_PICK). Item 0, chosen at 180, is the
        // camera.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP " + picked, crop.getAction() + " " + crop.getData());

        // The photo row is a second entry point and opens the same choice dialog.
        click(screen, R.id.personal_photo_layout);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // This simulates the camera by writing a 40x30 JPEG at quality 90 to the path the screen
        // passed to the media provider.
        FileOutputStream photo = new FileOutputStream(media.scanned);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        // the screen is recreated (a rotation) while the camera is open
        screen = shown.recreate().get();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP " + INSERTED, crop.getAction() + " " + crop.getData());
        // The crop asks for an output 250 pixels wide, and the photo must already have been copied
        // into the inserted image.
        assertTrue(inserted.size() > 0 && crop.getIntExtra("outputX", 0) == 250);

        Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        // The cropped bitmap comes back in the "data" extra, sized 250x250 to match outputX.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The upload is awaited until the stored picture path contains "/upload/". It must then
        // equal the server's "pic" field.
        waitUntil(() -> stored().getPic().contains("/upload/"));
        assertEquals(onServer("pic"), stored().getPic());
    }

    @Test
    public void refusedPermissionsOpenTheAppSettings() {
        loginBroker();
        PersonalMessageActivity screen = start(PersonalMessageActivity.class);
        // The screen requests its permissions as soon as it starts, using request code 103.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        // Activities already started are drained, so the null check at 210 sees only what the
        // permission result starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED. The first result therefore
        // grants everything and starts nothing.
        int[] granted = new int[asked.requestedPermissions.length];
        screen.onRequestPermissionsResult(103, asked.requestedPermissions, granted);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // Denying only the first permission is enough to send the user to the settings page.
        granted[0] = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(103, asked.requestedPermissions, granted);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }
}
