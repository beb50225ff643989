package fun.ralrovex.excerpts;

import android.content.Context;
import android.graphics.Color;

/**
 * What the excerpt screen shows for one module: the season, the colours offered by the palette
 * buttons and the list positions. It outlives re-initialisation of the screen.
 */
class ExcerptState {
    private final String uid;
    private String season;
    private int fillOne = Color.WHITE, fillTwo = Color.WHITE, fillDefault = Color.WHITE;
    private int strokeOne = Color.BLACK, strokeTwo = Color.BLACK, strokeDefault = Color.BLACK;
    private int scrollPosition;
    private int firstVisiblePosition;

    /**
     * An absent or empty season becomes the default season.
     */
    ExcerptState(Context context, String uid, String season) {
        this.uid = uid;
        setSeason(season);
    }

    static String getDefaultSeason() {
        return "spring";
    }

    /**
     * The colour of a season, from the colour resource "season_<season>".
     */
    static int getSeasonColor(Context context, String season) {
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "season_" + season));
    }

    String getUid() {
        return uid;
    }

    String getSeason() {
        return season;
    }

    void setSeason(String season) {
        this.season = (season == null || season.isEmpty()) ? getDefaultSeason() : season;
    }

    int getFillOne() {
        return fillOne;
    }

    void setFillOne(int color) {
        fillOne = color;
    }

    int getFillTwo() {
        return fillTwo;
    }

    void setFillTwo(int color) {
        fillTwo = color;
    }

    int getFillDefault() {
        return fillDefault;
    }

    void setFillDefault(int color) {
        fillDefault = color;
    }

    int getStrokeOne() {
        return strokeOne;
    }

    void setStrokeOne(int color) {
        strokeOne = color;
    }

    int getStrokeTwo() {
        return strokeTwo;
    }

    void setStrokeTwo(int color) {
        strokeTwo = color;
    }

    int getStrokeDefault() {
        return strokeDefault;
    }

    void setStrokeDefault(int color) {
        strokeDefault = color;
    }

    int getScrollPosition() {
        return scrollPosition;
    }

    void setScrollPosition(int position) {
        scrollPosition = position;
    }

    int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    void setFirstVisiblePosition(int position) {
        firstVisiblePosition = position;
    }
}
