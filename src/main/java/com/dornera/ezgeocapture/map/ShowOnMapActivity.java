/*
 * Shows the images passed in the intent as markers on a Google map. onCreate reads the image list
 * from the CaseData bundle and asks for the map asynchronously; onResume asks again until
 * onMapReady has stored the map. onMapReady sets up the map once, reads GPS tags from each image
 * file's EXIF data, adds a marker per located image and moves the camera to each in turn. The
 * options menu switches the map type once the map exists, and ReverseGeocodingTask looks up an
 * address and adds an azure marker using the shared latLng and markerOptions fields.
 */
package com.dornera.ezgeocapture.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.utils.GeoExifData;
import com.dornera.ezgeocapture.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShowOnMapActivity extends AppCompatActivity implements OnMapReadyCallback {
	/**
	 * Filled in onCreate from the intent; when it stays null, onMapReady adds no markers.
	 */
	List<ImageObject> imgList;
	private GoogleMap googleMap;

	/**
	 * Coordinates of the image being placed, in decimal degrees.
	 */
	private double m_latitude;// latitude
	private double m_longitude;// longitude

	Toolbar mToolbar;
	/**
	 * Read by ReverseGeocodingTask.onPostExecute; set only when onMapReady finds an image with GPS
	 * tags.
	 */
	MarkerOptions markerOptions;
	LatLng latLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showonmap);

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// If CaseData is absent, the exception that follows is caught below and imgList
				// stays null.
				Bundle b = bundle.getBundle("CaseData");
				imgList = (ArrayList<ImageObject>) b.getSerializable("imgList");
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		initToolbar();
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * function to load map If map is not created it will create it for you
	 */
	private void initilizeMap() {
		// googleMap is set only in onMapReady, so until then each resume asks for the map again;
		// onMapReady sets it up once.
		if (googleMap == null) {
			
			// Found by the layout's map id; getMapAsync later calls onMapReady on this activity.
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
			
		}
	}

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("ViewOnMap");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Adds the map-type entries handled in onOptionsItemSelected.
		inflater.inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A map type picked before the map is ready has no map to change.
		if (googleMap == null && item.getItemId() != android.R.id.home) {
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();

			return true;
		case R.id.normal_map:
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			return true;
		case R.id.hybrid_map:
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			return true;
		case R.id.satellite_map:
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			return true;
		case R.id.terrain_map:
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// onCreate and onResume may both ask before the first answer: the map is set up once.
		if (googleMap != null) {
			return;
		}
		// Stored first, so later resumes skip getMapAsync and the menu can change the map type.
		googleMap = map;
		// to set the map type to normal.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// to make the my location enabled
		googleMap.setMyLocationEnabled(true);

		// traffic view of the City
		googleMap.setTrafficEnabled(true);

		googleMap.setIndoorEnabled(true);
		googleMap.setBuildingsEnabled(true);
		
		if (imgList != null && imgList.size() > 0) {
			
			// Each image is handled on its own: an exception on one file skips only that image.
			for (int i = 0; i < imgList.size(); i++) {

				ExifInterface exifInterface = null;
				try {
					// The path is home directory, case id, then image name, for example
					// home/C12/img1.jpg.
					exifInterface = new ExifInterface(Utils.getHomeDirectoryPath() + File.separator
							+ imgList.get(i).getCaseId() + File.separator + imgList.get(i).getImageName());
					
					// Both GPS tags must exist before GeoExifData is built; otherwise a toast
					// reports that the image has no location.
					if ((exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
							&& (exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)) {
						GeoExifData geoExifData = new GeoExifData(exifInterface);
						// GeoExifData gives millionths of a degree, so 17385044 becomes 17.385044.
						m_latitude = geoExifData.getLatitudeE6() / 1E6;
						m_longitude = geoExifData.getLongitudeE6() / 1E6;
						// Drawing marker on the map
						
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng = new LatLng(m_latitude, m_longitude)));
						// Each located image moves the camera and starts a zoom to level 12 over
						// 2000 ms, so the last located image ends in view.
						googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
						// Sets the field for ReverseGeocodingTask; the marker below uses a
						// separate local MarkerOptions.
						markerOptions = new MarkerOptions();

						// adding marker
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(new LatLng(m_latitude, m_longitude));
						// Adds one default marker per located image.
						googleMap.addMarker(markerOptions.position(new LatLng(m_latitude, m_longitude)));


					}else{
						Toast.makeText(ShowOnMapActivity.this,
								"No location data found, unable to view image on map.",
								Toast.LENGTH_SHORT)
								.show();

					}
				} catch (Exception ioe) {
					// images whose EXIF data cannot be read are skipped
				}

			}

		}

		// Enable / Disable zooming controls
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// Info windows are drawn by a PopupAdapter built with this activity's layout inflater.
		googleMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));

	}
	
	/**
	 * Looks up an address for a LatLng in the background, then adds a marker showing it.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String>{
		Context mContext;
		
		public ReverseGeocodingTask(Context context){
	    	super();
	        mContext = context;
	     }

		@Override
		protected String doInBackground(LatLng... params) {
			Geocoder geocoder = new Geocoder(mContext);
	        double latitude = params[0].latitude;
	        double longitude = params[0].longitude;

	        List<Address> addresses = null;
	        String addressText = "";

	        try {
	            // Asks for at most one address; on IOException addresses stays null and the result
	            // is an empty string.
	            addresses = geocoder.getFromLocation(latitude, longitude,1);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        if (null != addresses && addresses.size() > 0) {
	            Address address = addresses.get(0);
	            
	            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
		            addressText += addresses.get(0).getAddressLine(i) + "\n";
	            }
	            addressText+= address.getCountryName();
	        }

	        return addressText;
		}
		
		@Override
		protected void onPostExecute(String addressText) {

	        // Runs on the main thread and reuses the latLng and markerOptions fields set in
	        // onMapReady, so the marker lands on the last located image.
	        markerOptions.position(latLng);
	        markerOptions.title("Address");
	        markerOptions.snippet(addressText);
	        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

	        googleMap.addMarker(markerOptions);



		}
	}


}
