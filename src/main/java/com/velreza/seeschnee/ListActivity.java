/*
 * Shows a searchable list of places from dbAdapter in a mode held in content: "favorites",
 * "region", "region_places", or all places for any other value. refreshList loads the list for
 * that mode and settings.mode, installs a new ListAdapter and rewires the search box to filter it.
 * Tapping a region switches to "region_places" and reloads in place, and back undoes that step;
 * tapping a place opens DetailActivity with its id.
 */
package com.velreza.seeschnee;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

public class ListActivity extends Base implements AdapterView.OnItemClickListener  {
    
	private String content;    
	/**
	 * Region name read only in "region_places" mode; set on drill-down and cleared again by the
	 * back key.
	 */
	private String region;    
	
	private ListView list;
	private EditText search;
	private TextWatcher searchWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setContentView(R.layout.list);
        super.onCreate(savedInstanceState);
        
        setHeadTitle(getIntent().getStringExtra("title"));
        
        content = getIntent().getStringExtra("content");
        if (content==null) content="places";
        
        this.list = (ListView) findViewById(R.id.list);
        this.search = (EditText) findViewById(R.id.search);
        
        list.setOnItemClickListener(this);
        
        refreshList();
    }   
    
    @Override
    public void onResume(){
    	super.onResume();
        // Reloading on each resume re-reads the data with the current settings.mode, replacing the
        // list built in onCreate.
        initView();
    }
    
    @Override
    public void initView(){
    	refreshList();	
    }
    
    /**
     * Called on every resume and drill-down; each call replaces the search field's text watcher
     * with one that filters the new adapter.
     */
    private void refreshList(){
    
    	updateStyle();
        if (content.equals("favorites")) initModeButton();
        
        List<Place> listData;
        if      (content.equals("favorites")) listData = dbAdapter.getFavorites(settings.mode);
        else if (content.equals("region")) listData = dbAdapter.getRegions(settings.mode);
        else if (content.equals("region_places")) listData = dbAdapter.getPlaces(settings.mode, true, region);
        else listData = dbAdapter.getPlaces(settings.mode, true);

        final ListAdapter adapter = new ListAdapter(this, listData);
        list.setAdapter(adapter);
        
        // The old watcher still filters the previous adapter, so it is detached first; otherwise
        // every refresh would add one more watcher to the search box.
        search.removeTextChangedListener(searchWatcher);
        search.addTextChangedListener(searchWatcher = new TextWatcher() { 
        	
        	@Override 
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
        	@Override 
        	public void onTextChanged(CharSequence s, int start, int before, int count) {  
        		adapter.getFilter().filter(s.toString());  
			} 
        	@Override 
        	public void afterTextChanged(Editable s) {} 
        }); 
	    
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    	
    	// The Place comes from the row's tag, not from pos; header rows made by the filter have
    	// type "section" and match neither branch, so tapping them does nothing.
    	Place p = (Place) v.getTag();
    	
    	if(p.getType().equals("region")){
    		
    		content = "region_places";
    		region = p.getName();
    		refreshList();
    		
    	} else if(p.getType().equals("place")){
    	
	    	Intent detail = new Intent (this, DetailActivity.class);
			detail.putExtra("place", p.getId());
	    	startActivity(detail);
	    	
    	}
    }
     
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		
		boolean superResult = true;
		
		// In "region_places" mode back returns to the region list and consumes the key by
		// returning true; every other key, and back in any other mode, goes to Base.
		if (keyCode == KeyEvent.KEYCODE_BACK && content.equals("region_places")) {
			
			content = "region";
			region = null;
			refreshList();
					
		} else {  
		
			superResult = super.onKeyDown(keyCode, event); 
		
		}
		
		return superResult;
	}
    
    
}
