package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message (notice) server of the stand-in. Each message is stubs/data/notices/<nid>.json;
 * notices/check.json says which to show, cache and delete. A message with a folder notices/<nid>/
 * is a page package: the folder is served zipped, and its content names the zip and its MD5.
 */
final class Notices {

    private static final String KEY = "notice.example";

    private Notices() {
    }

    static void register() {
        StandIn.route("notice.service.example", "/notice/check", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                StandIn.record("notice-check", String.valueOf(request.query));
                JSONObject plan = new JSONObject(StandIn.data("notices/check.json"));
                JSONObject data = new JSONObject();
                String show = plan.optString("showId");
                data.put("showId", exists(show) ? show : "");
                data.put("cacheList", existing(plan.optJSONArray("cacheList")));
                data.put("deleteList", plan.optJSONArray("deleteList") == null ? new JSONArray() : plan.optJSONArray("deleteList"));
                return StandIn.json(new JSONObject().put("result", true).put("data", data));
            }
        });
        StandIn.route("notice.service.example", "/notice/view.json", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                String nid = request.param("nid");
                if (!exists(nid)) {
                    return StandIn.json(new JSONObject().put("success", false).put("message", "no such message"));
                }
                JSONObject message = new JSONObject(StandIn.data("notices/" + nid + ".json"));
                message.put("nid", nid);
                JSONArray after = message.optJSONArray("after");
                message.put("after", after == null ? "" : encode(after.toString()));
                if (folder(nid).isDirectory()) {
                    JSONObject content = message.getJSONObject("content");
                    content.put("fileurl", "http://notice.service.example/notice/zip/" + nid + ".zip");
                    content.put("filemd5", StandIn.md5(Zips.zip("notices/" + nid)));
                }
                return StandIn.json(new JSONObject().put("success", true).put("data", message));
            }
        });
        StandIn.route("notice.service.example", "/notice/zip/", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                String nid = request.path.substring("/notice/zip/".length()).replace(".zip", "");
                StandIn.record("notice-zip", nid);
                return folder(nid).isDirectory() ? new StandIn.Response(200, "application/zip", Zips.zip("notices/" + nid))
                        : StandIn.text(404, "no such package");
            }
        });
        // What a message's show, OK and cancel track: each request is stored.
        StandIn.route("notice.service.example", "/notice/track", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                StandIn.record("notice-track", request.param("nid") + " " + request.param("event"));
                return StandIn.text(200, "ok");
            }
        });
    }

    private static boolean exists(String nid) {
        return nid != null && nid.length() > 0 && !nid.contains("/") && StandIn.dataFile("notices/" + nid + ".json").exists();
    }

    private static JSONArray existing(JSONArray ids) {
        JSONArray kept = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (exists(ids.optString(i))) {
                kept.put(ids.optString(i));
            }
        }
        return kept;
    }

    private static File folder(String nid) {
        return StandIn.dataFile("notices/" + nid);
    }

    /** The protocol's form of the "after" rules: UTF-8 XOR the repeating key, in Base64. */
    private static String encode(String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        byte[] key = KEY.getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
