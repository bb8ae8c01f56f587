/*
 * Binds a list of Place objects to ListView rows and filters them by name prefix. A Place whose
 * name starts with "SECTION_" is a header row, drawn without that prefix in its own layout. On the
 * first query the filter copies the full list into mOriginalValues, and every query rebuilds
 * arrayList from that copy, inserting a header whenever the first letter of the matches changes.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter implements Filterable{  
	  
    LayoutInflater inflater;  
    /**
     * Null until the first filter run, then kept for the adapter's life, so every later query,
     * including clearing the search, works from that snapshot.
     */
    List<Place> mOriginalValues;
    List<Place> arrayList;  
    Filter filter;
      
    public ListAdapter(Context context, List<Place> arraylist) {  
  
        this.arrayList = arraylist;  
             
        inflater = LayoutInflater.from(context);  
  
    }  
      
    public int getCount() {  
        return arrayList.size();  
    }  
      
    public Object getItem(int position) {  
        return position;  
    }  
      
    public long getItemId(int position) {  
        return position;  
    }  
    
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int pos){
		
		int type = 0;
		Place p = arrayList.get(pos);
		// A name beginning with "SECTION_" makes the row type 1; all others are type 0, the two
		// types declared by getViewTypeCount.
		if (p.getName().startsWith("SECTION_")) type = 1;
		return type;
			
	}  
  
    public View getView(final int position, View convertView, ViewGroup parent) {

    	int type = getItemViewType(position);
    	final Place p = arrayList.get(position);
    	
        // A recycled view is reused as is; ListView only passes back views of the type
        // getItemViewType gave for this position, so its layout already fits.
        if (convertView == null) {  
        	if (type == 1) convertView = inflater.inflate(R.layout.list_item_section, null);
        	else convertView = inflater.inflate(R.layout.list_item, null);
        }  
  
        String s = type == 1 ? p.getName().replace("SECTION_", "") : p.getName();
        
        ((TextView) convertView.findViewById(R.id.text1)).setText(s);
        ((TextView) convertView.findViewById(R.id.text1)).setTag(p);
        
        return convertView;  
    }
    
    @Override
    public Filter getFilter() {

        if (filter == null) filter = new Filter() {

    		@SuppressWarnings("unchecked")
			@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) {
                    
            	// publishResults runs on the UI thread, so arrayList is replaced there and the
            	// list is told to redraw with the new count.
            	arrayList = (List<Place>) results.values;
                notifyDataSetChanged();
        	
            }

            @Override
    		protected FilterResults performFiltering(CharSequence constraint) {
                    
        		FilterResults results = new FilterResults();
        		List<Place> FilteredArrList = new ArrayList<Place>();

        		if (mOriginalValues == null) {
        			// performFiltering runs on a worker thread; the snapshot is whatever arrayList
        			// holds at the first query, which is the full data as long as no filter has
        			// run yet.
        			mOriginalValues = new ArrayList<Place>(arrayList); 
        		}

        		//null Constraint: return everything
        		if (constraint == null || constraint.length() == 0) {

        			results.count = mOriginalValues.size();
        			results.values = mOriginalValues;
        		
                } else {
        			// names beginning with the search string, grouped under letter sections
        			CharSequence c = constraint.toString().toLowerCase();
        			String lastSection = "";
        			for (int i = 0; i < mOriginalValues.size(); i++) {
        				
        				Place data = mOriginalValues.get(i);

        				// Existing headers are dropped and rebuilt from the matches: with query
        				// "a" and [SECTION_A, Altaussee, Attersee, SECTION_B, Bodensee] the result
        				// is [SECTION_A, Altaussee, Attersee], with one header because both
        				// matches start with A.
        				if(!data.getName().startsWith("SECTION_")) {
        					 if (data.getName().toLowerCase().startsWith(c.toString())) {
        						// The match ignores case, and the header letter is upper-cased, so
        						// "altaussee" and "Attersee" share header A.
        						String currentSection = data.getName().substring(0, 1).toUpperCase();
        						if(!currentSection.equals(lastSection)){
        							Place section = new Place();
        							section.setName("SECTION_" + currentSection);
        							section.setType("section");
        							FilteredArrList.add(section);
        						}
        						lastSection = currentSection;
        						
            					FilteredArrList.add(data);
        					 }
        				}
        			}

        			//set result
        			results.count = FilteredArrList.size();
        			results.values = FilteredArrList;

        		}

        		return results;
            }

        };

        return filter;
    }
    
    
    private class ViewHolder{
    	TextView textView;
    } 
    
}
