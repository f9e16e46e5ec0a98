/*
 * Holds one search result page. It carries the URL, total count, list of ads, optional
 * refinements, next-page URL, and results grouped by afdeling, then rubriek, then category. Every
 * field is private and is reached through getters and setters. The nested ArcNode subclasses add
 * null-safe helpers that read the first rubriek title and the first category title.
 */
package be.syvirex.m.api.model;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

public class SearchResponse {

    private String url;
    private int count;

    private List<Ad> result;
    private List<SearchRefinement> refinements;

    private ResultsInAfdeling[] afdelingen;

    private String nextPage;

    /**
     * Only result is initialized, to an empty list; url, refinements, afdelingen and nextPage stay
     * null and count stays 0.
     */
    public static SearchResponse empty() {
        SearchResponse searchResponse = new SearchResponse();
        searchResponse.result = new ArrayList<Ad>(0);
        return searchResponse;
    }

    public ResultsInAfdeling[] getAfdelingen() {
        return afdelingen;
    }

    public void setAfdelingen(ResultsInAfdeling[] afdelingen) {
        this.afdelingen = afdelingen;
    }

    public List<Ad> getResult() {
        return result;
    }

    public void setResult(List<Ad> result) {
        this.result = result;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null when the response carried no refinements.
     */
    @Nullable
    public List<SearchRefinement> getRefinements() {
        return refinements;
    }

    public void setRefinements(List<SearchRefinement> refinements) {
        this.refinements = refinements;
    }

    public void setNextPage(String url) {
        this.nextPage = url;
    }

    public String getNextPage() {
        return nextPage;
    }

    public static class ResultsInAfdeling extends ArcNode {
        public ResultsInRubriek[] rubrieken;

        /**
         * Returns null when rubrieken is null or empty; otherwise returns the title that
         * ResultsInRubriek inherits from ArcNode.
         */
        public String getFirstRubriekTitle() {
            return rubrieken == null || rubrieken.length == 0
                    ? null : rubrieken[0].title;
        }

        /**
         * Checks both levels, but only the first rubriek. For example, if the first rubriek has an
         * empty categorieen array, the result is null even when a later rubriek has categories.
         */
        public String getFirstCategoryTitle() {
            return rubrieken == null || rubrieken.length == 0
                    ? null
                    : (rubrieken[0].categorieen == null || rubrieken[0].categorieen.length == 0
                    ? null
                    : rubrieken[0].categorieen[0].title);
        }
    }

    public static class ResultsInRubriek extends ArcNode {
        public ArcNode[] categorieen;
    }
}
