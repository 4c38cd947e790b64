/*
 * Runs the house search form: onCreate binds two text fields and four spinners, fills the spinners
 * with fixed Price, Soort and Sort lists, wires the search, find-location and map buttons, and
 * restores the last form state from shared preferences, which onPause writes back. Search and map
 * both run validateForm first and go on only if the place field is filled. Each then starts
 * another activity: doSearch passes a query URL built from the selections, and doMap passes the
 * place text and the selected type. The find-location button starts an activity for a result, and
 * the returned city is copied into the place field.
 */
package com.evreren.tfondo.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evreren.tfondo.client.map.HouseEntry;

import java.util.ArrayList;

public class Main extends MyView {
	private final String TAG = "Main";

	EditText etplaats;
	EditText etadres;
	TextView tverror;

	Spinner spmin; // minprice
	Spinner spmax; // maxprice
	Spinner spsoort; // soort
	Spinner spsort; // sort order

	private SharedPreferences prefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, TAG, "Search Houses", R.layout.main,
				R.drawable.search);

		etplaats = Utils.getEditText(this, R.id.etplaats);
		etadres = Utils.getEditText(this, R.id.etadres);
		tverror = Utils.getTextView(this, R.id.tverror);
		tverror.setVisibility(View.GONE);

		spmin = Utils.getSpinner(this, R.id.spmin);
		spmax = Utils.getSpinner(this, R.id.spmax);
		spsoort = Utils.getSpinner(this, R.id.spsoort);
		spsort = Utils.getSpinner(this, R.id.spsort);

		// min price spinner
		ArrayList<Price> prices = new ArrayList<Price>(20);
		// Each value goes unchanged into the min or max query parameter in doSearch; the label is
		// what the spinner shows, through Price.toString.
		prices.add(new Price(0, "0"));
		prices.add(new Price(50000, "50000"));
		prices.add(new Price(75000, "75000"));
		prices.add(new Price(100000, "100000"));
		prices.add(new Price(125000, "125000"));
		prices.add(new Price(150000, "150000"));
		prices.add(new Price(175000, "175000"));
		prices.add(new Price(200000, "200000"));
		prices.add(new Price(225000, "225000"));
		prices.add(new Price(250000, "250000"));
		prices.add(new Price(275000, "275000"));
		prices.add(new Price(300000, "300000"));
		prices.add(new Price(325000, "325000"));
		prices.add(new Price(350000, "350000"));
		prices.add(new Price(375000, "375000"));
		prices.add(new Price(400000, "400000"));
		prices.add(new Price(450000, "450000"));
		prices.add(new Price(550000, "550000"));
		prices.add(new Price(600000, "600000"));
		prices.add(new Price(650000, "650000"));
		prices.add(new Price(700000, "700000"));
		prices.add(new Price(750000, "750000"));
		prices.add(new Price(800000, "800000"));
		prices.add(new Price(900000, "900000"));
		prices.add(new Price(1000000, "1000000"));
		prices.add(new Price(1250000, "1250000"));
		prices.add(new Price(1500000, "1500000"));
		prices.add(new Price(2000000, "2000000"));

		// getAdapter returns the spinner's general adapter type, so the cast back to ArrayAdapter
		// is needed to set the drop-down layout.
		spmin
				.setAdapter(new ArrayAdapter<Price>(this,
						android.R.layout.simple_spinner_item, prices));
		((ArrayAdapter<Price>) spmin.getAdapter())
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// max price spinner
		ArrayList<Price> maxprices = new ArrayList<Price>(20);
		// The max list repeats every min price and adds one entry at the end, so it is one longer
		// than the min list: 28 prices plus the sentinel gives 29 entries.
		maxprices.addAll(prices);
		// Price -1 marks no upper limit and is sent as max=-1 in the search query.
		maxprices.add(new Price(-1, "Geen maximum"));
		spmax
				.setAdapter(new ArrayAdapter<Price>(this,
						android.R.layout.simple_spinner_item, maxprices));
		((ArrayAdapter<Price>) spmax.getAdapter())
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// soort spinner
		ArrayList<Soort> soorten = new ArrayList<Soort>(20);
		// The soort value of the chosen entry is sent as the ht parameter by doSearch and as the
		// type extra by doMap.
		soorten.add(new Soort(HouseEntry.TYPE_ALL, "Woonhuis en/of appartement"));
		soorten.add(new Soort(HouseEntry.TYPE_WOONHUIS, "Woonhuis"));
		soorten
				.add(new Soort(HouseEntry.TYPE_APPARTEMENT,
						"Appartement"));
		soorten.add(new Soort(HouseEntry.TYPE_GARAGE, "Garage"));
		soorten.add(new Soort(HouseEntry.TYPE_BOUWGROND, "Bouwgrond"));
		spsoort
				.setAdapter(new ArrayAdapter<Soort>(this,
						android.R.layout.simple_spinner_item, soorten));
		((ArrayAdapter<Soort>) spsoort.getAdapter())
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// sort spinner
		ArrayList<Sort> sorts = new ArrayList<Sort>(20);
		// These codes are sent as the st parameter; with no saved choice, index 0 is selected,
		// which is A-Z with code 2.
		sorts.add(new Sort(2, "A-Z"));
		sorts.add(new Sort(1, "Datum"));
		spsort
				.setAdapter(new ArrayAdapter<Sort>(this,
						android.R.layout.simple_spinner_item, sorts));
		((ArrayAdapter<Sort>) spsort.getAdapter())
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		etplaats.setText("lith");

		Button butsearch = Utils.getButton(this, R.id.butsearch);
		butsearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});

		ImageButton butfindloc = Utils.getImageButton(this, R.id.butfindloc);
		butfindloc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doFindLoc();
			}
		});

		ImageButton butmap = Utils.getImageButton(this, R.id.butmap);
		butmap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doMap();
			}
		});

		// Mode 0 is private mode; onPause writes the same keys that are read below.
		prefs = getSharedPreferences(Constants.PREFNAME, 0);

		etplaats.setText(prefs.getString("plaats", ""));
		etadres.setText(prefs.getString("adres", ""));
		// Positions are stored, not prices, so inserting or reordering list entries changes which
		// value a saved position selects.
		spmin.setSelection(prefs.getInt("min", 0));
		// The default is the last max entry, the -1 no-maximum sentinel at index 28.
		spmax.setSelection(prefs.getInt("max", maxprices.size() - 1));
		spsoort.setSelection(prefs.getInt("soort", 0));
		spsort.setSelection(prefs.getInt("sort", 0));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so the form reopens with the same text and selections; commit
		// writes synchronously.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("plaats", etplaats.getText().toString());
		ed.putString("adres", etadres.getText().toString());
		ed.putInt("min", spmin.getSelectedItemPosition());
		ed.putInt("max", spmax.getSelectedItemPosition());
		ed.putInt("soort", spsoort.getSelectedItemPosition());
		ed.putInt("sort", spsort.getSelectedItemPosition());
		ed.commit();
	}

	/**
	 * Opens the map for the typed place. The place text is passed both inside a House and as the
	 * address extra, and fromsearch is set to true.
	 */
	void doMap() {
		if (!validateForm())
			return;

		Intent i = new Intent(this, HouseMapView.class);
		String adres = etplaats.getText().toString();
		i.putExtra("house", new House("", adres, ""));
		i.putExtra("address", adres);
		i.putExtra("fromsearch", true);
		i.putExtra("type", ((Soort) spsoort.getSelectedItem()).soort);
		startActivity(i);
	}

	void doSearch() {
		if (!validateForm())
			return;

		// Builds the query in a fixed order: text fields are URL-encoded, prices and codes are
		// plain numbers, o and pb are fixed at 1, and sb and sm are sent empty. Example: with min
		// at 50000 and max on the sentinel, the query holds min=50000&max=-1.
		StringBuffer buf = new StringBuffer();
		buf.append("loc=" + Utils.urlEncode(etplaats.getText().toString()));
		buf.append("&str=" + Utils.urlEncode(etadres.getText().toString()));
		buf.append("&o=1");
		buf.append("&pb=1");
		buf.append("&min=" + ((Price) spmin.getSelectedItem()).price);
		buf.append("&max=" + ((Price) spmax.getSelectedItem()).price);
		buf.append("&sb=");
		buf.append("&st=" + ((Sort) spsort.getSelectedItem()).sort);
		buf.append("&ht=" + ((Soort) spsoort.getSelectedItem()).soort);
		buf.append("&sm=");
		String url = "http://m.funda.nl/Default.aspx?" + buf.toString();

		// The full URL goes to HousesView under the url extra; startActivity runs through MyView,
		// which calls putVarsInIntent first.
		Intent i = new Intent(this, HousesView.class);
		i.putExtra("url", url);
		startActivity(i);
	}

	void doFindLoc() {
		Intent i = new Intent(this, FindLocView.class);
		// The result comes back in onActivityResult under request code FINDLOC.
		startActivityForResult(i, FINDLOC);
	}

	private final int FINDLOC = 100;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the find-location screen is handled, and its city extra
		// replaces the place text.
		if (requestCode == FINDLOC && resultCode == Activity.RESULT_OK) {
			String str = data.getStringExtra("city");
			etplaats.setText(str);
		}
	}

	/**
	 * Clears only the two text fields; the spinner selections stay.
	 */
	@Override
	public void doRefresh() {
		etplaats.setText("");
		etadres.setText("");
	}

	/**
	 * When the trimmed place is empty, the collected messages are shown in tverror and false is
	 * returned, so a place of only spaces also fails. Otherwise tverror is hidden and true is
	 * returned.
	 */
	boolean validateForm() {
		String plaats = etplaats.getText().toString().trim();

		ArrayList<String> errors = new ArrayList<String>(5);
		if (plaats.length() == 0) {
			errors.add("Plaats is vereist.");
		}

		if (errors.size() != 0) {
			StringBuffer buf = new StringBuffer("De volgende fouten zijn gevonden:\n");
			for (String error : errors) {
				buf.append("- " + error + "\n");
			}
			// trim drops the newline after the last message.
			tverror.setText(buf.toString().trim());
			tverror.setVisibility(View.VISIBLE);

			return false;
		} else {
			tverror.setVisibility(View.GONE);
			return true;
		}
	}

	/**
	 * Every task result that reaches this screen is passed to Utils.unknownResultFromTask, because
	 * none is handled here.
	 */
	public void resultFromTask(String id, Result result) {
		Utils.unknownResultFromTask(this, id, result);
	}
}
