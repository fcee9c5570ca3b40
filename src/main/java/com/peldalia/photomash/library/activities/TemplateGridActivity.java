/*
 * Lets the user pick a collage template from a list whose rows each hold several thumbnails, with
 * the user's saved templates first and three bundled resource templates last. onCreate builds the
 * row adapter on a background task, then installs it and hides the progress bar. Each build pairs
 * template files with thumbnail files by name prefix and splits the pairs into rows sized to the
 * screen width. A tap either deletes a saved template when editing mode is on, or finishes with
 * the chosen template in the result Intent.
 */
package com.peldalia.photomash.library.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.baseclasses.BaseListActivity;
import com.peldalia.photomash.library.templates.ApplicationDirectory;
import com.peldalia.photomash.library.templates.LazyBitmapLoader;
import com.peldalia.photomash.library.templates.RowAdapter;
import com.peldalia.photomash.library.templates.TemplateAdapter;
import com.peldalia.photomash.library.templates.TemplatePair;

import java.util.ArrayList;

public class TemplateGridActivity extends BaseListActivity {
    
    /**
     * Defaults only; onCreate overwrites both from the template_padding dimension before any row
     * is built.
     */
    private int TEMPLATE_PADDING = 10;
    private int TEMPLATE_LAYOUT_PADDING = 20;
    private boolean isEditingEnabled = false;
    private TemplateAdapter mAdapter;
    private LazyBitmapLoader mBitmapLoader;
    
    public class Template {
        int image;
        public Template(int imageRef) {
            image = imageRef;
        }
    }
    
