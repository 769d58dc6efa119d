package com.belrizo.xkcd;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belrizo.xkcd.comic.ComicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest extends AppHarness {

	@Test
	public void opensNewestComic() {
		ComicActivity a = Robolectric.buildActivity(ComicActivity.class).setup().get();
		TextView heading = a.findViewById(R.id.heading);
		waitFor("heading", () -> "Graph Theory".equals(heading.getText().toString()));
	}
}
