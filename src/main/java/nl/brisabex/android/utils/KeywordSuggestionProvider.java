/*
 * Turns the string returned for a search term into a list of keyword suggestions. It parses a
 * bracketed, comma-separated array loosely instead of using a JSON parser.
 */
package nl.brisabex.android.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import nl.brisabex.android.MpApplication;

public class KeywordSuggestionProvider {

    public static List<String> loadKeywordSuggestions(String term) {
        List<String> keywordSuggestion = new ArrayList<>();

        try {
            String jsonString = loadKeywordSuggestionsFromServer(term);

            if(!TextUtils.isEmpty(jsonString)) {
                //expect the string to be a simple json string array -> [xx,yy,zz,...]
                int openingIndex = jsonString.indexOf("[", 0);
                if(openingIndex >= 0 &&  jsonString.length() >= 2) {
                    // Takes the text between the first "[" and the next "]", splits it on commas
                    // and strips double quotes, so ["bike","car"] gives bike and car.
                    // StringTokenizer drops empty tokens, so "[]" yields nothing, and a comma
                    // inside a quoted value splits that value in two.
                    int closingIndex = jsonString.indexOf("]", openingIndex + 1);
                    if(closingIndex >= 0) {
                        String keywords = jsonString.substring(openingIndex + 1, closingIndex);

                        StringTokenizer stringTokenizer = new StringTokenizer(keywords, ",");

                        while(stringTokenizer.hasMoreTokens()) {
                            //remove the "quotes"
                            String toAdd = stringTokenizer.nextToken().replaceAll("\"", "");
                            keywordSuggestion.add(toAdd);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the error is logged and the entries gathered so far are returned.
            if(MpApplication.LOGGING_ERROR_LEVEL_ENABLED) {
                Log.e("TWH", "loadKeywordSuggestions(): unexpected exception = ", e);
            }
        }

        return keywordSuggestion;
    }

    private static String loadKeywordSuggestionsFromServer(String request) {
        return "";
    }
}
