/*
 * Models a category selection as a chain of levels linked through parentLevel, from ROOT through
 * AFDELING and RUBRIEK down to CATEGORIE. Each public constructor takes its level from the parent,
 * one step deeper, so a chain built from a root gets its depths in order. Paths, deep copies, the
 * level-one ancestor, title filling and equality all walk up the parent chain. Stored fields are
 * Jackson-mapped, and derived getters are marked to be ignored.
 */
package nl.brisabex.android.capi;

import be.syvirex.m.api.model.SearchResponse;

import java.io.Serializable;

import nl.brisabex.android.utils.MpUiTextUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.Nullable;

public class CategoryLevel implements Serializable {

    @JsonProperty("parentLevel")
    private CategoryLevel parentLevel;

    @JsonProperty("id")
    private String id;
    @JsonProperty("staticId")
    private String staticId;

    @JsonProperty("level")
    private Level level;

    @JsonProperty("displayName")
    private String displayName;

	public enum Level {
		ROOT(0), AFDELING(1), RUBRIEK(2), CATEGORIE(3);

		private int levelNumber;

		Level(int levelNumber){
			this.levelNumber = levelNumber;
		}

		/**
		 * Finds the level whose number is one higher. Past CATEGORIE nothing matches, so it falls
		 * back to ROOT, e.g. CATEGORIE (3) looks for 4 and gets ROOT.
		 */
		public static Level getChildLevel(Level level) {
			Level childLevel = ROOT;
			for (Level value : Level.values()) {
				if(value.levelNumber == level.levelNumber + 1){
					childLevel = value;
					break;
				}
			}
			return childLevel;
		}
	}

    public CategoryLevel() {
        this(null);
    }

	/**
	 * A null parent makes this a ROOT level carrying only the given id.
	 */
	public CategoryLevel(String id){
		this(null, new ArcNode(id));
	}

	public CategoryLevel(CategoryLevel parentLevel, ArcNode arcNode) {
		this(parentLevel, arcNode.id, arcNode.static_id, arcNode.title);
	}

	public CategoryLevel(CategoryLevel parentLevel, String id, String staticId, String displayName) {
		this(parentLevel, getLevelFor(parentLevel), id, staticId, displayName);
	}

	public CategoryLevel(CategoryLevel parentLevel, String id, String displayName) {
		this(parentLevel, getLevelFor(parentLevel), id, null, displayName);
	}

    private CategoryLevel(CategoryLevel parentLevel, Level level, String id, String staticId, String displayName) {
        this.parentLevel = parentLevel;
        this.id = id;
        this.staticId = staticId;
        this.level = level;
        this.displayName = displayName;
    }

    private static Level getLevelFor(CategoryLevel parentLevel) {
        return parentLevel == null ? Level.ROOT : Level.getChildLevel(parentLevel.level);
    }

    @JsonIgnore
    public String getLevelPath() {
        return Level.ROOT.equals(level) ? "/" : createArc();
    }

    public String getStaticPath() {
        // A root gives "" and each deeper level appends "/" plus its staticId, e.g. "/s1/s2". A
        // non-root level must have a parent.
        return Level.ROOT.equals(level) ? "" : (parentLevel.getStaticPath() + "/" + staticId);
    }

    private String createArc() {
        return parentLevel == null ? "" : parentLevel.createArc() + "/" + id;
    }

    @JsonIgnore
    public boolean isLeaf() {
        return Level.CATEGORIE.equals(level);
    }

    public Level getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public String getStaticId() {
        return staticId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CategoryLevel getParentLevel() {
        return parentLevel;
    }

    @JsonIgnore
    public CategoryLevel getCopy() {
        CategoryLevel copy = new CategoryLevel(null, level, id, staticId, displayName);
        if (parentLevel != null) {
            copy.parentLevel = parentLevel.getCopy();
        }
        return copy;
    }

    @JsonIgnore
    public String getL1Name() {
        return getL1(this).getDisplayName();
    }

    @JsonIgnore
    public String getL1Id() {
        return getL1(this).getId();
    }

    @JsonIgnore
    public String getL1StaticId() {
        return getL1(this).getStaticId();
    }

    @JsonIgnore
    private CategoryLevel getL1(CategoryLevel categoryLevel) {
        if (categoryLevel == null) {
            return new CategoryLevel();
        } else if (categoryLevel.getLevel() == Level.AFDELING || categoryLevel.getLevel() == Level.ROOT) {
            return categoryLevel;
        }
        return getL1(categoryLevel.getParentLevel());
    }

    public void fillArcTitles(@Nullable SearchResponse.ResultsInAfdeling[] afdelingen) {
        fillArcTitles(this, afdelingen);
    }

    /**
     * Reads only the first afdeling in the results: its title for AFDELING, and its first rubriek
     * or category title for deeper levels. It then recurses up the parents until AFDELING or ROOT
     * stops it. A null or empty array does nothing.
     */
    private void fillArcTitles(CategoryLevel categoryLevel,
                               @Nullable SearchResponse.ResultsInAfdeling[] afdelingen) {
        if ((afdelingen == null) || (afdelingen.length == 0)) {
            return;
        }

        switch (categoryLevel.getLevel()) {
            case AFDELING:
                replaceTitleIfNeeded(categoryLevel, afdelingen[0].title);
                break;
            case RUBRIEK:
                replaceTitleIfNeeded(categoryLevel, afdelingen[0].getFirstRubriekTitle());
                fillArcTitles(categoryLevel.parentLevel, afdelingen);
                break;
            case CATEGORIE:
                replaceTitleIfNeeded(categoryLevel, afdelingen[0].getFirstCategoryTitle());
                fillArcTitles(categoryLevel.parentLevel, afdelingen);
                break;
            default:
                break;
        }
    }

    private void replaceTitleIfNeeded(CategoryLevel categoryLevel, String newTitle) {
        // Only the placeholder name that SearchParamsParser.parseArc assigns is replaced, and only
        // with a non-empty title, so real names are kept.
        boolean currentTitleMustBeReplaced = SearchParamsParser.DEFAULT_ARC_NODE_NAME.equals(categoryLevel.displayName);
        if (currentTitleMustBeReplaced && !MpUiTextUtils.isEmpty(newTitle)) {
            categoryLevel.displayName = newTitle;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares id, level and the whole parent chain recursively; displayName and staticId are
        // ignored, in line with hashCode.
        if (o instanceof CategoryLevel) {
            CategoryLevel that = (CategoryLevel) o;

            return ((id != null) ? id.equals(that.id) : that.id == null)
                    && level == that.level
                    && ((parentLevel == null) ? (that.parentLevel == null)
                                                : parentLevel.equals(that.parentLevel));

        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = (id != null) ? id.hashCode() : 0;
        result = 31 * result + ((level != null) ? level.hashCode() : 0);
        result = 31 * result + ((parentLevel != null) ? parentLevel.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The parent's full text nests inside, so output grows with depth.
        return "CategoryLevel{" +
                "id='" + id + '\'' +
                ", level=" + level +
                ", displayName='" + displayName + '\'' +
                ", parentLevel=" + parentLevel +
                '}';
    }
}
