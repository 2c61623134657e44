/*
 * Lets the user build a list of phone contacts to invite and returns it to the calling activity as
 * a JSON string. An AutoCompleteTextView backed by ContactListAdapter queries the phone's contacts
 * as the user types. Picking a suggestion encodes it as name<number>, and addToInviteeList parses
 * that, rejects invalid or duplicate picks and appends a PostFriendModel through
 * postFriendAdapter, which shows each invitee with a remove button. The list starts from the
 * "PostContactList" extra of the launching intent, and the save button serializes it back under
 * the same key with setResult before finishing.
 */
package com.solviza.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostPickContacts extends SolvizaListActivity
{
    /**
     * Queries use the phone-number table of the contacts provider, so a contact with several
     * numbers yields one row per number.
     */
    private static final Uri CONTENT_URI = Phone.CONTENT_URI;
    private static final String _ID = Phone._ID;
    private static final String DISPLAY_NAME = Phone.DISPLAY_NAME;
    private static final String NUMBER = Phone.NUMBER;
    private static final String TYPE = Phone.TYPE;
    private static final String LABEL = Phone.LABEL;
    /**
     * Columns fetched both for the initial cursor and for each filter query; bindView, newView,
     * convertToString and the click listener read DISPLAY_NAME, NUMBER, TYPE and LABEL by name, so
     * dropping one makes getColumnIndexOrThrow throw.
     */
    private static final String[] PEOPLE_PROJECTION = new String[]
            {
                _ID,
                DISPLAY_NAME,
                NUMBER,
                TYPE,
                LABEL
            };
	/**
	 * Overwritten by PostFriendAdapter.getView with the model of the row being bound and read only
	 * there; it carries nothing between calls.
	 */
	private PostFriendModel postFriendModel;
	/**
	 * Invitees shown in the list; this same list instance backs postFriendAdapter, so adds and
	 * removes made through the adapter change it, and the save button serializes it.
	 */
	private ArrayList<PostFriendModel> postFriendList = null;
	private ArrayAdapter<PostFriendModel> postFriendAdapter =  null; 
	private AutoCompleteTextView textView;
    
	/**
	 * Casts the list adapter, so it only works after onCreate has installed a PostFriendAdapter.
	 */
	private PostFriendModel getPostFriendModel(int position)
	{
		return(((PostFriendAdapter) getListAdapter()).getItem(position));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // can only fill it after the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.post_contacts_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_detail_with_title);
        ContentResolver content = getContentResolver();
        // Unfiltered query over every phone number; it seeds the suggestion adapter, whose cursor
        // is then swapped for runQueryOnBackgroundThread results as the user types.
        Cursor cursor = content.query(CONTENT_URI, PEOPLE_PROJECTION, null, null, null);
        // The adapter also takes its ContentResolver for filter queries from the application
        // context passed here.
        ContactListAdapter adapter = new ContactListAdapter(getApplicationContext(), cursor);
        textView  = 
            (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextViewPostContactSearch);
        textView.setAdapter(adapter);
        textView.setHint("Invite Friends");
        
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id)
            {
                // For a CursorAdapter the clicked item is the cursor already moved to that row, so
                // its columns can be read directly.
                Cursor contactCursor = (Cursor) listView.getItemAtPosition(position);
                int nameIndex =  contactCursor.getColumnIndexOrThrow(DISPLAY_NAME);
                String name = contactCursor.getString(nameIndex);
                int numberIndex =  contactCursor.getColumnIndexOrThrow(NUMBER);
                String number = contactCursor.getString(numberIndex);
                // Encodes the pick as "name<number>", the same format convertToString() produces.
                // addToInviteeList splits on '<' and '>' to undo it.
                addToInviteeList(name + "<" + number + ">");
            }
        });
        // The caller passes the current invitees as a JSON array string; a value that
        // SolvizaApplication.isNullOrBlank accepts starts an empty list.
        String savedPostFriendListString = getIntent().getExtras().getString("PostContactList");
        
        if (SolvizaApplication.isNullOrBlank(savedPostFriendListString))
        {
            postFriendList = new ArrayList<PostFriendModel>();
        }
        else
        {
            // Entries go into a separate list that is assigned only after every element has
            // parsed, so a bad element never leaves postFriendList half filled.
            ArrayList<PostFriendModel> savedPostFriendList = new ArrayList<PostFriendModel>();
            try
            {
                JSONArray friendListJSONArray = new JSONArray(savedPostFriendListString);
                PostFriendModel postFriend;
                for(int i = 0; i < friendListJSONArray.length(); i++)
                {
                    // Each element needs friendName and friendNumber; friendNumberType is not read
                    // back, so restored rows get a null type.
                    String friendName = friendListJSONArray.getJSONObject(i).getString("friendName");
                    String friendNumber = friendListJSONArray.getJSONObject(i).getString("friendNumber");
                    postFriend = new PostFriendModel(friendName, friendNumber, null);
                    savedPostFriendList.add(postFriend);
                }
                postFriendList =  savedPostFriendList;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        Button buttonPostSaveContacts = (Button) findViewById(R.id.ButtonPostSaveContacts);
        buttonPostSaveContacts.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View button_v)
                {
                    // Rebuilds the whole list as a JSON array using the keys onCreate reads back.
                    // Every model in this activity has a null NumberType, and JSONObject.put
                    // removes a name mapped to null, so one invitee gives
                    // [{"friendName":"Ann","friendNumber":"555"}].
                    JSONArray jsonArray = new JSONArray();
                    
                    for (PostFriendModel friend : postFriendList){
                        try
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("friendName", friend.Name);
                            jsonObject.put("friendNumber", friend.Number);
                            jsonObject.put("friendNumberType", friend.NumberType);
                            jsonArray.put(jsonObject);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }       
                    // The intent only carries the result extras; setResult hands it to the
                    // activity that started this one for a result, and finish delivers it.
                    Intent data = new Intent(PostPickContacts.this, PlanActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("PostContactList", jsonArray.toString());
                    data.putExtras(extras);
                    setResult(RESULT_OK, data);
                    finish();
                }     

            });
        // Created after postFriendList is settled so the adapter wraps the restored or empty list.
        postFriendAdapter = new PostFriendAdapter(postFriendList);
        setListAdapter(postFriendAdapter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the search box's contacts cursor.
        ((CursorAdapter) textView.getAdapter()).changeCursor(null);
    }
    
    /**
     * Supplies contact rows to the search box: newView and bindView fill a three-field suggestion
     * row, convertToString decides the text placed in the box on selection, and
     * runQueryOnBackgroundThread runs a fresh provider query for each typed prefix.
     */
    public class ContactListAdapter extends CursorAdapter implements Filterable {
        /**
         * Resolver used by runQueryOnBackgroundThread for every filter query.
         */
        private ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mContent = context.getContentResolver();

        }

        /**
         * Fills a recycled row from the cursor's current position, skipping any TextView the
         * layout lacks. TYPE is read as a string and parsed so Phone.getTypeLabel receives the
         * integer type code; it uses LABEL only for a custom type.
         */
        @Override 
        public void bindView(View view, Context context, Cursor cursor)  {

            TextView nameText = (TextView) view.findViewById(R.id.TextViewPostContactName);
            if (nameText != null) {
                nameText.setText(cursor.getString(cursor.getColumnIndexOrThrow(DISPLAY_NAME)));
            }

            String type = cursor.getString(cursor.getColumnIndexOrThrow(TYPE));
            String label = cursor.getString(cursor.getColumnIndexOrThrow(LABEL));

            String phoneType = (String) Phone.getTypeLabel(context.getResources(),Integer.parseInt(type), label);

            TextView typeText = (TextView) view.findViewById(R.id.TextViewPostContactPhoneType);
            if (typeText != null) {
                typeText.setText(phoneType);
            }

            TextView phoneText = (TextView) view.findViewById(R.id.TextViewPostContactPhone);
            if (phoneText != null) {
                phoneText.setText(cursor.getString(cursor.getColumnIndexOrThrow(NUMBER)));
            }

        }

        /**
         * Text written into the box when a suggestion is chosen; name Ann and number 555-1234 give
         * "Ann<555-1234>", which addToInviteeList splits back into its two parts.
         */
        @Override
        public String convertToString(Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow(DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndexOrThrow(NUMBER));
            return(name + "<" + number +">");
        }

        /**
         * Inflates a suggestion row and fills it with the same fields and rules as bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View item = inflater.inflate(R.layout.post_contact_autocomplete_list_item,parent,false);

            TextView nameText = (TextView) item.findViewById(R.id.TextViewPostContactName);
            if (nameText != null) {
            	nameText.setText(cursor.getString(cursor.getColumnIndexOrThrow(DISPLAY_NAME)));
            }

            String type = cursor.getString(cursor.getColumnIndexOrThrow(TYPE));
            String label = cursor.getString(cursor.getColumnIndexOrThrow(LABEL));
            
            String phoneType = (String) Phone.getTypeLabel(context.getResources(),Integer.parseInt(type), label);

            TextView typeText = (TextView) item.findViewById(R.id.TextViewPostContactPhoneType);
            if (typeText != null) {
            	typeText.setText(phoneType);
            }
            
            TextView phoneText = (TextView) item.findViewById(R.id.TextViewPostContactPhone);
            if (phoneText != null) {
            	phoneText.setText(cursor.getString(cursor.getColumnIndexOrThrow(NUMBER)));
            }

            return(item);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint)
        {
            // A FilterQueryProvider, when set, takes over; none is set in this file, so the query
            // below is what runs.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            StringBuilder buffer = null;
            String[] args = null;

            // Matches names whose upper-cased form starts with the typed text: typing "an" binds
            // "AN*" against UPPER(display_name) GLOB ?, matching "Ann" and "Andrew" but not
            // "Joann". GLOB is case-sensitive, hence upper-casing both sides; a null constraint
            // queries every number.
            if (constraint != null) {
                buffer = new StringBuilder();
                buffer.append("UPPER(");
                buffer.append(DISPLAY_NAME);
                buffer.append(") GLOB ?");
                args = new String[] { constraint.toString().toUpperCase() + "*" };
            }

            return mContent.query(CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? null
                    : buffer.toString(), args, null);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View selectedView, int position, long id)
    {
        // EFFECTS: does nothing, overrides onListItemClick in SolvizaListActivity
    }

    /**
     * Takes a String, so it is a separate overload; the save button's setResult(int, Intent) still
     * reaches Activity's own method.
     */
    protected void setResult(int resultOk, String string)
    {
        // Intentionally empty.
    }

    /**
     * Parses a "name<number>" pick and appends it unless invalid or already present. Splitting
     * "Ann<555>" on '<' and '>' yields ["Ann", "555"] because String.split drops the trailing
     * empty string, so exactly two parts are required; a name containing '<' or '>' yields more
     * parts and is rejected.
     */
    private void addToInviteeList(String contact)
    {
        if (contact != null && !contact.equals("")){
            String[] contactInfo = contact.split("[<>]");
            if (contactInfo.length == 2){
                String contactName = contactInfo[0];
                String contactNumber = contactInfo[1];
                // "<555>" splits to ["", "555"], two parts, and is rejected here for its empty
                // name.
                if (!contactName.equals("") && !contactNumber.equals("")) 
                {
                    Boolean isDuplicate = false;
                    if (!postFriendList.isEmpty())
                    {
                        for (PostFriendModel friend: postFriendList){
                            // A match on either name or number counts as a duplicate, so two
                            // numbers of the same contact can't both be added.
                            if ((friend.Name.equals(contactName)) ||
                                    (friend.Number.equals(contactNumber))){
                                isDuplicate = true;
                                Toast toast = Toast.makeText(this, "You already added this contact.", Toast.LENGTH_SHORT);
                                toast.show();                
                            }
                        }
                    } else isDuplicate = false;
                    if (isDuplicate == false){
                        // Adding through the adapter also appends to postFriendList, which it
                        // wraps.
                        postFriendAdapter.add(new PostFriendModel(contactName, contactNumber, null));
                        postFriendAdapter.notifyDataSetChanged();
                    }
                }
                else {       
                    Toast toast = Toast.makeText(this, "Not a valid contact, please try again", Toast.LENGTH_SHORT);
                    toast.show();                
                }
            } else {       
                Toast toast = Toast.makeText(this, "Not a valid contact, please try again", Toast.LENGTH_SHORT);
                toast.show();                
            }
            // The box is cleared after any non-empty pick, whether it was added, a duplicate or
            // rejected; only null or empty input leaves the text as it is.
            textView.setText("");
        } else {
            Toast toast = Toast.makeText(this, "Not a valid contact, please try again", Toast.LENGTH_SHORT);
            toast.show();                
        }
    }
    
    /**
     * Holder for one invitee whose fields the adapter and the save button read directly; in this
     * file NumberType is only ever set to null.
     */
    private class PostFriendModel
    {
        private String Name;
        private String Number;
        private String NumberType;
        public PostFriendModel(String name, String number, String numberType)
        {
            Name = name;
            Number = number;
            NumberType = numberType;
        }
        @Override
        public String toString()
        {
            return "PostFriendModel [Name=" + Name + ", Number=" + Number + ", NumberType=" + NumberType
                    + "]";
        }
    }

    /**
     * Shows each invitee in a post_friend_confirm_row, reusing rows through a
     * PostFriendViewWrapper stored in the row's tag.
     */
    private class PostFriendAdapter extends ArrayAdapter<PostFriendModel> {
        PostFriendAdapter(ArrayList<PostFriendModel> rows)
        {
            super(PostPickContacts.this,
                R.layout.post_friend_confirm_row,
                rows);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            PostFriendViewWrapper wrapper = null;
            postFriendModel = getItem(position);
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.post_friend_confirm_row, parent, false);
                wrapper = new PostFriendViewWrapper(row);
                row.setTag(wrapper);
            }
            else {
                wrapper = (PostFriendViewWrapper) row.getTag();
            }
            wrapper.getFriendName().setText(postFriendModel.Name);
            wrapper.getFriendNumberType().setText(postFriendModel.NumberType);
            wrapper.getFriendNumber().setText(postFriendModel.Number);
            // The position tag is reset on every bind because recycled rows move between
            // positions; the remove listener reads it to find the item. The field is non-null here
            // because getFriendName ran just above.
            wrapper.friendName.setTag(position);
            // A new listener replaces the one left from the row's previous position on each bind.
            wrapper.getPostRemoveContact().setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View button_v)
                    {
                        // The row's second child holds the friend name tagged with its position
                        RelativeLayout vwParentRow =(RelativeLayout)button_v.getParent();
                        // The lookup depends on the button's direct parent being the
                        // RelativeLayout and the name TextView being its second child; changing
                        // that layout breaks it.
                        TextView tv = (TextView)vwParentRow.getChildAt(1);
                        Integer pos = (Integer)tv.getTag();
                        // Removing shifts later items up one position; notifyDataSetChanged
                        // rebinds the rows so their tags match the new positions.
                        postFriendAdapter.remove(getItem(pos));
                        postFriendAdapter.notifyDataSetChanged();
                        Toast toast = Toast.makeText(PostPickContacts.this, (tv.getText())+" has been removed from list", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            return row;
        }
    }
    /**
     * Caches a row's views, each looked up with findViewById on first use and kept afterwards.
     */
    private class PostFriendViewWrapper
    {
        View base;
        TextView friendName = null;
        TextView friendNumberType = null;
        TextView friendNumber = null; 
        Button postRemoveContact = null;
        PostFriendViewWrapper (View base)
        {
            this.base = base;
        }
        TextView getFriendName()
        {
            if (friendName == null)
            {
                friendName = (TextView) base.findViewById(R.id.TextViewPostFriendConfirmName);
            }
            return friendName;
        }
        TextView getFriendNumber()
        {
            if (friendNumber == null)
            {
                friendNumber = (TextView) base.findViewById(R.id.TextViewPostFriendConfirmNumber);
            }
            return friendNumber;
        }
        TextView getFriendNumberType()
        {
            if (friendNumberType == null)
            {
                friendNumberType = (TextView) base.findViewById(R.id.TextViewPostFriendConfirmNumberType);
            }
            return friendNumberType;
        }
        Button getPostRemoveContact()
        {
            if (postRemoveContact == null)
            {
                postRemoveContact = (Button) base.findViewById(R.id.ButtonPostRemoveContact);
            }
            return postRemoveContact;
        }
        

    }

}
