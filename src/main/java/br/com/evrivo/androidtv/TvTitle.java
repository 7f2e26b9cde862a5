/*
 * Immutable value object for one catalog entry, built by TvTitlesKt.parseTitles from a JSON
 * object. id, title, type and genres must be non-null; the artwork, overview, year, rating and
 * episode fields may be null, and resumeSec is a plain long. equals, hashCode and toString cover
 * all eleven fields. Two titles are equal only when every field matches, including genre order and
 * resumeSec.
 */
package br.com.evrivo.androidtv;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

final class TvTitle {
    private final String id;
    private final String title;
    private final String type;
    private final String poster;
    private final String backdrop;
    private final String overview;
    /**
     * Boxed so that a missing value (null) stays distinct from 0.
     */
    private final Integer year;
    private final Double rating;
    private final List genres;
    private final String episodeId;
    /**
     * parseTitles sets this to 0 when the JSON object has no resumeSec.
     */
    private final long resumeSec;

    /**
     * The four required parameters are checked up front, so a null fails at construction. Without
     * the check it would fail later, in hashCode, which dereferences id, title, type and genres
     * directly.
     */
    public TvTitle(String id, String title, String type, String poster, String backdrop, String overview, Integer year, Double rating, List genres, String episodeId, long resumeSec) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(genres, "genres");
        this.id = id;
        this.title = title;
        this.type = type;
        this.poster = poster;
        this.backdrop = backdrop;
        this.overview = overview;
        this.year = year;
        this.rating = rating;
        this.genres = genres;
        this.episodeId = episodeId;
        this.resumeSec = resumeSec;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TvTitle)) {
            return false;
        }
        TvTitle that = (TvTitle) other;
        if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, that.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, that.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.poster, that.poster)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backdrop, that.backdrop)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.overview, that.overview)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.year, that.year)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rating, that.rating)) {
            return false;
        }
        // Lists compare element by element in order, so ["Drama","Comedy"] differs from
        // ["Comedy","Drama"].
        if (!Intrinsics.areEqual(this.genres, that.genres)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.episodeId, that.episodeId)) {
            return false;
        }
        return this.resumeSec == that.resumeSec;
    }

    @Override
    public int hashCode() {
        // Folds each field as result*31 + fieldHash in declaration order, with 0 for a null
        // nullable field. For example, if id, title and type hash to 1, 2 and 3, this step gives
        // ((1*31+2)*31+3)*31 = 31806 before poster is added.
        int result = ((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + this.type.hashCode()) * 31;
        result = (result + (this.poster == null ? 0 : this.poster.hashCode())) * 31;
        result = (result + (this.backdrop == null ? 0 : this.backdrop.hashCode())) * 31;
        result = (result + (this.overview == null ? 0 : this.overview.hashCode())) * 31;
        result = (result + (this.year == null ? 0 : this.year.hashCode())) * 31;
        result = ((result + (this.rating == null ? 0 : this.rating.hashCode())) * 31 + this.genres.hashCode()) * 31;
        return (result + (this.episodeId == null ? 0 : this.episodeId.hashCode())) * 31 + Long.hashCode(this.resumeSec);
    }

    @Override
    public String toString() {
        return "TvTitle(id=" + this.id + ", title=" + this.title + ", type=" + this.type + ", poster=" + this.poster
                + ", backdrop=" + this.backdrop + ", overview=" + this.overview + ", year=" + this.year + ", rating="
                + this.rating + ", genres=" + this.genres + ", episodeId=" + this.episodeId + ", resumeSec="
                + this.resumeSec + ")";
    }
}
