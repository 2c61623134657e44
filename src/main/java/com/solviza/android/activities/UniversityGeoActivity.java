/*
 * Lets the user choose a school during signup by listing schools near the device's location.
 * onCreate starts the GeoMagic location source before initView runs the SmbGeoUniversityList task,
 * so a fix can be arriving while the task waits for one. The task builds the request on a
 * background thread, retries it and parses the reply; onPostExecute then installs a
 * UniversityAdapter and swaps the loading view for the list. There are three exits: confirming a
 * row, picking from UniversityActivity, or pressing the not-a-student button. Each one finishes
 * with RESULT_OK and a "SchoolData" extra.
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.UniversityModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.GeoMagic;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversityGeoActivity extends SolvizaListActivity {
    /**
     * Started in onCreate and onResume and stopped in onPause and onDestroy. The background task
     * polls it from another thread for the best location.
     */
    private GeoMagic geoMagic;
    
    private ArrayList<UniversityModel> universities  = null;
    private ArrayAdapter<UniversityModel> adapter    = null;
    /**
     * Written by UniversityAdapter.getView each time a row is bound, so it holds the last row
     * drawn, not the user's choice.
     */
    private UniversityModel universityModel;
    /**
     * Set in onListItemClick before the dialog is built. The Submit listener reads it later to
     * build the result.
     */
    private UniversityModel selectedUniversity;
    /**
     * Request code for UniversityActivity; onActivityResult acts only on this value.
     */
    protected static final int SUB_ACTIVITY_UNIVERSITY = 1;
    /**
     * Kept so the task's onPostExecute has a Context for its Toast.
     */
    private Context mContext;
    private SolvizaApplication solvizaApplication;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        solvizaApplication = getSolvizaApplication();
        mContext = this;
        
        // Started before initView so that location acquisition is already under way when the task
        // begins polling.
        geoMagic = new GeoMagic(this, "location");
        geoMagic.start();
        
        initView();
    }
    
    public void onDestroy() {
        super.onDestroy();
        this.geoMagic.stop();
    }

    public void onPause() {
        super.onPause();
        this.geoMagic.stop();
    }

    // Registers for updates when the Activity is in the foreground
    public void onResume() {
        super.onResume();
        // Restarts location updates that onPause stopped.
        this.geoMagic.start();
    }
    
    private void initView(){
        // The custom title must be requested before setContentView, or Android throws;
        // setFeatureInt must follow it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.university_geo_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_title_geo_universities);
        // The list stays hidden behind loadingView until this task's onPostExecute succeeds.
        new SmbGeoUniversityList().execute();
        Button uniButton = (Button) this.findViewById(R.id.button_See_All_Universities);
        uniButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UniversityGeoActivity.this, UniversityActivity.class);
                // The chosen school comes back through onActivityResult.
                startActivityForResult(intent, SUB_ACTIVITY_UNIVERSITY);
            }
        });
        
        Button buttonNotAStudent = (Button) this.findViewById(R.id.buttonNotAStudent);
        buttonNotAStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent(UniversityGeoActivity.this, SignupActivity.class);
                Bundle extras = new Bundle();
                // Uses the same extra key as the other two exits, so the caller always reads
                // "SchoolData", here with an empty string.
                extras.putString("SchoolData", "");
                data.putExtras(extras);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        
    }
    
    /**
     * Helper for accessing the model from the Adapter.
     * 
     * @param position The current position of the selected item.
     * @return UniversityModel The university relative to the selected item.
     */
    private UniversityModel getModel(int position) {
        // The cast holds because UniversityAdapter is the only adapter onPostExecute installs.
        return (((UniversityAdapter) getListAdapter()).getItem(position));
    }
    
    /**
     * Passes the school picked in the full university list back to the
     * caller of this activity.
     * 
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes, and results other than RESULT_OK, leave this activity open.
        switch (requestCode) {
            case (SUB_ACTIVITY_UNIVERSITY): {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // The sub-activity's value is forwarded unchanged under the same key.
                    String data = extras.getString("SchoolData");
                    Intent result = new Intent(UniversityGeoActivity.this, SignupActivity.class);
                    Bundle resultExtras = new Bundle();
                    resultExtras.putString("SchoolData", data);
                    result.putExtras(resultExtras);
                    setResult(RESULT_OK, result);
                    finish();
                 }
                break;
            }
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedUniversity = getModel(position);
        
        // Define the look of the Dialog Box
        LayoutInflater factory = (LayoutInflater)
        this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog owns the view.
        final View inputView = factory.inflate(R.layout.school_pick_dialog, null);
        
        AlertDialog.Builder schoolPickDialogBuilder = new AlertDialog.Builder(this);
        schoolPickDialogBuilder.setView(inputView);
        
        schoolPickDialogBuilder.setMessage("Confirm School")
               .setCancelable(true)
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               })
               .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The result is a JSON string such as {"schoolName":"…","schoolCode":"…"}
                       // built from the selected model. If a put throws, any keys already added
                       // are still sent.
                       JSONObject jsonObject = new JSONObject();
                       try {
                            jsonObject.put("schoolName", selectedUniversity.getName());
                            jsonObject.put("schoolCode", selectedUniversity.getCode());
                       }catch(JSONException jsonException) {
                                jsonException.printStackTrace();
                       }
                       
                       Intent data = new Intent(UniversityGeoActivity.this, SignupActivity.class);
                       Bundle extras = new Bundle();
                       extras.putString("SchoolData", jsonObject.toString());
                       data.putExtras(extras);
                       setResult(RESULT_OK, data);
                       finish();
                   }
               });
        
        
        AlertDialog schoolPickDialog = schoolPickDialogBuilder.create();
        schoolPickDialog.show();
        
        // Looked up after show() so that the dialog's content view has been installed and the
        // label can be found.
        TextView schoolNameDialogLabel = (TextView) schoolPickDialog.findViewById(R.id.schoolNameDialogLabel);
        schoolNameDialogLabel.setText(selectedUniversity.getName());

    }
    
    /**
     * This asynctask grabs a list of nearby universities based on the users
     * current location
     */
    protected class SmbGeoUniversityList extends AsyncTask<Void, Void, ArrayList<UniversityModel>> {
        private Exception    mException;
        /**
         * Set only when every request attempt fails; onPostExecute shows it in preference to its
         * generic text.
         */
        private String       message;
        private Integer      mStatusCode;
        private HttpEntity  respEntity;
        
        JSONObject jObject;
        
        @Override
        protected void onPreExecute() {
            // Resets per-run state before doInBackground starts.
            mException  = null;
            mStatusCode = 0;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected ArrayList<UniversityModel> doInBackground(Void... loc) {
            
            try {
                
                // Fallback coordinates, sent when no location fix is available.
                String currentUserLat   = "32";
                String currentUserLong  = "-117";
                
                ArrayList<UniversityModel> universities = new ArrayList<UniversityModel>();
                
                // GPS is running in the background and we need it for this API
                // so wait till we get a lock on the lat/log
                int timeout = 0;
                // Waits up to three one-second sleeps for a fix. With timeout 0, 1 and 2 it
                // sleeps, and at 3 it stops, so the wait is about 3 s at most; it ends sooner once
                // a location appears.
                while (geoMagic.getBestLocation() == null && timeout < 3) {
                    if (timeout < 3) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    timeout++;
                }
                
                // update lat and lon with real user data if applicable
                if (geoMagic.isStarted() && geoMagic.getBestLocation() != null) {
                    currentUserLat  = Double.toString(geoMagic.getBestLocation().getLatitude());
                    currentUserLong = Double.toString(geoMagic.getBestLocation().getLongitude());
                }
                
                HttpClient httpClient = getSolvizaApplication().getHttpClient();
                HttpGet request = new HttpGet();
                
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.scheme(getString(R.string.base_scheme))
                    .authority(getString(R.string.host))
                    .path(getString(R.string.base_path)+"/schools/near")     
                    .appendQueryParameter("count", "10")
                    .appendQueryParameter("lat", currentUserLat)
                    .appendQueryParameter("lng", currentUserLong)
                    .appendQueryParameter("fullInfo", "True");

                Uri uri = uriBuilder.build();
                // HttpGet takes a java.net.URI, so the android Uri is converted through its string
                // form.
                request.setURI(new URI(uri.toString()));
                
                HttpResponse response = null;
                Integer attempts = 0;
                // attempts counts from 0 through 5, so there are up to six attempts with no
                // delay between them. Any IOException, including a socket timeout, leaves response
                // null and the loop tries again; a successful execute leaves the loop through
                // break.
                while (response == null && attempts <= 5) {
                    
                    try {
                        response = httpClient.execute(request);
                        break;
                    } catch (SocketTimeoutException e) {
                        // Dont do anything -- leave the try in a loop
                        response = null;
                    } catch (IOException e) {
                        response = null;
                    }
    
                    attempts++;
                }
                
                // Means we tried and tried and failed. Return a useful message to user
                if (response == null) {
                    message = "There was a problem with your connection. Please try again.";
                    throw new SolvizaException(message);
                } else {
                    response.getStatusLine();
                    mStatusCode = response.getStatusLine().getStatusCode();
                    respEntity = response.getEntity();
                }
    
                // Any status other than 200 returns null without setting message, so the user sees
                // the generic toast.
                if (mStatusCode == 200) {
                    String sEntity = EntityUtils.toString(respEntity);
                    
                    // Expects a body of the form {"Data":[{"Name":…,"Id":…},…]}. A missing key in
                    // any entry throws JSONException, and the whole list is dropped as null.
                    jObject = new JSONObject(sEntity);
                    JSONArray schoolArray = jObject.getJSONArray("Data");
                    for (int ib = 0; ib < schoolArray.length(); ib++) {
                        String schoolName = schoolArray.getJSONObject(ib).getString("Name");
                        String schoolCode = schoolArray.getJSONObject(ib).getString("Id");
                        
                        // The constructor takes the code first and the name second, the reverse of
                        // the JSON read order.
                        UniversityModel uni = new UniversityModel(schoolCode, schoolName);
                        universities.add(uni);
                    }
                    return universities;

                } else {
                    return null;
                }
    
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            } catch (SolvizaException s) {
                s.printStackTrace();
                return null;
            } finally {
                // Runs on every path once a response has been read, releasing the entity's content
                // so the shared client's connection can be reused.
                if (respEntity != null) {
                    try {
                        respEntity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(ArrayList<UniversityModel> result) {
            // Runs on the UI thread. Null means the request failed, the status was not 200, or
            // parsing threw.
            if (result != null) {
                universities = result;
                adapter = new UniversityAdapter(universities);
                
                /* Set the adapter for the ListView. */
                setListAdapter(adapter);
                LinearLayout loadingView = (LinearLayout) findViewById(R.id.loadingView);
                loadingView.setVisibility(View.GONE);
                
                LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
                mainView.setVisibility(View.VISIBLE);
            } else {
                // message is non-null only when all retries failed without a response.
                String toastMessage = message;
                if (toastMessage == null) {
                    toastMessage = "There was an issue connecting to the Solviza Servers. Please try again.";
                }
                Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /** Adapter used to create views for the ListView. */
    private class UniversityAdapter extends ArrayAdapter<UniversityModel> {
        UniversityAdapter(ArrayList<UniversityModel> schools) {
            // The row layout given here is also the one getView inflates by hand.
            super(UniversityGeoActivity.this, R.layout.university_list_activity, schools);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Also writes the activity's universityModel field as a side effect.
            universityModel = getItem(position);
            View row = convertView;
            ViewWrapper wrapper = null;

            // New rows are inflated once and carry their ViewWrapper in the tag. Recycled rows
            // reuse that wrapper instead of searching the view tree again.
            if (row == null) {

                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.university_list_activity, parent, false);

                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);

            } else {
                wrapper = (ViewWrapper) row.getTag();
            }
            wrapper.getSchoolName().setText(universityModel.getName());

            return row;
        }
    }

    /** Wrapper for the single row of the ListView. */
    private class ViewWrapper {
        View base;

        TextView schoolName = null;

        ViewWrapper(View base) {
            this.base = base;
        }
        TextView getSchoolName() {
            // The TextView is found on first use and cached for every later bind of this row.
            if (schoolName == null) {
                schoolName = (TextView) base.findViewById(R.id.schoolName);
            }
            return (schoolName);
        }
    }
    
    
}
