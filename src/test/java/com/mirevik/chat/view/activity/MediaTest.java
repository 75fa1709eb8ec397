/*
 * Sends pictures, files and videos through the chat under Robolectric and checks that they arrive
 * byte for byte. Tom stays connected as a Peer while the app signs in as Amy. For sending, each
 * test feeds the activity the result a picker, camera, chooser or recorder would return, then
 * compares Tom's downloads with the input. For receiving, Tom uploads and sends through tomSends,
 * and the test opens the row in Amy's chat. Setup makes invalid image bytes decode to no bitmap
 * and registers MediaStoreStandIn under the media store authority. The last test changes the
 * profile avatar, signs out and back in, and checks that the avatar is still there.
 */
package com.mirevik.chat.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.Peer;
import com.mirevik.chat.R;
import com.mirevik.chat.Screens;
import com.mirevik.chat.Video.VideoFileActivity;
import com.mirevik.chat.Video.VideoPreviewActivity;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.remotecall.ServerFileUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Pictures (album and camera), files and videos go up the chat connection in chunks and come
 * down again intact, and open; an unreadable picture is refused. The avatar change of the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Counts test instances; the first test uses "amy9-1" and "tom91", the next "amy9-2" and
     * "tom92", so accounts differ between tests.
     */
    private static int run;
    private final String me = "amy9-" + ++run;
    private Peer amy, tom;
    /**
     * The session Tom's befriend returned; received checks si against it and tomSends writes to
     * it.
     */
    private long session;
    private MainActivity main;

    @Before
    public void friends() throws Exception {
        Screens.begin();
        // decode as a device does: bytes that are no picture give no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The provider is in place before sign-in, so the camera flow can get a file uri back from
        // MediaStore.AUTHORITY.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        amy = Peer.register(me, "pw-amy", "Amy").connect();
        tom = Peer.register("tom9" + run, "pw-tom", "Tom").connect();
        session = tom.befriend(amy);
        // Amy's Peer only registers her and takes the friendship; it is closed before the app
        // signs in as her.
        amy.close();
        main = Screens.signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, "pw-amy");
    }

    @After
    public void stop() throws Exception {
        tom.close();
        Screens.stop();
    }

    /** A PNG of random pixels: it hardly compresses, so its size is about 3 bytes a pixel. */
    private static byte[] png(int width, int height, long seed) throws Exception {
        // Each pixel gets an int from a seeded Random, so a seed always gives the same bytes; 240
        // by 180 is 43200 pixels, about 129600 bytes, over the 102400 checked for the camera
        // photo.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] bytes(int size, long seed) {
        // A seeded Random gives the same content on every run, so the downloads can be compared
        // exactly.
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Parent directories are created first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File storage(String name) {
        // Files go under the app's external files directory, handed back to the app as file uris.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
    }

    /** The width of the picture a view shows, or 0. */
    private static int width(ImageView view) {
        // A null drawable fails instanceof, so an empty view gives 0 too.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Whether the view shows a picture it was given, not one of the app's drawables. */
    private static boolean showsPicture(ImageView view) {
        // width > 0 ensures a BitmapDrawable is there before its shadow is read; -1 marks a
        // drawable not built from a resource id.
        return width(view) > 0 && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    /**
     * The media store's scan_file, which the platform calls before it hands a file uri to the camera
     * (targetSdkVersion below 30): it gives the file's uri back.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // method and extras are ignored: any call returns a file uri built from arg under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load; the other operations store nothing and answer
            // null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Waits until the chat's row is sent (status 0), and gives its message. */
    private static SessionMessage sent(ChatActivity chat, int row) throws Exception {
        ListView messages = chat.findViewById(R.id.chat_listview);
        // Waits until the adapter has more than row items and the item at row has status 0; the
        // item is then read again for the result.
        Screens.waitFor("row " + row + " sent", () -> messages.getAdapter().getCount() > row
                && ((SessionMessage) messages.getAdapter().getItem(row)).getStatus() == 0);
        return (SessionMessage) messages.getAdapter().getItem(row);
    }

    /** Waits until the chat's row is drawn and passes the test. */
    private static View row(ChatActivity chat, int row, Predicate<View> ready) throws Exception {
        ListView messages = chat.findViewById(R.id.chat_listview);
        // A one-element array lets the lambda hand the view out.
        View[] view = new View[1];
        Screens.waitFor("row " + row, () -> {
            // populateItems lays out the list's children under Robolectric, so getChildAt can see
            // rows.
            shadowOf(messages).populateItems();
            // Children count from the first visible row, so child row matches adapter position row
            // only while the list shows from position 0.
            view[0] = messages.getChildCount() > row ? messages.getChildAt(row) : null;
            return view[0] != null && ready.test(view[0]);
        });
        return view[0];
    }

    /** The chat message Tom receives, and its content. */
    private JSONObject received(int mt) throws Exception {
        // Tom's chat messages arrive as push 2; the session and message type are checked before ms
        // is returned.
        JSONObject got = tom.push(2);
        assertEquals(session, got.getLongValue("si"));
        assertEquals(mt, got.getIntValue("mt"));
        return got.getJSONObject("ms");
    }

    /** Tom sends Amy a chat message with this type and content. */
    private void tomSends(int mt, JSONObject ms) throws Exception {
        // Amy's Peer is closed, so her uid comes from the server by account name.
        long to = Screens.server().uid(me);
        // Request 1 must answer with ak 0.
        assertEquals(0, tom.request(1, Peer.ct("mt", mt, "si", session, "tu", to, "pi", tom.uid, "ms", ms)).getIntValue("ak"));
    }

    @Test
    public void picturesFromTheAlbumAndTheCameraReachTheFriendIntact() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        // tv_choose_picture opens the panel with the picture, camera, file and video entries used
        // below.
        chat.findViewById(R.id.tv_choose_picture).performClick();
        byte[] album = png(160, 120, 1);
        File picked = write(storage("album.png"), album);
        chat.findViewById(R.id.tv_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The content of Amy's own row 0 is JSON; ws holds the local path of what was sent.
        JSONObject mine = JSONObject.parseObject(sent(chat, 0).getContent());
        JSONObject ms = received(2);
        // The 160 by 120 album picture is about 57600 bytes, under 100 KB, so both ab and mb
        // download as the original bytes.
        assertArrayEquals(album, tom.download(ms.getString("ab")));
        assertArrayEquals(album, tom.download(ms.getString("mb")));
        assertArrayEquals(album, Files.readAllBytes(new File(mine.getString("ws")).toPath()));

        // a photo over 100 KB goes as a smaller copy, with a thumbnail
        byte[] photo = png(240, 180, 2);
        assertTrue(photo.length > 100 * 1024);
        chat.findViewById(R.id.tv_camera).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app names the photo file in EXTRA_OUTPUT; the test writes there, and the result
        // carries no data.
        write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), photo);
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        mine = JSONObject.parseObject(sent(chat, 1).getContent());
        ms = received(2);
        // For a large photo, ab matches the file at ws and mb the file at wt, the thumbnail.
        assertArrayEquals(Files.readAllBytes(new File(mine.getString("ws")).toPath()), tom.download(ms.getString("ab")));
        assertArrayEquals(Files.readAllBytes(new File(mine.getString("wt")).toPath()), tom.download(ms.getString("mb")));
        // The smaller copy keeps the photo's 240-pixel width.
        assertEquals(240, BitmapFactory.decodeFile(mine.getString("ws")).getWidth());
    }

    @Test
    public void aFileReachesTheFriendIntact() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        chat.findViewById(R.id.tv_choose_picture).performClick();
        chat.findViewById(R.id.tv_file).performClick();
        // on mobile data the app asks first
        ShadowDialog.getLatestDialog().findViewById(R.id.tilte_b_confirm).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // 70000 random bytes, read back by the app as report.pdf.
        byte[] doc = bytes(70000, 3);
        File report = write(storage("report.pdf"), doc);
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        sent(chat, 0);
        JSONObject ms = received(4);
        // For type 4, ab carries the file name, fs its size as convertFileSize formats it, and mb
        // the download path.
        assertEquals("report.pdf", ms.getString("ab"));
        assertEquals(FileUtils.convertFileSize(doc.length), ms.getString("fs"));
        assertArrayEquals(doc, tom.download(ms.getString("mb")));
        View row = row(chat, 0, v -> true);
        // A file Amy sent shows the sent label on its row.
        assertEquals("已发送", ((TextView) row.findViewById(R.id.file_txt_dl)).getText().toString());
        // my own file opens from the chat, with no download
        row.findViewById(R.id.file_msg).performClick();
        Screens.next(OpenfileActivity.class).findViewById(R.id.openfile).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets the original file's path.
        assertEquals(report.getPath(), view.getData().getPath());
    }

    @Test
    public void aRecordedVideoReachesTheFriendIntactAndPlays() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        chat.findViewById(R.id.tv_choose_picture).performClick();
        chat.findViewById(R.id.tv_wuli).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tilte_b_confirm).performClick();
        Intent record = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The video entry starts VideoFileActivity for a result.
        assertEquals(VideoFileActivity.class.getName(), record.getComponent().getClassName());
        // what the recorder would have written: a video and its first frame
        byte[] video = bytes(50000, 4);
        File recorded = write(new File(Constant.APP_VIDEO, "rec" + run + ".mp4"), video);
        // Registers a 64 by 48 frame at time 1 for the recorded path, so the app can take a
        // thumbnail from it.
        ShadowMediaMetadataRetriever.addFrame(recorded.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The result carries the file path under "path" and the length 4 under "time".
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("path", recorded.getPath()).putExtra("time", 4));
        sent(chat, 0);
        JSONObject ms = received(5);
        // Type 5 puts the length in md, the file name in na, the video in ab and the frame in mb.
        assertEquals(4, ms.getIntValue("md"));
        assertEquals(recorded.getName(), ms.getString("na"));
        assertArrayEquals(video, tom.download(ms.getString("ab")));
        byte[] frame = tom.download(ms.getString("mb"));
        assertEquals(64, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());

        // The play button is waited for as VISIBLE before it is clicked.
        row(chat, 0, v -> v.findViewById(R.id.video_butt).getVisibility() == View.VISIBLE).findViewById(R.id.video_butt).performClick();
        VideoPreviewActivity play = Screens.next(VideoPreviewActivity.class);
        VideoView view = play.findViewById(R.id.vv_preview);
        assertEquals(recorded.getPath(), shadowOf(view).getVideoPath());
        // The preview plays the recorded local file, not a download.
        assertTrue(view.isPlaying());
    }

    @Test
    public void aPictureFromAFriendShowsAndOpensBig() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        byte[] picture = png(160, 120, 5);
        // mb carries a small 40 by 30 thumbnail and ab the 160 by 120 picture.
        String thumb = tom.upload("t.png", png(40, 30, 6)), big = tom.upload("b.png", picture);
        tomSends(2, Peer.ct("mb", thumb, "ab", big, "ln", "hw"));
        // The image gets its click listener only once the row is ready, so the test waits for it.
        View row = row(chat, 0, v -> v.findViewById(R.id.iv_msg_image).hasOnClickListeners());
        row.findViewById(R.id.iv_msg_image).performClick();
        ShowBigImageAct show = Screens.next(ShowBigImageAct.class);
        ImageView image = show.findViewById(R.id.imageview);
        // The big view shows the ab picture, 160 pixels wide, not the 40-pixel thumbnail.
        Screens.waitFor("the big picture", () -> width(image) == 160);
        // The big picture is kept locally where ServerFileUrl.toLocalFile puts it.
        assertArrayEquals(picture, Files.readAllBytes(ServerFileUrl.toLocalFile(big).toPath()));
    }

    @Test
    public void aFileFromAFriendOpensWithItsType() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        byte[] doc = bytes(70000, 7);
        String url = tom.upload("report.pdf", doc);
        // A text message first, so the file is row 1.
        tomSends(1, Peer.ct("mb", "报告在这里", "ln", "hw"));
        tomSends(4, Peer.ct("mb", url, "pa", "/sdcard/report.pdf", "fs", FileUtils.convertFileSize(doc.length), "ab", "report.pdf", "ln", "hw"));
        View row = row(chat, 1, v -> "report.pdf".contentEquals(((TextView) v.findViewById(R.id.file_txt)).getText()));
        // A received file not yet fetched shows the not-downloaded label.
        assertEquals("未下载", ((TextView) row.findViewById(R.id.file_txt_dl)).getText().toString());
        row.findViewById(R.id.file_msg).performClick();
        OpenfileActivity open = Screens.next(OpenfileActivity.class);
        // openfile becomes VISIBLE once the download has finished.
        Screens.waitFor("downloaded", () -> open.findViewById(R.id.openfile).getVisibility() == View.VISIBLE);
        open.findViewById(R.id.openfile).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer intent takes its type from the .pdf name.
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(doc, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        // back in the chat, its refresh adds no row twice
        open.findViewById(R.id.iv_back).performClick();
        // After going back, the chat refreshes; 300 ms of idling gives it time before the rows are
        // counted.
        Screens.idle(300);
        // Two rows, the text and the file, so the refresh added neither again.
        assertEquals(2, chat.<ListView>findViewById(R.id.chat_listview).getAdapter().getCount());
    }

    @Test
    public void aVideoFromAFriendIsDownloadedAndPlayed() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        byte[] video = bytes(50000, 8);
        String thumb = tom.upload("c.png", png(40, 30, 9)), clip = tom.upload("clip.mp4", video);
        tomSends(5, Peer.ct("mb", thumb, "ma", "/sdcard/c.png", "pa", "/sdcard/clip.mp4", "md", 3, "na", "clip.mp4", "ab", clip, "ln", "hw"));
        View row = row(chat, 0, v -> v.findViewById(R.id.video_butt).getVisibility() == View.VISIBLE);
        // md 3 is shown as "00:03".
        assertEquals("00:03", ((TextView) row.findViewById(R.id.video_time)).getText().toString());
        row.findViewById(R.id.video_butt).performClick();
        VideoPreviewActivity play = Screens.next(VideoPreviewActivity.class);
        // Playing downloads the clip first; the preview's "path" extra names the local copy.
        String path = play.getIntent().getStringExtra("path");
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
        VideoView view = play.findViewById(R.id.vv_preview);
        assertEquals(path, shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
    }

    @Test
    public void aPictureThatCannotBeReadIsRefused() throws Exception {
        ChatActivity chat = Screens.openChat(main, "Tom");
        // With invalid image data disallowed, these bytes decode to no bitmap.
        File broken = write(storage("broken.png"), "not a picture".getBytes());
        chat.findViewById(R.id.tv_choose_picture).performClick();
        chat.findViewById(R.id.tv_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        Screens.toast("无效的图片");
        // The refused picture adds no row to the chat.
        assertEquals(0, ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getCount());
    }

    @Test
    public void aNewAvatarIsKeptAfterSigningInAgain() throws Exception {
        main.findViewById(R.id.rl_tab_me).performClick();
        main.findViewById(R.id.rl_head_img).performClick();
        PersonalInfoAct info = Screens.next(PersonalInfoAct.class);
        info.findViewById(R.id.rl_head_img).performClick();
        // Item 0 of the avatar dialog starts the album pick.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        File picked = write(storage("me.png"), png(60, 60, 10));
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        // The crop is asked to work on the picked file.
        assertEquals(Uri.fromFile(picked), crop.getData());
        // what the cropper writes where it was asked to
        byte[] avatar = png(300, 300, 11);
        write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), avatar);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
        long uid = Screens.server().uid(me);
        // The upload is done once the local user record holds a non-empty avatar.
        Screens.waitFor("the avatar stored", () -> !TextUtils.isEmpty(LocalData.queryUserFromUserID(uid).getAvatar()));
        String url = LocalData.queryUserFromUserID(uid).getAvatar();
        ImageView head = info.findViewById(R.id.image_head);
        Screens.waitFor("the new avatar shown", () -> showsPicture(head));
        // Request 207 shows that the server has the same avatar path for Amy under au.
        assertEquals(url, tom.request(207, Peer.ct("uid", uid)).getJSONObject("ct").getString("au"));
        assertArrayEquals(avatar, tom.download(url));

        Screens.back(info);
        main.findViewById(R.id.btn_exit_login).performClick();
        // The local copy is deleted, so after signing in again the bytes checked below must come
        // from the server.
        ServerFileUrl.toLocalFile(url).delete();
        main = Screens.signIn(Screens.next(LoginActivity.class), me, "pw-amy");
        main.findViewById(R.id.rl_tab_me).performClick();
        main.findViewById(R.id.rl_head_img).performClick();
        info = Screens.next(PersonalInfoAct.class);
        ImageView shown = info.findViewById(R.id.image_head);
        Screens.waitFor("the avatar shown", () -> showsPicture(shown));
        // The stored avatar path is unchanged after signing in again.
        assertEquals(url, LocalData.queryUserFromUserID(uid).getAvatar());
        assertArrayEquals(avatar, Files.readAllBytes(ServerFileUrl.toLocalFile(url).toPath()));
        // Tapping the avatar opens it big in ShowImageAct.
        shown.performClick();
        ImageView big = Screens.next(ShowImageAct.class).findViewById(R.id.imageview);
        Screens.waitFor("the avatar big", () -> showsPicture(big));
    }
}
