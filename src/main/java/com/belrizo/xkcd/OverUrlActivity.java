package com.belrizo.xkcd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrizo.xkcd.comic.ComicActivity;
import com.belrizo.xkcd.comic.ExplainActivity;
import com.belrizo.xkcd.whatif.WhatifActivity;

import java.util.List;

/**
 * Starts the corresponding activity (ComicActivity, WhatifActivity or ExplainActivity)
 * when a link to xkcd.com, what-if.xkcd.com or explainxkcd.com is given.
 */
public class OverUrlActivity extends Activity {
    /**
     * Has no UI. It forwards to the matching activity, if the link can be mapped, and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent target = null;
        Uri uri = intent.getData();

        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();

        if (   "xkcd.com".equals(host)
            || "m.xkcd.com".equals(host)
            || "www.xkcd.com".equals(host)) {
            if (segments.size() >= 1) {
                String s = segments.get(0);
                try {
                    // Every non-digit is removed, so a first segment of "1234" gives comic 1234. A
                    // segment with no digits, or one too large for an int, throws
                    // NumberFormatException and leaves target null.
                    int idToGo = Integer.parseInt(s.replaceAll("\\D+", ""));
                    target = new Intent(this, ComicActivity.class);
                    target.putExtra("comicID", idToGo);
                } catch (NumberFormatException e) {
                }
            }
        }
        else if (   "what-if.xkcd.com".equals(host)
                 || "whatif.xkcd.com".equals(host)) {
            if (segments.size() >= 1) {
                String s = segments.get(0);
                try {
                    int idToGo = Integer.parseInt(s.replaceAll("\\D+", ""));
                    target = new Intent(this, WhatifActivity.class);
                    target.putExtra("whatifID", idToGo);
                } catch (NumberFormatException e) {
                }
            }
        }
        else if (   "www.explainxkcd.com".equals(host)
                 || "explainxkcd.com".equals(host)) {
            // Three segments: the ID is in the third, as in "1234:_Title". Only the first digits
            // count, so "1234:_Title_2" gives 1234. Two segments: the ID is read from the "title"
            // query parameter.
            String numberContainer = null;
            if (segments.size() >= 3) {
                numberContainer = segments.get(2);
            } else if (segments.size() >= 2) {
                numberContainer = uri.getQueryParameter("title");
            }
            if (numberContainer != null) {
                try {
                    int idToGo = Integer.parseInt(numberContainer.replaceFirst("^\\D*(\\d+).*", "$1"));
                    target = new Intent(this, ExplainActivity.class);
                    target.putExtra("comicID", idToGo);
                } catch (NumberFormatException e) {
                }
            }
        }

        // Unrecognized hosts or unparsable IDs start nothing; either way this activity finishes.
        if (target != null)
            startActivity(target);
        finish();
    }
}
