/*
 * The test runs in order: StandIn starts first so the page's requests find their server, then the
 * page is built and its work finishes. Only after that are its texts printed and the screen
 * rendered.
 */
package com.norvodor.shuyou;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvodor.shuyou.ui.UiMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README "Start"): the host's part only. Starts the stand-in, builds the launcher screen in
 * Robolectric, prints the texts shown and writes the screen to target/main_page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowMainPage {

	@Test
	public void show() throws Exception {
		StandIn.start();
		UiMainPage page = Robolectric.buildActivity(UiMainPage.class).setup().get();
		// Sixty rounds of running the main looper, each followed by a 50 ms sleep, give background
		// requests about 3 s to answer and post their results.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = page.getWindow().getDecorView();
		print(screen);

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The folder comes from the shuyou.buildDir system property, defaulting to target, and
		// must exist before FileOutputStream can open the file.
		File png = new File(System.getProperty("shuyou.buildDir", "target"), "main_page.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// A view that is not shown, or wholly off screen, is skipped along with its subtree.
		// Visible groups are walked depth-first in child order.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
