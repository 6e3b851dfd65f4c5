/*
 * Drives the vehicle-certification screen: four photo slots filled from the camera or the gallery,
 * each uploaded as cmd 103, with the server's review state shown as a badge. The static helpers
 * prepare Robolectric's storage and register MediaScanner as the media provider. They also walk
 * the app to the screen through 我的车辆 and 个人信息, and feed camera and gallery results through the
 * activity's shadow. The tests cover a full submission and its review state, unreadable picks
 * being dropped, and a refused upload. They also cover refusals for missing or unchanged photos,
 * deleting a replaced photo (cmd 105) before its upload, and locking once the server has approved.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.PublishActivityTest.LOGIN;
import static com.dalmenia.logistics.ui.PublishActivityTest.appKnows;
import static com.dalmenia.logistics.ui.PublishActivityTest.openTab;
import static com.dalmenia.logistics.ui.PublishActivityTest.registered;
import static com.dalmenia.logistics.ui.PublishActivityTest.showTab;
import static com.dalmenia.logistics.ui.PublishActivityTest.tap;
import static com.dalmenia.logistics.ui.PublishActivityTest.text;
import static com.dalmenia.logistics.ui.PublishActivityTest.toasted;
import static com.dalmenia.logistics.ui.PublishActivityTest.truckOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import replacement.Endpoint;
import replacement.PhotoArea;
import replacement.Reply;
import replacement.TruckArea;

/** J17: certification photos, their upload and review. */
@RunWith(RobolectricTestRunner.class)
public class UserRzActivityTest {
    /**
     * Slot order matters: fourPhotos pairs each slot with a colour by index, and slotsFilled
     * checks every slot listed here.
     */
    static final int[] SLOTS = { R.id.driver_btn, R.id.truck_btn, R.id.runface_btn, R.id.runcopy_btn };
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // Runs for every test, so storage and the media provider are in place before any photo
        // helper starts the camera or reads the gallery.
        cameraReady();
    }

    /**
     * A phone with a memory card and room on it for the camera's pictures, and a media scanner
     * (Android hands a camera's file:// output to it when an app of targetSdk below 30 starts the
     * camera).
     */
    static void cameraReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total blocks with 50000 free and 50000 available, so any free-space
        // check on the card passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * The media provider: its scan call (scan_file) answers with the file's own address, and a
     * picture picked from the gallery answers its file path (the DATA column).
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Maps a gallery content Uri to the JPEG path that galleryPhoto wrote; a Uri with no entry
         * makes query answer null as the path.
         */
        static final Map<Uri, String> GALLERY = new HashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Ignores the method name: any call gets back a file Uri built from arg taken as a
            // path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection and adds a single value, so it suits a one-column
            // projection such as DATA; MatrixCursor.addRow throws IllegalArgumentException when
            // the row length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { GALLERY.get(uri) });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** 更多 (tab 4), row 个人信息. */
    static UserInfoActivity openAccount(AppDriver app) {
        MoreActivity more = (MoreActivity) showTab(app, 4);
        ListView list = more.findViewById(R.id.more_lv);
        // Row 3 of more_lv is 个人信息; it is clicked with its adapter view, and step lets the
        // resulting screen start be processed.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        app.step();
        return app.waitForScreen(UserInfoActivity.class, 5000);
    }

    /**
     * Logs in, opens 我的车辆 (which reads the truck from the server) and then 个人信息 → 车辆认证;
     * returns the certification screen once it has asked for the server's photos.
     */
    static UserRzActivity openCertification(AppDriver app) {
        TruckInfoActivity truck = (TruckInfoActivity) openTab(app, R.id.mytruck_btn, "tab2");
        // Waits until carno_tv is filled, so the truck has been read from the server before
        // certification is opened.
        app.waitFor(() -> !text(truck, R.id.carno_tv).isEmpty(), 10000);
        UserInfoActivity account = openAccount(app);
        tap(app, account, R.id.rz_rl);
        UserRzActivity rz = app.waitForScreen(UserRzActivity.class, 5000);
        // The screen asks once for the server's photos (cmd 102); later tests expect this count to
        // reach 2 after they come back to the screen.
        app.waitFor(() -> app.server.received(Endpoint.EGC, "102").size() == 1, 10000);
        return rz;
    }

    /** Takes a picture for a slot with the camera app (menu item 拍照). */
    static void photo(AppDriver app, UserRzActivity rz, int slot, int color) throws Exception {
        tap(app, rz, slot);
        // Cleared so the null check below sees only toasts raised by this pick, such as a storage
        // refusal.
        ShadowToast.reset();
        // Item 0 of the slot's menu is 拍照.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(rz).getNextStartedActivityForResult();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG to the output Uri the activity handed the camera, standing where the
        // camera app would save its picture.
        jpeg(out.getPath(), color);
        // Camera apps given EXTRA_OUTPUT answer RESULT_OK with no data, so null is passed and the
        // activity must read the file it named.
        shadowOf(rz).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Runs the main looper's pending work so the result is handled before the caller checks
        // the slot.
        app.step();
    }

    /** Picks a picture for a slot from the gallery (menu item 从相册选择). */
    static void galleryPhoto(AppDriver app, UserRzActivity rz, int slot, int color) throws Exception {
        tap(app, rz, slot);
        // Item 1 of the slot's menu is 从相册选择.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = shadowOf(rz).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The slot id in the file name keeps each slot's picture apart; unreadablePicksAreLeftOut
        // deletes one by rebuilding the same name.
        File picture = new File(Environment.getExternalStorageDirectory(), "gallery" + slot + ".jpg");
        jpeg(picture.getPath(), color);
        Uri picked = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + slot);
        // Registers the picked Uri so MediaScanner.query answers this file's path for it.
        MediaScanner.GALLERY.put(picked, picture.getPath());
        shadowOf(rz).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        app.step();
    }

    private static void jpeg(String path, int color) throws Exception {
        // A 1200×900 ARGB picture of one colour; under native graphics the app decodes it for
        // real.
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream file = new FileOutputStream(path)) {
            // Saved as JPEG at quality 90.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
    }

    static void fourPhotos(AppDriver app, UserRzActivity rz) throws Exception {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
        for (int i = 0; i < SLOTS.length; i++) {
            photo(app, rz, SLOTS[i], colors[i]);
        }
    }

    static boolean slotsFilled(UserRzActivity rz) {
        for (int slot : SLOTS) {
            // A slot counts as filled as soon as its ImageView has any drawable, whether from a
            // new pick or loaded from the server.
            if (((ImageView) rz.findViewById(slot)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    static int badge(Activity activity) {
        // Gives the resource id the badge drawable was created from, so tests can compare it with
        // the rzstate_* drawables.
        return shadowOf(((ImageView) activity.findViewById(R.id.rzstate_iv)).getDrawable()).getCreatedFromResId();
    }

    /** Under native graphics, as the start draws: the photos are decoded for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fourPhotosGoUpAndTheAccountIsUnderReview() throws Exception {
        registered(app);
        truckOnServer(app);
        UserRzActivity rz = openCertification(app);
        // Before any submission the badge is rzstate_wrz and the button invites a first
        // application.
        assertEquals(R.drawable.rzstate_wrz, badge(rz));
        assertEquals("申请认证", text(rz, R.id.userrz_btn));

        photo(app, rz, R.id.driver_btn, Color.RED);
        photo(app, rz, R.id.truck_btn, Color.GREEN);
        photo(app, rz, R.id.runface_btn, Color.BLUE);
        // Three camera shots and one gallery pick, so both paths take part in one upload.
        galleryPhoto(app, rz, R.id.runcopy_btn, Color.YELLOW);
        assertTrue(slotsFilled(rz));
        tap(app, rz, R.id.userrz_btn);
        UserRzResultActivity result = app.waitForScreen(UserRzResultActivity.class, 20000);
        assertEquals("亲，您已成功提交认证资料，请耐心等待示例公司审核。如需帮助请直接拨打电话：010-00000000",
                text(result, R.id.tiptext_tv));
        // A key other than back is not consumed into closing the result screen.
        result.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(result.isFinishing()); // only back leaves
        // Four uploads received, four photos stored for LOGIN, and the truck's certification is
        // now under review.
        assertEquals(4, app.server.received(Endpoint.EGC, "103").size());
        assertEquals(4, app.server.area(PhotoArea.class).count(LOGIN));
        assertEquals(TruckArea.UNDER_REVIEW, app.server.area(TruckArea.class).certification(LOGIN));

        // Back on the certification screen: the photos come from the server (102, SyncImageLoad)
        // and the status read by the result screen (130) shows.
        assertTrue(appKnows(app, TruckArea.UNDER_REVIEW));
        app.click("返回");
        // Coming back makes the screen fetch the photos again, so cmd 102 has now been received
        // twice.
        assertTrue(app.waitFor(() -> app.current() == rz && slotsFilled(rz)
                && app.server.received(Endpoint.EGC, "102").size() == 2, 10000));
        assertEquals(R.drawable.rzstate_shz, badge(rz));
        assertEquals("重新认证", text(rz, R.id.userrz_btn));
    }

    /** A picked photo that can't be read (its file gone, or no path from the gallery) is left out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePicksAreLeftOut() throws Exception {
        registered(app);
        truckOnServer(app);
        UserRzActivity rz = openCertification(app);
        photo(app, rz, R.id.driver_btn, Color.RED);
        photo(app, rz, R.id.truck_btn, Color.GREEN);
        galleryPhoto(app, rz, R.id.runface_btn, Color.BLUE);
        galleryPhoto(app, rz, R.id.runcopy_btn, Color.YELLOW);
        // The runface pick already sits in its slot, but its file is gone by the time of upload.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gallery" + R.id.runface_btn + ".jpg").delete());
        tap(app, rz, R.id.runcopy_btn); // picked again, from a provider that gives no path
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = shadowOf(rz).getNextStartedActivityForResult();
        // The Uri ending in 99 has no GALLERY entry, so the path query answers null for the
        // runcopy slot.
        shadowOf(rz).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/99")));
        app.step();
        tap(app, rz, R.id.userrz_btn);
        app.waitForScreen(UserRzResultActivity.class, 20000);
        // Of the four slots, the two readable picks are uploaded and the two unreadable ones are
        // left out.
        assertEquals(2, app.server.received(Endpoint.EGC, "103").size());
    }

    /** A refused upload closes the progress dialog and shows the server's message. */
    @Test
    public void aRefusedUploadShowsWhy() throws Exception {
        registered(app);
        truckOnServer(app);
        UserRzActivity rz = openCertification(app);
        fourPhotos(app, rz);
        // Set after the photos are in, so only the upload (cmd 103) is refused.
        app.server.on(Endpoint.EGC, "103", req -> Reply.fail("照片上传失败"));
        tap(app, rz, R.id.userrz_btn);
        assertTrue(toasted(app, "照片上传失败"));
        // The progress dialog shown during the upload has been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incompleteOrUnchangedPhotosAreRefusedAndAReplacedOneIsDeletedFirst() throws Exception {
        registered(app);
        truckOnServer(app);
        UserRzActivity rz = openCertification(app);
        photo(app, rz, R.id.driver_btn, Color.RED);
        tap(app, rz, R.id.userrz_btn);
        // With only the driver slot filled, submission is refused with this message for the truck
        // slot.
        assertTrue(toasted(app, "请选择或拍摄车辆正面图片"));

        photo(app, rz, R.id.truck_btn, Color.GREEN);
        photo(app, rz, R.id.runface_btn, Color.BLUE);
        photo(app, rz, R.id.runcopy_btn, Color.YELLOW);
        tap(app, rz, R.id.userrz_btn);
        app.waitForScreen(UserRzResultActivity.class, 20000);
        app.click("返回");
        // After the first submission the slots are reloaded from the server; cmd 102 has been
        // received twice.
        assertTrue(app.waitFor(() -> app.current() == rz && slotsFilled(rz)
                && app.server.received(Endpoint.EGC, "102").size() == 2, 10000));
        tap(app, rz, R.id.userrz_btn);
        // Submitting the photos just loaded from the server, with none changed, is refused.
        assertTrue(toasted(app, "认证信息未做修改，无需重新认证"));

        photo(app, rz, R.id.truck_btn, Color.CYAN);
        tap(app, rz, R.id.userrz_btn);
        app.waitForScreen(UserRzResultActivity.class, 20000);
        // Replacing the truck photo first deletes the server's copy (cmd 105); the first delete
        // request carries this quoted id.
        assertEquals("'2'", app.server.received(Endpoint.EGC, "105").get(0).getString("id"));
        // 4 first uploads plus 1 for the replacement; the stored count stays at 4 because one
        // photo was deleted and one added.
        assertEquals(5, app.server.received(Endpoint.EGC, "103").size());
        assertEquals(4, app.server.area(PhotoArea.class).count(LOGIN));
    }

    @Test
    public void approvedPhotosAreLocked() {
        registered(app);
        truckOnServer(app);
        // Approved before the screen opens, so the first photo fetch already sees the approved
        // state.
        app.server.approveCertification(LOGIN);
        UserRzActivity rz = openCertification(app);
        assertEquals(R.drawable.rzstate_yrz, badge(rz));
        // Once approved, the submit button is gone, and tapping a slot toasts the lock message
        // instead of opening the photo menu.
        assertEquals(View.GONE, rz.findViewById(R.id.userrz_btn).getVisibility());
        tap(app, rz, R.id.driver_btn);
        assertTrue(toasted(app, "您已通过身份认证，不允许再修改认证照片"));
    }
}
