/*
 * Models a saved search as received from the API, along with the schedule frequencies it can
 * choose from and the filters shown for it. Edits go through apply, which clones the search and
 * sets a new title and frequency id on the copy, leaving the original untouched. Identity rests on
 * the numeric id alone, so the versions before and after an update are still equal and hash alike.
 */
package be.syvirex.m.model;

import com.ebay.ecg.mobile.common.android.util.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.brisabex.android.MpApplication;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.Nullable;

/**
 * A saved search of the user.
 */
public class MySavedSearch implements Serializable, Cloneable {

	public int id;
	public String title;
	public String description;
	public Date created;
	public Date scheduled;
	public String url;
	/**
	 * Id of the selected entry in frequencies; getSelectedFrequency resolves it.
	 */
	public String frequency;
	@Nullable
	public List<Frequency> frequencies;
	public Locale locale;
	public String origin_url;
	/**
	 * Filled from the display_filters JSON key when Jackson deserializes the object.
	 */
	@JsonProperty(value = "display_filters")
	@Nullable
	public List<DisplayFilter> displayFilters;
	
	@JsonIgnore
	@Nullable public Frequency getSelectedFrequency() {
		// Returns the first frequency whose id equals the selected one, or null if the list is
		// absent or none matches. JsonIgnore keeps this getter out of serialized JSON.
		if (frequencies != null) {
			for (Frequency freq : frequencies) {
				if (freq.id.equals(frequency)) {
					return freq;
				}
			}
		}
		return null;
	}

	/**
	 * @param localeString the locale string identifier as returned from the API
	 */
	public void setLocale(String localeString) {
		// For example, "nl_BE" gives Locale("nl", "BE"), while "nl" or "a_b_c" do not split into
		// exactly two parts and fall back to the application locale.
		String[] localeComponents = localeString.split("_");
		if (localeComponents.length != 2) {
			locale = MpApplication.getLocale();
		} else {
			locale = new Locale(localeComponents[0], localeComponents[1]);
		}
	}
	
	public static class Frequency implements Serializable, Cloneable {
		public String id;
		public String title;

		@Override
		public Frequency clone() throws CloneNotSupportedException {
			return (Frequency)super.clone();
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof Frequency) {
				Frequency other = (Frequency)object;
				if (id == null) {
					return other.id == null;
				}
				
				return id.equals(other.id);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			if (id == null) {
				// A fixed hash for a null id keeps hashCode consistent with equals, which treats
				// two null ids as equal.
				return 17;
			}
			
			return id.hashCode();
		}
	}
	
	public static class DisplayFilter implements Serializable, Cloneable {
		public String title;
		public List<String> value;
		public boolean is_title_redundant;
		
		public DisplayFilter(String title, List<String> value) {
			this.title = title;
			this.value = value;
		}

		public DisplayFilter() {
			this(null, null);
		}
		
		@Override
		public DisplayFilter clone() throws CloneNotSupportedException {
			return (DisplayFilter)super.clone();
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof DisplayFilter) {
				DisplayFilter other = (DisplayFilter)object;
				
				boolean isTitleEqual = title == null ? other.title == null : title.equals(other.title);
				boolean isValueEqual = value == null ? other.value == null : value.equals(other.value);
				
				return isTitleEqual && 
						isValueEqual && 
						is_title_redundant == other.is_title_redundant;
				
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// The seed depends on the flag, and title and value are folded in only when they are
			// non-null.
			int hashCode = is_title_redundant ? 17 : 21;
			
			if (title != null) {
				hashCode = hashCode * 13 + title.hashCode();
			}
			if (value != null) {
				hashCode = hashCode * 7 + value.hashCode();
			}
			return hashCode;
		}

		@Override
		public String toString() {
			StringBuilder displayString = new StringBuilder();
			if (!is_title_redundant) {
				displayString.append(title).append(": ");
			}
			// For title "Color" and value ["red", "blue"], this yields "Color: red, blue", or just
			// "red, blue" when the title is redundant.
			displayString.append(Joiner.on(", ").join(value));
			return displayString.toString();
		}
	}
	
	/**
	 * Class only used to update a {@link MySavedSearch}.
	 */
	public static class Update {
		public String title;
		public String frequencyId;
		
		public Update(String title, String frequencyId) {
			this.title = title;
			this.frequencyId = frequencyId;
		}
	}
	
	/**
	 * Applies an update to the {@link MySavedSearch}. This method returns a new
	 * updated instance of the {@link MySavedSearch}. The current values of
	 * this instance are copied to the new instance. The parameters
	 * specified in the {@link Update} instance are updated.
	 * 
	 * @param update the update to apply to the {@link MySavedSearch}
	 * @return the updated instance of this {@link MySavedSearch}
	 */
	public MySavedSearch apply(Update update) {
		MySavedSearch updatedSavedSearch;
		try {
			// Both clone calls here are on Cloneable classes, so the rewrap to
			// IllegalArgumentException is not expected to be reached.
			updatedSavedSearch = this.clone();
			updatedSavedSearch.title = update.title;
			updatedSavedSearch.frequency = update.frequencyId;
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException();
		}
		
		return updatedSavedSearch;
	}
	
	@Override
	public MySavedSearch clone() throws CloneNotSupportedException {
		MySavedSearch clone = (MySavedSearch)super.clone();
		
		// Dates are mutable, so each one is copied, and the frequencies are cloned one by one into
		// a new list. Strings, the locale and the display filters are shared with the original.
		if (created != null) {
			clone.created = (Date)created.clone();
		}
		if (scheduled != null) {
			clone.scheduled = (Date)scheduled.clone();
		}
		
		if (frequencies != null) {
			clone.frequencies = new ArrayList<MySavedSearch.Frequency>();
			for (Frequency frequency : frequencies) {
				clone.frequencies.add(frequency.clone());
			}
		}

		return clone;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof MySavedSearch) {
			MySavedSearch other = (MySavedSearch)object;
			return this.id == other.id;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return id * 19;
	}
}
