/*
 * Lazily builds one shared Jackson ObjectMapper on the first getInstance call. The mapper ignores
 * unknown JSON properties, maps camelCase Java names to underscore names, and parses dates in an
 * English-locale pattern. Because getInstance is synchronized and is the only caller of configure,
 * configure runs at most once.
 */
package be.syvirex.m.api.json;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;

public class ShObjectMapper {
    private static ObjectMapper mapper;

    private ShObjectMapper() {
    }

    public static synchronized ObjectMapper getInstance() {
        if (mapper == null) {
            configure();
        }

        return mapper;
    }

    private static void configure() {
        mapper = new ObjectMapper();
        // Turning this off makes Jackson skip JSON fields that have no matching Java field,
        // instead of failing the whole parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

        // Parse date format: Tue, 30 Jul 2013 09:23:09 +0000
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyy HH:mm:ss Z",
                Locale.ENGLISH);
        mapper.setDateFormat(df);
    }
}
