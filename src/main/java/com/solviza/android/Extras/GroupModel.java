package com.solviza.android.Extras;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of friends: its id, its name and its members.
 */
public class GroupModel {
	private Set<FriendModel> Members;
	private String Name;
	private String Id;

	public GroupModel(List<FriendModel> members, String name, String id) {
		this.Members = new LinkedHashSet<FriendModel>(members);
		this.Name = name;
		this.Id = id;
	}

	public Set<FriendModel> getMembers() { return Members; }
	public String getName() { return Name; }
	public String getId() { return Id; }
}
