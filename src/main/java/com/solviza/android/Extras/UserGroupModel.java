/*
 * Holds a group's id, name and member list and turns them into a JSON string, flattening each
 * member to four contact fields read through the InviteeModel getters.
 */
package com.solviza.android.Extras;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupModel {
	
	private String Id;
	
	private String Name;
	
	private List<InviteeModel> Members;

	/**
	 * The member list is stored as given, so later changes made to that list by the caller show up
	 * in toJSONString output.
	 */
	public UserGroupModel(String id,String name,List<InviteeModel> members) {
		this.Name = name;
		this.Id = id;
		this.Members = members;
	}
	
	public void setId(String id){this.Id=id;}
	public void setName(String name){this.Name=name;}
	public void setMembers(List<InviteeModel> members){this.Members=members;}
	
	public String getId(){return this.Id;}
	public String getName(){return this.Name;}
	public List<InviteeModel> getMembers(){return this.Members;}
	
	
	/**
	 * {
	 * 	Id : string,
	 * 	Name : string,
	 * 	Members : [InviteeModel]  (only when members are set)
	 * }
	 */
	public String toJSONString(){
		JSONObject group = new JSONObject();
		// If a put fails, the exception is only printed and the partly filled object is still
		// returned as a string.
		try {
			group.put("Id", this.Id);
			group.put("Name", this.Name);
			
			// A null list leaves the Members key out entirely, while an empty list produces
			// "Members":[].
			if(this.Members!=null){
				JSONArray members = new JSONArray();
				for(InviteeModel m : this.Members){
					JSONObject member = new JSONObject();
					member.put("FirstName", m.getFirstName());
					member.put("LastName", m.getLastName());
					member.put("Phone", m.getPhone());
					member.put("EmailAddress", m.getEmailAddress());
					members.put(member);
				}
				group.put("Members", members);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return group.toString();
	}

}
