/*
 * Builds MainActivity through Robolectric's full lifecycle, checks a few views looked up by id,
 * then walks the window's whole view tree to gather the texts that are actually visible. The same
 * tree is then measured, laid out and drawn at a fixed pixel size into a bitmap, which is saved as
 * PNG. The NATIVE graphics mode makes that Canvas draw real pixels, so the saved picture shows the
 * screen as rendered.
 */
package net.talrozo.mypets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: on a fresh install MainActivity shows the home screen with its no-pet text and
 * the drawer's items. It prints the texts on the screen and writes a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {

    @Test
    public void freshInstallShowsHomeScreenAndDrawer() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the layout is inflated
        // and attached before any findViewById call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_pet).getVisibility());
        assertEquals("My Pets", text(activity, R.id.navigation_drawer_my_pets_title));
        assertEquals("Photo Diary", text(activity, R.id.navigation_drawer_photo_diary_title));
        assertEquals("Reminders", text(activity, R.id.navigation_drawer_reminders_title));

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);
        // Links the tree walk to a view already found by id: if an ancestor of no_pet were not
        // VISIBLE, the walk would skip it and this would fail.
        assertTrue(texts.contains(text(activity, R.id.no_pet)));

        // EXACTLY specs force the decor view to the bitmap's 1080 by 1920 size, whatever the dp
        // qualifier gives. Drawing needs both measure and layout done first.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path from the working directory; FileOutputStream does not create folders, so
        // target/ must already exist.
        File png = new File("target/screen-home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, a parent before its children in child order. Any view not VISIBLE ends its
     * whole subtree, even where children are VISIBLE themselves. Empty texts are skipped, and
     * repeated texts are kept.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
