/*
 * Holds the details of a post being created, set through the constructor or the paired getters and
 * setters. toJSONString turns them into a JSON object string. It flattens the nested place,
 * invitee and group models into nested objects and arrays, so the shape of the JSON depends on
 * which fields are null when it is called.
 */
package com.solviza.android.Extras;

import com.solviza.android.SolvizaApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fields of a post being created and serializes them into the JSON body built by
 * toJSONString.
 */
public class PostToCreateModel
{
	private String id;
	private String activityVerb;
	private String activitySubject;
	private PlaceModel place;
	private String date;
	private String timeModifier;
	private ArrayList<InviteeModel> invitees;
	private String title;
	private String description;
	private Boolean friendsSeeThis;
	/**
	 * Not set by the constructor, so it stays false until setHasTime is called; toJSONString
	 * always writes it.
	 */
	private boolean hasTime;
	private List<GroupModel> groups;
	private String parentPostId;
	private String partnerId;
	private String ticketingUrl;

	/**
	 * Stores every argument as given, with no copying or checks. The invitees and groups lists are
	 * kept by reference, so later changes to them show up in the JSON.
	 */
	public PostToCreateModel(String id, String activityVerb, String activitySubject,
			PlaceModel place, String date, String timeModifier,
			ArrayList<InviteeModel> invitees, String title, String description,
			Boolean friendsSeeThis, List<GroupModel> groups, String parentPostId,
			String partnerId, String ticketingUrl)
	{
		super();
		this.id = id;
		this.activityVerb = activityVerb;
		this.activitySubject = activitySubject;
		this.place = place;
		this.date = date;
		this.timeModifier = timeModifier;
		this.invitees = invitees;
		this.title = title;
		this.description = description;
		this.friendsSeeThis = friendsSeeThis;
		this.groups = groups;
		this.parentPostId = parentPostId;
		this.partnerId = partnerId;
		this.ticketingUrl = ticketingUrl;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getActivityVerb()
	{
		return activityVerb;
	}

	public void setActivityVerb(String activityVerb)
	{
		this.activityVerb = activityVerb;
	}

	public String getActivitySubject()
	{
		return activitySubject;
	}

	public void setActivitySubject(String activitySubject)
	{
		this.activitySubject = activitySubject;
	}

	public PlaceModel getPlace()
	{
		return place;
	}

	public void setPlace(PlaceModel place)
	{
		this.place = place;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getTimeModifier()
	{
		return timeModifier;
	}

	public void setTimeModifier(String timeModifier)
	{
		this.timeModifier = timeModifier;
	}

	public ArrayList<InviteeModel> getInvitees()
	{
		return invitees;
	}

	public void setInvitees(ArrayList<InviteeModel> invitees)
	{
		this.invitees = invitees;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Boolean getFriendsSeeThis()
	{
		return friendsSeeThis;
	}

	public void setFriendsSeeThis(Boolean friendsSeeThis)
	{
		this.friendsSeeThis = friendsSeeThis;
	}

	public List<GroupModel> getGroups()
	{
		return this.groups;
	}

	public void setGroups(List<GroupModel> groups)
	{
		this.groups = groups;
	}

	public String getParentPostId()
	{
		return this.parentPostId;
	}

	public void setParentPostId(String id)
	{
		this.parentPostId = id;
	}

	public String getPartnerId()
	{
		return partnerId;
	}

	public void setPartnerId(String id)
	{
		this.partnerId = id;
	}

	public String getTicketingUrl()
	{
		return this.ticketingUrl;
	}

	public void setTicketingUrl(String url)
	{
		this.ticketingUrl = url;
	}

	public boolean getHasTime()
	{
		return this.hasTime;
	}

	public void setHasTime(boolean hasTime)
	{
		this.hasTime = hasTime;
	}

	/**
	 * Builds the body field by field with org.json, where put with a null value removes the key
	 * instead of writing null. So null strings such as Id or Title, and a null friendsSeeThis, are
	 * simply left out. If a JSONException occurs it is printed, and the fields added before it are
	 * still returned.
	 */
	public String toJSONString()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("Id", id);
			jsonObject.put("ActivityVerb", activityVerb);
			jsonObject.put("ActivitySubject", activitySubject);
			JSONObject placeObject = new JSONObject();
			// With no place, the Place key is left out entirely rather than sent as an empty
			// object.
			if (place != null)
			{
				placeObject.put("Id", place.getId());
				placeObject.put("ThirdPartyPlaceId", place.getThirdPartyPlaceId());
				placeObject.put("Name", place.getName());
				placeObject.put("StreetAddress", place.getStreetAddress());
				placeObject.put("City", place.getCity());
				placeObject.put("State", place.getState());
				placeObject.put("Postcode", place.getPostcode());
				placeObject.put("Country", place.getCountry());
				placeObject.put("Lat", place.getLat());
				placeObject.put("Lng", place.getLng());
				jsonObject.put("Place", placeObject);
			}

			// Date is the one field sent as an explicit JSON null when missing: a null date yields
			// "Date":null, while a null title yields no Title key at all.
			if (date != null)
				jsonObject.put("Date", date);
			else
				jsonObject.put("Date", JSONObject.NULL);
			jsonObject.put("TimeModifier", timeModifier);
			// A null list leaves out Invitees, while an empty list writes an empty array. Each
			// invitee becomes an object holding its name, phone and email fields.
			if (invitees != null)
			{
				JSONArray inviteeArray = new JSONArray();
				for (InviteeModel invitee : invitees)
				{
					JSONObject inviteeObject = new JSONObject();
					inviteeObject.put("FirstName", invitee.getFirstName());
					inviteeObject.put("LastName", invitee.getLastName());
					inviteeObject.put("Phone", invitee.getPhone());
					inviteeObject.put("EmailAddress", invitee.getEmailAddress());
					inviteeArray.put(inviteeObject);
				}
				jsonObject.put("Invitees", inviteeArray);
			}
			jsonObject.put("Title", title);
			jsonObject.put("Description", description);
			jsonObject.put("FriendsSeeThis", friendsSeeThis);
			jsonObject.put("HasTime", hasTime);
			
			// Only each group's id is sent, in list order; for example, two groups give a
			// two-element array holding their two ids.
			if (groups != null)
			{
				JSONArray groupArray = new JSONArray();
				for (GroupModel g : groups)
					groupArray.put(g.getId());
				
				jsonObject.put("GroupsInvited", groupArray);
			}

			jsonObject.put("ParentPostId", parentPostId);
			jsonObject.put("PartnerId", partnerId);
			// TicketingUrl is written only when SolvizaApplication.isNullOrBlank returns false for
			// it.
			if (!SolvizaApplication.isNullOrBlank(ticketingUrl))
				jsonObject.put("TicketingUrl", ticketingUrl);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}

}