    public static final String TEMPLATE_RETURNED = "template_returned";
    public static final String APP_TEMPLATE_RETURNED = "app_template_returned";
    /**
     * Grid metrics written by each createTemplateAdapter build and read only there.
     */
    int width;
    int numImages;
    float imgWidth;
    int numberPerRow;
    int numRows;
    int remainder;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_browser);
        // uiHandler is a field initializer, so it already exists here although it is declared
        // further down; it is made during construction on the main thread, which gives the loader
        // a main-thread Handler.
        mBitmapLoader = new LazyBitmapLoader(uiHandler);
        
        // The cast binds before the multiply, so a dimension of 5.5 px becomes 5 and then 10, and
        // the layout padding becomes 20.
        TEMPLATE_PADDING = (int)getResources().getDimension(R.dimen.template_padding) * 2;
        TEMPLATE_LAYOUT_PADDING = TEMPLATE_PADDING * 2;
        
        lView = getListView();
       
        // Listing the template files runs off the main thread; mAdapter stays null until the task
        // finishes.
        new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				mAdapter = createTemplateAdapter();
				return null;
			}
			
			protected void onPostExecute(Void v) {
	            // Runs on the main thread, so it may touch views; the editing flag is copied in
	            // because the menu may have flipped it during loading.
	            findViewById(R.id.progressBar1).setVisibility(View.GONE);
	            mAdapter.setEditingEnabled(isEditingEnabled);
	            setListAdapter(mAdapter);
	            // Lets focusable views inside a row take focus and clicks, rather than the row as
	            // a whole.
	            lView.setItemsCanFocus(true);
			}
			
        }.execute();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mBitmapLoader.shutdownNow();
    }
    
    Handler uiHandler = new Handler();
    
    /**
     * Also called from onClick after a deletion, to rebuild the whole list from the files left on
     * disk.
     */
    private TemplateAdapter createTemplateAdapter() {
    	Log.d("photomash", "EDITING: " + this.isEditingEnabled);
        ArrayList<String> thumbnails = ApplicationDirectory.getThumbnailFiles(TemplateGridActivity.this);
        ArrayList<String> templates = ApplicationDirectory.getTemplateFiles(TemplateGridActivity.this);

        ArrayList<TemplatePair> pairList = new ArrayList<TemplatePair>();
        
        // go through and pair templates with thumbnails
        if ((templates != null) && (thumbnails != null)) {
		    for (int i = 0; i < templates.size(); i++) {
		    	String tempDate = templates.get(i);
		    	// A template is keyed by its text before "temp" and a thumbnail by its text before
		    	// "thumb", so "42temp.png" and "42thumb.png" both give "42" and pair up. The first
		    	// match wins; templates with no marker or no match are left out, and if either
		    	// list is null only bundled templates appear.
		    	if(tempDate.contains("temp")) {
		    		tempDate = templates.get(i).split("temp")[0];
			    	for (int j = 0; j < thumbnails.size(); j++) {
			    		String thumbDate = thumbnails.get(j);
			    		if(thumbDate.contains("thumb")) {
			    			thumbDate = thumbDate.split("thumb")[0];
			    			if (thumbDate.equals(tempDate)) {
			    				pairList.add(new TemplatePair(templates.get(i), thumbnails.get(j)));
			    				break;
			    			}
			    		}
			    	}
		    	}
		    }
        }
        
        // Bundled templates go after the saved ones, so numImages is at least three.
        createThumbsForAppTemplates(pairList);
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		numImages = pairList.size();
		imgWidth = 	ApplicationDirectory.THUMB_WIDTH +
					TEMPLATE_PADDING  + 
					TEMPLATE_LAYOUT_PADDING; 
		
		Log.d("photomash", "IMG Width: " + imgWidth);

		// Each cell needs the thumbnail width plus both paddings; a screen 480 wide with imgWidth
		// 150 gives 3 per row.
		numberPerRow = width/(int)imgWidth;
		// Rounded up below: 7 images at 3 per row give 2 full rows and remainder 1, so 3 rows.
		numRows = numImages/numberPerRow;
		remainder = numImages % numberPerRow; 
		// Necessary for non even numbers
		if (remainder != 0) {
			numRows ++;
		}
		
		Log.d("Template Browser", 
				"Window Width: " 		+ width + 
				" numImages: " 			+ numImages + 
				" imgWidth: " 			+ imgWidth + 
				" numberPerRow: " 		+ numberPerRow + 
				" numberOfRows: " 		+ numRows);

        ArrayList<RowAdapter> list = new ArrayList<RowAdapter>();
        TemplatePair[] pairs;
        RowAdapter row;

        // Every row takes numberPerRow pairs except a partial last row, which takes remainder
        // pairs; remove(0) consumes pairList in order, leaving it empty.
        for (int i = 0; i < numRows; i++) {
			if (i != numRows-1 || remainder == 0){//TODO: make this only add the remainders
				pairs = new TemplatePair[numberPerRow];
				for (int j = 0; j < numberPerRow; j++) {
					pairs[j] = pairList.remove(0);
				}
			}
			else {
				pairs = new TemplatePair[remainder];
				for (int j = 0; j < remainder; j++) {
					pairs[j] = pairList.remove(0);
				}
			}
		    row = new RowAdapter(this,pairs, numberPerRow, remainder);
		    list.add(row);
		}
        
        return new TemplateAdapter(this, 0, list, mBitmapLoader);
    }
    
    private ListView lView;
    
    public void onClick(View v){
		Log.d("photomash", "Click!");
		// Every clickable view must carry its TemplatePair as its tag.
		TemplatePair buttonPair = (TemplatePair)v.getTag();
		// Bundled templates can't be deleted; in editing mode a tap on one still selects it and
		// closes the screen.
		if (this.isEditingEnabled && !buttonPair.isAppTemplate()) {
			Log.d("photomash", "Deleting Template");

			ApplicationDirectory.deleteFileFromDirectory(TemplateGridActivity.this, buttonPair.getTemplateFilePath());
			ApplicationDirectory.deleteFileFromDirectory(TemplateGridActivity.this, buttonPair.getThumbnailFilePath());
			
			// A new adapter starts without the editing flag, so it is set again before being
			// installed.
			mAdapter = createTemplateAdapter();
			mAdapter.setEditingEnabled(isEditingEnabled);
			setListAdapter(mAdapter);//TODO: <-- likely better way to do this
			lView.invalidateViews(); //Will remake the list
		}
		else {
			Log.d("photomash", "Template Selected");
			Intent data = new Intent();
			
			// Callers must check both extras: a bundled template comes back as its drawable
			// resource ID, a saved one as its file path.
			if (buttonPair.isAppTemplate()) {
				data.putExtra(APP_TEMPLATE_RETURNED, 
								buttonPair.getTemplateResourceID());
			} else {
				data.putExtra(TEMPLATE_RETURNED, 
							buttonPair.getTemplateFilePath());
			}
			
			setResult(RESULT_OK, data);
			finish();
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.templatebrowsermenu, menu);
    	MenuItem item = menu.findItem(R.id.template_browser_menu_edit);
    	item.setTitle(this.isEditingEnabled ? 
    			this.getString(R.string.stop_editing_templates) :
    			this.getString(R.string.edit_templates));
    	return true;
    }
        
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Refreshes the title whenever the menu is prepared, so it matches a flag changed since
    	// the menu was created.
    	MenuItem item = menu.findItem(R.id.template_browser_menu_edit);
    	item.setTitle(this.isEditingEnabled ? 
    			this.getString(R.string.stop_editing_templates) :
    			this.getString(R.string.edit_templates));
    	return true;
    }
    
    private void toggleEditing(MenuItem item) {
    	this.isEditingEnabled = !this.isEditingEnabled;
    	item.setTitle(this.isEditingEnabled ? 
    			this.getString(R.string.stop_editing_templates) :
    			this.getString(R.string.edit_templates));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.template_browser_menu_edit) {
    		toggleEditing(item);
    		// Before the list has loaded, onPostExecute hands the state to the new adapter.
    		if (this.mAdapter != null) {
    			this.mAdapter.setEditingEnabled(isEditingEnabled);
    			// Makes the visible rows redraw with the new editing state.
    			this.mAdapter.notifyDataSetChanged();
    		}
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    private void createThumbsForAppTemplates(ArrayList<TemplatePair> pairList) {
    	pairList.add(new TemplatePair(R.drawable.fps1, R.drawable.fps1_thumb));
    	pairList.add(new TemplatePair(R.drawable.fps2, R.drawable.fps2_thumb));
    	pairList.add(new TemplatePair(R.drawable.touchy, R.drawable.touchy_thumb));
    }
    
    public boolean isTablet() {
    	 Configuration conf = this.getResources().getConfiguration();
    	 // Masks out the screen size bits; large and extra-large both count as tablets.
    	 int sizeBit = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	 return (sizeBit == Configuration.SCREENLAYOUT_SIZE_XLARGE || sizeBit == Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
