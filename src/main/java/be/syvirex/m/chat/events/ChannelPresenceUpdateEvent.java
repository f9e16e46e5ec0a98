/*
 * Builds a presence snapshot for one channel from a PubNub presence object, accepting two shapes:
 * a here-now reply with status, uuids and occupancy, or a presence update with action, uuid and
 * occupancy. fromPubnubObject is the only way to create one and returns null for an empty channel
 * id, a value that is not a JSONObject, or an object matching neither shape. The private
 * constructor fills any field the accepted shape lacks with a default, so every public field is
 * set.
 */
package be.syvirex.m.chat.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelPresenceUpdateEvent {


    public enum Action {
        JOIN,
        LEAVE,
        UNKNOWN;

        public static Action fromPubnubAction(String action) {
            // Matching is exact and case-sensitive; any other string, including null or the empty
            // string from optString, gives UNKNOWN.
            return "join".equals(action) ? JOIN
                    : "leave".equals(action) ? LEAVE
                    : UNKNOWN;
        }
    }

    @NotNull
    public final String channelId;

    /**
     * Defaults to 200 when absent, as in a presence update, which carries no status.
     */
    public final int status;

    @NotNull
    public final List<String> uuids;

    public final int occupancy;

    @NotNull
    public final Action action;

    @NotNull
    public final String actionUuid;

    @Nullable
    public static ChannelPresenceUpdateEvent fromPubnubObject(
            String channelId,
            Object object
    ) {
        ChannelPresenceUpdateEvent event;

        if (TextUtils.isEmpty(channelId)) {
            event = null;
        } else if (!(object instanceof JSONObject)) {
            event = null;
        } else {
            JSONObject presenceInfo = (JSONObject) object;

            // For example {"action":"join","uuid":"u1","occupancy":2} passes only
            // validPresenceUpdate; the resulting event has status 200, an empty uuids list and
            // action JOIN with actionUuid "u1".
            boolean validHereNowResponse =
                    presenceInfo.has("status") &&
                            presenceInfo.has("uuids") &&
                            presenceInfo.has("occupancy");

            boolean validPresenceUpdate =
                    presenceInfo.has("action") &&
                            presenceInfo.has("uuid") &&
                            presenceInfo.has("occupancy");

            boolean isValidPresence = validHereNowResponse || validPresenceUpdate;

            event = !isValidPresence ? null : new ChannelPresenceUpdateEvent(channelId, presenceInfo);
        }

        return event;
    }

    private ChannelPresenceUpdateEvent(@NonNull String channelId, JSONObject presenceInfo) {
        this.channelId = channelId;

        this.status = presenceInfo.optInt("status", 200);

        this.uuids = optStringList(presenceInfo, "uuids");

        // optInt yields 0 if occupancy cannot be read as a number, though both accepted shapes
        // require the key to be present.
        this.occupancy = presenceInfo.optInt("occupancy");

        String action = presenceInfo.optString("action");
        this.action = Action.fromPubnubAction(action);

        // A here-now reply has no action, so it lands here with UNKNOWN and an empty actionUuid
        // rather than a uuid.
        if (this.action == Action.UNKNOWN) {
            this.actionUuid = "";
        } else {
            this.actionUuid = presenceInfo.optString("uuid");
        }
    }

    /**
     * A missing or non-array key gives an empty list; otherwise each entry is read with optString
     * and the result is wrapped as unmodifiable, so callers cannot change uuids.
     */
    private List<String> optStringList(JSONObject presenceInfo, String key) {
        List<String> list;
        JSONArray arrayObject = presenceInfo.optJSONArray(key);

        if (arrayObject == null) {
            list = Collections.emptyList();
        } else {
            int arrayLength = arrayObject.length();
            ArrayList<String> result = new ArrayList<>(arrayLength);

            for (int i = 0; i < arrayLength; i++) {
                result.add(arrayObject.optString(i));
            }

            list = Collections.unmodifiableList(result);
        }

        return list;
    }
}
