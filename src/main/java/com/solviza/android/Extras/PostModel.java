/*
 * Holds the data of one post: title and description text, owner details, start and end times, an
 * optional place, display flags, ad links, and three enum codes (type, tag, source) with int
 * mappings. An instance comes from the no-argument constructor, from positional arguments, or from
 * a JSONObject whose missing keys fall back to null, false or the declared field defaults.
 * toJSONString writes part of that data back under the same keys the JSON constructor reads.
 * equals and hashCode compare the same set of fields, and each field can be changed through a
 * public setter.
 */
package com.solviza.android.Extras;

import android.graphics.Bitmap;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PostModel {

    /**
     * Numeric codes 1 to 8 that the JSON constructor reads from the "PostType" key; every id()
     * value has a matching case in fromInt, so fromInt(t.id()) returns t for each constant.
     */
    public enum PostType {
        Activity(1),
        Message(2),
        PartnerEvent(3),
        DisplayAd(4),
        ActivityAd(5),
        ChannelAd(6),
        Channel(7),
        WebAd(8);

        private int id;

        PostType(int id) {
            this.id = id;
        }

        public int id() {return id;}

        /**
         * Any code outside 1 to 8 (for example 0 or 9) falls through to default and yields
         * Activity, so an unrecognised code cannot be told apart afterwards from a real Activity
         * code.
         */
        public static PostType fromInt(int id) {
            switch (id) {
                case 1:
                    return Activity;
                case 2:
                    return Message;
                case 3:
                    return PartnerEvent;
                case 4:
                    return DisplayAd;
                case 5:
                    return ActivityAd;
                case 6:
                    return ChannelAd;
                case 7:
                    return Channel;
                case 8:
                    return WebAd;
                default:
                    return Activity;
            }
        }
    }

    /**
     * Unlike the other two enums this one has no fromInt; the JSON constructor recognises only
     * code 0, so Undefined (-1) stays in place for any other or missing code.
     */
    public enum PostTag {
        Undefined(-1),
        Sponsored(0);

        private int id;

        PostTag(int id) {
            this.id = id;
        }

        public int id() {return id;}
    }

    public enum Source {
        Unknown(0),
        You(1),
        Friends(2),
        Trending(3),
        Sponsored(4);

        private int id;

        Source(int id) {
            this.id = id;
        }

        public int id() { return id;}

        /**
         * Every id outside 1 to 4, including 0 and negatives, reaches default and gives Unknown;
         * for example fromInt(0) and fromInt(7) both return Unknown, and setSource(int) relies on
         * this.
         */
        public static Source fromInt(int id) {
            switch (id) {
                case 1:
                    return You;
                case 2:
                    return Friends;
                case 3:
                    return Trending;
                case 4:
                    return Sponsored;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * Field names mirror the JSON keys used by the JSON constructor and toJSONString, except
     * OwnerImageUrl, which is read and written under "OwnerImageRelativeUrl", and AdUnitID, which
     * is read from "AdUnitId".
     */
    private String Title;
    private String StartDateTime;
    private String EndDateTime;
    private String JoinedCount;
    private String OwnerPersonId;
    private String OwnerImageUrl;
    private String OwnerFirstName;
    private String OwnerLastName;
    private String Description;
    private String DescriptionHtml;
    private String KeywordIds;
    private String Id;
    private PlaceModel Place;
    /**
     * ImageLoaded, OwnerImage and LocalDate are set only through the positional constructors and
     * setters; the JSON constructor and toJSONString neither read nor write them.
     */
    private boolean ImageLoaded;
    private Bitmap OwnerImage;
    private Date LocalDate;
    private boolean IsSuggested;
    private boolean FromSuggested;
    /**
     * Starts true, so a post built by the no-argument or positional constructors counts as having
     * a time unless told otherwise; the JSON constructor also falls back to true when "HasTime" is
     * absent.
     */
    private boolean HasTime = true;
    private boolean IsSponsored;
    private boolean ShowArrow;
    private String ImageUri;
    private String TicketingUrl;
    private String PostStatus;
    /**
     * Boxed, so unlike the other flags it can hold null, through setIsExpired or the no-argument
     * constructor; equals and hashCode treat null as its own value.
     */
    private Boolean IsExpired;
    private String ChannelImageUri;
    private String ClickthruUrl;
    private String TrackingImageUrl;
    private String AdUnitID;

    /**
     * Initialisers run before any constructor body, so these defaults remain whenever a
     * constructor does not overwrite them, including when the JSON constructor stops early on an
     * exception.
     */
    private PostTag Tag = PostTag.Undefined;
    private PostType Type = PostType.Activity;
    /**
     * No initialiser and no constructor assigns it, so getSource returns null until setSource is
     * called.
     */
    private Source PostSource;

    /**
     * Leaves every field at its declared default: object fields null, Tag Undefined, Type
     * Activity, HasTime true, other booleans false.
     */
    public PostModel() {
    }

    /**
     * Sets the listed fields in order; EndDateTime, the image, ticketing, status, channel and ad
     * fields stay null, while ShowArrow is forced to true and IsSponsored to false.
     */
    public PostModel(String title, String startDateTime, String joinedCount, String ownerPersonId, String ownerImageUrl, String ownerFirstName,
                     String ownerLastName, String description, String descriptionHtml, String keywordIds, String id, PlaceModel place, boolean imageLoaded,
                     Bitmap ownerImage, Date localDate, boolean isSuggested){
        super();
        Title = title;
        StartDateTime = startDateTime;
        JoinedCount = joinedCount;
        OwnerPersonId = ownerPersonId;
        OwnerImageUrl = ownerImageUrl;
        OwnerFirstName = ownerFirstName;
        OwnerLastName = ownerLastName;
        Description = description;
        DescriptionHtml = descriptionHtml;
        KeywordIds = keywordIds;
        Id = id;
        Place = place;
        ImageLoaded = imageLoaded;
        OwnerImage = ownerImage;
        LocalDate = localDate;
        IsSuggested = isSuggested;
        ShowArrow = true;
        IsSponsored = false;
    }

    /**
     * Each key is read only when present, otherwise the field gets null, false, true for HasTime
     * or Activity for Type. A JSONException from a value of the wrong type is printed and
     * swallowed, so the object is still built: fields assigned before the failing key keep their
     * values and later ones, including ShowArrow, keep their declared defaults.
     */
    public PostModel(JSONObject post) {
        super();

        try {
            this.Id = post.has("Id")?post.getString("Id"):null;
            this.Title = post.has("Title")?post.getString("Title"):null;
            this.StartDateTime = post.has("StartDateTime")?post.getString("StartDateTime"):null;
            this.EndDateTime = post.has("EndDateTime")?post.getString("EndDateTime"):null;
            this.JoinedCount = post.has("JoinedCount")?post.getString("JoinedCount"):null;
            this.OwnerPersonId = post.has("OwnerPersonId")?post.getString("OwnerPersonId"):null;
            this.OwnerImageUrl = post.has("OwnerImageRelativeUrl")?post.getString("OwnerImageRelativeUrl"):null;
            this.OwnerFirstName = post.has("OwnerFirstName")?post.getString("OwnerFirstName"):null;
            this.OwnerLastName = post.has("OwnerLastName")?post.getString("OwnerLastName"):null;
            this.Description = post.has("Description")?post.getString("Description"):null;
            this.DescriptionHtml = post.has("DescriptionHtml")?post.getString("DescriptionHtml"):null;
            this.KeywordIds = post.has("KeywordIds")?post.getString("KeywordIds"):null;
            // The three flags fall back to false when their keys are absent, whereas HasTime below
            // falls back to true, matching its initialiser.
            this.IsSuggested = post.has("IsSuggested")?post.getBoolean("IsSuggested"):false;
            this.FromSuggested = post.has("FromSuggested")?post.getBoolean("FromSuggested"):false;
            this.IsSponsored = post.has("IsSponsored")?post.getBoolean("IsSponsored"):false;
            this.HasTime = post.has("HasTime")?post.getBoolean("HasTime"):true;
            // Routed through fromInt, so an unknown numeric code becomes Activity rather than
            // failing.
            this.Type = post.has("PostType")?PostType.fromInt(post.getInt("PostType")):PostType.Activity;
            this.ImageUri = post.has("ImageUri")?post.getString("ImageUri"):null;
            this.TicketingUrl = post.has("TicketingUrl")?post.getString("TicketingUrl"):null;
            // An absent key gives false rather than null, so after this constructor IsExpired is
            // null only if a setter later makes it so.
            this.IsExpired = post.has("IsExpired")?post.getBoolean("IsExpired"):false;
            this.PostStatus = post.has("PostStatus")?post.getString("PostStatus"):null;
            this.ChannelImageUri = post.has("ChannelImageUri")?post.getString("ChannelImageUri"):null;
            // These three also check isNull, so an explicit JSON null yields Java null here
            // instead of being read as a value.
            this.ClickthruUrl = post.has("ClickthruUrl") && !post.isNull("ClickthruUrl")?post.getString("ClickthruUrl"):null;
            this.TrackingImageUrl = post.has("TrackingImageUrl") && !post.isNull("TrackingImageUrl")?post.getString("TrackingImageUrl"):null;
            this.AdUnitID = post.has("AdUnitId") && !post.isNull("AdUnitId")?post.getString("AdUnitId"):null;

            // Place is built only for a present, non-null value; each of its ten keys is
            // independently optional and maps to null when missing.
            if(post.has("Place") && !post.isNull("Place")) {
                // A "Place" value that is not an object makes getJSONObject throw, which skips the
                // tag and ShowArrow steps through the catch below.
                JSONObject oPlace = post.getJSONObject("Place");
                PlaceModel place = new PlaceModel(
                        oPlace.has("Id")?oPlace.getString("Id"):null,
                        oPlace.has("ThirdPartyPlaceId")?oPlace.getString("ThirdPartyPlaceId"):null,
                        oPlace.has("Name")?oPlace.getString("Name"):null,
                        oPlace.has("StreetAddress")?oPlace.getString("StreetAddress"):null,
                        oPlace.has("City")?oPlace.getString("City"):null,
                        oPlace.has("State")?oPlace.getString("State"):null,
                        oPlace.has("Postcode")?oPlace.getString("Postcode"):null,
                        oPlace.has("Country")?oPlace.getString("Country"):null,
                        oPlace.has("Lat")?oPlace.getString("Lat"):null,
                        oPlace.has("Lng")?oPlace.getString("Lng"):null
                );
                this.Place = place;
            } else {
                this.Place = null;
            }

            // Only code 0 changes the tag; a JSON null, a missing key or any other number leaves
            // Tag at Undefined. Example: {"PostTag":0} gives Sponsored, {"PostTag":3} keeps
            // Undefined.
            if (post.has("PostTag")) {
                if (!post.isNull("PostTag")) {
                    switch (post.getInt("PostTag")) {
                        case 0:
                            this.Tag = PostTag.Sponsored;
                            break;
                    }
                }
            }

            // Set last inside the try, so a post whose parsing threw partway keeps ShowArrow
            // false.
            ShowArrow = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the sixteen-argument constructor, then replaces the ShowArrow value that
     * constructor forced to true; IsSponsored stays false as before.
     */
    public PostModel(String title, String startDateTime, String joinedCount, String ownerPersonId, String ownerImageUrl, String ownerFirstName,
                     String ownerLastName, String description, String descriptionHtml, String keywordIds, String id, PlaceModel place, boolean imageLoaded,
                     Bitmap ownerImage, Date localDate, boolean isSuggested, boolean showArrow){
        this(title, startDateTime, joinedCount, ownerPersonId, ownerImageUrl, ownerFirstName, ownerLastName, description, descriptionHtml,
                keywordIds, id, place, imageLoaded, ownerImage, localDate, isSuggested);
        ShowArrow = showArrow;
        IsSponsored = false;
    }

    public String getTitle() {
        return Title;
    }
    public void setTitle(String title) {
        Title = title;
    }
    public String getStartDateTime() {
        return StartDateTime;
    }
    public void setStartDateTime(String startDateTime) {
        StartDateTime = startDateTime;
    }
    public String getEndDateTime() {
        return EndDateTime;
    }
    public void setEndDateTime(String endDateTime) {
        EndDateTime = endDateTime;
    }
    public String getJoinedCount() {
        return JoinedCount;
    }
    public void setJoinedCount(String joinedCount) {
        JoinedCount = joinedCount;
    }
    public String getOwnerPersonId() {
        return OwnerPersonId;
    }
    public void setOwnerPersonId(String ownerPersonId) {
        OwnerPersonId = ownerPersonId;
    }
    public String getOwnerImageUrl() {
        return OwnerImageUrl;
    }
    public void setOwnerImageUrl(String ownerImageUrl) {
        OwnerImageUrl = ownerImageUrl;
    }
    public String getOwnerFirstName() {
        return OwnerFirstName;
    }
    public void setOwnerFirstName(String ownerFirstName) {
        OwnerFirstName = ownerFirstName;
    }
    public String getOwnerLastName() {
        return OwnerLastName;
    }
    public void setOwnerLastName(String ownerLastName) {
        OwnerLastName = ownerLastName;
    }
    public String getDescription() {
        return Description;
    }
    public void setDescription(String description) {
        Description = description;
    }
    public String getDescriptionHtml() {
        return DescriptionHtml;
    }
    public void setDescriptionHtml(String descriptionHtml) {
        DescriptionHtml = descriptionHtml;
    }
    public String getKeywordIds() {
        return KeywordIds;
    }
    public void setKeywordIds(String keywordIds) {
        KeywordIds = keywordIds;
    }
    public String getId() {
        return Id;
    }
    public void setId(String id) {
        Id = id;
    }
    public PlaceModel getPlace() {
        return Place;
    }
    public void setPlace(PlaceModel place) {
        Place = place;
    }
    public boolean isImageLoaded() {
        return ImageLoaded;
    }
    public void setImageLoaded(boolean imageLoaded) {
        ImageLoaded = imageLoaded;
    }
    public Bitmap getOwnerImage() {
        return OwnerImage;
    }
    public void setOwnerImage(Bitmap ownerImage) {
        OwnerImage = ownerImage;
    }

    public Date getLocalDate() {
        return LocalDate;
    }

    public void setLocalDate(Date localDate) {
        LocalDate = localDate;
    }

    public void setIsSuggested(boolean isSuggested) {
        IsSuggested = isSuggested;
    }

    public boolean getIsSuggested() {
        return IsSuggested;
    }

    public void setFromSuggested(boolean fromSuggested) { FromSuggested = fromSuggested; }

    public boolean getFromSuggested() {return FromSuggested; }

    public void setIsSponsored(boolean isSponsored) {
        IsSponsored = isSponsored;
    }

    public boolean getIsSponsored() {
        return IsSponsored;
    }

    public void setHasTime(boolean hasTime) { HasTime = hasTime;}

    public boolean getHasTime() { return HasTime;}

    /**
     * Builds a JSON object with the keys the JSON constructor reads, but only for part of the
     * fields: Type, Tag, IsSponsored, TicketingUrl, ChannelImageUri, the three ad fields,
     * PostSource, ImageLoaded, OwnerImage, LocalDate and ShowArrow are not written, so passing the
     * result back through the JSON constructor resets them to that constructor's defaults. On a
     * JSONException whatever was added so far is still returned.
     */
    public String toJSONString() {
        JSONObject post = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields are absent from
            // the output and read back as null through the constructor's has checks.
            post.put("Id", this.Id);
            post.put("Title", this.Title);
            post.put("StartDateTime", this.StartDateTime);
            post.put("EndDateTime", this.EndDateTime);
            post.put("JoinedCount", this.JoinedCount);
            post.put("OwnerPersonId", this.OwnerPersonId);
            post.put("OwnerImageRelativeUrl", this.OwnerImageUrl);
            post.put("OwnerFirstName", this.OwnerFirstName);
            post.put("OwnerLastName", this.OwnerLastName);
            post.put("Description", this.Description);
            post.put("DescriptionHtml", this.DescriptionHtml);
            post.put("KeywordIds", this.KeywordIds);
            post.put("IsSuggested", this.IsSuggested);
            post.put("FromSuggested", this.FromSuggested);
            post.put("HasTime", this.HasTime);
            post.put("ImageUri", this.ImageUri);
            post.put("IsExpired", this.IsExpired);
            post.put("PostStatus", this.PostStatus);

            // The nested object is attached only when Place is non-null, so a post without a place
            // produces no "Place" key and reads back with a null place.
            JSONObject placeObject = new JSONObject();
            if(this.Place != null) {
                placeObject.put("Id", this.Place.getId());
                placeObject.put("ThirdPartyPlaceId", this.Place.getThirdPartyPlaceId());
                placeObject.put("Name", this.Place.getName());
                placeObject.put("StreetAddress", this.Place.getStreetAddress());
                placeObject.put("City", this.Place.getCity());
                placeObject.put("State", this.Place.getState());
                placeObject.put("Postcode", this.Place.getPostcode());
                placeObject.put("Country", this.Place.getCountry());
                placeObject.put("Lat", this.Place.getLat());
                placeObject.put("Lng", this.Place.getLng());
                post.put("Place", (placeObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post.toString();
    }

    public boolean showArrow() {
        return this.ShowArrow;
    }

    public void setShowArrow(boolean showArrow) {
       this.ShowArrow = showArrow;
    }

    public PostTag getTag() {
        return this.Tag;
    }

    public void setTag(PostTag tag) {
        this.Tag = tag;
    }

    public PostType getType(){
        return this.Type;
    };

    public void setType(PostType type) {
        this.Type = type;
    }

    public String getImageUri() { return ImageUri; }

    public void setImageUri(String imageUri) { ImageUri = imageUri; }

    public String getTicketingUrl() { return TicketingUrl; }

    public void setTicketingUrl(String ticketingUrl) { TicketingUrl = ticketingUrl; }

    /**
     * Returns null until setSource has been called, since PostSource has no default.
     */
    public Source getSource() { return this.PostSource; }

    public void setSource(Source source) { this.PostSource = source; }

    /**
     * Converts through Source.fromInt, so any unmapped number stores Unknown rather than null.
     */
    public void setSource(int source) { this.PostSource = Source.fromInt(source); }

    public String getPostStatus() {
        return this.PostStatus;
    }

    public void setPostStatus(String postStatus) {
        this.PostStatus = postStatus;
    }

    /**
     * May return null, in which case unboxing the result into a boolean throws
     * NullPointerException.
     */
    public Boolean getIsExpired() {
        return this.IsExpired;
    }

    public void setIsExpired(Boolean isExpired) {
        this.IsExpired = isExpired;
    }

    public String getChannelImageUri() {
        return this.ChannelImageUri;
    }

    public void setChannelImageUri(String channelImageUri) {
        this.ChannelImageUri = channelImageUri;
    }


    /**
     * Combines the same 27 fields that equals compares: each step multiplies the running total by
     * 31 and adds the field's hash, 0 for null, or 1231 and 1237 for true and false as
     * Boolean.hashCode does. Example: with Description and DescriptionHtml both null the total
     * goes 1, 31, 961 before EndDateTime is added. A field added to equals must also be added here
     * so equal objects keep equal hashes, and since each hashed field has a public setter,
     * changing one while the object is a HashMap key or HashSet member leaves it under a stale
     * hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((Description == null) ? 0 : Description.hashCode());
        result = prime * result
                + ((DescriptionHtml == null) ? 0 : DescriptionHtml.hashCode());
        result = prime * result
                + ((EndDateTime == null) ? 0 : EndDateTime.hashCode());
        result = prime * result + (FromSuggested ? 1231 : 1237);
        result = prime * result + (HasTime ? 1231 : 1237);
        result = prime * result + ((Id == null) ? 0 : Id.hashCode());
        result = prime * result + (ImageLoaded ? 1231 : 1237);
        result = prime * result
                + ((ImageUri == null) ? 0 : ImageUri.hashCode());
        result = prime * result
                + ((IsExpired == null) ? 0 : IsExpired.hashCode());
        result = prime * result + (IsSponsored ? 1231 : 1237);
        result = prime * result + (IsSuggested ? 1231 : 1237);
        result = prime * result
                + ((JoinedCount == null) ? 0 : JoinedCount.hashCode());
        result = prime * result
                + ((KeywordIds == null) ? 0 : KeywordIds.hashCode());
        result = prime * result
                + ((LocalDate == null) ? 0 : LocalDate.hashCode());
        result = prime * result
                + ((OwnerFirstName == null) ? 0 : OwnerFirstName.hashCode());
        result = prime * result
                + ((OwnerImageUrl == null) ? 0 : OwnerImageUrl.hashCode());
        result = prime * result
                + ((OwnerLastName == null) ? 0 : OwnerLastName.hashCode());
        result = prime * result
                + ((OwnerPersonId == null) ? 0 : OwnerPersonId.hashCode());
        result = prime * result + ((Place == null) ? 0 : Place.hashCode());
        result = prime * result
                + ((PostSource == null) ? 0 : PostSource.hashCode());
        result = prime * result
                + ((PostStatus == null) ? 0 : PostStatus.hashCode());
        result = prime * result + (ShowArrow ? 1231 : 1237);
        result = prime * result
                + ((StartDateTime == null) ? 0 : StartDateTime.hashCode());
        result = prime * result + ((Tag == null) ? 0 : Tag.hashCode());
        result = prime * result
                + ((TicketingUrl == null) ? 0 : TicketingUrl.hashCode());
        result = prime * result + ((Title == null) ? 0 : Title.hashCode());
        result = prime * result + ((Type == null) ? 0 : Type.hashCode());
        return result;
    }

    /**
     * Comparing getClass means a subclass instance never equals a plain PostModel even with
     * identical fields. Strings, Date, Boolean and Place are compared with equals after a null
     * check, so two nulls match; booleans and enum fields are compared with !=, which works
     * because each enum constant is a single instance. The method returns false at the first
     * mismatch in the order below.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        PostModel other = (PostModel) obj;
        if (Description == null) {
            if (other.Description != null) {
                return false;
            }
        } else if (!Description.equals(other.Description)) {
            return false;
        }
        if (DescriptionHtml == null) {
            if (other.DescriptionHtml != null) {
                return false;
            }
        } else if (!DescriptionHtml.equals(other.DescriptionHtml)) {
            return false;
        }
        if (EndDateTime == null) {
            if (other.EndDateTime != null) {
                return false;
            }
        } else if (!EndDateTime.equals(other.EndDateTime)) {
            return false;
        }
        if (FromSuggested != other.FromSuggested) {
            return false;
        }
        if (HasTime != other.HasTime) {
            return false;
        }
        if (Id == null) {
            if (other.Id != null) {
                return false;
            }
        } else if (!Id.equals(other.Id)) {
            return false;
        }
        if (ImageLoaded != other.ImageLoaded) {
            return false;
        }
        if (ImageUri == null) {
            if (other.ImageUri != null) {
                return false;
            }
        } else if (!ImageUri.equals(other.ImageUri)) {
            return false;
        }
        if (IsExpired == null) {
            if (other.IsExpired != null) {
                return false;
            }
        } else if (!IsExpired.equals(other.IsExpired)) {
            return false;
        }
        if (IsSponsored != other.IsSponsored) {
            return false;
        }
        if (IsSuggested != other.IsSuggested) {
            return false;
        }

        if (JoinedCount == null) {
            if (other.JoinedCount != null) {
                return false;
            }
        } else if (!JoinedCount.equals(other.JoinedCount)) {
            return false;
        }
        if (KeywordIds == null) {
            if (other.KeywordIds != null) {
                return false;
            }
        } else if (!KeywordIds.equals(other.KeywordIds)) {
            return false;
        }
        // Date.equals compares the millisecond values, so two dates for the same instant match
        // even if they are different objects.
        if (LocalDate == null) {
            if (other.LocalDate != null) {
                return false;
            }
        } else if (!LocalDate.equals(other.LocalDate)) {
            return false;
        }
        if (OwnerFirstName == null) {
            if (other.OwnerFirstName != null) {
                return false;
            }
        } else if (!OwnerFirstName.equals(other.OwnerFirstName)) {
            return false;
        }
        if (OwnerImageUrl == null) {
            if (other.OwnerImageUrl != null) {
                return false;
            }
        } else if (!OwnerImageUrl.equals(other.OwnerImageUrl)) {
            return false;
        }
        if (OwnerLastName == null) {
            if (other.OwnerLastName != null) {
                return false;
            }
        } else if (!OwnerLastName.equals(other.OwnerLastName)) {
            return false;
        }
        if (OwnerPersonId == null) {
            if (other.OwnerPersonId != null) {
                return false;
            }
        } else if (!OwnerPersonId.equals(other.OwnerPersonId)) {
            return false;
        }
        if (Place == null) {
            if (other.Place != null) {
                return false;
            }
        } else if (!Place.equals(other.Place)) {
            return false;
        }
        if (PostSource != other.PostSource)
            return false;
        if (PostStatus == null) {
            if (other.PostStatus != null) {
                return false;
            }
        } else if (!PostStatus.equals(other.PostStatus)) {
            return false;
        }
        if (ShowArrow != other.ShowArrow) {
            return false;
        }
        if (StartDateTime == null) {
            if (other.StartDateTime != null) {
                return false;
            }
        } else if (!StartDateTime.equals(other.StartDateTime)) {
            return false;
        }
        if (Tag != other.Tag) {
            return false;
        }
        if (TicketingUrl == null) {
            if (other.TicketingUrl != null) {
                return false;
            }
        } else if (!TicketingUrl.equals(other.TicketingUrl)) {
            return false;
        }
        if (Title == null) {
            if (other.Title != null) {
                return false;
            }
        } else if (!Title.equals(other.Title)) {
            return false;
        }
        if (Type != other.Type) {
            return false;
        }
        return true;
    }

    /**
     * ClickthruUrl, TrackingImageUrl and AdUnitID are filled only by the JSON constructor or these
     * setters, and are neither written by toJSONString nor compared by equals or hashCode.
     */
    public String getClickthruUrl() {
        return this.ClickthruUrl;
    }

    public void setClickthruUrl(String clickthruUrl) {
        this.ClickthruUrl = clickthruUrl;
    }

    public String getTrackingImageUrl() {
        return this.TrackingImageUrl;
    }

    public void setTrackingImageUrl(String trackingImageUrl) {
        this.TrackingImageUrl = trackingImageUrl;
    }

    public String getAdUnitID() { return this.AdUnitID; }

    public void setAdUnitID(String adUnitID) { this.AdUnitID = adUnitID; }
}
