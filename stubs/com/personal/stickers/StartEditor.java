/*
 * Runs as one Robolectric test; system properties choose the images, pack folder and output file,
 * and console lines report the loaded editor.
 */
package com.personal.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.personal.stickers.custom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the launcher's part in Robolectric, the app's host here. It registers the
 * media-store stand-in over the folder of images named by -Dimages, launches the editor from its
 * launcher entry (with the folder extra where -Dfolder names a pack folder), lets it load, prints
 * what the screen shows and writes the screen to -Dscreen (editor.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartEditor {

    @Test
    public void start() throws Exception {
        MediaStoreStandIn.register(MediaStoreStandIn.class, new File(System.getProperty("images")));
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("folder") != null) {
            launch.putExtra(EditStickerPackActivity.folderExtra, System.getProperty("folder"));
        }
        final EditStickerPackActivity activity = Robolectric.buildActivity(EditStickerPackActivity.class, launch)
                .setup().get();
        // Loading gets a fixed wait of 100 rounds, each a 20 ms sleep and a main-looper drain,
        // about two seconds in all; work that finishes later is missed.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final View screen = activity.getWindow().getDecorView();
        final TextView counter = activity.findViewById(R.id.selected_counter);
        System.out.println("name: " + ((TextView) activity.findViewById(R.id.name)).getText());
        System.out.println("grid: " + ((RecyclerView) activity.findViewById(R.id.all_media)).getAdapter().getItemCount() + " images");
        System.out.println("selected counter: " + (counter.getVisibility() == View.VISIBLE ? counter.getText() : "hidden"));
        System.out.println("empty hint: " + (activity.findViewById(R.id.media_empty).getVisibility() == View.VISIBLE ? "no images"
                : activity.findViewById(R.id.selected_media_empty).getVisibility() == View.VISIBLE ? "nothing selected" : "none"));
        System.out.println("subtitle: " + activity.getSupportActionBar().getSubtitle());
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File png = new File(System.getProperty("screen", "editor.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
