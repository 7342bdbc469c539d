// Stand-in for the Player service protobuf messages of JavaSteam (owned games), as plain classes.
package in.dragonbra.javasteam.protobufs.steamclient;

import java.util.List;

/**
 * Requests built here keep only steamid and include_appinfo, and each game only its appid, name
 * and playtime. Unlike the generated protobuf classes, where getGameCount reads the reply's own
 * game_count field, here it is the list's size.
 */
public final class SteammessagesPlayerSteamclient {
    private SteammessagesPlayerSteamclient() {
    }

    public static final class CPlayer_GetOwnedGames_Request {
        private final long steamid;
        private final boolean includeAppinfo;

        private CPlayer_GetOwnedGames_Request(Builder builder) {
            this.steamid = builder.steamid;
            this.includeAppinfo = builder.includeAppinfo;
        }

        public long getSteamid() {
            return steamid;
        }

        public boolean getIncludeAppinfo() {
            return includeAppinfo;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private long steamid;
            private boolean includeAppinfo;

            public Builder setSteamid(long value) {
                steamid = value;
                return this;
            }

            public Builder setIncludeAppinfo(boolean value) {
                includeAppinfo = value;
                return this;
            }

            public CPlayer_GetOwnedGames_Request build() {
                return new CPlayer_GetOwnedGames_Request(this);
            }
        }
    }

    public static final class CPlayer_GetOwnedGames_Response {
        private final List<Game> games;

        public CPlayer_GetOwnedGames_Response(List<Game> games) {
            this.games = games;
        }

        public List<Game> getGamesList() {
            return games;
        }

        public int getGameCount() {
            return games.size();
        }

        public static final class Game {
            private final int appid;
            private final String name;
            private final int playtimeForever;

            public Game(int appid, String name, int playtimeForever) {
                this.appid = appid;
                this.name = name;
                this.playtimeForever = playtimeForever;
            }

            public int getAppid() {
                return appid;
            }

            /** Empty unless the request asked for app info. */
            public String getName() {
                return name;
            }

            /** Minutes the account has played the app. */
            public int getPlaytimeForever() {
                return playtimeForever;
            }
        }
    }
}
