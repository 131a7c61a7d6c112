package se.welriro.swedebeat.api;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;
import se.welriro.swedebeat.models.Track;

/**
 * The search service's structured extended search over cloud tracks.
 */
public interface ApiService {

    @GET("search")
    Observable<List<Track>> extendedSearch(@Query("q") String q, @Query("parser") String parser, @Query("size") int size);
}
