/*
 * Drives EditStickerPackActivity end to end under Robolectric. Each test writes PNGs to a
 * temporary folder, registers MediaStoreStandIn over them as the media store, starts the editor
 * and taps grid and strip rows as a user would. Outcomes are read from views, toasts, dialogs,
 * files under files/Stickers, the id store and started activities. waitFor polls because media
 * queries and thumbnails finish off the main thread.
 */
package com.personal.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.personal.stickers.custom.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The large screen leaves room for many laid-out rows, and tap needs a row's view holder, which
 * RecyclerView has only for laid-out rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h2000dp")
public class EditStickerPackActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File images;
    private EditStickerPackActivity activity;

    /** A media store whose images can't be opened. */
    public static class UnopenableMediaStore extends MediaStoreStandIn {
        /**
         * Returning null leaves rows listed by query but gives no content for any of them.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            return null;
        }
    }

    /**
     * Writes an all-black PNG 64 pixels wide and height tall. ImageIO works on the plain JVM the
     * tests run on.
     */
    private static File image(File folder, String name, int height) throws IOException {
        final File file = new File(folder, name);
        ImageIO.write(new BufferedImage(64, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Replaces images with a fresh folder of count 64x64 PNGs named image0.png, image1.png and so
     * on. Zero gives an empty folder.
     */
    private void images(int count) throws IOException {
        images = temp.newFolder();
        for (int i = 0; i < count; i++) {
            image(images, "image" + i + ".png", 64);
        }
    }

    /** Starts the editor from its launcher entry over the images and waits for the grid. */
    private void start(Class<? extends MediaStoreStandIn> mediaStore, String folder) throws Exception {
        // The provider must be registered before setup() runs, so the editor's first media query
        // finds it.
        MediaStoreStandIn.register(mediaStore, images);
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null folder extra opens the editor on a new pack.
        activity = Robolectric.buildActivity(EditStickerPackActivity.class,
                launch.putExtra(EditStickerPackActivity.folderExtra, folder)).setup().get();
        // The empty view counts too, so a start over no images still returns.
        waitFor(() -> grid().getAdapter().getItemCount() > 0
                || activity.findViewById(R.id.media_empty).getVisibility() == View.VISIBLE);
    }

    private void start() throws Exception {
        start(MediaStoreStandIn.class, null);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper so posted
     * results get delivered. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.all_media);
    }

    private RecyclerView strip() {
        return activity.findViewById(R.id.selected_media);
    }

    /**
     * Idling after the click lets its effects reach the views before the next assert.
     */
    private void tap(RecyclerView list, int position) throws InterruptedException {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapDone() throws InterruptedException {
        activity.findViewById(R.id.done).performClick();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private String counter() {
        final TextView counter = activity.findViewById(R.id.selected_counter);
        // Null means the counter is hidden, as it is for an empty strip.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    private boolean hintShown() {
        return activity.findViewById(R.id.selected_media_empty).getVisibility() == View.VISIBLE;
    }

    private TextView nameField() {
        return activity.findViewById(R.id.name);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean showsImage(RecyclerView list, int position) {
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // An unbound row counts as showing nothing.
        return holder != null && ((ImageView) holder.itemView).getDrawable() != null;
    }

    /**
     * Idles so a posted dialog exists, checks the latest dialog's message text and returns it for
     * button presses.
     */
    private AlertDialog dialog(int message) {
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Writes a pack straight into files/Stickers/1, the folder StickerProvider serves for id 1. It
     * has the title Dogs and four sticker PNGs.
     */
    private File savedPack() throws IOException {
        final File pack = new File(context.getFilesDir(), "Stickers/1");
        pack.mkdirs();
        try (FileWriter contents = new FileWriter(new File(pack, StickerPack.CONTENTS_FILE_NAME))) {
            contents.write("{\"title\":\"Dogs\"}");
        }
        for (int i = 0; i < 4; i++) {
            image(pack, "sticker" + i + ".png", 64);
        }
        return pack;
    }

    /** Opens the editor on the saved pack, with one image on the device. */
    private void startOn(File pack) throws Exception {
        images(1);
        start(MediaStoreStandIn.class, pack.getPath());
        waitFor(() -> strip().getAdapter().getItemCount() == 4);
    }

    @Test
    public void startsWithGridOfSmallImagesAndDefaultName() throws Exception {
        // Heights of 200, 1500 and 1024 over one width. A grid count of two means the editor
        // leaves one of them out.
        images = temp.newFolder();
        image(images, "small.png", 200);
        image(images, "tall.png", 1500);
        image(images, "medium.png", 1024);
        start();
        assertEquals(2, grid().getAdapter().getItemCount());
        assertEquals("Sticker pack 1", nameField().getText().toString());
    }

    @Test
    public void pickingAddsToTheStripAndTappingTheStripRemoves() throws Exception {
        images(2);
        start();
        assertTrue(hintShown());
        tap(grid(), 1);
        assertEquals(1, strip().getAdapter().getItemCount());
        assertEquals("1/30", counter());
        assertFalse(hintShown());
        // Thumbnails load in the background, so they are awaited rather than asserted at once.
        waitFor(() -> showsImage(grid(), 0) && showsImage(grid(), 1) && showsImage(strip(), 0));

        tap(strip(), 0);
        assertEquals(0, strip().getAdapter().getItemCount());
        assertNull(counter());
        assertTrue(hintShown());
    }

    @Test
    public void repeatedPickAddsNothingAndTheThirtyFirstIsRefused() throws Exception {
        images(31);
        start();
        tap(grid(), 0);
        // A second tap on an already picked row leaves the strip at one.
        tap(grid(), 0);
        assertEquals(1, strip().getAdapter().getItemCount());
        // Taps 1 to 29 fill the strip to 30. Tap 30 is the thirty-first pick and is refused with
        // the limit toast.
        for (int i = 1; i <= 30; i++) {
            tap(grid(), i);
        }
        assertEquals(30, strip().getAdapter().getItemCount());
        assertEquals("30/30", counter());
        assertEquals(context.getString(R.string.sticker_pack_limit), toast());
    }

    @Test
    public void savingNewPackHandsItToWhatsApp() throws Exception {
        images(3);
        start();
        for (int i = 0; i < 3; i++) {
            tap(grid(), i);
        }
        nameField().setText("Cats");
        tapDone();
        // The first saved pack takes id 1 as its folder name, and the stored next id moves to 2.
        final File pack = new File(context.getFilesDir(), "Stickers/1");
        assertEquals(3, new StickerPack(pack).stickerFiles.length);
        assertEquals("Cats", new StickerPack(pack).getName(context));
        assertEquals(2, StickerPackIdStore.getNextId(context));

        // A new pack is handed over through a request for a result carrying WhatsApp's enable
        // action.
        final Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", request.getAction());
        assertEquals("Cats", request.getStringExtra("sticker_pack_name"));
        assertNull(WhatsAppStandIn.answer(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveIsRefusedWithTooFewPickedOrTooFewOnDisk() throws Exception {
        images(3);
        // With unopenable images the rows can still be picked, but nothing can be copied.
        start(UnopenableMediaStore.class, null);
        tap(grid(), 0);
        tap(grid(), 1);
        tapDone();
        assertEquals(context.getString(R.string.too_few_stickers_selected), toast());
        // A save refused for too few picks creates no Stickers folder at all.
        assertFalse(new File(context.getFilesDir(), "Stickers").exists());

        tap(grid(), 2);
        tapDone();
        // Three picks pass the count check, but with no image readable the save ends in this
        // dialog and WhatsApp is never asked.
        dialog(R.string.too_few_stickers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveReportsMissingWhatsAppAndFailedCopies() throws Exception {
        images(4);
        start();
        // Robolectric now throws ActivityNotFoundException for an intent no installed activity
        // handles, as when WhatsApp is missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int i = 0; i < 3; i++) {
            tap(grid(), i);
        }
        tapDone();
        assertEquals(context.getString(R.string.need_install_whatsapp), toast());

        // Deleting the file behind a listed row makes its copy fail on the next save.
        assertTrue(new File(images, "image3.png").delete());
        tap(grid(), 3);
        tapDone();
        assertEquals(context.getString(R.string.failed_create_sticker_pack), toast());
    }

    @Test
    public void providerServesSavedPack() throws Exception {
        final File sticker = new File(savedPack(), "sticker0.png");
        final Uri base = Uri.parse("content://com.personal.stickers.custom.provider");
        // Queries go through the content resolver to StickerProvider, as WhatsApp's would. The
        // identifier is the folder name, and the name comes from contents.json.
        try (Cursor metadata = context.getContentResolver().query(Uri.withAppendedPath(base, "metadata/1"), null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals("1", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Dogs", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
        }
        try (Cursor stickers = context.getContentResolver().query(Uri.withAppendedPath(base, "stickers/1"), null, null, null, null)) {
            // contents.json is not counted as a sticker.
            assertEquals(4, stickers.getCount());
        }
        try (ParcelFileDescriptor file = context.getContentResolver()
                .openFileDescriptor(Uri.withAppendedPath(base, "stickers_asset/1/sticker0.png"), "r")) {
            // The descriptor's size equals the file's, so the whole file is served.
            assertEquals(sticker.length(), file.getStatSize());
        }
    }

    @Test
    public void editingSavedPackUpdatesItsFolder() throws Exception {
        final File pack = savedPack();
        startOn(pack);
        assertEquals("Dogs", nameField().getText().toString());
        // The subtitle counts the saved pack's stickers.
        assertEquals("4 stickers", activity.getSupportActionBar().getSubtitle());

        // Taken before the edit; the test expects the strip's first row to be this file.
        final File removed = new StickerPack(pack).stickerFiles[0];
        tap(strip(), 0);
        tap(grid(), 0);
        nameField().setText("Dogs and cats");
        tapDone();
        // One sticker removed and one added keeps four. The removed file is deleted, and the new
        // name lands in contents.json.
        assertEquals(4, new StickerPack(pack).stickerFiles.length);
        assertFalse(removed.exists());
        assertEquals("Dogs and cats", new StickerPack(pack).getName(context));
        assertEquals(context.getString(R.string.sticker_pack_updated), toast());
        assertTrue(activity.isFinishing());
        // Updating an existing pack starts no WhatsApp request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unchangedPackClosesAtOnceAndFailedCopyDeletesNothing() throws Exception {
        final File pack = savedPack();
        startOn(pack);
        // Back with no changes finishes without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        startOn(pack);
        tap(strip(), 0);
        // The copy of the picked image fails, and the folder keeps all four stickers, so the
        // removal was not applied either.
        assertTrue(new File(images, "image0.png").delete());
        tap(grid(), 0);
        tapDone();
        assertEquals(context.getString(R.string.failed_update_sticker_pack), toast());
        assertEquals(4, new StickerPack(pack).stickerFiles.length);
    }

    @Test
    public void backAfterPickConfirmsAndCloses() throws Exception {
        images(1);
        start();
        tap(grid(), 0);
        activity.findViewById(R.id.back).performClick();
        dialog(R.string.discard_changes_confirmation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnNewEditorClosesAndCancelKeepsChanges() throws Exception {
        // With no images, start waits on the empty view instead of grid rows.
        images(0);
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        start();
        nameField().setText("Birds");
        activity.onBackPressed();
        // Cancel keeps the editor open and the typed name.
        dialog(R.string.discard_changes_confirmation).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("Birds", nameField().getText().toString());
    }
}
