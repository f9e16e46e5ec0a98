/*
 * Wraps a private copy of a feature list, drops UNKNOWN-group features at construction, and
 * answers lookups by group. copyExpirationTimes carries expiry seconds from another set onto equal
 * features here. equals and hashCode defer to the list, so order counts.
 */
package nl.brisabex.android.datamodel;

import be.syvirex.m.features.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Features implements Serializable
{
    @NotNull private List<Feature> features;
	/**
	 * Shared instance with an empty list.
	 */
	static final Features EMPTY = new Features((List<Feature>) null);

	public Features(@Nullable List<Feature> featureList) {
        // Copying means removing unknown features never alters the caller's list; null becomes
        // empty.
        features = featureList == null ? new ArrayList<Feature>(0) : new ArrayList<>(featureList);
		removeUnknownFeatures();
	}

	// Drops features whose group is not known to the app.
	private void removeUnknownFeatures()
	{
		Iterator<Feature> featureIterator = features.iterator();
		while (featureIterator.hasNext()) {
			Feature f = featureIterator.next();
			if (f.getGroup() == Feature.Group.UNKNOWN) {
				featureIterator.remove();
			}
		}
	}

	/**
	 * False both when no feature of the group exists and when it exists but is inactive.
	 */
	public boolean isActive(Feature.Group group) {
		Feature feature = find(group);
		return feature != null && feature.isActive();
	}

	public Feature get(int index) {
		return features.get(index);
	}

	@Nullable
	public Feature find(Feature.Group group)
	{
		// If two features share a group, the first in list order wins.
		for (Feature result : features) {
			if (result.getGroup() == group) {
				return result;
			}
		}
		return null;
	}

	public int size() {
		return features.size();
	}

	@Override
	public boolean equals(Object o)
	{
		return !(o instanceof Features) ?
				false :
				features.equals(((Features) o).features);
	}

	@Override
	public int hashCode()
	{
		return features.hashCode();
	}

	@Override
	public String toString()
	{
		return features.toString();
	}

	// Copies the expiration times of matching features in source onto these features.
	void copyExpirationTimes(@NotNull Set<Feature> source)
	{
		// Copied to a list so indexOf, which matches by Feature.equals, can return the position of
		// the source element.
		ArrayList<Feature> searchableSource = new ArrayList<>(source);
		for (Feature targetFeature : features) {
			int pos = searchableSource.indexOf(targetFeature);
			if (pos != -1) {
				Feature sourceFeature = searchableSource.get(pos);
				long expiryTime = sourceFeature.getExpiresInSeconds();
				targetFeature.setExpiresInSeconds(expiryTime);
			}
		}
	}
}
