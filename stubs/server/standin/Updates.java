package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The update server of the stand-in (update.example): the latest version is stubs/data/update.json,
 * the notices stubs/data/update-notices.json (ids in increasing order).
 */
final class Updates {

    private Updates() {
    }

    static void register() {
        // An update when the client's _version is older than the latest, else none.
        StandIn.route("update.example", "/update/check", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONObject latest = new JSONObject(StandIn.data("update.json"));
                StandIn.record("update-check", String.valueOf(request.param("_version")));
                if (compare(request.param("_version"), latest.getString("version")) >= 0) {
                    return StandIn.json(new JSONObject().put("success", false));
                }
                return StandIn.json(new JSONObject().put("success", true).put("data", latest));
            }
        });
        StandIn.route("update.example", "/update/track", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                StandIn.record("update-track", String.valueOf(request.param("event")));
                return StandIn.text(200, "ok");
            }
        });
        // The newest notice after the client's noticeId, or none.
        StandIn.route("update.example", "/notice/latest", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONArray notices = new JSONArray(StandIn.data("update-notices.json"));
                long after = request.param("noticeId") == null || request.param("noticeId").length() == 0 ? 0
                        : Long.parseLong(request.param("noticeId"));
                JSONObject newest = null;
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject notice = notices.getJSONObject(i);
                    if (Long.parseLong(notice.getString("id")) > after) {
                        newest = notice;
                    }
                }
                return StandIn.json(newest == null ? new JSONObject().put("success", false)
                        : new JSONObject().put("success", true).put("data", newest));
            }
        });
    }

    /** Compares dotted versions part by part, missing parts counting as 0. */
    static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
