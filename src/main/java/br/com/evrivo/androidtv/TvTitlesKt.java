package br.com.evrivo.androidtv;

import E0.l_2;

import G0.d_2;

import J0.f_2;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import u0.z_2;

/**
 * Helpers for building request bodies and for turning a JSON array of titles into TvTitle objects.
 */
public abstract class TvTitlesKt {

    private static final MediaType parseMediaType(String type) {
        MediaType mediaType = MediaType.parse(type);
        if (mediaType != null) {
            return mediaType;
        }
        // Throws instead of returning null, so callers never receive a null media type.
        throw new IllegalArgumentException("Invalid media type");
    }

    private static final RequestBody createRequestBody(String content, MediaType mediaType) {
        RequestBody body = RequestBody.create(mediaType, content);
        Intrinsics.checkNotNullExpressionValue(body, "create(...)");
        return body;
    }

    private static final List collectTitles(JSONArray array) {
        List titles = new ArrayList();
        Iterator indices = d_2.g(0, array.length()).iterator();
        while (indices.hasNext()) {
            int index = ((z_2) indices).a();
            // Array entries that are not JSON objects give null here and are skipped, not treated
            // as an error.
            JSONObject item = array.optJSONObject(index);
            TvTitle title = null;
            if (item != null) {
                l_2 blankToNull = obj -> {
                    return nullIfBlank((String) obj);
                };
                // optString returns an empty string for a missing key, so id, title and type are
                // never null. Only the optional text fields go through nullIfBlank.
                String id = item.optString("id");
                Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                String titleText = item.optString("title");
                Intrinsics.checkNotNullExpressionValue(titleText, "optString(...)");
                String type = item.optString("type");
                Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
                String posterUrl = item.optString("posterUrl");
                Intrinsics.checkNotNullExpressionValue(posterUrl, "optString(...)");
                String poster = (String) blankToNull.b(posterUrl);
                String backdropUrl = item.optString("backdropUrl");
                Intrinsics.checkNotNullExpressionValue(backdropUrl, "optString(...)");
                String backdrop = (String) blankToNull.b(backdropUrl);
                String overviewText = item.optString("overview");
                Intrinsics.checkNotNullExpressionValue(overviewText, "optString(...)");
                String overview = (String) blankToNull.b(overviewText);
                // isNull is true for both a missing key and a JSON null, so either case leaves
                // year or rating null rather than 0.
                Integer year = item.isNull("year") ? null : Integer.valueOf(item.optInt("year"));
                Double rating = item.isNull("rating") ? null : Double.valueOf(item.optDouble("rating"));
                JSONArray genresArray = item.optJSONArray("genres");
                List<String> genres = null;
                if (genresArray != null) {
                    Iterable genreIndices = d_2.g(0, genresArray.length());
                    genres = new ArrayList(u0.k_2.h(genreIndices, 10));
                    Iterator genreIterator = genreIndices.iterator();
                    while (genreIterator.hasNext()) {
                        int genreIndex = ((z_2) genreIterator).a();
                        genres.add(genresArray.optString(genreIndex));
                    }
                }
                // A missing genres array becomes an empty list, so genres is never null.
                if (genres == null) {
                    genres = u0.k_2.c();
                }
                String episodeId = item.optString("episodeId");
                Intrinsics.checkNotNullExpressionValue(episodeId, "optString(...)");
                // A missing or blank episodeId becomes null. A missing resumeSec becomes 0.
                title = new TvTitle(id, titleText, type, poster, backdrop, overview, year, rating, genres, (String) blankToNull.b(episodeId), item.optLong("resumeSec", 0L));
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
        return (f_2.q(value) || Intrinsics.areEqual(value, "null")) ? null : value;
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
