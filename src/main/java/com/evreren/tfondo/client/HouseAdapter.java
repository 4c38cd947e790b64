/*
 * Binds a list of House objects to rows. Each row is a HouseView that inflates the houseitem
 * layout and shows the address and price. A recycled row is bound to the new House instead of
 * being inflated again. setHouses replaces the whole list and notifies observers.
 */
package com.evreren.tfondo.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HouseAdapter extends ArrayAdapter<House> {
	Context context;
	private LayoutInflater mInflater;
    final String TAG = "HouseAdapter";
    int resource;

    public HouseAdapter(Context _context,  List<House> Items) {
        super(_context, R.layout.houseitem, Items);
        context = _context;
        mInflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View v;
		House h = getItem(position);
		// A recycled view of another type is not reused; a new HouseView is built instead.
		if (convertView != null && convertView instanceof HouseView) {
			v = convertView;
			((HouseView)v).setHouse(h);    		
		} else {
			v = new HouseView(super.getContext(), h);
		}
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
 
    public void setHouses(List<House> houses) {
    	// Clearing first leaves the adapter holding exactly the given houses, in order.
    	clear();
    	for (House h : houses)
        	this.add(h);
    	notifyDataSetChanged();
    }
    class HouseView extends LinearLayout 
    {
    	TextView tvadres;
    	TextView tvprijs;
    	
    	public HouseView(Context context, House h) {
			super(context);
			mInflater.inflate(R.layout.houseitem, this, true);
			tvadres = (TextView) findViewById(R.id.tvadres);
			tvprijs = (TextView) findViewById(R.id.tvprijs);
			setHouse(h);
		}

    	public void setHouse(House h) {
    		tvadres.setText(h.getAdres());
    		tvprijs.setText(h.getPrijs());
    	}
		
    }
}
