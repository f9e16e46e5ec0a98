/*
 * Holds up to three node lists from a tree response. getArcNodeList returns the first non-null of
 * afdelingen, rubrieken and categorieen, or null if all are null.
 */
package nl.brisabex.android.capi;

import java.util.List;

public class ArcTree {
	public List<ArcNode> afdelingen;
	public List<ArcNode> rubrieken;
	public List<ArcNode> categorieen;

	public List<ArcNode> getArcNodeList() {
		List<ArcNode> arcNodeList = null;
		if (afdelingen == null) {
			if (rubrieken == null) {
				if (categorieen != null) {
					arcNodeList = categorieen;
				}
			} else {
				arcNodeList = rubrieken;
			}
		} else {
			arcNodeList = afdelingen;
		}
		return arcNodeList;
	}

}
