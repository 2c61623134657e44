/*
 * Carries the details for creating a user account, with null standing for "not set" in every
 * field. isValid and isValidNoFB report whether the required subset is present, with and without
 * the Facebook token. toJSON turns the text fields into a JSON object for sending. The bitmap is
 * only stored for callers to read: it appears in neither toJSON nor toString output.
 */
package com.solviza.android.Extras;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class UserToCreate {
    private String FirstName = null;
    private String LastName = null;
    private String UserName = null;
    private String UniversityKeywordId = null;
    private String Lat = null;
    private String Lng = null;
    private String MobileId = null;
    private String MobileNumber = null;
    private String Gender = null;
    private String MobilePlatform = null;
    private String FacebookAccessToken = null;
    /**
     * Kept beside the text fields but never serialized, so any upload of the picture has to go
     * through getUserImage.
     */
    private Bitmap UserImage = null;
	public UserToCreate(String firstName, String lastName, String userName,
			String universityKeywordId, String lat, String lng,
			String mobileId, String mobileNumber, String gender,
			String mobilePlatform, String facebookAccessToken,Bitmap userImage) {
		super();
		FirstName = firstName;
		LastName = lastName;
		this.UserName = userName;
		UniversityKeywordId = universityKeywordId;
		this.Lat = lat;
		this.Lng = lng;
		MobileId = mobileId;
		MobileNumber = mobileNumber;
		Gender = gender;
		MobilePlatform = mobilePlatform;
		this.FacebookAccessToken = facebookAccessToken;
		this.UserImage = userImage;
	}
	public String getFacebookAccessToken() {
		return FacebookAccessToken;
	}
	public String getFirstName() {
		return FirstName;
	}
	public String getGender() {
		return Gender;
	}
	public String getLastName() {
		return LastName;
	}
	public String getLat() {
		return Lat;
	}
	public String getLng() {
		return Lng;
	}
	public String getMobileId() {
		return MobileId;
	}
	public String getMobileNumber() {
		return MobileNumber;
	}
	public String getMobilePlatform() {
		return MobilePlatform;
	}
	public String getUniversityKeywordId() {
		return UniversityKeywordId;
	}
	public Bitmap getUserImage() {
		return UserImage;
	}
	public String getUserName(){return this.UserName;}

	
	public Boolean isValid(){
		// Returns true only when all six listed fields are non-null. An empty string counts as
		// present. Lat, Lng, MobileNumber, Gender, UniversityKeywordId and UserImage are optional
		// here.
		Boolean isValid = false;
		if(
				 FirstName!=null &&
				 LastName!=null &&
				 UserName!=null &&
				 MobileId!=null &&
				 MobilePlatform!=null &&
				 FacebookAccessToken!=null
		){
			isValid = true;
		}
		return isValid;
	}
	//Not validating the FB
	
	public Boolean isValidNoFB(){
		// Makes the same five name, mobile and platform checks as isValid but skips
		// FacebookAccessToken, so a user without a token can still pass.
		Boolean isValid = false;
		if(
				 FirstName!=null &&
				 LastName!=null &&
				 UserName!=null &&
				 MobileId!=null &&
				 MobilePlatform!=null
		){
			isValid = true;
		}
		return isValid;
	}
	public void setFacebookAccessToken(String facebookAccessToken) {
		FacebookAccessToken = facebookAccessToken;
	}
	public void setFirstName(String firstName) {
		FirstName = firstName;
	}
	public void setGender(String gender) {
		Gender = gender;
	}
	public void setLastName(String lastName) {
		LastName = lastName;
	}
	public void setLat(String lat) {
		Lat = lat;
	}
	public void setLng(String lng) {
		Lng = lng;
	}
	public void setMobileId(String mobileId) {
		MobileId = mobileId;
	}
	public void setMobileNumber(String mobileNumber) {
		MobileNumber = mobileNumber;
	}
	public void setMobilePlatform(String mobilePlatform) {
		MobilePlatform = mobilePlatform;
	}
	public void setUniversityKeywordId(String universityKeywordId) {
		UniversityKeywordId = universityKeywordId;
	}
	public void setUserImage(Bitmap userImage) {
		UserImage = userImage;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	/**
	 * org.json drops a key when put is given a null value, so unset fields are left out rather
	 * than sent as null. For example, a user with no Gender yields an object without a "Gender"
	 * key.
	 */
	public JSONObject toJSON(){
		JSONObject jsonObject = new JSONObject();
		// Any failure is printed and the object built so far is returned, so callers cannot tell a
		// partial result from a complete one.
		try {
			jsonObject.put("FirstName", this.FirstName);
			jsonObject.put("LastName", this.LastName);
			jsonObject.put("UserName", this.UserName);
			jsonObject.put("UniversityKeywordId", this.UniversityKeywordId);
			jsonObject.put("Lat", this.Lat);
			jsonObject.put("Lng", this.Lng);
			jsonObject.put("MobileId", this.MobileId);
			jsonObject.put("MobileNumber", this.MobileNumber);
			jsonObject.put("Gender", this.Gender);
			jsonObject.put("MobilePlatform", this.MobilePlatform);
			jsonObject.put("FacebookAccessToken", this.FacebookAccessToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	@Override
	public String toString() {
		// Lists every text field in declaration order, omitting only the image.
		return "UserToCreate [FirstName=" + FirstName + ", LastName="
				+ LastName + ", UserName=" + UserName
				+ ", UniversityKeywordId=" + UniversityKeywordId + ", Lat="
				+ Lat + ", Lng=" + Lng + ", MobileId=" + MobileId
				+ ", MobileNumber=" + MobileNumber + ", Gender=" + Gender
				+ ", MobilePlatform=" + MobilePlatform
				+ ", FacebookAccessToken=" + FacebookAccessToken + "]";
	}
    
    
}
