/*
 * Mutable record of a player's account, cosmetics, stats, level and owned items, held in public
 * fields that default to empty strings, zeros and level 1. toString lists every field except
 * isBuyer and isConsentGiven. Property and LocalDate are small nested holders with their own
 * toString.
 */
package io.quatafen.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UserData {

    public String userId = "";

    /**
     * Holds the LocalDate field defaults, since now() only constructs a new instance.
     */
    public LocalDate regDate = LocalDate.now();

    // Account username and avatar
    public String username = "";
    public String avatarUrl = "";

    // Did the user buy something ?
    public boolean isBuyer = false;
    // Did the user give consent ?
    public boolean isConsentGiven = false;

    // Nickname in game
    public String nickname = "";

    // Customized attribute tiles
    public short skinId = 0;
    public short eyesId = 0;
    public short mouthId = 0;
    public short glassesId = 0;
    public short hatId = 0;

    // Balance & records
    public long coins = 0;
    public int bestSurvivalTimeSec = 0;
    public int highScore = 0;
    public int kills = 0;
    public int headShots = 0;
    public int totalPlayTimeSec = 0;
    public int sessionsPlayed = 0;

    // Level & experience
    public int level = 1; // From 1 inclusive
    public int expOnLevel = 0;
    public int expToNext = 0;

    // Owned properties
    public List<Property> propertyList = new ArrayList<>();

    public UserData() {
        super();
    }

    @Override
    public String toString() {
        return "UserData{" +
                "userId='" + userId + '\'' +
                ", regDate=" + regDate +
                ", username='" + username + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", nickname='" + nickname + '\'' +
                ", skinId=" + skinId +
                ", eyesId=" + eyesId +
                ", mouthId=" + mouthId +
                ", glassesId=" + glassesId +
                ", hatId=" + hatId +
                ", coins=" + coins +
                ", bestSurvivalTimeSec=" + bestSurvivalTimeSec +
                ", highScore=" + highScore +
                ", kills=" + kills +
                ", headShots=" + headShots +
                ", totalPlayTimeSec=" + totalPlayTimeSec +
                ", sessionsPlayed=" + sessionsPlayed +
                ", level=" + level +
                ", expOnLevel=" + expOnLevel +
                ", expToNext=" + expToNext +
                ", propertyList=" + propertyList +
                '}';
    }

    /**
     * Both fields start null, so toString prints "null" until they are assigned.
     */
    public static class Property {
        public String id;
        public String type;
        @Override
        public String toString() {
            return "Property{" +
                    "id='" + id + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    // Simple date holder
    public static class LocalDate {

        public int year = 2017;
        public short month = 1;
        public short day = 1;

        /**
         * Calendar months are zero-based, hence month − 1; month 1, day 1 maps to January 1. Only
         * the date fields are set, so time of day keeps the current time and default zone from
         * Calendar.getInstance().
         */
        public Calendar getAsCalendar() {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(this.year, this.month - 1, this.day);
            return calendar;
        }

        /**
         * Returns a fresh instance holding the field defaults; no clock is read here.
         */
        public static LocalDate now() {
            return new LocalDate();
        }

        @Override
        public String toString() {
            return "LocalDate{" +
                    "year=" + year +
                    ", month=" + month +
                    ", day=" + day +
                    '}';
        }
    }

}
