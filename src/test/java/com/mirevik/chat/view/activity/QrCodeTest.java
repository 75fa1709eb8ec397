/*
 * Tests the app's QR code screens end to end under Robolectric. Setup registers Ann and Bob as
 * friends, has Bob create a group with both of them and set its text, signs Ann in, and waits for
 * the group to reach local storage. Codes are either captured as bitmaps from the screens that
 * show them or encoded from strings the server returns to Bob. They are fed to the scanner as
 * synthetic camera preview frames. Each scan is then judged by the screen that opens or the toast
 * that shows, and joins also by the push Bob receives.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.erweima.Mytwo_Dimensionalcode;
import com.mirevik.chat.erweima.Mytwo_code;
import com.mirevik.chat.erweima.qunliao_Dimensionalcode;
import com.mirevik.im.database.LocalData;
import com.mirevik.zxing.client.zxing.CaptureActivity;
import com.mirevik.zxing.encode.EncodingHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Ann shows her group's code and her own; Cara, on the same phone after Ann signs out, scans them with the
 * scanner (Robolectric's camera handing it preview frames of those bitmaps): Ann's code opens the add-friend screen,
 * the group's the join screen. Then the codes that need no joining, a code the server does not know, and the code of
 * a group Ann has left.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    private static int run;
    /**
     * The first test's account is "ann121", the second's "ann122".
     */
    private final String me = "ann12" + ++run;
    private Peer bob;
    private long ann, gid;
    private MainActivity main;

    @Before
    public void group() throws Exception {
        Screens.begin();
        // Ann's peer only befriends Bob and gives her uid; it is closed before the app signs in as
        // her.
        Peer annPeer = Peer.register(me, "pw-ann", "Ann").connect();
        ann = annPeer.uid;
        bob = Peer.register("bob12" + run, "pw-bob", "Bob").connect();
        bob.befriend(annPeer);
        annPeer.close();
        // The member list holds one object per member with a "uid" field, for Ann and for Bob.
        JSONArray ls = new JSONArray();
        ls.add(Peer.ct("uid", ann));
        ls.add(Peer.ct("uid", bob.uid));
        // The answer to request 53 carries the new group's id in its "ct.rid" field.
        gid = bob.request(53, Peer.ct("nm", "读书会", "ls", ls)).getJSONObject("ct").getLongValue("rid");
        // Sets the group text that the join screen later shows under the group name.
        bob.request(83, Peer.ct("gid", gid, "nt", "每周五读书"));
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-ann");
        // Waits until the group is in local storage, so the group list can show it.
        Screens.waitFor("the group stored", () -> LocalData.queryGroupWithGroupID(gid) != null);
    }

    @After
    public void stop() throws Exception {
        // Only Bob is closed here, because Ann's peer was closed in setup.
        bob.close();
        Screens.stop();
    }

    /** The QR code a screen shows, once the server's answer came. */
    private static Bitmap shown(Activity screen) throws Exception {
        ImageView code = screen.findViewById(R.id.wode_erweima_img);
        // While no BitmapDrawable of width 1000 is shown, the server's answer counts as not yet
        // arrived.
        Screens.waitFor("the QR code", () -> code.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == 1000);
        return ((BitmapDrawable) code.getDrawable()).getBitmap();
    }

    /** The discover tab's scanner, with a back camera, the camera permission and its preview surface. */
    private CaptureActivity scanner() throws Exception {
        // The permission and a back camera at index 0 are set before the scanner opens, so the
        // scanner finds both when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        main.findViewById(R.id.rl_tab_discover).performClick();
        main.findViewById(R.id.ll_sao).performClick();
        CaptureActivity capture = Screens.next(CaptureActivity.class);
        SurfaceView preview = capture.findViewById(R.id.sv_capture);
        // Robolectric's fake surface holder never creates a surface by itself. Calling
        // surfaceCreated on every callback the scanner registered lets its start-up go on.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        return capture;
    }

    /**
     * Points the camera at a code: once the scanner asks for a frame, the camera hands it an NV21 preview frame of its
     * preview size with the code's grey levels in the middle of a white background.
     */
    private static void show(CaptureActivity capture, Bitmap code) throws Exception {
        // The scanner's private "scanning" flag is read by reflection, and the frame is only sent
        // once it is true.
        Screens.waitFor("the scanner scanning", () -> ReflectionHelpers.<Boolean>getField(capture, "scanning"));
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size luma plane followed by interleaved chroma at a quarter size
        // each, so it takes 1.5 bytes per pixel. At 640x480 that is 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 255 gives a white background.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Chroma 128 means no colour, so the frame is grey-scale.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The code takes 90% of the shorter side, centred. At 640x480 the side is 432, left is
        // (640-432)/2 = 104, and top is 24.
        int side = Math.min(size.width, size.height) * 9 / 10;
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Nearest-neighbour scaling: with a 1000-pixel code and a side of 432, frame row
                // 431 reads code row 431*1000/432 = 997, which stays inside the bitmap.
                int pixel = pixels[y * code.getHeight() / side * code.getWidth() + x * code.getWidth() / side];
                // The mean of red, green and blue becomes the luma byte.
                frame[(top + y) * size.width + left + x] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
            }
        }
        // Hands the frame to the preview callback the scanner set on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedGroupCodeJoinsTheGroupAndAScannedPersonalCodeOpensTheAddFriendScreen() throws Exception {
        main.findViewById(R.id.rl_tab_contacts).performClick();
        main.findViewById(R.id.ll_group).performClick();
        GroupListAct groups = Screens.next(GroupListAct.class);
        Screens.tapRow(groups.findViewById(R.id.listview_group), R.id.tv_name, "读书会");
        Screens.next(ChatActivity.class).findViewById(R.id.rl_right).performClick();
        Screens.next(GroupMemberAct.class).findViewById(R.id.ll_group_code).performClick();
        // The group's code is taken from the member screen of the group's chat.
        Bitmap groupCode = shown(Screens.next(qunliao_Dimensionalcode.class));
        main.findViewById(R.id.rl_tab_me).performClick();
        main.findViewById(R.id.erweima_button).performClick();
        Bitmap annsCode = shown(Screens.next(Mytwo_code.class));

        // Ann signs out and Cara is registered without a connection, so only the app signs in as
        // her, on the same phone.
        main.findViewById(R.id.btn_exit_login).performClick();
        Peer.register("cara12" + run, "pw-cara", "Cara");
        main = Screens.signIn(Screens.next(LoginActivity.class), "cara12" + run, "pw-cara");
        // Cara's uid is looked up so the join push can be checked against it.
        long cara = Screens.server().uid("cara12" + run);

        CaptureActivity capture = scanner();
        show(capture, annsCode);
        SearchAccountResultAct addAnn = Screens.next(SearchAccountResultAct.class);
        // Ann's code opens the add-friend screen with Ann's uid as the "user_id" extra.
        assertEquals(ann, addAnn.getIntent().getLongExtra("user_id", 0));
        Screens.waitFor("Ann's details", () -> "Ann".equals(text(addAnn, R.id.tv_nickname)));
        // The scanner finishes after a successful scan, so the next scan opens a new scanner.
        assertTrue(capture.isFinishing());
        Screens.back(addAnn);

        show(capture = scanner(), groupCode);
        Qunliao_AccountResult join = Screens.next(Qunliao_AccountResult.class);
        assertEquals("读书会", text(join, R.id.tv_nickname));
        assertEquals("每周五读书", text(join, R.id.tv_sign));
        // Joining returns to the main screen and sends Bob a push with code 70, whose "si" is the
        // group and whose "ms.uid" is the new member.
        join.findViewById(R.id.jiaqun_btn_send).performClick();
        main = Screens.next(MainActivity.class);
        JSONObject joined = bob.push(70);
        assertEquals(gid, joined.getLongValue("si"));
        assertEquals(cara, joined.getJSONObject("ms").getLongValue("uid"));
        main.findViewById(R.id.rl_tab_contacts).performClick();
        main.findViewById(R.id.ll_group).performClick();
        // The last check is that the group now shows in Cara's group list.
        Screens.row(Screens.next(GroupListAct.class).findViewById(R.id.listview_group), R.id.tv_name, "读书会");
    }

    @Test
    public void codesThatNeedNoJoiningOpenWhatIsThereAnUnknownCodeIsRefusedAndALeftGroupIsJoinedAgain() throws Exception {
        main.findViewById(R.id.rl_tab_me).performClick();
        main.findViewById(R.id.rl_head_img).performClick();
        Screens.next(PersonalInfoAct.class).findViewById(R.id.rl_code).performClick();
        // Ann's code here comes from the personal info screen, a different screen from the one the
        // first test uses.
        Bitmap annsCode = shown(Screens.next(Mytwo_Dimensionalcode.class));
        // The "bar" strings from requests 202 and 73 are encoded at 1000 pixels, like the codes
        // the app shows.
        String bobsCode = bob.request(202, Peer.ct()).getJSONObject("ct").getString("bar");
        String groupCode = bob.request(73, Peer.ct("gid", gid)).getJSONObject("ct").getString("bar");

        CaptureActivity capture = scanner();
        // A code with plain text only brings a toast. The scanner stays open, so the same capture
        // is used for the next two scans.
        show(capture, EncodingHandler.createQRCode("你好，世界", 1000));
        Screens.toast("无法识别该二维码");
        show(capture, annsCode);
        // Scanning one's own code only brings a toast.
        Screens.toast("这是你自己的二维码");
        show(capture, EncodingHandler.createQRCode(bobsCode, 1000));
        // Bob is already Ann's friend, so his code opens his contact details instead of the
        // add-friend screen.
        assertEquals(bob.uid, Screens.next(ContactsInfoAct.class).getIntent().getLongExtra("user_id", 0));

        show(scanner(), EncodingHandler.createQRCode(groupCode, 1000));
        // Ann is already a member, so the group's code opens its chat directly, with the group id
        // as "sessionID".
        ChatActivity chat = Screens.next(ChatActivity.class);
        assertEquals(gid, chat.getIntent().getLongExtra("sessionID", 0));
        assertEquals("读书会", text(chat, R.id.tv_title));

        chat.findViewById(R.id.rl_right).performClick();
        Screens.next(GroupMemberAct.class).findViewById(R.id.btn_exit_group).performClick();
        // Leaving needs a confirm in a dialog, and it returns to the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_confirm).performClick();
        main = Screens.next(MainActivity.class);
        show(scanner(), EncodingHandler.createQRCode(groupCode, 1000));
        // After leaving, the same code leads to the join screen again, and joining sends Bob a
        // push with code 70 naming Ann.
        Screens.next(Qunliao_AccountResult.class).findViewById(R.id.jiaqun_btn_send).performClick();
        main = Screens.next(MainActivity.class);
        assertEquals(ann, bob.push(70).getJSONObject("ms").getLongValue("uid"));
    }
}
