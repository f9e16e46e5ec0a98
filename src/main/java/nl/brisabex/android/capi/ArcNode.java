/*
 * Holds one category node with its title, ids, url, result count and the arc of ids leading to it.
 * Two comparators order node lists by count or by title.
 */
package nl.brisabex.android.capi;

import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class ArcNode {
	public String title;
	public String id;
	public String static_id;
	public String url;
	public int count;
	public String[] arc;

	public final static Comparator<ArcNode> COUNT_COMPARATOR = new Comparator<ArcNode>() {
		@Override
		public int compare(final ArcNode lhs, final ArcNode rhs) {
			// Descending by count, e.g. counts 5 and 9 sort as 9, then 5.
			return rhs.count - lhs.count;
		}
	};

	public final static Comparator<ArcNode> ALPHABETICAL_COMPARATOR = new Comparator<ArcNode>() {
		@Override
		public int compare(final ArcNode lhs, final ArcNode rhs) {
			// Negating the reversed comparison gives ascending, case-insensitive title order; both
			// titles must be non-null.
			return -rhs.title.compareToIgnoreCase(lhs.title);
		}
	};

	public ArcNode(String title, String id, String url) {
		this(title, id, null, url);
	}

	public ArcNode(String title, String id, String static_id, String url) {
		this.title = title;
		this.id = id;
		this.url = url;
		this.static_id = static_id;
	}

	public ArcNode() {
		this(null, null, null);
	}

	public ArcNode(String id) {
		this(null, id, null);
	}

	/**
	 * Stores a copy, so later writes to the caller's array don't reach this node. The last arc
	 * element becomes the id, and an empty array leaves id unchanged.
	 */
	public void setArc(@Nullable String[] arc){
		if(arc == null){
			this.arc = null;
		}else{
			this.arc = new String[arc.length];
			System.arraycopy(arc, 0, this.arc, 0, arc.length);
			if(arc.length > 0) id = arc[arc.length - 1];
		}
	}

	public void setStaticIds(String[] staticIds){
		// The last static id becomes static_id; null or empty input leaves it unchanged.
		if(staticIds != null && staticIds.length > 0) static_id = staticIds[staticIds.length - 1];
	}

	/**
	 * Only id and title count, with null matching null; hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if(o instanceof ArcNode){
			ArcNode arcNode = (ArcNode) o;
			boolean idsEqual = (id == null) ? (arcNode.id == null) : id.equals(arcNode.id);
			boolean titlesEqual = (title == null) ? (arcNode.title == null) : title.equals(arcNode.title);

			equals = idsEqual && titlesEqual;
		}
		return equals;
	}

	@Override
	public int hashCode() {
		int result = 31;
		if(id != null) result += id.hashCode() * 3;
		if(title != null) result += title.hashCode() * 5;
		return result;
	}

	@Override
	public String toString() {
		return "ArcNode{" +
			"title='" + title + '\'' +
			", id='" + id + '\'' +
			", url='" + url + '\'' +
			", count=" + count +
			", arc=" + Arrays.toString(arc) +
			'}';
	}
}
