/*
 * Reads a promotion from a JSON object, keeping each known field and using a default when its key
 * is absent, and writes it back out with toJSONString. The constructor's defaults decide what
 * toJSONString emits. Ids default to -1 and are then skipped, and strings default to null and are
 * skipped. Times and the display threshold default to 0 and are still written. Text lines are held
 * as a map from an integer key to its text.
 */
package com.solviza.android.Extras;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {

	public enum PromotionType {
		Post, Contest;
	}

	/**
	 * Never assigned by the constructor, so it is null until setType is called.
	 */
	private PromotionType type;
	private int id, partnerId;
	private String description, callToAction, header, footer,
			submitButtonText, submitText, promotionUri, imageUri, smsMessage,
			pushMessage;
	/**
	 * Start and end times as long values read straight from the JSON; 0 when the key is absent.
	 */
	private long startDateTime, endDateTime;
	private int displayCountThreshold;
	private Map<Integer, String> textLines;

	/**
	 * Each field is read only when its key is present. A present key whose value cannot be read as
	 * the needed type makes the getter throw JSONException out of the constructor.
	 */
	@SuppressLint("UseSparseArrays")
	public Promotion(JSONObject jo) throws JSONException {
		this.id = jo.has("PromotionId") ? jo.getInt("PromotionId") : -1;
		this.partnerId = jo.has("PartnerId") ? jo.getInt("PartnerId") : -1;
		this.description = jo.has("Description") ? jo.getString("Description")
				: null;
		this.callToAction = jo.has("CallToAction") ? jo
				.getString("CallToAction") : null;
		this.header = jo.has("Header") ? jo.getString("Header") : null;
		this.footer = jo.has("Footer") ? jo.getString("Footer") : null;
		this.submitButtonText = jo.has("SubmitButtonText") ? jo
				.getString("SubmitButtonText") : null;
		this.submitText = jo.has("SubmitText") ? jo.getString("SubmitText")
				: null;
		this.promotionUri = jo.has("PromotionUri") ? jo
				.getString("PromotionUri") : null;
		this.imageUri = jo.has("ImageUri") ? jo.getString("ImageUri") : null;
		this.smsMessage = jo.has("SMSMessage") ? jo.getString("SMSMessage")
				: null;
		this.pushMessage = jo.has("PushMessage") ? jo.getString("PushMessage")
				: null;

		this.startDateTime = jo.has("StartDateTime") ? jo
				.getLong("StartDateTime") : 0;
		this.endDateTime = jo.has("EndDateTime") ? jo.getLong("EndDateTime") : 0;
		this.displayCountThreshold = jo.has("DisplayCountThreshold") ? jo
				.getInt("DisplayCountThreshold") : 0;

		// At most the first three entries are read, so a five-entry array keeps entries 0 to 2. If
		// two entries share a Key, the later one replaces the earlier. Without TextLines the map
		// stays null.
		if (jo.has("TextLines")) {
			textLines = new HashMap<Integer, String>(3);
			JSONArray arr = jo.getJSONArray("TextLines");
			for (int i = 0; i < Math.min(3, arr.length()); i++) {
				Integer k = arr.getJSONObject(i).getInt("Key");
				String v = arr.getJSONObject(i).getString("Value");
				textLines.put(k, v);
			}
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int promotionId) {
		this.id = promotionId;
	}

	public PromotionType getType() {
		return type;
	}

	public void setType(PromotionType type) {
		this.type = type;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCallToAction() {
		return callToAction;
	}

	public void setCallToAction(String callToAction) {
		this.callToAction = callToAction;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getSubmitButtonText() {
		return submitButtonText;
	}

	public void setSubmitButtonText(String submitButtonText) {
		this.submitButtonText = submitButtonText;
	}

	public String getSubmitText() {
		return submitText;
	}

	public void setSubmitText(String submitText) {
		this.submitText = submitText;
	}

	public String getPromotionUri() {
		return promotionUri;
	}

	public void setPromotionUri(String promotionUri) {
		this.promotionUri = promotionUri;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getSMSMessage() {
		return smsMessage;
	}

	public void setSMSMessage(String smsMessage) {
		this.smsMessage = smsMessage;
	}

	public String getPushMessage() {
		return pushMessage;
	}

	public void setPushMessage(String pushMessage) {
		this.pushMessage = pushMessage;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public long getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(long endDateTime) {
		this.endDateTime = endDateTime;
	}

	public int getDisplayCountThreshold() {
		return displayCountThreshold;
	}

	public void setDisplayCountThreshold(int displayCountThreshold) {
		this.displayCountThreshold = displayCountThreshold;
	}

	public Map<Integer, String> getTextLines() {
		return textLines;
	}

	public void setTextLines(Map<Integer, String> textLines) {
		this.textLines = textLines;
	}

	/**
	 * Writes each value only if it passes its check: ids and numbers must be zero or more, and
	 * strings must be non-null. A parsed promotion with no PartnerId holds -1 and so gets no
	 * PartnerId key.
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		if (this.id >= 0)
			jo.put("PromotionId", this.id);
		if (this.partnerId >= 0)
			jo.put("PartnerId", this.partnerId);
		if (this.description != null)
			jo.put("Description", this.description);
		if (this.callToAction != null)
			jo.put("CallToAction", this.callToAction);
		if (this.header != null)
			jo.put("Header", this.header);
		if (this.footer != null)
			jo.put("Footer", this.footer);
		if (this.submitButtonText != null)
			jo.put("SubmitButtonText", this.submitButtonText);
		if (this.submitText != null)
			jo.put("SubmitText", this.submitText);
		if (this.promotionUri != null)
			jo.put("PromotionUri", this.promotionUri);
		if (this.imageUri != null)
			jo.put("ImageUri", this.imageUri);
		if (this.smsMessage != null)
			jo.put("SMSMessage", this.smsMessage);
		if (this.pushMessage != null)
			jo.put("PushMessage", this.pushMessage);

		// Zero passes these checks, so a StartDateTime missing at parse time, held as 0, is
		// written out as 0 rather than dropped.
		if (this.startDateTime >= 0)
			jo.put("StartDateTime", this.startDateTime);
		if (this.endDateTime >= 0)
			jo.put("EndDateTime", this.endDateTime);
		if (this.displayCountThreshold >= 0)
			jo.put("DisplayCountThreshold", this.displayCountThreshold);
		// Entries follow the map's own iteration order, not the order of the original array, and
		// each becomes an object with Key and Value.
		if (this.textLines != null) {
			Set<Integer> keys = this.textLines.keySet();
			JSONArray tl = new JSONArray();
			for (Integer key : keys) {
				JSONObject o = new JSONObject();
				o.put("Key", key);
				o.put("Value", this.textLines.get(key));
				tl.put(o);
			}
			jo.put("TextLines", tl);
		}

		return jo.toString();
	}

	/**
	 * A plain holder pairing an index with a text. As an inner class, each instance needs an
	 * enclosing Promotion.
	 */
	public class TextPair {
		private int index;
		private String text;

		public TextPair(int index, String text) {
			super();
			this.setIndex(index);
			this.setText(text);
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
