/*
 * Static helpers that wrap OkHttp media-type parsing and request-body creation, plus parseTitles,
 * which turns a JSON array of catalog items into TvTitle objects. parseTitles delegates to
 * collectTitles. collectTitles reads each element with the lenient opt* getters and uses
 * nullIfBlank to map empty or "null" strings to null.
 */
package br.com.evrivo.androidtv;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TvTitlesKt {

    private static final MediaType parseMediaType(String type) {
        MediaType mediaType = MediaType.parse(type);
        if (mediaType != null) {
            return mediaType;
        }
        // MediaType.parse returns null for malformed text such as "json", so that case fails here
        // instead of passing a null type on.
        throw new IllegalArgumentException("Invalid media type");
    }

    private static final RequestBody createRequestBody(String content, MediaType mediaType) {
        // If the media type names no charset, OkHttp encodes the text as UTF-8.
        return RequestBody.create(mediaType, content);
    }

    private static final List collectTitles(JSONArray array) {
        List titles = new ArrayList();
        IntIterator indices = RangesKt.until(0, array.length()).iterator();
        while (indices.hasNext()) {
            int index = indices.nextInt();
            // Elements that are not JSON objects give null and are skipped, so the result can be
            // shorter than the array.
            JSONObject item = array.optJSONObject(index);
            TvTitle title = null;
            if (item != null) {
                // optString yields "" for a missing key, so id, title and type are never null but
                // may be empty.
                String id = item.optString("id");
                String titleText = item.optString("title");
                String type = item.optString("type");
                String poster = nullIfBlank(item.optString("posterUrl"));
                String backdrop = nullIfBlank(item.optString("backdropUrl"));
                String overview = nullIfBlank(item.optString("overview"));
                // isNull is true both for a missing key and for JSON null. A non-numeric value
                // such as "abc" gets optInt's fallback of 0 instead of null.
                Integer year = item.isNull("year") ? null : Integer.valueOf(item.optInt("year"));
                // A non-numeric rating gets optDouble's fallback of NaN, not null.
                Double rating = item.isNull("rating") ? null : Double.valueOf(item.optDouble("rating"));
                JSONArray genresArray = item.optJSONArray("genres");
                List<String> genres = null;
                if (genresArray != null) {
                    IntRange genreIndices = RangesKt.until(0, genresArray.length());
                    // IntRange is not a Collection, so the initial capacity is the default of 10
                    // rather than the genre count.
                    genres = new ArrayList(CollectionsKt.collectionSizeOrDefault(genreIndices, 10));
                    IntIterator genreIterator = genreIndices.iterator();
                    while (genreIterator.hasNext()) {
                        int genreIndex = genreIterator.nextInt();
                        genres.add(genresArray.optString(genreIndex));
                    }
                }
                if (genres == null) {
                    genres = CollectionsKt.emptyList();
                }
                title = new TvTitle(id, titleText, type, poster, backdrop, overview, year, rating, genres, nullIfBlank(item.optString("episodeId")), item.optLong("resumeSec", 0L));
            }
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    // Blank strings and the literal "null" count as missing.
    private static final String nullIfBlank(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // org.json's optString turns a JSON null into the text "null", which is why that literal
        // is also treated as missing.
        return (StringsKt.isBlank(value) || Intrinsics.areEqual(value, "null")) ? null : value;
    }

    public static final MediaType mediaTypeOf(String type) {
        return parseMediaType(type);
    }

    public static final RequestBody requestBodyOf(String content, MediaType mediaType) {
        return createRequestBody(content, mediaType);
    }

    public static final List parseTitles(JSONArray array) {
        return collectTitles(array);
    }
}
