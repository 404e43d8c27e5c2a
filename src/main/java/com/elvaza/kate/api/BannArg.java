/*
 * Builds a BannArg from a JSON object in one of two shapes chosen by is_extended. Extended mode
 * fills full_groups and profiles from the "groups" and "profiles" arrays. Plain mode fills groups
 * and members with bare ids from "groups" and "members". A list whose array is absent stays null,
 * and the fields of the other mode are never set.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannArg {
	public ArrayList<Long> groups;
	public ArrayList<Long> members;
	public ArrayList<Group> full_groups;
	public ArrayList<User> profiles;
	public boolean is_extended;
	public BannArg(boolean is_extended){
		this.is_extended=is_extended;
	}
    public static BannArg parse(JSONObject o, boolean is_extended) throws JSONException {
    	JSONArray j_members = o.optJSONArray("members");
    	JSONArray j_groups = o.optJSONArray("groups");
    	JSONArray j_users = o.optJSONArray("profiles");
    	BannArg result;
    	
    	if(is_extended){
    		result = new BannArg(true);
    		if(j_groups!=null)result.full_groups=Group.parseGroups(j_groups);
    		if(j_users!=null){
    			result.profiles = new ArrayList<User>();
    			for(int i=0;i<j_users.length();++i){
    				// A profiles entry that is not a JSON object fails this cast.
    				JSONObject json_values = (JSONObject) j_users.get(i);
    				User p = User.parseFromNews(json_values);
    				result.profiles.add(p);
    			}
    		}
    	}else{
    		result = new BannArg(false);
    		if(j_groups!=null){
    			result.groups = new ArrayList<Long>();
    			for(int i = 0, count=j_groups.length(); i<count;++i){
    				// optLong gives -1 for an entry that is not a number, so such entries are
    				// dropped; a literal -1 id is dropped too.
    				long id = j_groups.optLong(i, -1);
    				if(id!=-1){
    					result.groups.add(id);
    				}
    			}
    		}
            if(j_members!=null){
                result.members = new ArrayList<Long>();
                for(int i = 0, count=j_members.length(); i<count;++i){
                	long id = j_members.optLong(i, -1);
                	if(id!=-1){
                		result.members.add(id);
                	}
                }
            }
    	}
    	return result;
    }
}
