/*
 * Reuses the comic preferences screen but inflates the article menu, sends up navigation and the
 * article entry to WhatifActivity.launchHome, and passes every other item to the parent class.
 */
package com.belrizo.xkcd.whatif;

import android.view.Menu;
import android.view.MenuItem;

import com.belrizo.xkcd.R;

public class PreferencesActivity extends com.belrizo.xkcd.comic.PreferencesActivity {
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_whatif, menu);
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same rule as the list screen: at the task root, going up opens the article home
                // instead of finishing.
                if(isTaskRoot()){
                    WhatifActivity.launchHome(this);
                } else {
                    finish();
                }
                break;
            case R.id.menu_whatif:
                WhatifActivity.launchHome(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }	

}
